/*
 * Runnable for a failed track info lookup of one activity: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the track fields unchanged.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427224TrackInfoErrorTask implements Runnable {
   final Audio427224 activity;

   Audio427224TrackInfoErrorTask(Audio427224 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // Dialog 3 is removed first so it does not stay up behind the toast.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
