/*
 * Runnable for a failed track info lookup on Audio427228. It needs only the activity, which serves
 * both for the dialog call and as the toast's context.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427228TrackInfoErrorTask implements Runnable
{
    final Audio427228 outer;

    Audio427228TrackInfoErrorTask(Audio427228 audio427228)
    {
        outer = audio427228;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows the failure as a long toast; a duration of 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
