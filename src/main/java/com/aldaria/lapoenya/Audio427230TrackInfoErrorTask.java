/*
 * Runnable for a failed track info lookup on Audio427230 that closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.aldaria.lapoenya;

final class Audio427230TrackInfoErrorTask implements java.lang.Runnable {
	final Audio427230 owner;
	Audio427230TrackInfoErrorTask(final Audio427230 owner) {
		this.owner = owner;
	}		
	@Override
	public void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first so a failure doesn't leave it open.
		android.widget.Toast.makeText(owner, 
			com.aldaria.lapoenya.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
