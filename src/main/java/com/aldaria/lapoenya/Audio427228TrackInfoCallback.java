/*
 * Callback that, when a track info lookup completes on Audio427228, drops dialog 3, fills the
 * trackInfo fields from the item and the possibly null result, updates the views and opens dialog
 * 2.
 */
package com.aldaria.lapoenya;

final class Audio427228TrackInfoCallback implements TrackInfoCallback
{
    final Audio427228 outer;
    final AudioItem item;

    Audio427228TrackInfoCallback(Audio427228 audio427228, AudioItem audioitem)
    {
        outer = audio427228;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);

        Audio427228.hideTrackInfoProgress(outer);

        outer.trackInfoTitle = item.title;

        // Without track info, artist, album and year are cleared so values from an earlier track
        // are not shown.
        if(trackInfo != null)
        {
            // Copied as given: a result whose year is null leaves trackInfoYear null, not the
            // empty string.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always cleared. The title and description always come from the
        // item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio427228.updateTrackInfoViews(outer);

        // showingTrackInfo is set and the display refreshed only after updateTrackInfoViews, just
        // before dialog 2 opens.
        outer.showingTrackInfo = true;
        Audio427228.refreshTrackInfoDisplay(outer);
        outer.showDialog(2);
    }
}
