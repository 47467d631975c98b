/*
 * Runs as a Runnable holding the activity and one playlist item. It closes dialog 3 and calls the
 * activity's helpers to end the progress state and refresh the display. It then fills the info
 * fields from the item alone, sets showingTrackInfo and opens dialog 2.
 */
package com.aldaria.lapoenya;

/**
 * Shows dialog 2 with only the item's title and description, other fields empty.
 */
final class Audio427212ShowTrackTask implements Runnable {
	final Audio427212 audio;
	final AudioItem item;
	Audio427212ShowTrackTask(Audio427212 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio427212.hideTrackInfoProgress(audio);
		// Here the display refresh runs before the fields are reset.
		Audio427212.refreshTrackInfoDisplay(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio427212.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
