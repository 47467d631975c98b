/*
 * Turns the tags read for a track into the activity's info dialog. The title and description
 * always come from the playlist item, and artist, album and year come from the tags. The Shoutcast
 * text is always emptied. Once every field is set, the activity's helpers update the views and
 * refresh the display, and dialog 2 is opened.
 */
package com.aldaria.lapoenya;

//prepare dialog for track info
final class Audio427212TrackInfoCallback implements TrackInfoCallback {
	final Audio427212 audio;
	final AudioItem item;
	Audio427212TrackInfoCallback(Audio427212 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 and the progress indicator are cleared before the fields are filled and dialog
		// 2 is shown.
		audio.removeDialog(3);
		Audio427212.hideTrackInfoProgress(audio);
		audio.trackInfoTitle = item.title;
		// Null info resets artist, album and year to empty strings, so no earlier track's values
		// remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} 
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio427212.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio427212.refreshTrackInfoDisplay(audio);
		// All fields and showingTrackInfo are set before dialog 2 opens.
		audio.showDialog(2);
	}
}
