/*
 * IntentService that persists one registered cache map per request. onStartCommand puts the
 * service in the foreground before queuing, then the worker thread writes the map and sends one
 * local broadcast with the result.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, then answers
 * with SAVED or ERROR. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification that a cache service started with startForegroundService shows
     * while it works, on the channel that AudioCacheService creates.
     */
    static Notification workNotification(Context context) {
        // Built for the "audio_cache" channel with a download icon. setOnlyAlertOnce keeps
        // repeated posts of the same notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes before super queues the intent, so the startForegroundService
        // requirement is met at once. Every start reposts the same notification id.
        startForeground(R.id.audio_cache_save_notification, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(key);
        String action = "com.aldaria.lapoenya.AudioCacheSaver.broadcast.ERROR";
        // A name with no registered map answers ERROR without touching any file.
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(key));
                action = "com.aldaria.lapoenya.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException exception) {
                // Answered with ERROR
            }
        }
        // The request's extras ride along, so a receiver can tell which FILENAME the answer is
        // for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
