/*
 * Supplies the tag-reading task nested in TrackInfoTask with an input stream over an asset's file
 * descriptor, and passes the callback through to the base class.
 */
package com.aldaria.lapoenya;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file.
 */
class AssetInfoTask extends TrackInfoTask.TagsTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    InputStream open(AssetFileDescriptor file) throws IOException {
        return file.createInputStream();
    }
}
