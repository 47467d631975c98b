/*
 * Receives a looked-up TrackInfo for an AudioItem and fills the Audio427229 track-info fields:
 * artist, album and year come from the result, or are blanked when it is null, and title and
 * description come from the item. It removes dialog 3 and cancels the task before filling the
 * fields, then updates the ad and shows dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427229TrackInfoCallback implements TrackInfoCallback
{
	final Audio427229 audio;
	final AudioItem   item;

	Audio427229TrackInfoCallback( Audio427229 audio, AudioItem item )
	{
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		audio.removeDialog( 3 );
		audio.cancelTrackInfoTask();

		// update track info
		audio.trackInfoTitle = item.title;

		if ( trackInfo != null )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum  = trackInfo.album;
			audio.trackInfoYear   = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.initTrackInfoList();

		// show track info for this track
		audio.showingTrackInfo = true;
		audio.updateTrackInfoAd();
		audio.showDialog( 2 );
	}
}
