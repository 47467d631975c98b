/*
 * Runnable holding one activity and one AudioItem; run closes dialog 3, calls the activity's
 * hideTrackInfoProgress and refreshTrackInfoDisplay, sets the track fields and ends by opening
 * dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427220ShowTrackTask
  implements Runnable
{

	Audio427220ShowTrackTask(Audio427220 audio427220, AudioItem audioitem)
	{
		super();
		activity = audio427220;
		item = audioitem;
	}


  /**
   * Same display steps as the track-info callback with no info: every detail field is blanked and
   * only the item's title and description are kept.
   */
  @Override
  public final void run()
  {
 	 activity.removeDialog(3);
    activity.hideTrackInfoProgress();
    // Called before the fields are set, where the track-info callback calls it after them.
    activity.refreshTrackInfoDisplay();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
		activity.showDialog(2);
  }
	final Audio427220 activity;
	final AudioItem item ;

}
