package com.aldaria.lapoenya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    // The screen whose track info failed (Audio427217 or Audio427225).
    final AndromoActivity audio;

    TrackInfoErrorRunnable(AndromoActivity audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Only dialog 3 is dismissed, and no track info dialog opens.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
