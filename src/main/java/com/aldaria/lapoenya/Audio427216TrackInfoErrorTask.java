/*
 * Ends a failed track info lookup on an Audio427216 screen. The owner is both the activity whose
 * dialog 3 is removed and the Context the long toast uses.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be obtained.
 */
final class Audio427216TrackInfoErrorTask implements Runnable {
    final Audio427216 owner;

    Audio427216TrackInfoErrorTask(Audio427216 audio427216) {
        this.owner = audio427216;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
