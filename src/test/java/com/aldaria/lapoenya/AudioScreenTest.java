/*
 * Runs the same player jobs on every launcher screen that ListScreenTest.LIST_SCREENS does not
 * list; each case carries the screen's simple name and its index in MainActivity.SCREENS, which
 * doubles as its launcher row. Each test gets a fresh AppHost, opens the screen by a launcher tap
 * and acts through row clicks, context menu entries and options menu items. It then checks
 * AudioService and AudioCacheService as the host holds them, the shared preferences, the saved
 * playlist file, dialogs and toasts. The playlist manager's status is read by reflection from a
 * static method of the screen's _PlaylistManager class. tearDown destroys the screen before
 * closing the host.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of every player screen in the launcher, each screen with its own playlist of the same
 * four tracks: two assets, a file and a live stream from the stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The remote file in row 2; the cache is keyed by this address.
     */
    private static final String REMOTE_FILE = "http://127.0.0.1:8600/evening.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // The index into SCREENS is also the row tapped in the launcher, so the two must share one
        // order.
        for (int position = 0; position < MainActivity.SCREENS.length; ++position) {
            if (ListScreenTest.LIST_SCREENS.contains(MainActivity.SCREENS[position])) {
                continue; // a list-only screen has no player jobs
            }
            screens.add(new Object[] {MainActivity.SCREENS[position].getSimpleName(), position});
        }
        return screens;
    }

    private final String name;
    private final int position;
    private final Class<? extends Activity> screenClass;
    private final Method status;

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public AudioScreenTest(String name, int position) throws Exception {
        this.name = name;
        this.position = position;
        screenClass = MainActivity.SCREENS[position].asSubclass(Activity.class);
        Method found = null;
        // Takes the static method of <screen class>_PlaylistManager that returns PlaylistStatus
        // and has one parameter; the last match wins, and with none found the constructor fails at
        // setAccessible.
        for (Method method : Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class
                    && method.getParameterCount() == 1) {
                found = method;
            }
        }
        status = found;
        // Lets the reflective call succeed whatever the method's visibility.
        status.setAccessible(true);
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // A screen left open would still hear the next test's broadcasts
        controller.pause().stop().destroy();
        host.close();
    }

    /** Taps the screen in the launcher and creates it, without waiting for its playlist. */
    private void launch() {
        // The expected row title swaps the first five letters of the simple name for "Audio ", so
        // a class AudioAbc must read "Audio Abc"; the tapped intent builds the screen.
        controller = Robolectric.buildActivity(screenClass, AppHost.tapInLauncher(position, "Audio " + name.substring(5))).setup();
        screen = controller.get();
    }

    /** Opens the screen from the launcher and waits for its playlist. */
    private Activity open() {
        launch();
        // Four rows and a loaded player playlist mean both the screen and the service have the
        // playlist.
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4 && player().getPlaylist() != null);
        return screen;
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioService player() {
        // The same instance the screen binds to, since the host registered its binder.
        return (AudioService) host.service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks an entry of a row's context menu, as a long press and a tap would. */
    private void contextMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int index = 0; index < menu.size(); ++index) {
            MenuItem item = menu.getItem(index);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    private View infoDialog() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The scroll view holds every text field of the info dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private int repeatIcon() {
        // The resource id the repeat icon's drawable was loaded from.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** The playlist manager's status, as the screen reads it. */
    private PlaylistStatus status() {
        try {
            // Static, so no receiver; the screen is the one argument.
            return (PlaylistStatus) status.invoke(null, screen);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private File playlistFile() {
        // Each screen keeps its own playlist file in the app's files directory, named by its
        // simple name.
        return new File(screen.getFilesDir(), name + "_playlist.json");
    }

    private String prefs(String key) {
        // The preferences file name is the same for every screen.
        return screen.getSharedPreferences("com.aldaria.lapoenya.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistSavedAndLoadedBack() throws Exception {
        open();
        assertEquals("Morning", text(rows().findViewHolderForAdapterPosition(0).itemView, R.id.row_title));
        assertEquals("Audio " + name.substring(5), screen.getTitle().toString());
        // Up goes back to the launcher
        option(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The first opening expands the arrays and saves them, ending in SAVED.
        host.runUntil(() -> status() == PlaylistStatus.SAVED);
        assertTrue(playlistFile().exists());

        // A second opening loads the saved file instead of expanding the arrays again
        controller.pause().stop().destroy();
        open();
        host.runUntil(() -> status() == PlaylistStatus.SAVED);
        assertEquals("Lapoenya Radio", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);

        // A saved file that can't be read is a loading error, and the arrays are expanded again
        controller.pause().stop().destroy();
        // Lets work still pending from the destroyed screen finish before the file is overwritten.
        host.settle();
        // An unterminated JSON object, so the saved playlist cannot be parsed.
        Files.write(playlistFile().toPath(), "{".getBytes());
        // launch does not wait for the playlist, so the short-lived ERROR_LOADING can still be
        // seen.
        launch();
        host.runUntil(() -> status() == PlaylistStatus.ERROR_LOADING);
        host.runUntil(() -> status() == PlaylistStatus.SAVED && rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4);
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracksWithSeekBarAndTimes() {
        open();
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runUntil(() -> player().isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        // The total comes from the 60 000 ms that AppHost gives every source.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Advances the looper clock by 3.5 s, so the shown time truncates to 0:03 and the seek
        // bar, in milliseconds, lies between 3000 and 4000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 3000 && progress < 4000);

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next goes from row 1 to row 2; prev goes back to row 1.
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().title.equals("Evening from the net"));
        screen.findViewById(R.id.prev).performClick();
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().title.equals("Evening"));

        option(R.id.stop);
        host.runUntil(() -> player().isStopped());
        // Stopping resets the current time as well as the buttons.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is kept as the enum's name.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylist().shuffleMode);

        // From the starting mode, two clicks reach ALL_TRACKS, each with its own toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        // The menu items set a mode directly, without cycling.
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // A new screen starts with the kept modes
        controller.pause().stop().destroy();
        // The new screen reads ONE_TRACK back from the preferences.
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsServerInfo() {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = infoDialog();
        assertEquals("Morning", text(info, R.id.title_text));
        assertEquals("Lapoenya Players", text(info, R.id.artist_text));
        assertEquals("Placeholder Sounds", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        // A file has tags but no server info, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric prepares a dialog only when it creates it, so the shown one is dropped
        screen.removeDialog(2);
        ShadowDialog.reset();

        contextMenu(3, R.string.audio_context_menu_track_info);
        info = infoDialog();
        // The stream's name and the title of the song on air are joined by two line separators.
        String line = System.getProperty("line.separator");
        assertEquals("Lapoenya Radio" + line + line + "Morning", text(info, R.id.title_text));
        // Only the start is compared, since the listener count can vary.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + line + "Listeners: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoThatCantBeHadFallsBackToTheTitleOrTheErrorToast() {
        open();
        // With the server down, only what the playlist holds for the stream can be shown.
        host.server.stop();
        contextMenu(3, R.string.audio_context_menu_track_info);
        View info = infoDialog();
        assertEquals("Lapoenya Radio", text(info, R.id.title_text));
        assertEquals("The live radio stream.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The progress dialog with no track to look up closes with the error toast
        screen.showDialog(3);
        host.runUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The user's write-settings switch for this app. */
    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; Settings.System.canWrite
        // reads it back.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneAfterTheWriteSettingsRequest() throws Exception {
        open();
        // Mounted storage, a GSM phone and the storage permission leave only the write-settings
        // switch in the way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));

        // The media store's entry for the copied sound
        ContentResolver media = host.service(SetRingtoneService.class.getName()).getContentResolver();
        // The URI the first insert into the media store is expected to get.
        Uri copied = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        shadowOf(media).registerOutputStream(copied, sound);

        contextMenu(0, R.string.audio_context_menu_ringtone);
        Dialog request = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) request).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The switch is on before the result arrives, so the screen finds writing allowed when it
        // handles it.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        host.runUntil(() -> Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE) != null);
        assertEquals(copied.toString(), Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        // The copy is inserted under the ringtones directory.
        assertEquals(Environment.DIRECTORY_RINGTONES, shadowOf(media).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The copied sound is the asset's exact bytes.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/morning.mp3").toPath()), sound.toByteArray());
    }

    @Test
    public void refusesToSetALiveStreamOrWithoutStorage() {
        open();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, which is refused even with storage and permissions in place.
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
        // Neither refusal started a service.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void sharesListeningToATrack() {
        open();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote track's share text ends with its address.
        assertEquals("Listening to Evening from the net " + REMOTE_FILE, share.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names Morning without an address.
        option(R.id.share);
        assertEquals("Listening to Morning", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesATrackThroughTheCache() {
        open();
        // Cancel on a track that is not downloading starts nothing
        contextMenu(2, R.string.audio_context_menu_cancel_download);
        // Cancelling left no cache item for the track.
        assertFalse(cache().containsItem(REMOTE_FILE));
        contextMenu(2, R.string.audio_context_menu_download);
        host.runUntil(() -> cache().getItem(REMOTE_FILE).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache().getCachedPath(REMOTE_FILE));
        assertTrue(file.exists());
        // The service showed the download notification while it downloaded
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());

        contextMenu(2, R.string.audio_context_menu_delete);
        // Deleting removes the cached file itself.
        host.runUntil(() -> !file.exists());

        contextMenu(2, R.string.audio_context_menu_download_and_play);
        // Download-and-play fetches the file again and plays the remote track.
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().uri.equals(REMOTE_FILE));
        assertTrue(file.exists());
    }

    @Test
    public void refreshesThePlaylistAndGoesToTheCurrentTrack() {
        open();
        host.runUntil(() -> status() == PlaylistStatus.SAVED);
        // Deleted so that only the refresh can bring the file back.
        playlistFile().delete();
        option(R.id.refresh);
        host.runUntil(() -> status() == PlaylistStatus.SAVED && playlistFile().exists());
        assertEquals(4, rows().getAdapter().getItemCount());

        option(R.id.goto_current_track);
        // No track has been played, so the toast appears instead of a scroll.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackAndTrackInfoSurviveARotationAndARestart() {
        open();
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runUntil(() -> player().isPlaying());
        contextMenu(0, R.string.audio_context_menu_track_info);
        infoDialog();

        // recreate builds a new activity as a configuration change would, so the screen field must
        // be read again.
        controller.recreate();
        screen = controller.get();
        // The info dialog shows again on the new screen with the same tags.
        View info = infoDialog();
        assertEquals("Lapoenya Players", text(info, R.id.artist_text));
        host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Evening", text(R.id.track_title));

        // Dismissed so the latest dialog does not carry into the restart.
        ShadowDialog.getLatestDialog().dismiss();
        // A full stop and restart keeps the same activity and must leave playback going.
        controller.pause().stop().restart().start().resume();
        host.runUntil(() -> "Evening".equals(text(R.id.track_title)) && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertFalse(screen.isFinishing());

        // A rotation while an asset's info is still looked up: the progress dialog comes back
        // before the playlist is loaded again (Robolectric restores no managed dialog, so it is
        // shown as Android would restore it)
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Dialog 3 is the progress dialog of the look-up still running.
        screen.showDialog(3);
        assertEquals("Lapoenya Players", text(infoDialog(), R.id.artist_text));
    }
}
