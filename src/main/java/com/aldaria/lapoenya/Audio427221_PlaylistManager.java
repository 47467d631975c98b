/*
 * Runs playlist loading, expansion and saving on the service's worker thread, one queued intent at
 * a time. Progress is mirrored into a status kept in SharedPreferences, so other components can
 * poll it through the static query helpers. Outcomes are sent as local broadcasts. LOAD and EXPAND
 * put their result in the shared static playlist, which EXPAND and SAVE then read, so EXPAND and
 * SAVE need an earlier LOAD. A CANCEL intent is caught in onStartCommand on the main thread, where
 * it sets flags that the worker checks between steps.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427221_PlaylistManager extends IntentService {
/**
 * Holds the status last passed to setStatus. The worker thread writes it and onDestroy reads it on
 * the main thread.
 */
private volatile PlaylistStatus status;
/**
 * Set only by a CANCEL intent in onStartCommand. It is checked after a load and before an
 * expansion.
 */
private volatile boolean cancelled;
/**
 * The file operation in progress, replaced at each load and save. onStartCommand and onDestroy can
 * mark it CANCELLED from the main thread.
 */
private volatile Playlist.PlaylistFile loader;
private volatile Playlist.PlaylistBuilder expander;
private LocalBroadcastManager broadcastManager;
/**
 * Static, so it outlives each service instance. It is set after a successful load or expansion and
 * read by EXPAND and SAVE.
 */
private static Playlist loadedPlaylist;

public Audio427221_PlaylistManager() {
    super("Audio427221_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
}

/**
 * Sets the maximum age to 0, which loadPlaylist treats as "accept any age", so the one-day default
 * in onHandleIntent never applies to these intents.
 */
static Intent createLoadIntent(Context context, String filename) {
    Intent playlistManagerIntent = new Intent("com.aldaria.lapoenya.Audio427221.PlaylistManager.action.LOAD", null, context, Audio427221_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
    playlistManagerIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return playlistManagerIntent;
}

/**
 * Returns null when the file is missing, fails to read, is stale or is cancelled, and records the
 * matching status for each case. A cancelled load leaves the status at LOADING, and onHandleIntent
 * then replaces it.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
   Playlist playlist = null;
   loader = new Playlist.PlaylistFile();
   if (loader != null) {
       try {
           // The time is taken before reading, so the time spent loading does not count toward the
           // playlist's age.
           long now = System.currentTimeMillis();
           loader.load(this, filename);
           if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
           }
           if (!loader.isCancelled() && !loader.isFailed()) {
               long playlistAge = now - loader.timestamp;
               // && binds tighter than ||, so a maximum age of 0 or less accepts any timestamp.
               // For example, with a maximum of 86,400,000 ms (one day) and a file written two
               // hours ago, the age is 7,200,000 and the playlist is fresh. A timestamp in the
               // future gives a negative age and counts as stale.
               if (maxAgeMillis <= 0L || playlistAge > -1 && playlistAge <= maxAgeMillis) {
                   playlist = loader.toPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                   // AudioService receives the playlist before onHandleIntent stores it or
                   // broadcasts it.
                   AudioService.onPlaylistLoaded(playlist);
               } else {
                   setStatus(PlaylistStatus.STALE);
               }
           }
       } catch (FileNotFoundException fileNotFoundException) {
           setStatus(PlaylistStatus.NOT_FOUND);
       } catch (IOException ioException) {
           ioException.printStackTrace();
           setStatus(PlaylistStatus.ERROR_LOADING);
       }
   }
   return playlist;
}

/**
 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a PlaylistStatus
 * constant makes valueOf throw IllegalArgumentException.
 */
static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.aldaria.lapoenya.Audio427221.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (sharedPreferences != null) {
        if (sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    }
    return status;
}

public static String getPackagePrefix() {
    return "com.aldaria.lapoenya.Audio427221.PlaylistManager.";
}

static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
}

/**
 * For a null playlist or a null or empty name, it reports ERROR_SAVING without touching the disk.
 * The broadcast then leaves out FILENAME when the name is null.
 */
private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(playlist);
    if (loader == null) return;
    try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
        playlistSavedIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}

/**
 * commit writes synchronously, so a readStatus call made after this returns sees the new value.
 */
private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.aldaria.lapoenya.Audio427221.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
}

/**
 * The STATUS extra is the current field value, so callers must call setStatus before this method.
 */
private void broadcastError(final String fileName, final String playlistID) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
    if (playlistID != null) errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    broadcastManager.sendBroadcast(errorIntent);
}

static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
}

static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
    // A read or write in progress is marked cancelled unless the status is SAVING. A running or
    // pending expansion is cancelled as well.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
        expander.cancel();
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
    // IntentService calls this on its single worker thread, so loads, expansions and saves never
    // overlap.
    if (intent == null) return;
    final String action = intent.getAction();
    if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
        // Falls back to one day when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (fileName == null || "".equals(fileName))
        {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked even when the load succeeded. CANCELLED_LOADING then replaces
        // FRESH, and the playlist is neither stored nor announced.
        if ( this.cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))  {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
        }
        if (playlist != null)
        {
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static is set before the broadcast, so a receiver that calls
                // getLoadedPlaylist gets this playlist.
                Audio427221_PlaylistManager.setLoadedPlaylist(playlist);
                loadedIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else
        {

            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers the reason: NOT_FOUND, STALE or ERROR_LOADING.
            notLoadedIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(notLoadedIntent);
        }
    }
    else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.action.EXPAND".equals(action))
    {
        this.setStatus(PlaylistStatus.EXPANDING);
        String playlistID = null;
        Playlist playlist = loadedPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        playlistID = playlist.id;
        // The four array resource IDs fall back to 0 when their extras are absent, so the sender
        // must supply all of them.
        int filesResID = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResID = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResID = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResID = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
        // An empty file name turns the save off. A null name passes this check, and savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // If expanding was cancelled, do not proceed.
        if ( this.cancelled ) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        }
        // Expanding was not cancelled.
        else if (playlist != null)
        {
            // Fetch the Resources object.
            Resources res = this.getResources();
            if (res != null)
            {
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        expander.language = playlist.language;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.version = playlist.version;
                        // The four string arrays are passed together to addTracks.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
        // If the builder was cancelled while adding tracks, its result is discarded and the stored
        // playlist stays unchanged.
        if ((this.expander != null) && this.expander.isCancelled())
        {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
        }
        if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // The order is: notify AudioService, replace the static playlist, broadcast, then
                // save if requested. So the file written is the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio427221_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                    expandedIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename); // The method sends its own broadcasts.
                }
            }
        else
        {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }

    }
    else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.action.SAVE".equals(action))
    {

        // SAVING is set here and again inside savePlaylist. If no playlist has been loaded,
        // savePlaylist reports ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        // Fetch the playlist to save.  Return error if none found.
        Playlist playlist = Audio427221_PlaylistManager.loadedPlaylist;
        String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
    }
    else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.action.CANCEL".equals(action))
    {
        // Cancelling is handled in onStartCommand.
    }

}

/**
 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
 * of waiting behind queued work. The CANCEL intent is still passed to super and later reaches the
 * empty branch in onHandleIntent.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
        if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service makes onDestroy run, which repeats the cancellation for a
            // loader or builder that is still active.
            stopSelf();
        }
    }
    return super.onStartCommand(intent,flags,startId);
}

}
