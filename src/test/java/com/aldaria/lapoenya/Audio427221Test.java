/*
 * Opens the Audio427221 screen under an AppHost, waits for its four rows, then stops the stream
 * server and asks twice for the live stream's track info from row 3's context menu. The first
 * request starts a pending task, records the failed stream address in lastBadHtml and shows the
 * stream's title. The second finds no pending task and shows the title and the description at
 * once, so the failure is remembered between look-ups.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio427221's own path of the track-info job: a stream whose status page could not be had is not
 * asked again; the next look-up shows its title and description at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427221Test {

    private AppHost host;
    private ActivityController<Audio427221> controller;

    @After
    public void tearDown() {
        // The screen's lifecycle ends first; host.close then destroys the services and resets
        // process-wide state.
        controller.pause().stop().destroy();
        host.close();
    }

    private void trackInfo(Audio427221 screen, int position) {
        // Creating the row's context menu fills the builder with the same entries a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // Every entry with a matching title is selected, and nothing happens if none matches.
        for (int index = 0; index < menu.size(); ++index) {
            MenuItem item = menu.getItem(index);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
    }

    private String shownTitle() {
        // A showing dialog without title_text does not count, so a dialog shown before the info
        // dialog is waited past.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void aStreamWhoseInfoFailedIsNotAskedAgain() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio427221.class).setup();
        Audio427221 screen = controller.get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        // With the server down, the stream's status page cannot be fetched.
        host.server.stop();

        trackInfo(screen, 3);
        assertNotNull(screen.pendingTask);
        assertEquals("Lapoenya Radio", shownTitle());
        assertEquals("http://127.0.0.1:8600/stream", screen.lastBadHtml);
        // Removing dialog 2 and resetting the shadow makes the next look-up create its dialog anew
        // instead of finding this one as the latest.
        screen.removeDialog(2);
        ShadowDialog.reset();

        trackInfo(screen, 3);
        // No task this time: the stream is already known to have failed.
        assertNull(screen.pendingTask);
        assertEquals("Lapoenya Radio", shownTitle());
        assertEquals("The live radio stream.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }
}
