/*
 * A posted task that closes dialog 3 on an Audio427213 and opens dialog 2 with track fields taken
 * from the AudioItem alone, so no lookup result is involved.
 */
package com.aldaria.lapoenya;

final class Audio427213ShowTrackTask implements Runnable {
	final Audio427213 owner;
    final AudioItem item;

    Audio427213ShowTrackTask(Audio427213 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }
    
  	@Override
  	public final void run() {
  		// Shows only title and description, with the same resets as a null TrackInfo.
  		owner.removeDialog(3);
  		Audio427213.hideTrackInfoProgress(owner);
  		Audio427213.refreshTrackInfoDisplay(owner);
  		owner.trackInfoTitle = item.title;
  		owner.trackInfoArtist = "";
  		owner.trackInfoAlbum = "";
  		owner.trackInfoYear = "";
  		// Cleared so no value from an earlier track is shown.
  		owner.trackInfoShoutcast = "";
  		owner.trackInfoDescription = item.description;
  		Audio427213.updateTrackInfoViews(owner);
  		owner.showingTrackInfo = true;
  		// Opened last, after every field it shows has been assigned.
  		owner.showDialog(2);
  	}
}
