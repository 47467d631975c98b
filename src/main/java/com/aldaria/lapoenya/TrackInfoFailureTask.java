/*
 * Removes dialog 3 and shows a long toast saying track info could not be got, with the owner as
 * its context.
 */
package com.aldaria.lapoenya;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{   final Audio427223 owner;

    TrackInfoFailureTask(Audio427223 owner)
    {   this.owner = owner;
    }

    //Runnable
    @Override
    public final void run()
    {   owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
