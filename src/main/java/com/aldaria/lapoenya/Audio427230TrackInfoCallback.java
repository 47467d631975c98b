/*
 * Callback that, when a track info lookup completes on Audio427230, drops dialog 3, fills the
 * trackInfo fields from the item and the result, updates the views, refreshes the display and
 * opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427230TrackInfoCallback implements com.aldaria.lapoenya.TrackInfoCallback {
	final Audio427230 owner;
	final AudioItem item;
	
	Audio427230TrackInfoCallback(final Audio427230 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		Audio427230.hideTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog. Artist, album and year are blanked so earlier
		// values don't carry over.
		if (result != null) {
			// Copied as given, so a non-null result with a null album leaves trackInfoAlbum null.
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio427230.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio427230.refreshTrackInfoDisplay(owner);
		// Every field is set before showDialog(2) so the dialog reads current values.
		owner.showDialog(2);
	}
}
