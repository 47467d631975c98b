/*
 * Posted by Audio427214 when a track's asset cannot be opened, this shows the info dialog with
 * only the playlist item's title and description.
 */
package com.aldaria.lapoenya;

final class Audio427214ShowTrackTask implements Runnable {
	final Audio427214 owner;
    final AudioItem item;

    Audio427214ShowTrackTask(Audio427214 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }
    
  	@Override
  	public final void run() {
  		// Shows only title and description, with the same resets as a null TrackInfo.
  		owner.removeDialog(3);
  		// This repeats the call made before posting; both calls only null the task and the pending
  		// track, so repeating it is harmless.
  		Audio427214.hideTrackInfoProgress(owner);
  		Audio427214.refreshTrackInfoDisplay(owner);
  		owner.trackTitle = item.title;
  		owner.trackArtist = "";
  		owner.trackAlbum = "";
  		owner.trackYear = "";
  		// Cleared so no value from an earlier track is shown.
  		owner.trackShoutcast = "";
  		owner.trackDescription = item.description;
  		Audio427214.updateTrackInfoViews(owner);
  		owner.showingTrackInfo = true;
  		owner.showDialog(2);
  	}
}
