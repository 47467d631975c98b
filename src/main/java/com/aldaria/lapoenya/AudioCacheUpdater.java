/*
 * Opens the cache index for the named file, marks the key's entry as downloaded, pinned and
 * pointing at PATH, writes the whole index back, then broadcasts the outcome locally.
 * onStartCommand puts the service in the foreground before IntentService queues the request.
 * onHandleIntent then runs the queued requests one after another on the IntentService worker
 * thread.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY of the
 * file AUDIO_CACHE_FILENAME becomes a pinned, DOWNLOADED item at PATH. The registered map of that
 * file is used when there is one, else the file itself. Answers with SAVED or ERROR, carrying the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the service is already in the foreground while
        // the queued request runs.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.aldaria.lapoenya.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.KEY");
        // Starts as ERROR and becomes SAVED only after writeTo returns, so any exception caught
        // below leaves the ERROR answer.
        String action = "com.aldaria.lapoenya.AudioCacheUpdater.broadcast.ERROR";
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no registered map, an existing file is read as the base. A missing file
                // gives a new map, which the write below then saves as that file.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            map.setCachedPath(key, intent.getStringExtra("com.aldaria.lapoenya.extra.PATH"));
            map.setItemPinned(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            action = "com.aldaria.lapoenya.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            // Answered with ERROR
        }
        // Sent in both outcomes. putExtras copies every request extra, so listeners can match the
        // answer to its KEY and PATH.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
