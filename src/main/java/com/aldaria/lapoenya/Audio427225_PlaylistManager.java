/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file, each reported by
 * a local broadcast carrying the filename, playlist id or status. Every step goes through
 * setStatus, which mirrors the status into SharedPreferences so the static
 * readStatus/isLoading/isSaving helpers can query it from other components. The static
 * lastPlaylist links the actions: load and expand set it, while expand and save read it, so expand
 * and save need an earlier load, expand or setLastPlaylist. Cancel intents are intercepted in
 * onStartCommand on the main thread and raise flags that onHandleIntent checks between steps.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio427225_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread but read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the value persisted under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; nothing in this class sets it back to false, so later load or
     * expand requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Whichever file object was created last, by a load or a save; onStartCommand and onDestroy
     * mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_LOAD = "com.aldaria.lapoenya.Audio427225.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.aldaria.lapoenya.Audio427225.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.aldaria.lapoenya.Audio427225.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.aldaria.lapoenya.Audio427225.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.ERROR";

    /**
     * Every action and broadcast string above begins with this prefix, so a receiver can recognise
     * all of this service's broadcasts by it.
     */
    private static final String ACTION_PREFIX = "com.aldaria.lapoenya.Audio427225.PlaylistManager.";

    private static final String PREFS_NAME = "com.aldaria.lapoenya.Audio427225.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";

    public Audio427225_PlaylistManager() {
        super("Audio427225_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0; the one-day default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read without failure or cancellation and is fresh
     * enough; every other path returns null with the reason left in status. For example, with a
     * one-day limit of 86,400,000 ms and a file timestamp 90,000,000 ms before now, age exceeds
     * the limit, status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        PlaylistStatus exceptionStatus = PlaylistStatus.UNKNOWN;
        Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile();
        playlistLoader = playlistFile;
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancelled read leaves the status at what the caller set, LOADING for
                // ACTION_LOAD.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // nothing loaded
                }
                else {
                    long age = now - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale just
                    // like one older than the limit.
                    if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);  // got the playlist, but its age is out of range
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale, failed or
                        // cancelled reads never reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                exceptionStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                exceptionStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN serves as the marker for no exception, so the status set inside the try
            // block is kept when nothing was thrown.
            if (exceptionStatus != PlaylistStatus.UNKNOWN) {
                setStatus(exceptionStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING and an error
     * broadcast whose filename may be null; otherwise the status moves from SAVING to SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile(p);
        playlistLoader = playlistFile;
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value, not an older one.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    // tell the listeners that something bad happened
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the only reason an error listener gets, so setStatus must run before every
        // call here.
        intent.putExtra(EXTRA_STATUS, status.name());  // listener can determine which status it is, too
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);  // listener can get file name if it was provided in request
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);  // listener can get playlist id if it was provided in request
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Static queries read the persisted status instead of the field, so they work without a
     * reference to a running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving in these helpers.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent broadcasts anything; IntentService calls onCreate
        // before handing any intent to the worker.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the file object alone while the status is SAVING, so only reads and non-saving
        // writes are marked cancelled on shutdown.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a load, expand or save request on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (DateUtils.DAY_IN_MILLIS));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation can come from the cancel flag or from either helper object, so all
                // three are checked before the result is reported.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers NOT_FOUND, STALE and load errors alike; the status extra
                // tells listeners which one applied.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());  // listener can determine reason
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);  // listener can get file name
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced only when a playlist actually loaded, so failed
                    // loads keep the previous one.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);  // listener can get file name
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  // listener can get playlist
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load, expand or setLastPlaylist left, and
                // fails with no playlist id if there was none.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;

                Playlist expandedPlaylist = null;

                // The four resource ids default to 0, so callers must supply valid string-array
                // ids for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);  // optional, only if saving the new playlist
                // A null filename passes the empty check, so with the flag true saveAfterExpanding
                // is true and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before the tracks are added, so a
                        // concurrent cancel intent can reach it while it runs.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata comes from the source playlist; only the tracks come from
                            // the resources.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.version = sourcePlaylist.version;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.language = sourcePlaylist.language;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that lands while building discards the result even if expandedPlaylist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is persisted before AudioService and listeners hear of the new
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);  // listener can get playlist id
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs after the expanded broadcast, so listeners get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was current when this intent reached the worker, which
                // may be the result of an expand queued earlier.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the file object and builder.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService and queued, which is why
        // onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
