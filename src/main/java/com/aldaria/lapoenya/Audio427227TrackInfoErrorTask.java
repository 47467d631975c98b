/*
 * Runnable for a failed track info lookup that closes dialog 3 and puts up the
 * unable_to_get_track_info string as a toast over the activity.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427227TrackInfoErrorTask
    implements Runnable
{

    Audio427227TrackInfoErrorTask(Audio427227 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, com.aldaria.lapoenya.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final  Audio427227 audio;
}
