/*
 * Runnable used when a track info lookup fails: it removes dialog 3 and shows the
 * unable_to_get_track_info toast without touching the track fields.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427221TrackInfoErrorTask implements Runnable {
   final Audio427221 audio;

   Audio427221TrackInfoErrorTask(Audio427221 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
