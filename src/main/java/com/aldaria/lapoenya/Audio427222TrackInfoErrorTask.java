/*
 * Runnable for one activity that handles a failed track info lookup; the track info fields and
 * showingTrackInfo are left as they were.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of opening dialog 2.
 */
final class Audio427222TrackInfoErrorTask implements Runnable {
final Audio427222 activity;

Audio427222TrackInfoErrorTask(Audio427222 audio) {
	this.activity = audio;
}

@Override
public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
