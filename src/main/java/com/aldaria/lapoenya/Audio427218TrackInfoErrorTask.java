/*
 * Runnable holding only the activity, used when a track info lookup gives no result; unlike the
 * callback, it leaves the track info fields and dialog 2 untouched.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427218TrackInfoErrorTask
	implements Runnable {

	final Audio427218 activity;
	
	Audio427218TrackInfoErrorTask(Audio427218 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast; both are UI calls, so this must run on the UI thread.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
