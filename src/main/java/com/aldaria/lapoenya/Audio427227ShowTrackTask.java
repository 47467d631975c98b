/*
 * Runnable that drops dialog 3, writes the item's title and description plus blank fields into the
 * activity's trackInfo fields, then updates the views, sets showingTrackInfo and opens dialog 2.
 */
package com.aldaria.lapoenya;

/**
 * Shows track info from the item alone. Artist, album, year and the Shoutcast field are all set to
 * empty strings.
 */
final class Audio427227ShowTrackTask
    implements Runnable
{

    Audio427227ShowTrackTask(Audio427227 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio427227.hideTrackInfoProgress(audio);
        // refreshTrackInfoDisplay runs here before any field is written, while the lookup callback
        // calls it only after the fields are set.
        Audio427227.refreshTrackInfoDisplay(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio427227.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final  Audio427227 audio;
    final  AudioItem item;
}
