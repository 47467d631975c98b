/*
 * Handles each request on IntentService's worker thread, one at a time. The three outcomes differ
 * only in the action of the local broadcast sent at the end.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and registers its map with
 * AudioCacheService under that name, then answers with LOADED, FILE_NOT_FOUND or ERROR. The
 * answer carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
        final File file = getFileStreamPath(key);
        String action;
        if (!file.exists()) {
            action = "com.aldaria.lapoenya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after it has been read whole, so a failed parse
                // registers nothing.
                AudioCacheService.registerCacheMap(key, AudioCacheMap.readFrom(file));
                action = "com.aldaria.lapoenya.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException exception) {
                // IllegalArgumentException covers a stored state name that is not a
                // CacheItem.CacheState constant, which the valueOf call in readFrom rejects.
                action = "com.aldaria.lapoenya.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // IntentFilter rejects an intent carrying a category that the filter lacks, so receivers
        // must list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
