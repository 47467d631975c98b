/*
 * Runnable reporting a failed track info lookup on Audio427229. It keeps only the activity, so
 * every run repeats the same two steps.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the activity as the Toast context.
 */
final class Audio427229TrackInfoErrorTask implements Runnable
{
	final Audio427229 audio;

	Audio427229TrackInfoErrorTask( Audio427229 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// failed to get the track info
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
