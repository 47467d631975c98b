/*
 * Callback for the track info lookup of one AudioItem: whatever the result, it closes dialog 3,
 * fills the activity's track info fields from the item and the TrackInfo, and opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427218TrackInfoCallback
	implements TrackInfoCallback {

	final Audio427218 activity;
	final AudioItem item;

	Audio427218TrackInfoCallback(Audio427218 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before dialog 2 is shown with this item's details.
		activity.removeDialog(3);
		Audio427218.hideTrackInfoProgress(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Blank rather than null when no track info came back, so values from an earlier item
			// are not kept.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked whether or not trackInfo is null.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio427218.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Called after the fields and showingTrackInfo are set, just before dialog 2 is shown.
		Audio427218.refreshTrackInfoDisplay(activity);
		activity.showDialog(2);
	}
}
