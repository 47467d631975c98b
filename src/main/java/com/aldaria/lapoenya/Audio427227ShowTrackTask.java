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
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio427227.hideTrackInfoProgress(this$0);
        Audio427227.refreshTrackInfoDisplay(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio427227.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final  Audio427227 this$0;
    final  AudioItem val$a;
}
