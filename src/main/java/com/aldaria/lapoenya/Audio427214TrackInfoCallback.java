/*
 * Receives the result of the AssetInfoTask or LocalInfoTask that Audio427214.onPrepareDialog
 * starts for a file track, closes the progress dialog and shows the info dialog for it.
 */
package com.aldaria.lapoenya;

final class Audio427214TrackInfoCallback implements TrackInfoCallback {
	final Audio427214 owner;
    final AudioItem item;

    Audio427214TrackInfoCallback(Audio427214 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }
    
  	@Override
  	public final void onTrackInfo(TrackInfo info) {
  		// Dialog 3 is removed and the lookup cleared before any field changes.
  		owner.removeDialog(3);
  		Audio427214.hideTrackInfoProgress(owner);
  		owner.trackTitle = item.title;
  		if (info != null) {
  			owner.trackArtist = info.artist;
  			owner.trackAlbum = info.album;
  			owner.trackYear = info.year;
  		} else {
  			owner.trackArtist = "";
  			owner.trackAlbum = "";
  			owner.trackYear = "";
  		}
  		// Always cleared, even when info is present.
  		owner.trackShoutcast = "";
  		owner.trackDescription = item.description;
  		// All fields are set before the views are refreshed and dialog 2 is shown.
  		Audio427214.updateTrackInfoViews(owner);
  		owner.showingTrackInfo = true;
  		// Removing dialog 2 after the fields are set still works, because showDialog rebuilds it
  		// and onPrepareDialog reads the fields at that point.
  		Audio427214.refreshTrackInfoDisplay(owner);
  		owner.showDialog(2);
  	}
}
