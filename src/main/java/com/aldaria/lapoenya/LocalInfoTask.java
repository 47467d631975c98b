package com.aldaria.lapoenya;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of an audio file at a URL (http, https or file), from the start of the file only,
 * then hands them to the callback.
 */
class LocalInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        try (InputStream in = new URL(uris[0]).openStream()) {
            return TrackInfo.read(in);
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
