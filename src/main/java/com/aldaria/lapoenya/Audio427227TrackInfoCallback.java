/*
 * Callback that, when a track info lookup completes, drops dialog 3, fills the activity's
 * trackInfo fields from the item and the result, updates the views, sets showingTrackInfo and
 * opens dialog 2.
 */
package com.aldaria.lapoenya;

/**
 * Title and description always come from the item. A null result sets artist, album and year to
 * empty strings, and the Shoutcast field is always cleared.
 */
final class Audio427227TrackInfoCallback
    implements TrackInfoCallback
{

    Audio427227TrackInfoCallback(Audio427227 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio427227.hideTrackInfoProgress(audio);
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            // Values are copied as given, so a non-null result with a null artist leaves
            // trackInfoArtist null rather than empty.
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio427227.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Unlike the show-track task, this refresh runs after every field and the flag are set.
        Audio427227.refreshTrackInfoDisplay(audio);
        audio.showDialog(2);
    }

    final  Audio427227 audio;
    final  AudioItem item;
}
