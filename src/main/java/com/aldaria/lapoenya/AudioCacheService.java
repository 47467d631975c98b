/*
 * Keeps an in-memory map of downloaded audio items for one current cache file. It starts separate
 * loader, saver, downloader and updater services by intent, and handles their local broadcasts in
 * four inner receivers that are registered in onCreate and removed in onDestroy. Callers bind to
 * it or send action intents to onStartCommand. The public methods act on the current map, and
 * results go back out as AudioCache broadcasts. registerCacheMap publishes maps in a static
 * registry keyed by file name before the saver or loader is started with only that name. The
 * service stays in the foreground while activeDownloads is above zero and asks for a save when
 * that count drops back to zero.
 */
package com.aldaria.lapoenya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry shared by all instances and by callers of the static accessors. It is
     * created lazily as a ConcurrentHashMap on the first registration and loses entries only
     * through registerCacheMap with a null map or the merge-and-delete path of the loader
     * receiver.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * URIs whose download this service started or saw in progress. queueFile creates the set
     * lazily, and every handler sets it back to null when its last entry is removed, so null and
     * empty both mean nothing is queued.
     */
    private Set<String> queuedFiles;

    /**
     * Name of the cache file whose map is held in cacheMap. It is empty until switchToFile first
     * runs, and it is compared with the file name tagged on downloader results to decide whether
     * they belong to the current map.
     */
    private String currentFile = "";

    /**
     * A file to load once the save in flight ends. The saver receiver starts it after any save
     * outcome, and startLoader clears it when it starts that same file directly, so it is never
     * loaded twice.
     */
    private String nextFile = "";

    /**
     * Name handed to the save in flight, or empty when none is running. startSaver refuses a
     * second save under the same name, and the saver receiver ignores results for any other name.
     * A save under a different name overwrites this field, so results of the earlier save are then
     * ignored.
     */
    private String savingFile;

    /**
     * Name handed to the load in flight, or empty. startLoader skips a repeat start for this name,
     * and the loader receiver reports cancel and failure only for this name.
     */
    private String loadingFile;

    /**
     * Number of downloads counted by download() and not yet finished, cancelled or failed. Each
     * matching result handler decrements it and clamps it at zero. At zero the service saves if
     * needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Set to the start time of the last save that reported SAVED, not its finish time, so a change
     * made while that save ran still counts as unsaved. Example: a save starts at 1000, a status
     * changes at 1500 and SAVED arrives at 2000. lastSaveTime becomes 1000, and 1500 > 1000 keeps
     * hasChanged true.
     */
    private long lastSaveTime;

    /**
     * Time at which the save in flight was started.
     */
    private long saveStartTime;

    /**
     * Time of the last status change or completed load, stamped by statusListener and the loader
     * receiver. hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Built once and reused, so progress updates change only the text and bar of the same ongoing
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every result and status broadcast of this service goes through it, so they
     * are delivered only inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.AudioCacheStatusListener listener;

    /**
     * Turns per-item delete results reported by a map into DELETED or ERROR broadcasts. It is
     * attached to every map this service creates or adopts.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteListener = new AudioCacheMap.AudioCacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFile. It is replaced on each file switch or merge, and set to null in
     * onDestroy, which is why most public methods check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached as the status listener of each map the service adopts. Each change stamps
     * lastChangeTime, so the next saveIfChanged writes the map. It then broadcasts STATUS_CHANGE
     * with the state's enum name and the item key, and passes the change on to the external
     * listener when one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.aldaria.lapoenya.extra.STATUS", status.name());
            intent.putExtra("com.aldaria.lapoenya.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Ignores a null or empty key. A non-null map is stored or replaces the entry for that key,
     * and a null map removes the entry.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Sets the flag "notfound_" + key in the service's private preferences, named after the
     * class's simple name. mergeAndDelete reads that flag and never starts a merge for that file
     * again. apply writes the value asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when a change came after the start of the last
     * completed save. It runs whenever active downloads drop to zero, and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the key before starting the saver, because the saver intent carries
     * only the name. savingFile blocks a repeat save of the same name until the saver reports
     * back. ContextCompat.startForegroundService lets the saver start while the app is in the
     * background on newer Android versions, and falls back to startService on older ones.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if ((key != null) && (key.length() > 0)) {
            if ((cacheMap != null) && !key.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(key, cacheMap);
                intent.putExtra("com.aldaria.lapoenya.extra.FILENAME", key);
                savingFile = key;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map, a new map becomes current at once, taking in the items of the map it
     * replaces when merge is set, and the file loads in the background. With a registered map,
     * that map gets this service's listeners and, when merge is set, takes in the items of the map
     * it replaces.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap localCacheMap = getCacheMap(filename);
        if (localCacheMap == null) {
            AudioCacheMap previousMap = cacheMap;
            // The new map is empty at first. When the LOADED broadcast arrives for this name,
            // switchCurrentFile runs again, adopts whatever map is then registered under the name,
            // and merges this map's items into it if the two differ.
            cacheMap = new AudioCacheMap(deleteListener);
            if (merge && (previousMap != null)) {
                cacheMap.mergeFrom(previousMap);
            }
            cacheMap.statusListener = statusListener;
            // Registered before startLoader so a map exists under this name while the load runs.
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            localCacheMap.deleteListener = deleteListener;
            localCacheMap.statusListener = statusListener;
            if (merge && (cacheMap != null) && (localCacheMap != cacheMap)) {
                localCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = localCacheMap;
        }
        // Updated only after cacheMap is in place, so currentFile never names a file whose map has
        // not been adopted.
        currentFile = filename;
    }

    /**
     * Strictly greater, so equal times count as unchanged. Both times start at 0, so a new service
     * reports no change until a status change or load stamps lastChangeTime.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, even when the key is not currentFile. For example, SAVE_CACHE
     * with a FILENAME extra of another name writes the current items under that name.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING handler re-adding a URI that download()
     * already queued leaves a single entry.
     */
    private void queueFile(String key) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(key);
    }

    /**
     * Announces that a cache file's items are available, with the file name in the FILENAME extra.
     */
    void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldaria.lapoenya.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the downloader and updater receivers. It reports the source URI and the local path
     * the file was written to.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", key);
        intent.putExtra("com.aldaria.lapoenya.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as broadcastDownloaded, sent after a cached file was removed from disk.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", key);
        intent.putExtra("com.aldaria.lapoenya.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named cache file was cancelled.
     */
    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldaria.lapoenya.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used for save, load and downloader
     * failures that carry no text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldaria.lapoenya.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one item, carrying a readable message and the item's key.
     */
    void broadcastErrorFor(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.aldaria.lapoenya.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name and a repeat start of the file already loading. The loader
     * receiver resets loadingFile when the load succeeds for the current file, is cancelled or
     * fails. If the name is the pending nextFile, that entry is cleared so the saver receiver does
     * not start the same load again.
     */
    final void startLoader(String key) {
        if ((key != null) && (key.length() > 0) && !key.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.aldaria.lapoenya.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);
            if (key.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Forwards to the current map. Does nothing after onDestroy has set the map to null.
     */
    public final void setCacheProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setCacheProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, pinned);
        }
    }

    /**
     * A URI that is already queued returns true at once, with no second downloader start.
     * Otherwise, when a downloader starts, the service enters the foreground and counts one more
     * active download. The completion, cancel and error handlers count back down and leave the
     * foreground at zero.
     * Returns false for an empty URI, a missing map or disabled caching.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        boolean rval = false;
        // A URI already in queuedFiles counts as accepted, so repeated requests while a download
        // runs do not start a second downloader.
        if (isQueued(uri)) {
            rval = true;
        } else {
            if (cacheMap != null) {
                if ((uri != null) && (uri.length() > 0)) {
                    // A download is needed when overwrite is set, when the item is not cached, or
                    // when its recorded path no longer exists on disk. Otherwise the existing file
                    // is reported as already in the cache.
                    if (overwrite || !cacheMap.isCached(uri) || !new File(cacheMap.getCachedPath(uri)).exists()) {
                        // With caching disabled, the item is left unchanged and the method returns
                        // false.
                        if (CacheSettings.isEnabled()) {
                            cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);
                            File dir = new File(cacheMap.getCacheDir());
                            dir.mkdirs();
                            // The item's path is switched to the map's temp path before the
                            // downloader starts, and the downloader is told to write there.
                            cacheMap.setCachedPath(uri, cacheMap.getTempPath(uri));
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", uri);
                            intent.putExtra("com.aldaria.lapoenya.extra.TO_PATH", cacheMap.getCachedPath(uri));
                            intent.putExtra("com.aldaria.lapoenya.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", autoPlay);
                            // Tags the request with the current file name. The downloader receiver
                            // compares this tag with currentFile to decide whether the result
                            // belongs to the map still in use.
                            intent.putExtra("com.aldaria.lapoenya.extra.AUDIO_CACHE_FILENAME", currentFile);
                            intent.putExtra("com.aldaria.lapoenya.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            intent.putExtra("com.aldaria.lapoenya.extra.OVERWRITE", false);
                            ArrayList<String> mimeTypes = new ArrayList<>();
                            mimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.aldaria.lapoenya.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                            Notification notification = getNotificationBuilder().setContentText("").build();
                            // The count goes up once per started downloader, and each downloader
                            // result, or the updater result for a queued key, brings it down
                            // again.
                            activeDownloads++;
                            // Uses the same notification id that progress updates post to, so they
                            // replace this notification and stopForeground removes it.
                            startForeground(R.id.audio_download_notification, notification);
                            startService(intent);
                            // Queued after the start, so a later call for the same URI takes the
                            // isQueued branch and returns true.
                            queueFile(uri);
                            rval = true;
                        }
                    } else {
                        // The file is already on disk: the item is marked READY and
                        // ALREADY_IN_CACHE reports its existing path.
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.aldaria.lapoenya.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", uri);
                        intent.putExtra("com.aldaria.lapoenya.extra.TO_PATH", cacheMap.getCachedPath(uri));
                        broadcastManager.sendBroadcast(intent);
                        rval = true;
                    }
                }
            }
        }
        return rval;
    }

    /**
     * Queues a plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * The key must not be null. The merge is skipped for the current file and for any file already
     * flagged as not found. The loader runs with MERGE_AND_DELETE, and its LOADED handler merges
     * the current items into the loaded map, deletes the stored file and sets the not-found flag,
     * so each file is merged at most once.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound && !key.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.aldaria.lapoenya.extra.FILENAME", key);
                intent.putExtra("com.aldaria.lapoenya.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The key must not be null, and the same file is a no-op. With no current file yet, the switch
     * merges, so items gathered before any file was chosen carry over. Otherwise the current map
     * is registered and saved under its own name first, and the switch does not merge. When
     * cacheMap is null, nothing is saved and only the switch runs.
     */
    public final void switchToFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFile)) {
                    // Nothing to do...
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCurrentFile(key, true);
                    return;
                }
                // Store the current cache before switching
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCurrentFile(key, false);
        }
    }

    /**
     * Null-safe membership test. A null set, null URL or absent entry all give false.
     */
    final boolean isQueued(String url) {
        return (queuedFiles != null) && (url != null) && queuedFiles.contains(url);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel request to the downloader. The item becomes
     * CANCELLED only when the downloader's CANCELLED broadcast arrives, where the active-download
     * count is also brought down.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            final CacheItem.CacheState state = cacheMap.getItemState(key);
            if ((state == CacheItem.CacheState.QUEUED)
                    || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.aldaria.lapoenya.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", key);
                intent.putExtra("com.aldaria.lapoenya.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.aldaria.lapoenya.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key while caching is enabled, even when the path is empty or the
     * delete later fails. The outcome is reported by a DELETED or ERROR broadcast from the
     * callback, which runs after the task finishes. On success the item is unpinned and reset to
     * READY.
     */
    public final boolean deleteFile(String key) {
        boolean rval = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0)
                && CacheSettings.isEnabled() && cacheMap.isCached(key)) {
            final String path = cacheMap.getCachedPath(key);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setItemPinned(key, false);
                                cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // No file on disk: just reset the item
                    cacheMap.setItemPinned(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            rval = true;
        }
        return rval;
    }

    /**
     * Never returns null itself. With no map it returns CacheItem.empty().
     */
    public final CacheItem getItem(String key) {
        CacheItem rval;
        if (cacheMap != null) {
            rval = cacheMap.getItem(key);
        } else {
            rval =  CacheItem.empty();
        }
        return rval;
    }

    /**
     * Without a map, the lookups report false and getCachedPath reports an empty string.
     */
    public final boolean containsItem(String key) {
        boolean rval = false;
        if (cacheMap != null) {
            rval = cacheMap.containsItem(key);
        }
        return rval;
    }

    public final boolean isCached(String key) {
        boolean rval = false;
        if (cacheMap != null) {
            rval = cacheMap.isCached(key);
        }
        return rval;
    }

    public final String getCachedPath(String key) {
        String rval = "";
        if (cacheMap != null) {
            rval = cacheMap.getCachedPath(key);
        }
        return rval;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // On Android O and later a notification needs a registered channel, so the "audio_cache"
        // channel is created here before download() can post to it. It uses low importance and is
        // hidden on the lock screen. The four receivers registered below are what turn
        // helper-service results into state changes.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or AudioCacheMap.EMPTY_MAP is replaced with a new map, so the status
        // listener is always attached to a map this service owns.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.aldaria.lapoenya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.aldaria.lapoenya.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.aldaria.lapoenya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.aldaria.lapoenya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.aldaria.lapoenya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.aldaria.lapoenya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any in-flight save name once results can be received.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.aldaria.lapoenya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.aldaria.lapoenya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.aldaria.lapoenya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.aldaria.lapoenya.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.aldaria.lapoenya.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast reaches this service while it is
        // being torn down. The save started below therefore runs without its SAVED result updating
        // lastSaveTime here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches the listeners so a map still held in the static registry no longer calls back
        // into this destroyed service. The null map then turns the public methods into no-ops.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent and action. START_NOT_STICKY means the system does not restart
        // the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.aldaria.lapoenya.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.aldaria.lapoenya.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
            // A SAVE_CACHE without a file name falls back to the current file. With
            // ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save started.
            if (((key == null) || (key.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                key = currentFile;
            }
            if (!intent.getBooleanExtra("com.aldaria.lapoenya.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveCache(key);
            }
        } else if (action.equals("com.aldaria.lapoenya.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
            // LOAD_CACHE without a file name reloads the current file. startLoader drops the
            // request if that file is already loading.
            if (((key == null) || (key.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                key = currentFile;
            }
            startLoader(key);
        } else if (action.equals("com.aldaria.lapoenya.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE pass their extras straight to download() and deleteFile(), and
            // their return values are not used.
            download(intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI"),
                    intent.getBooleanExtra("com.aldaria.lapoenya.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.aldaria.lapoenya.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // ensures onRebind() is called when the next client binds
    }

    /**
     * Accepts results only for the name in savingFile, so a late result from an earlier save is
     * ignored. Any outcome clears savingFile and starts the pending nextFile load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.aldaria.lapoenya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                if ((key != null) && key.equals(savingFile)) {
                    // Uses the save's start time, not the current time, so changes made during the
                    // save still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent result = new Intent();
                    result.setAction("com.aldaria.lapoenya.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.aldaria.lapoenya.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(result);

                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.aldaria.lapoenya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.aldaria.lapoenya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles normal loads, which are applied only to the current file, and merge-and-delete loads
     * started by mergeAndDelete, which fold another file's items into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.aldaria.lapoenya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                if ((key != null) && (key.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.aldaria.lapoenya.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean done = false;
                        // Never merges the current file into itself, and does nothing unless the
                        // loader registered a map under this name.
                        if ((key != null) && (key.length() > 0) && !key.equals(currentFile)) {
                            final AudioCacheMap localCacheMap = getCacheMap(key);
                            if (localCacheMap != null) {
                                if (localCacheMap != null) {
                                    localCacheMap.deleteListener = deleteListener;
                                    localCacheMap.statusListener = statusListener;
                                    // Items of the current map are merged into the loaded map,
                                    // which then becomes the current map and is registered under
                                    // currentFile.
                                    if ((localCacheMap != cacheMap) && (cacheMap != null)) {
                                        localCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = localCacheMap;
                                    registerCacheMap(currentFile, cacheMap);
                                }

                                // The merged file lives in the app's private files directory. It
                                // is deleted and flagged as not found, and its registry entry is
                                // removed, so a later mergeAndDelete for it does nothing.
                                final File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(
                                            new DeleteFileTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, key);
                                if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(key);
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            // Marks the merged map as changed so the next saveIfChanged writes it
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFile)) {
                        // Merging keeps items added while the load ran. switchCurrentFile adopts
                        // the map now registered under this name, merges in the one used during
                        // loading, and loadingFile is then cleared.
                        switchCurrentFile(key, true);
                        if (key.equals(nextFile)) {
                            nextFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(key);

                        loadingFile = "";
                    }
                }
            } else if ("com.aldaria.lapoenya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.aldaria.lapoenya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.aldaria.lapoenya.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is flagged so mergeAndDelete stops trying it. A
                // missing file for an ordinary load is reported only when it is the file being
                // loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.aldaria.lapoenya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.aldaria.lapoenya.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.aldaria.lapoenya.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently. Errors from ordinary loads are
                // reported only for the file being loaded.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.aldaria.lapoenya.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same cache file was current. A result
            // whose URI is in the current map is also handled when the tag does not match.
            boolean cacheMatches = (cacheFileName != null) && cacheFileName.equals(currentFile);
            if ("com.aldaria.lapoenya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheMatches || cacheMap.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.aldaria.lapoenya.extra.TO_PATH");
                        // Queues the URI again, so downloads that reach this service through other
                        // paths are also tracked for the count and cancel handling.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        queueFile(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.aldaria.lapoenya.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.aldaria.lapoenya.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.aldaria.lapoenya.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.aldaria.lapoenya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheMatches || cacheMap.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.aldaria.lapoenya.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        // If autoplay was requested, its PendingIntent is sent, and a cancelled
                        // PendingIntent is ignored.
                        cacheMap.setItemPinned(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean play = intent.getBooleanExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                        if (play) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.aldaria.lapoenya.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // Ignore this
                                }
                            }
                        }
                        // Read before the URI is removed from queuedFiles, because the removal
                        // would make isQueued false.
                        final boolean queued = cacheMatches || isQueued(fromUri);
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Only a matching or queued download decrements the count. Example: two
                        // downloads running gives a count of 2, the first finish gives 1, and the
                        // second gives 0, which saves the map and removes the notification.
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Delegate updating of the main cache to the updater service...
                    if (!cacheMatches) {
                        // For a download tagged with another cache file, the updater is given
                        // every original extra plus the file name, key and path. Its SAVED
                        // broadcast later completes the download for this service.
                        final String path = intent.getStringExtra("com.aldaria.lapoenya.extra.TO_PATH");
                        if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            final Intent updateIntent = new Intent(
                                    "com.aldaria.lapoenya.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.aldaria.lapoenya.extra.AUDIO_CACHE_FILENAME",
                                    cacheFileName);
                            updateIntent.putExtra("com.aldaria.lapoenya.extra.KEY", fromUri);
                            updateIntent.putExtra("com.aldaria.lapoenya.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            } else if ("com.aldaria.lapoenya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheMatches || cacheMap.containsItem(fromUri)) {
                        // setProgress takes ints, so the long byte counts are narrowed by cast. A
                        // missing TOTAL_BYTES gives a maximum of 0.
                        final long progress = intent.getLongExtra("com.aldaria.lapoenya.extra.PROGRESS_BYTES", 0);
                        final long size = intent.getLongExtra("com.aldaria.lapoenya.extra.TOTAL_BYTES", 0);
                        String text = "";
                        final String path = intent.getStringExtra("com.aldaria.lapoenya.extra.TO_PATH");
                        if (path != null) {
                            text = path;
                            // Shows only the last path segment. For example "/x/y/song.mp3" gives
                            // "song.mp3". When no slash is found, a backslash is tried, and with
                            // neither the whole path is shown.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                text = text.substring(i + 1);
                            }
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.aldaria.lapoenya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheMatches || cacheMap.containsItem(fromUri)) {
                        // The item becomes CANCELLED whether or not it was queued. Only a matching
                        // or queued download brings the active count down.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (cacheMatches || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.aldaria.lapoenya.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheMatches || cacheMap.containsItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String text = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");

                        // A message from the downloader is sent in the FILE extra of the ERROR
                        // broadcast. Without one, the generic empty error is sent.
                        if (text != null && text.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.aldaria.lapoenya.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.aldaria.lapoenya.extra.FILE", text);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Same counting rule as a cancel: only a matching or queued download
                        // releases its slot in activeDownloads.
                        if (cacheMatches || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from the updater, which writes downloads into a cache file other than the current
     * one. SAVED sends the autoplay intent if requested, reports the download, and releases a
     * queued key's slot. CANCELLED and ERROR only release the slot, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldaria.lapoenya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.aldaria.lapoenya.extra.PATH");

                    // Fire the autoplay intent, if requested
                    boolean play = intent.getBooleanExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent pendingIntent =  intent.getParcelableExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // Ignore this
                            }
                        }
                    }

                    // The DOWNLOADED broadcast goes out either way. Only a key still in
                    // queuedFiles counts down activeDownloads.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.aldaria.lapoenya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.aldaria.lapoenya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.aldaria.lapoenya.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
