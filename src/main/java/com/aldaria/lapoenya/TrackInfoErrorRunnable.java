package com.aldaria.lapoenya;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio427217 audio;

    TrackInfoErrorRunnable(Audio427217 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Only dialog 3 is dismissed, and no track info dialog opens.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
