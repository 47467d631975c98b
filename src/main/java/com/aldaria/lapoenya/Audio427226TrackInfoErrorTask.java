/*
 * Runnable that closes progress dialog 3 on the activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427226TrackInfoErrorTask implements Runnable {
    final Audio427226 activity;

    Audio427226TrackInfoErrorTask(Audio427226 audio427226) {
        this.activity = audio427226;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
