/*
 * Robolectric tests of AudioService: tracks advancing by repeat mode, a failing source being
 * retried and then reported, and a PLAY request naming another playlist that starts only once
 * Audio427212_PlaylistManager has loaded or expanded it. Each test gets a fresh AppHost and
 * service, closed again after the test. Every data source reports a 1000 ms duration, so endTrack
 * can finish the current track by advancing the main looper.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Each track lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = (AudioService) host.service(AudioService.class.getName());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a playlist whose URIs also serve as titles and descriptions, with every track of type
     * "asset".
     */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, "key").addTracks(uris, uris, uris, types).build();
    }

    private void endTrack() {
        // 1100 ms runs 100 ms past the 1000 ms duration set in setUp, so the track's completion
        // has fired before the call returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Starts a PLAY of track 2 of that playlist, which Audio427212's manager loads from its file. */
    private void playSecondTrackOnceLoaded(String playlistId) {
        // TRACK_INDEX is zero-based, so 1 selects the second track. The PendingIntent lets the
        // service ask the manager to load the playlist file when PLAYLIST_ID differs from its
        // current playlist.
        host.app.startService(new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", 1)
                .putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio427212_PlaylistManager.createLoadIntent(host.app, "Audio427212_playlist.json"), PendingIntent.FLAG_IMMUTABLE)));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // No repeat mode is set here, so after track 0 ends playback moves on to track 1, and
        // stops once track 1 ends.
        service.setPlaylist(list("owner", "morning.mp3", "evening.mp3"));
        service.play(0);
        host.runUntil(() -> service.isPlaying());
        endTrack();
        assertEquals("evening.mp3", service.getCurrentItem().uri);
        endTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting on the last track means the next end can only reach morning.mp3 by wrapping
        // around.
        service.play(1);
        endTrack();
        assertEquals("morning.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Two ends in a row stay on morning.mp3, which shows ONE_TRACK replays the same track
        // rather than advancing.
        endTrack();
        endTrack();
        assertEquals("morning.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsRetriedThenReportedAsAnError() {
        String url = "http://127.0.0.1:8600/broken.mp3";
        // Every prepare of this URL throws, so the service can never play it and must exhaust its
        // retries.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("broken"));
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.ERROR");
        // The category is added so error broadcasts sent with CATEGORY_DEFAULT still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE"));
            }
        }, filter);

        service.setPlaylist(new Playlist.PlaylistBuilder("owner", "key").addTracks(new String[] {url},
                new String[] {"Broken"}, new String[] {""}, new String[] {"file"}).build());
        service.play(0);
        host.runUntil(() -> !errors.isEmpty());
        // Exactly one message is expected, so the retries must not each broadcast an error, and
        // the title "Broken" is the one that appears in the text.
        assertEquals(List.of("Unable to play Broken"), errors);
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        // The current playlist has a different id, which forces the service to load the requested
        // one through the manager.
        service.setPlaylist(list("other", "evening.mp3"));
        Playlist saved = list(Audio427212.class.getName(), "morning.mp3", "evening.mp3");
        new Playlist.PlaylistFile(saved).save(host.app, "Audio427212_playlist.json");

        playSecondTrackOnceLoaded(saved.id);
        host.runUntil(() -> service.isPlaying());
        // Both the playlist swap and the track index come from the saved file, where index 1 is
        // evening.mp3.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("evening.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void playForAnUnsavedPlaylistPlaysItOnceItsManagerExpandsIt() {
        String id = Audio427212.class.getName();
        playSecondTrackOnceLoaded(id);
        // No file was saved, so the load ends in NOT_FOUND, and playback must not start until the
        // expand below.
        host.runUntil(() -> Audio427212_PlaylistManager.readStatus(host.app) == PlaylistStatus.NOT_FOUND);

        // The screen answers NOT_FOUND with an EXPAND of an empty draft
        Audio427212_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, "key").build());
        host.app.startService(new Intent("com.aldaria.lapoenya.Audio427212.PlaylistManager.action.EXPAND", null, host.app,
                Audio427212_PlaylistManager.class)
                .putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427212_track_files)
                .putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427212_track_titles)
                .putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427212_track_descriptions)
                .putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427212_track_types));
        host.runUntil(() -> service.isPlaying());
        assertEquals(id, service.getPlaylist().id);
        // This passes only if the second entry of the Audio427212_track_files array is
        // evening.mp3.
        assertEquals("evening.mp3", service.getCurrentItem().uri);
    }
}
