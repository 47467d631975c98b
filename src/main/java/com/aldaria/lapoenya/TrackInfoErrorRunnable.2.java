package com.aldaria.lapoenya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio427225 audio;

    TrackInfoErrorRunnable(Audio427225 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
