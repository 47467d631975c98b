/*
 * Interface through which AudioCacheMap reports each cache state change to one listener.
 */
package com.aldaria.lapoenya;

/**
 * What the audio cache offers to its clients. AudioCacheService is the implementation.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's cache state; file is the item's key.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
