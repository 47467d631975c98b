/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, driven by action strings built from getPrefix(). Each step records a PlaylistStatus in
 * the volatile status field and also under key "STATUS" in private shared preferences, so the
 * static isLoading, isExpanding and isSaving helpers can query progress from any context. Results
 * go out as local broadcasts, and the playlist that was loaded or expanded is kept in a static
 * field that ACTION_EXPAND and ACTION_SAVE read back. Cancellation arrives through onStartCommand
 * on the main thread before the intent is queued; it sets the cancelled flag and marks the loader
 * and expander so the worker's checks see it.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427228_PlaylistManager extends IntentService {
    // the Intent broadcaster
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread; broadcastError and the not-loaded broadcast read it back as
     * the reported status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the playlist loader/saver
    private volatile Playlist.PlaylistFile loader;

    // playlist expander
    private volatile Playlist.PlaylistBuilder expander;

    // was this loading request cancelled?
    private volatile boolean cancelled;

    // action constants
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * onHandleIntent compares actions with equals, so an intent must carry exactly the prefix plus
     * suffix, for example "com.aldaria.lapoenya.Audio427228.PlaylistManager.action.EXPAND".
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // extra constants
    private static final String EXTRA_FILENAME = "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are literal strings, not built from getPrefix(), so their stem differs from the
     * action and broadcast names and receivers must use these exact keys. A max age of 0 or less
     * turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() of the status at the time a not-loaded or error broadcast is
     * sent.
     */
    private static final String EXTRA_STATUS = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";

    // broadcast constants
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null and no cancellation was detected.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status, plus the filename or playlist id when those are non-null.
     */
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // the currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio427228_PlaylistManager() {
        super("Audio427228_PlaylistManager");
    }

    /**
     * The preferences file is the prefix with its trailing dot dropped,
     * "com.aldaria.lapoenya.Audio427228.PlaylistManager", the same one setStatus writes. A missing
     * key yields UNKNOWN; the stored string must be a PlaylistStatus constant name, which holds
     * because setStatus stores status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // default return value
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get the shared preferences
        SharedPreferences prefs =
                context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either sees
     * an expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Process-wide state: set by a successful load or expand and by setCurrentPlaylist, and read
     * as the source for ACTION_EXPAND and ACTION_SAVE.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Public so receivers can build matching filter actions, for example getPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    static public String getPrefix() {
        return "com.aldaria.lapoenya.Audio427228.PlaylistManager.";
    }

    /**
     * Max age is set to 0L, so loadPlaylist skips the age check; the 24-hour default in
     * onHandleIntent applies only to load intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427228_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write is marked cancelled unless a save is in progress, so a running save is
        // left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isReading() || loader.isWriting()) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The field is set first and commit() writes synchronously, so a getStatus call right after
     * returns the new value. Callers set the status before broadcastError because that method
     * reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // get the shared preferences
        SharedPreferences prefs =
                getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // CANCEL is acted on here because onStartCommand runs before super queues the intent
        // behind the current job; the queued CANCEL later reaches onHandleIntent, which ignores
        // it. stopSelf() then leads to onDestroy, which cancels again.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the read is cancelled or fails, is stale, the file is missing, or an I/O
     * error occurs; a cancelled read leaves status at LOADING and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist retval = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The clock is read before the file is loaded, so age is measured from the start
                // of the request.
                long currentMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // check if the loading request has been cancelled.
                if (loader.isCancelled()) return retval;

                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return retval;
                }

                long age = currentMillis - loader.timestamp;

                // Example: with maxAge 86,400,000 ms and a file timestamp 90,000,000 ms before the
                // read, age exceeds the limit and the result is STALE; a timestamp later than the
                // clock gives a negative age and is also STALE.
                if ((maxAgeMilliSecs > 0L) &&
                        ((age < 0L) || (age > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return retval;
                }

                retval = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent stores it in the
                // static field.
                AudioService.onPlaylistLoaded(retval);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // tell the UI we're saving
            setStatus(PlaylistStatus.SAVING);

            // loader now refers to the writer, so an ACTION_CANCEL arriving during the save marks
            // this object cancelled; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Sent only after save returns without IOException, and it carries the filename.
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        } else {
            failed = true;
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // When filename is null it is left out of the error broadcast.
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the worker thread, one intent at a time in the order the intents were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // set our state to show we're loading
                setStatus(PlaylistStatus.LOADING);

                // get the filename and the maximum age
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist playlist = null;

                if ((filename == null) || "".equals(filename)) {
                    // tell the UI we've failed!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a cancelled read reports
                // CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();

                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING after a cancelled read.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean fail = false;
                int filesResId = 0, titlesResId = 0,
                        descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                // This local shadows the static field, so the assignment after expansion is
                // qualified with the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistID = (currentPlaylist != null ?
                        currentPlaylist.id : null);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;

                // set our state to show we're expanding
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist == null) fail = true;

                if (!fail) {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) ?
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) : false;
                }

                // A cancel that arrived before expansion started stops here, before any resources
                // are read.
                if (!fail && cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (!fail) {
                    Resources res = getResources();

                    if (res == null) {
                        fail = true;
                    } else if (currentPlaylist == null) {
                        fail = true;
                    } else {
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander == null) {
                            fail = true;
                        } else {
                            // The four resource ids must name string arrays; a missing extra gives
                            // 0, which is not a valid resource id.
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the id, name, description, version,
                            // author and language of the current one.
                            Playlist.PlaylistBuilder playlistExpander = expander;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.version = currentPlaylist.version;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.language = currentPlaylist.language;

                            // expand the playlist
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is detected through the expander's own state,
                // not the cancelled flag.
                if ((currentPlaylist != null) && (expander != null) && expander.isCancelled()) {
                    // the expand process was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    // the expand process completed
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the static field is replaced below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Qualified to reach the static field past the local shadow, and set
                        // before the broadcast goes out.
                        Audio427228_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // When saving follows, the status moves on from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // something went wrong
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistID is null when there was no current playlist, so the broadcast then
                    // carries only the status.
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // set our state to show we're saving
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds, which is the last loaded or expanded
                // playlist or one set through setCurrentPlaylist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * The status comes from the field, so it must already be set; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }
}
