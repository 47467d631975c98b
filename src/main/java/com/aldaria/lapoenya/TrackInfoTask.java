package com.aldaria.lapoenya;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps while it runs, so that it can cancel it.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
