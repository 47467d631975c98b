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
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio427227.hideTrackInfoProgress(this$0);
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio427227.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio427227.refreshTrackInfoDisplay(this$0);
        this$0.showDialog(2);
    }

    final  Audio427227 this$0;
    final  AudioItem val$a;
}
