package com.aldaria.lapoenya;

/**
 * Passes Shoutcast results for one item back to the activity.
 */
final class Audio427229LoadCallback implements MetadataTask.ItemListener
{
	final Audio427229 audio;
	final AudioItem   item;

	Audio427229LoadCallback( Audio427229 audio, AudioItem item )
	{
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onResult( ShoutcastInfo shoutcast )
	{
		audio.showTrackInfo( item, shoutcast );
	}

	@Override
	public final void onError( String szHtml, int nSelection )
	{
		// Only selections -3 and -1 keep the stream's URL in trackInfoLastBad7Html; any other
		// selection leaves it unchanged.
		switch ( nSelection )
		{
			case -3:
			case -1:
				audio.trackInfoLastBad7Html = szHtml;
				break;
		}
	}
}
