/*
 * A mutable record of one cached track: where its file is, its CacheState, whether it is pinned,
 * and its last reported progress. empty returns a fresh item with no file name, state NONE, not
 * pinned and progress zero.
 */
package com.aldaria.lapoenya;

/**
 * One entry of the audio cache index, keyed by the track's URI in AudioCacheMap.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * Path of the cached file, or empty when none was ever assigned.
     */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    /**
     * True while the file at fileName holds the whole download and is kept.
     */
    public boolean pinned;

    /**
     * Bytes downloaded so far, as last reported.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
