/*
 * Receives the result of a track-info lookup on the UI thread.
 */
package com.aldaria.lapoenya;

/**
 * Gets the tags of a track file; null when the file has none or can't be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
