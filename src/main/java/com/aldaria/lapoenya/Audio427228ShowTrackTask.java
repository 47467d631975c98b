/*
 * Runnable that, with no lookup result, fills the Audio427228 activity's trackInfo fields from the
 * item alone, updates the views, sets showingTrackInfo and opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427228ShowTrackTask implements Runnable
{
    final Audio427228 outer;
    final AudioItem item;

    Audio427228ShowTrackTask(Audio427228 audio427228, AudioItem audioitem)
    {
        outer = audio427228;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: only the item's title and description are shown, and the
        // other fields are cleared so no earlier track's values remain.
        outer.removeDialog(3);
        Audio427228.hideTrackInfoProgress(outer);
        // This refresh runs before the fields change, while the lookup callback refreshes only
        // after setting them.
        Audio427228.refreshTrackInfoDisplay(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio427228.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
