/*
 * Fills the Audio427229 track-info fields from an AudioItem alone, taking title and description
 * and blanking artist, album, year and shoutcast text, then shows dialog 2 after removing dialog 3
 * and cancelling the track-info task.
 */
package com.aldaria.lapoenya;

final class Audio427229ShowTrackTask implements Runnable
{
	final Audio427229 audio;
	final AudioItem   item;

	Audio427229ShowTrackTask( Audio427229 audio, AudioItem item )
	{
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.cancelTrackInfoTask();
		audio.updateTrackInfoAd();

		// update track info
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.initTrackInfoList();

		// show track info for this track
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
