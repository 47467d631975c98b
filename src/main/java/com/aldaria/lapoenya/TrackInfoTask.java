/*
 * Base types for reading a track's ID3 tags off the UI thread. A subclass says how to open its
 * file, TagsTask reads the tags in the background, and the result is passed to a callback on the
 * UI thread.
 */
package com.aldaria.lapoenya;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * A track-info lookup that a screen keeps while it runs, so that it can cancel it.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /** Reads the tags of an audio file from the start of its stream, then hands them to the callback. */
    abstract static class TagsTask<Params> extends TrackInfoTask<Params> {

        private final TrackInfoCallback callback;

        TagsTask(TrackInfoCallback callback) {
            this.callback = callback;
        }

        abstract InputStream open(Params file) throws IOException;

        @Override
        protected Object doInBackground(Params... files) {
            // Only the first argument is read; the stream is closed either way, and a read error
            // gives null.
            try (InputStream in = open(files[0])) {
                return TrackInfo.read(in);
            }
            catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object info) {
            // Runs on the UI thread and only for a task that was not cancelled, so a cancelled
            // lookup never reaches the callback.
            callback.onTrackInfo((TrackInfo) info);
        }
    }
}
