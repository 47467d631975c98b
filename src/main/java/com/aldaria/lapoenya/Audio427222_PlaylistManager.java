/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks from resource string arrays, and saves a playlist to a file, handling one queued intent
 * at a time on its worker thread. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can query it through the static helpers even when no
 * service instance exists. Results go out as local broadcasts. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * must come first. CANCEL is handled on the main thread in onStartCommand, which flags the running
 * loader and expander through volatile fields.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427222_PlaylistManager extends IntentService
{   private static final String PREFIX =
        "com.aldaria.lapoenya.Audio427222.PlaylistManager.";
    // Extras use a prefix without the "Audio427222" part.
    private static final String EXTRA_PREFIX =
        "com.aldaria.lapoenya.PlaylistManager.";
    /**
     * Names the private preferences file that holds the single "STATUS" key, written by setStatus
     * and read by getStatus.
     */
    private static final String PREFS_NAME =
        "com.aldaria.lapoenya.Audio427222.PlaylistManager";

public static String getPrefix() {
    return PREFIX;
}

/**
 * Broadcast and action names use PREFIX, while extras use EXTRA_PREFIX, so receivers must use
 * these constants rather than build the strings themselves.
 */
public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long by LOAD. A value of 0 or less turns off the staleness check in loadPlaylist,
     * and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Set in onCreate; every result and error broadcast goes through it, so they reach only
     * receivers in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. It is replaced only by a successful LOAD or EXPAND, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the persisted value and is what broadcastError and the not-loaded broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save; onDestroy uses status to tell
     * the two apart.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared here, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Stored strings come only from status.name() in
     * setStatus, so valueOf gets a valid enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                wrapper.getSharedPreferences
                (PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf
                    (sharedPref.getString
                            ("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand is followed by a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set and a filename is given.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is 0, which turns off the staleness check, so a load built here accepts a file
     * of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent
                (ACTION_LOAD, null, context, Audio427222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio427222_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio427222_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being written while SAVING is left to finish. Any other read or write is
        // cancelled by setting its state directly, and a pending or running expansion is cancelled
        // as well.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state =
                    Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is caught here on the main thread, before queueing. onHandleIntent may still
            // be busy with an earlier intent, and a cancel left to it would only run after that
            // work ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which matches no
        // branch for CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the max-age extra is
                // missing.
                final long PERFECT_FRESHNESS = 24 * 60 * 60 * 1000;
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PERFECT_FRESHNESS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag overrides the result, even a loaded playlist that
                    // loadPlaylist has already passed to AudioService.onPlaylistLoaded. An
                    // expander left cancelled by an earlier EXPAND on this instance also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load, so a later EXPAND or SAVE works on this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra
                                        (EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast
                                        (broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING if the loader was cancelled.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast
                                    (broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change the input.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    boolean saveAfterExpanding = false;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    Playlist outputPlaylist = null;
                    String inputPlaylistId = inputPlaylist.id;
                    filesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the filename is not "" and the extra is true. A null filename
                    // passes the first test because "".equals(null) is false; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    saveAfterExpanding = (! ("".equals(filename)));
                    saveAfterExpanding =
                            (saveAfterExpanding && intent.getBooleanExtra
                                    (EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so an early cancel returns without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new
                                    Playlist.PlaylistBuilder
                                    (inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                // Each of the four ids defaults to 0 when its extra is missing, so
                                // callers must supply all of them for the arrays to be found.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray
                                                (descriptionsResId);
                                String[] trackTypes = res.getStringArray
                                        (trackTypesResId);
                                // The expanded playlist keeps the input's id, name, description,
                                // version, author and language; only the tracks come from the
                                // resource arrays.
                                expander.description = inputPlaylist.description;
                                expander.version = inputPlaylist.version;
                                expander.author = inputPlaylist.author;
                                expander.language = inputPlaylist.language;
                                outputPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over any output playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the output playlist before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            broadcastIntent.putExtra
                                    (EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast
                                    (broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set before the call, so isSavingOrExpanding is already true. With
                // a null currentPlaylist, savePlaylist changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. It leaves status at FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, or unchanged at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age2 is
                    // 90,000,000, which exceeds maxAge, so the status is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    long age2 = now - loader.timestamp;
                    if (maxAge > 0 &&
                            (age2 < 0 || age2 > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, sends an error without touching the file. On
     * success, status becomes SAVED and a saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the writer, and onDestroy leaves it alone while status is
            // SAVING.
            loader =
                    new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first, then the value is persisted with commit, which writes synchronously,
     * so getStatus called from elsewhere sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor =
                    sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
