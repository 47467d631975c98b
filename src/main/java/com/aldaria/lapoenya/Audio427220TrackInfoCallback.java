/*
 * Callback given the result of a track info lookup for one AudioItem; it closes dialog 3, fills
 * the activity's track fields from the item and the TrackInfo, and shows dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427220TrackInfoCallback
  implements TrackInfoCallback
{
	Audio427220TrackInfoCallback(Audio427220 audio427220, AudioItem audioitem)
	{
	  super();
	  activity = audio427220;
	 item= audioitem;
	}

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	activity.removeDialog(3);
    activity.hideTrackInfoProgress();
    // The title always comes from the item, never from the TrackInfo.
    activity.trackTitle = item.title;
    // A null trackInfo blanks artist, album and year, so values from an earlier track are not left
    // on screen.
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // Always cleared on this path, whether or not trackInfo is present.
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    // Called after updateTrackInfoViews and after showingTrackInfo is set, right before dialog 2
    // is shown.
    activity.refreshTrackInfoDisplay();
		activity.showDialog(2);
   }

  final Audio427220 activity;
  final AudioItem item;
}
