/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome as an app-local broadcast. The latest status is kept both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers. onHandleIntent dispatches on the action: LOAD reads a file and can reject it by
 * age, EXPAND rebuilds the static current playlist with tracks from string-array resources and can
 * then save it, and SAVE writes the current playlist. EXPAND and SAVE need currentPlaylist to be
 * set first, by an earlier LOAD or by setCurrentPlaylist. CANCEL is handled in onStartCommand on
 * the main thread, so it can reach the PlaylistFile or PlaylistBuilder that the worker is using.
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

public class Audio427216_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The PlaylistFile of the latest load or save; volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value setStatus last stored in preferences; it is sent as the STATUS extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker; nothing in this class
     * clears it once it is set.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and other classes can read it through
     * getCurrentPlaylist; it is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;
    public Audio427216_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio427216_PlaylistManager");
    }
    /**
     * The action strings used below all start with this prefix, for example the prefix followed by
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.aldaria.lapoenya.Audio427216.PlaylistManager.";
    }
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
     * may finish with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no STATUS key has been stored; setStatus only stores enum names, so
     * valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.aldaria.lapoenya.Audio427216.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
     * extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.LOAD", null, context, Audio427216_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    static Playlist getCurrentPlaylist() {
        return Audio427216_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist itemData) {
        Audio427216_PlaylistManager.currentPlaylist = itemData;
    }
    /**
     * The field is set first, then commit writes the preference synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.aldaria.lapoenya.Audio427216.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status name, so callers must call setStatus before this; the filename and
     * playlist ID extras are only added when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, which needs it for every broadcast.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        if(intent != null && "com.aldaria.lapoenya.Audio427216.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.storage != null) {
                this.storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
    @Override
    public void onDestroy() {
        // A file being saved (status SAVING) is not marked cancelled on destroy; a read, or a
        // write under any other status, is.
        if(this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isReading() || this.storage.isWriting())) {
            this.storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A builder that is still pending or running is cancelled so that an expand stops along
        // with the service.
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Returns the loaded playlist, or null when the file is cancelled, failed, stale, missing or
     * unreadable; every null case except a cancelled open sets a matching status, which
     * onHandleIntent then sends in its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh PlaylistFile is stored in the field before loading so that a CANCEL arriving
        // mid-load can mark it.
        this.storage = new Playlist.PlaylistFile();
        if(this.storage != null) {
            try {
                // The time is taken before the load, so the file's age is measured against the
                // moment loading started.
                long n = System.currentTimeMillis();
                Playlist newPlaylist = null;
                this.storage.load(this, filename);
                if (this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed open returns null; only a failed one changes the status.
                // The caller then checks for cancellation.
                if(this.storage.isCancelled() || this.storage.isFailed()) {
                    return newPlaylist;
                }
                // A positive max age rejects files saved too long ago or in the future
                long elapsedTime = n - this.storage.timestamp;
                // With the 86,400,000 ms default (24 h), a file saved 25 h ago (90,000,000 ms
                // elapsed) is stale. A max age of 0 or less accepts any timestamp.
                if(maxAgeMillis > 0L && (elapsedTime < 0L || elapsedTime > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The file is turned into a Playlist only after it has passed the age check.
                newPlaylist = this.storage.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(newPlaylist);
                return newPlaylist;
            }
            catch(FileNotFoundException fileNotFoundException) {
                // onHandleIntent reports NOT_FOUND to receivers through the STATUS extra of
                // PLAYLIST_NOT_LOADED.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast;
     * otherwise the status moves SAVING, then SAVED or ERROR_SAVING, and a successful save sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if(newPlaylist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing storage while the status is SAVING lets onDestroy leave this write alone.
            this.storage = new Playlist.PlaylistFile(newPlaylist);
            if(this.storage == null) {
                return;
            }
            else {
                try {
                    this.storage.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch(IOException ioException) {
                    ioException.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            String filename;
            if("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than 86,400,000 ms (24 h) are rejected;
                // createLoadIntent always sends 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over the result: the service flag, a cancelled
                // file, or a cancelled builder left over from an expand all give
                // CANCELLED_LOADING, even if a playlist was loaded.
                if(this.cancelled || this.storage != null && this.storage.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
                // receivers why nothing was loaded.
                if(newPlaylist == null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", this.status.name());
                    intent1.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent1);
                    return;
                }
                if(newPlaylist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    Audio427216_PlaylistManager.currentPlaylist = newPlaylist;
                    intent1.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
                    intent1.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent1);
                }
            }
            else if("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if(oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                String oldPlaylistId = oldPlaylist.id;
                // A missing resource extra leaves 0, which is not a valid resource ID for the
                // getStringArray calls below.
                int filesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off, but a null filename passes this test;
                // savePlaylist then rejects it, moving the status from EXPANDED to ERROR_SAVING
                // and sending an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources resources = null;
                    if(oldPlaylist != null) {
                        resources = this.getResources();

                        if(resources != null) {
                            // Kept in the field so that a CANCEL or onDestroy can cancel it; the
                            // new playlist takes the old playlist's id and name.
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the old playlist's author, version,
                                // language and description.
                                expander.author = oldPlaylist.author;
                                expander.version = oldPlaylist.version;
                                expander.language = oldPlaylist.language;
                                expander.description = oldPlaylist.description;

                                // The four resource arrays are passed together to addTracks, and
                                // build produces the expanded playlist.
                                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A builder cancelled during the build wins over whatever build returned.
                if(this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                    return;
                }
                if(newPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                }
                else {
                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent; an optional save then moves the status on from
                    // EXPANDED.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        Audio427216_PlaylistManager.currentPlaylist = newPlaylist;
                        intent1.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent1);
                    }

                    if(saveAfterExpanding) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                }
            }
            else if("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; if no current playlist exists, the status
                // becomes ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
