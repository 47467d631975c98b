/*
 * Turns a file's track info lookup for one AudioItem into the owner's shown fields: it closes
 * dialog 3, copies title and description from the item and artist, album and year from the
 * TrackInfo, then opens dialog 2. A null TrackInfo blanks those three fields instead of failing.
 */
package com.aldaria.lapoenya;

final class Audio427213TrackInfoCallback implements TrackInfoCallback {
	final Audio427213 owner;
    final AudioItem item;

    Audio427213TrackInfoCallback(Audio427213 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }
    
  	@Override
  	public final void onTrackInfo(TrackInfo info) {
  		// Dialog 3 is removed and the lookup cleared before any field changes.
  		owner.removeDialog(3);
  		Audio427213.hideTrackInfoProgress(owner);
  		owner.trackInfoTitle = item.title;
  		if (info != null) {
  			owner.trackInfoArtist = info.artist;
  			owner.trackInfoAlbum = info.album;
  			owner.trackInfoYear = info.year;
  		} else {
  			owner.trackInfoArtist = "";
  			owner.trackInfoAlbum = "";
  			owner.trackInfoYear = "";
  		}
  		// Always cleared, even when info is present.
  		owner.trackInfoShoutcast = "";
  		owner.trackInfoDescription = item.description;
  		// All fields are set before the views are refreshed and dialog 2 is shown.
  		Audio427213.updateTrackInfoViews(owner);
  		owner.showingTrackInfo = true;
  		Audio427213.refreshTrackInfoDisplay(owner);
  		owner.showDialog(2);
  	}
}
