/*
 * Runs playlist loading, expansion and saving as queued background work. Requests arrive as action
 * intents, and results go out as local broadcasts built from ACTION_PREFIX plus a suffix. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * query methods can report progress to other components. The static sharedPlaylist carries the
 * result of a load into a later expand or save, so an expand or save needs an earlier successful
 * load or a call to setCurrentPlaylist. A cancel intent is handled on arrival rather than queued
 * behind the running work, and it stops the service.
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

public class Audio427230_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. EXPAND reads it and then replaces it with
     * the expanded playlist. SAVE writes whatever it holds.
     */
    private static Playlist sharedPlaylist;
    /**
     * Mirrors the value last persisted by updateStatus. broadcastError and the not-loaded
     * broadcast copy its name into the intent, so it must be updated before either of them is
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the current load or save, so a cancel or onDestroy can mark it
     * CANCELLED while the work is still running.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the builder of the current expansion, so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio427230_PlaylistManager() {
        super("Audio427230_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file name. A max age of 0 makes loadPlaylist accept the
     * file whatever its timestamp, instead of the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context callerContext, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, callerContext,
                Audio427230_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        // zero means do not check for staleness of file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the file loaded and counts as fresh. Every other outcome
     * returns null and leaves a status behind: ERROR_LOADING, NOT_FOUND or STALE. A cancelled load
     * leaves the status at LOADING. On success the playlist is also passed to AudioService here,
     * before onHandleIntent has checked for cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {

                // The current time is taken before the load, so the age is measured from when
                // loading began.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A failed load sets ERROR_LOADING and returns null; a cancelled one returns null
                // without changing the status. onHandleIntent then decides which result to
                // broadcast.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - loader.timestamp;

                // A maxAge of 0 or less skips the check. Otherwise the age must lie between 0 and
                // maxAge inclusive. For example, with a one-day maxAge of 86,400,000, a file
                // stamped two hours earlier has an age of 7,200,000 and is FRESH. A timestamp
                // later than now gives a negative age and is STALE.
                if (maxAge <= 0 || (age > -1 && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // send playlist to AudioService from here
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component holding a context, without a
     * bound service. valueOf needs the stored string to be a constant's name, which updateStatus
     * guarantees by writing status.name(). The result is UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper callerContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = callerContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }

        return status;
    }

    /**
     * Receivers combine this prefix with a broadcast suffix to build their intent filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Only a successful write returns early, after broadcasting PLAYLIST_SAVED with the file name.
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();
                    saved.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(saved);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the field and persists its name. commit() writes synchronously, so the static query
     * methods see the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Package-visible, unlike the other keys, and also exposed through getActionPrefix. All
     * actions and broadcast actions begin with it.
     */
    static final String ACTION_PREFIX = "com.aldaria.lapoenya.Audio427230.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_SUFFIX_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_SUFFIX_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_SUFFIX_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SUFFIX_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SUFFIX_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.aldaria.lapoenya.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * The preferences file that holds KEY_STATUS. Both updateStatus and readStatus must use this
     * same name.
     */
    private static final String PREFS_NAME = "com.aldaria.lapoenya.Audio427230.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Sends the current status as EXTRA_STATUS, so receivers can tell which failure or
     * cancellation occurred. Callers set that status first. The file name and playlist id are
     * attached only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent error = new Intent();
        error.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This helper and the two below report the last status written to preferences, not whether
     * this service is running.
     */
    static boolean isExpanding(ContextWrapper callerContext) {
        PlaylistStatus status = readStatus(callerContext);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper callerContext) {

        PlaylistStatus status = readStatus(callerContext);

        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper callerContext) {

        PlaylistStatus status = readStatus(callerContext);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service go through LocalBroadcastManager, so they reach only
        // receivers registered in the same process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if currently SAVING, the loader is not cancelled
        // so we go ahead and save what was expanded
        // otherwise cancel and don't save

        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still reading or writing is marked; a finished one is left as
            // it is.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap. A CANCEL intent also reaches here but matches no branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // default max age in milliseconds is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked after the load has finished, so it overrides even a
                // successful result. In that case no LOADED broadcast is sent, and sharedPlaylist
                // is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        // broadcast loaded

                        Intent loaded = new Intent();
                        loaded.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loaded.putExtra(EXTRA_FILENAME, fileName);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell them apart by
                    // EXTRA_STATUS.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoaded);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // The expansion starts from the playlist left by an earlier load or expand.
                // Without one, this branch fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = sharedPlaylist;

                boolean save = false;
                String fileName = null;
                String playlistId = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int typesResId = 0;

                if (sourcePlaylist != null) {

                    playlistId = sourcePlaylist.id;

                    // Each id defaults to 0. Callers need to supply all four, because
                    // getStringArray throws Resources.NotFoundException for an id it cannot
                    // resolve.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check. If the save flag is also set,
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                    save = !("".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // no source playlist to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    // check that resources were loaded
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                sourcePlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(typesResId);

                            // The builder copies only the track arrays from resources. The images,
                            // icon and accent color are carried over from the source playlist.
                            expander.bgImageResId = sourcePlaylist.bgImageResId;
                            expander.thumbResId = sourcePlaylist.thumbResId;
                            expander.iconResId = sourcePlaylist.iconResId;
                            expander.accentColor = sourcePlaylist.accentColor;

                            expanded = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // The builder may have been cancelled during addTracks or build by a CANCEL
                // request or by onDestroy. That is reported as a cancellation rather than as
                // ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // notify AudioService
                    AudioService.onPlaylistExpanded(expanded);

                    // broadcast expanded
                    if (expanded != null) {
                        Intent expand = new Intent();
                        expand.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_EXPANDED);
                        expand.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later SAVE without
                        // its own expansion writes the expanded version.
                        setCurrentPlaylist(expanded);
                        expand.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expand);
                    }

                    if (save) {
                        // save broadcasts an error or save completed
                        savePlaylist(expanded, fileName);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here makes the status visible
                // before the file name is read.
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work that
            // onHandleIntent is running now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop IntentService and free resources
                    stopSelf();
            }
        }

        // The CANCEL intent is still passed on to IntentService, which queues it like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

}
