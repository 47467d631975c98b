/*
 * Runnable that, for one activity and one AudioItem, closes dialog 3 and opens dialog 2 with the
 * activity's track info fields taken from the item's title and description alone.
 */
package com.aldaria.lapoenya;

final class Audio427218ShowTrackTask
	implements Runnable {

	final Audio427218 activity;
	final AudioItem item;

	Audio427218ShowTrackTask(Audio427218 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the track-info callback, but with artist, album and year always blank.
		activity.removeDialog(3);
		Audio427218.hideTrackInfoProgress(activity);
		// Called here before the fields are filled; the track-info callback calls it after them.
		Audio427218.refreshTrackInfoDisplay(activity);
		activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio427218.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
