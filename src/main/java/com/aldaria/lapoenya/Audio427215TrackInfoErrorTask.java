/*
 * Ends a failed track info lookup for an Audio427215 screen, which also serves as the Context for
 * the toast's text and display.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427215TrackInfoErrorTask implements Runnable {
   final Audio427215 audio;


   Audio427215TrackInfoErrorTask(Audio427215 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3 before showing the long failure toast.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
