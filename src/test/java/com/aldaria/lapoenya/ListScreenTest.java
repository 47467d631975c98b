/*
 * Parameterized Robolectric tests run once for each launcher screen that LIST_SCREENS names,
 * taking its simple name and its index in MainActivity.SCREENS. The constructor looks up the class
 * named after the screen plus "_PlaylistManager" and takes two of its static one-argument methods
 * by reflection: one reads the playlist status, the other sets the current playlist. Each test
 * opens the screen, waits for four rows and the SAVED status, and changes the saved
 * "<name>_playlist.json" file between openings. It then reopens the screen or picks a context menu
 * item and checks the result.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two jobs of every list-only screen in the launcher (a screen with no player: it lists its
 * playlist and shows a track's info), each screen with the same four tracks as the player screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest {

    /** The screens that only list their playlist; AudioScreenTest leaves them out. */
    static final List<Class<?>> LIST_SCREENS = Arrays.asList(
        Audio427213.class,
        Audio427214.class,
        Audio427217.class,
        Audio427226.class,
        Audio427227.class
    );

    /**
     * Naming each run "{0}" labels it with the screen's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Walking SCREENS by index keeps each screen's launcher position, which launch() needs,
        // and orders the runs as SCREENS lists them.
        for (int position = 0; position < MainActivity.SCREENS.length; ++position) {
            if (LIST_SCREENS.contains(MainActivity.SCREENS[position])) {
                screens.add(new Object[] {MainActivity.SCREENS[position].getSimpleName(), position});
            }
        }
        return screens;
    }

    private final String name;
    private final int position;
    private final Class<? extends Activity> screenClass;
    /** The manager's status reader and the setter of its current playlist. */
    private Method status;
    private Method setCurrent;

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ListScreenTest(String name, int position) throws Exception {
        this.name = name;
        this.position = position;
        screenClass = MainActivity.SCREENS[position].asSubclass(Activity.class);
        // Class.forName throws when no such manager class exists, so a listed screen without one
        // fails at construction.
        for (Method method : Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredMethods()) {
            // The return type is checked first, so a method that returns PlaylistStatus becomes
            // the status reader whatever its parameter type. If several methods match, the last
            // one getDeclaredMethods returns wins.
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                // Needed so that non-public methods can be invoked.
                method.setAccessible(true);
                if (method.getReturnType() == PlaylistStatus.class) {
                    status = method;
                }
                else if (method.getParameterTypes()[0] == Playlist.class) {
                    setCurrent = method;
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The support library's broadcast manager outlives the test, and so would the screen's
        // receiver in it
        controller.pause().stop().destroy();
        host.close();
    }

    /** Taps the screen in the launcher and creates it, without waiting for its playlist. */
    private void launch() {
        // For a name such as "Audio427213", substring(5) gives "427213", so the launcher label is
        // "Audio 427213". setup() takes the activity through create, start and resume before
        // returning.
        controller = Robolectric.buildActivity(screenClass, AppHost.tapInLauncher(position, "Audio " + name.substring(5))).setup();
        screen = controller.get();
    }

    /** Opens the screen from the launcher and waits until its playlist is listed and saved. */
    private void open() {
        launch();
        // Four rows match the four tracks. Waiting for SAVED as well means the file exists before
        // a test edits it.
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4
                && status() == PlaylistStatus.SAVED);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. The tests
        // only use rows 0 to 3.
        return ((TextView) rows().findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private PlaylistStatus status() {
        try {
            // The receiver is null because the method is static, and the screen is its one
            // argument.
            return (PlaylistStatus) status.invoke(null, screen);
        }
        catch (ReflectiveOperationException e) {
            // Any reflection failure is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    /** Changes a field of the saved playlist file. */
    private void editSavedPlaylist(String path, String key, String value) throws Exception {
        File file = new File(screen.getFilesDir(), name + "_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A null path edits the top-level object. Otherwise the path is an index into "tracks", so
        // "3" edits the fourth track.
        JSONObject object = path == null ? saved : saved.getJSONArray("tracks").getJSONObject(Integer.parseInt(path));
        object.put(key, value);
        // The whole file is rewritten with the changed object.
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the refresh action's spinner shows in the action bar. */
    private static boolean spinning(View view) {
        // isShown is true only when the bar and all its ancestors are visible. The walk goes depth
        // first and stops at the first shown bar.
        if (view instanceof ProgressBar) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
                if (spinning(((ViewGroup) view).getChildAt(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks "Track info" in a row's context menu, as a long press and a tap would. */
    private void pickTrackInfo(int index) {
        // Robolectric prepares a dialog only when it creates it, so a shown one is dropped
        screen.removeDialog(2);
        ShadowDialog.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        // Exactly one item is expected, so a menu that grows fails here.
        assertEquals(1, menu.size());
        MenuItem item = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        screen.onContextItemSelected(item);
    }

    /** Shows a row's track info and waits for the info dialog. */
    private View trackInfo(int index) {
        pickTrackInfo(index);
        return infoDialog();
    }

    private View infoDialog() {
        // Requiring title_text means a dialog without it, such as a progress dialog, does not end
        // the wait. Only the info dialog does.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsPlaylistExpandedSavedAndLoadedBackAndStopsItsSpinnerOnTheManagersError() throws Exception {
        open();
        assertEquals("Audio " + name.substring(5), screen.getTitle().toString());
        assertEquals("Morning", row(0));
        // Once the list is loaded, no spinner should remain.
        assertFalse(spinning(screen.getWindow().getDecorView()));
        // Up goes back to the launcher
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A second opening lists the saved file instead of expanding the arrays again
        editSavedPlaylist("3", "title", "Saved Radio");
        controller.pause().stop().destroy();
        open();
        assertEquals("Saved Radio", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);

        // Refresh expands the arrays again, with the spinner going; an expansion that finds no
        // playlist to expand ends in the manager's error broadcast, which stops the spinner
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(screen.getWindow().getDecorView()));
        // The cast makes the varargs call pass one null argument rather than a null argument
        // array, which the one-parameter method would reject.
        setCurrent.invoke(null, (Playlist) null);
        // (the manager writes the status before it sends the broadcast, so both are waited for)
        host.runUntil(() -> status() == PlaylistStatus.ERROR_EXPANDING && !spinning(screen.getWindow().getDecorView()));
        // The failed refresh leaves the loaded list as it was.
        assertEquals("Saved Radio", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);

        // A saved file that can't be read is a loading error, and the arrays are expanded again
        controller.pause().stop().destroy();
        host.settle();
        // An object that is never closed cannot be parsed, which gives the loading error.
        Files.write(new File(screen.getFilesDir(), name + "_playlist.json").toPath(), "{".getBytes());
        launch();
        host.runUntil(() -> status() == PlaylistStatus.ERROR_LOADING);
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4 && status() == PlaylistStatus.SAVED);
        // The original title is back, so this list came from the arrays and not from the edited
        // file.
        assertEquals("Lapoenya Radio", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);
    }

    @Test
    public void showsTrackInfoFromARowsContextMenuOrItsFallbackOrTheErrorToast() throws Exception {
        open();
        View info = trackInfo(0);
        assertEquals("Morning", text(info, R.id.title_text));
        assertEquals("Lapoenya Players", text(info, R.id.artist_text));
        assertEquals("Placeholder Sounds", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("A short morning piece.", text(info, R.id.description_text));
        // An asset track has no stream status, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The separator depends on the platform, so the expected texts are built from it.
        String line = System.getProperty("line.separator");
        info = trackInfo(3);
        // The fourth track's title joins the station name, a blank line and the song title.
        assertEquals("Lapoenya Radio" + line + line + "Morning", text(info, R.id.title_text));
        // Only the prefix is checked, because the listener count that follows varies.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + line + "Listeners: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // A rotation while an asset's info is still looked up: the progress dialog comes back
        // before the playlist is loaded again (Robolectric restores no managed dialog, so it is
        // shown as Android would restore it)
        pickTrackInfo(0);
        // recreate() builds a new activity instance, so screen must be fetched again or it would
        // point at the destroyed one.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        assertEquals("Lapoenya Players", text(infoDialog(), R.id.artist_text));
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4 && status() == PlaylistStatus.SAVED);

        // An asset that can't be opened (the saved playlist names a folder it isn't in) shows
        // the title and description only
        editSavedPlaylist(null, "folder", "missing");
        controller.pause().stop().destroy();
        open();
        info = trackInfo(1);
        assertEquals("Evening", text(info, R.id.title_text));
        assertEquals("A short evening piece.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Without an opened asset, the artist and year fields stay hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());

        // The progress dialog with no track to look up closes with the error toast
        screen.showDialog(3);
        host.runUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
