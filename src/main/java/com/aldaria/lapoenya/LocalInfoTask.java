/*
 * Gives TagsTask its input by opening the uri with URL.openStream, so any scheme the platform's
 * URL class handles can be read.
 */
package com.aldaria.lapoenya;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of an audio file at a URL (http, https or file), from the start of the file only.
 */
class LocalInfoTask extends TrackInfoTask.TagsTask<String> {

    LocalInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    InputStream open(String uri) throws IOException {
        return new URL(uri).openStream();
    }
}
