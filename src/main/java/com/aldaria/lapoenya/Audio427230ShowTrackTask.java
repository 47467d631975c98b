/*
 * Runnable that, with no lookup result, fills the Audio427230 activity's trackInfo fields from the
 * item alone, updates the views, sets showingTrackInfo and opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427230ShowTrackTask implements java.lang.Runnable {
	final Audio427230 owner;
	final AudioItem item;
	Audio427230ShowTrackTask(final Audio427230 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio427230.hideTrackInfoProgress(owner);
		// The display refresh comes before the fields are written, the reverse of the callback's
		// order.
		Audio427230.refreshTrackInfoDisplay(owner);
    	// Same as the null-result callback path. Every info field is reset before showDialog(2),
    	// so stale values never show.
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
        Audio427230.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
