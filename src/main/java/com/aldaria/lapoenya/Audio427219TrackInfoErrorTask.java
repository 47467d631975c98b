/*
 * Runnable for a failed track info lookup: closes dialog 3 and shows a long toast instead of
 * opening dialog 2.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427219TrackInfoErrorTask implements Runnable {
  
  final Audio427219 audio;
  
  Audio427219TrackInfoErrorTask(Audio427219 audio427219) {
    this.audio = audio427219;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
