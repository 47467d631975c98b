/*
 * Posted by Audio427214.onPrepareDialog when the progress dialog opens with no pending track, so
 * the request ends with a toast instead of the info dialog.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427214TrackInfoErrorTask implements Runnable {
	final Audio427214 owner;

    Audio427214TrackInfoErrorTask(Audio427214 activity) {owner = activity;}
    
  	@Override
  	public final void run() {
  		// Dialog 3 is closed without opening dialog 2; a toast is the only feedback.
  		owner.removeDialog(3);
  		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
