/*
 * Robolectric tests cover how Playlist moves through its tracks, how it compares with other
 * playlists, and how Audio427212_PlaylistManager answers LOAD requests. The first two tests work
 * on playlists built in memory, using the uris as the other fields as well. The third saves a
 * playlist file and moves its timestamp back. It then calls onStartCommand directly on a manager
 * that was created but not started, and collects the manager's broadcasts with a
 * LocalBroadcastManager receiver. AppHost.runMainLooperUntil lets the broadcasts arrive before the
 * answers are checked.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(String id, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "key");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return builder.addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void nextAndPreviousWrapAroundAndShuffleKeepsTheCurrentTrackFirst() {
        Playlist playlist = list("owner", "a", "b", "c");
        // next returns true while it moves forward inside the list.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // After the last track the list starts again, and says so
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // From index 0, previous wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        // The current track is "c" (index 2) when shuffle runs, so the shuffled order must start
        // with it.
        playlist.shuffle();
        List<String> played = new ArrayList<>();
        for (int step = 0; step < 3; ++step) {
            played.add(playlist.getCurrentItem().uri);
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        // Three steps visit each of the three tracks once, starting with "c", and the third step
        // wraps back to the first entry, "c".
        assertEquals("c", played.get(0));
        assertTrue(played.containsAll(List.of("a", "b", "c")));
        assertEquals("c", playlist.getCurrentItem().uri);
    }

    @Test
    public void samePlaylistEqualContentAndSameOrderAreTold() {
        Playlist first = list("owner", "a", "b");
        // isSamePlaylist compares ids only. The same id with other tracks counts as the same,
        // while another id or null does not.
        assertTrue(first.isSamePlaylist(list("owner", "b")));
        assertFalse(first.isSamePlaylist(list("other", "a", "b")));
        assertFalse(first.isSamePlaylist(null));
        assertTrue(first.isEqualTo(list("owner", "a", "b")));
        // isEqualTo depends on track order, while hasSameOrder below ignores the id.
        assertFalse(first.isEqualTo(list("owner", "b", "a")));
        assertTrue(first.hasSameOrder(list("other", "a", "b")));
        assertEquals(1, first.indexOfUri("b"));
        // An item that is not in the list gives -1.
        assertEquals(-1, first.indexOf(AudioItem.empty()));
    }

    /** The manager's LOAD answers for a file saved too long ago, and for a missing one. */
    @Test
    public void loadingAStaleOrMissingFileAsksForANewPlaylist() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile(list("owner", "a"));
        file.save(app, "saved.json");
        File saved = new File(app.getFilesDir(), "saved.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90,000,000 ms back, which is over the 86,400,000 ms (24 h) limit sent
        // below, so the file counts as stale.
        Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes(StandardCharsets.UTF_8));

        // Only create() is run; each request is delivered by calling onStartCommand directly with
        // its own start id.
        Audio427212_PlaylistManager manager = Robolectric.buildService(Audio427212_PlaylistManager.class).create().get();
        for (String name : new String[] {"saved.json", "missing.json"}) {
            manager.onStartCommand(Audio427212_PlaylistManager.createLoadIntent(app, name)
                    .putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L), 0, 1);
        }
        // The checks below expect the answers in the order of the requests: the stale file first,
        // the missing file second.
        AppHost.runMainLooperUntil(() -> answers.size() == 2);
        assertEquals("STALE", answers.get(0).getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS"));
        assertEquals("NOT_FOUND", answers.get(1).getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS"));

        // Without an age limit the same file loads
        manager.onStartCommand(Audio427212_PlaylistManager.createLoadIntent(app, "saved.json"), 0, 2);
        AppHost.runMainLooperUntil(() -> answers.size() == 3);
        assertTrue(answers.get(2).getAction().endsWith("PLAYLIST_LOADED"));
        // getCurrentPlaylist is static and holds the playlist that the last load set.
        assertEquals("a", Audio427212_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
    }
}
