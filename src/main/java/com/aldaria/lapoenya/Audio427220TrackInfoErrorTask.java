/*
 * Runnable that ends a failed track info lookup by closing dialog 3 and showing a long toast;
 * dialog 2 is never opened here.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class  Audio427220TrackInfoErrorTask
  implements Runnable
{
	Audio427220TrackInfoErrorTask(Audio427220 audio427220)
	{
		super();
		 activity = audio427220;
	}


  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

	final Audio427220 activity;


}
