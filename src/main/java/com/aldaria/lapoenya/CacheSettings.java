/*
 * Gives fixed answers to the cache's switches: isEnabled and isAutoDownloadEnabled always return
 * true, and the private constructor keeps the class from being created.
 */
package com.aldaria.lapoenya;

/**
 * Settings of the audio download cache. The app has no screen to change them, so caching is on.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    /** Whether tracks queued for download are downloaded. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
