/*
 * Holds only the activity. run removes its dialog 3 and then shows the unable_to_get_track_info
 * string, so it must run on a thread with a Looper, as dialogs and Toast need.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio427212TrackInfoErrorTask implements Runnable {
	final Audio427212 audio;

	Audio427212TrackInfoErrorTask(Audio427212 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
