/*
 * A posted task bound to one Audio427213; running it ends a track info request with the
 * unable_to_get_track_info message and nothing else.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427213TrackInfoErrorTask implements Runnable {
	final Audio427213 owner;

    Audio427213TrackInfoErrorTask(Audio427213 activity) {owner = activity;}
    
  	@Override
  	public final void run() {
  		// Dialog 3 is closed without opening dialog 2; a toast is the only feedback.
  		owner.removeDialog(3);
  		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
