/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the status field and also
 * written to private SharedPreferences, so other components can query it through readStatus and
 * the static isExpanding, isLoading and isSaving checks. A loaded or expanded playlist is placed
 * in the static currentPlaylist, which later expand and save requests read. Cancel requests are
 * handled in onStartCommand on the main thread. There they set flags and mark the active file or
 * builder as cancelled, and the worker checks these after each step.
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

public class Audio427220_PlaylistManager extends IntentService
{
    /**
     * Extras use a different prefix string, so extra keys are not built from this one.
     */
    private static final String ACTION_PREFIX = "com.aldaria.lapoenya.Audio427220.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_PREFIX = "com.aldaria.lapoenya.PlaylistManager.extra.";

    public static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Broadcast actions are built on ACTION_PREFIX, so getActionPrefix also starts every broadcast
     * action name.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * STATUS_KEY holds the PlaylistStatus name that setStatus writes and readStatus parses back.
     */
    private static final String PREFERENCE_KEY = "com.aldaria.lapoenya.Audio427220.PlaylistManager";
    private static final String STATUS_KEY     = "STATUS";

    /**
     * Static, so the playlist outlives this service instance, which IntentService destroys once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by onStartCommand and read by the worker thread; nothing here sets it
     * back to false for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so a cancel or onDestroy can reach a build that is still running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Holds the file currently being read or written; loadPlaylist and savePlaylist each replace
     * it with a new object.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return Audio427220_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so this stays true for the whole of an expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audio427220_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audio427220_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A read or write is left running while the status is SAVING, so a save in progress is not cut
     * short. Any other read or write is marked cancelled.
     */
    @Override
    public void onDestroy()
    {
       if (status != PlaylistStatus.SAVING &&
           fileLoader != null &&
           (fileLoader.isReading() || fileLoader.isWriting()))
        {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null &&
            (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day (24 × 60 × 60 × 1000 = 86400000 ms). createLoadIntent
                // passes 0 instead, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // When filename is null, the error broadcast carries no filename extra, because
                // broadcastError skips null values.
                if (filename == null ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The result is only published if nothing was cancelled: the cancel flag, the file
                // read, and any builder left from an earlier expansion in this instance.
                if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is switched before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }

                    else  // Playlist was not loaded.
                    {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }

                    return;
                }

                // Even if loading produced a playlist, it is dropped here and currentPlaylist
                // keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            else if (ACTION_EXPAND.equals(action))
            {
                // Written first, so isLoading, isSaving and isExpanding all report true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = Audio427220_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = null;
                final String oldPlaylistId;

                // Expansion adds tracks to the current playlist. With no current playlist, the
                // error broadcast carries neither a filename nor a playlist id.
                if (oldPlaylist != null)
                {
                    oldPlaylistId = oldPlaylist.id;
                }

                else
                {
                    oldPlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }


                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test. If the flag is set,
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                else if (oldPlaylist != null)
                {
                    final Resources res = getResources();

                    if (res != null)
                    {
                        // The new builder keeps the old id and name. The description, language,
                        // author and version are copied over below, so the expanded playlist
                        // replaces the old one under the same id.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                        if (expander != null)
                        {
                            // The four arrays are passed to addTracks in this order: files,
                            // titles, descriptions, track types.
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypesStrings = res.getStringArray(trackTypesResourceId);
                            expander.description = oldPlaylist.description;
                            expander.language = oldPlaylist.language;
                            expander.author = oldPlaylist.author;
                            expander.version = oldPlaylist.version;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrings)
                                                   .build();
                        }
                    }

                }

                // If the builder was cancelled, any playlist that build returned is discarded and
                // CANCELLED_EXPANDING is reported instead.
                if (expander == null || !expander.isCancelled())
                {
                    if (newPlaylist != null)
                    {
                        // Steps run in this order: status EXPANDED, AudioService notified,
                        // currentPlaylist switched with the broadcast, then the optional save.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the new playlist, before currentPlaylist switches to it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs inside this same request, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                    return;
                }

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now. savePlaylist reports ERROR_SAVING when
                // it is null or the filename is missing.
                savePlaylist(Audio427220_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // The actual cancelling was done in onStartCommand when this intent arrived, so
                // nothing is left to do once it reaches the worker.
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (fileLoader != null)
                {
                    // Sets the state field directly, so the running load or save sees the
                    // cancellation through isCancelled.
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which cancels any read, write or
                // build still in progress.
                stopSelf();
            }
        }

        // The super call queues every intent, the cancel intent included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio427220_PlaylistManager.ACTION_LOAD, null, context, Audio427220_PlaylistManager.class);
        intent.putExtra(Audio427220_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a saved file whatever its timestamp.
        intent.putExtra(Audio427220_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio427220_PlaylistManager()
    {
        super("Audio427220_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, failed, cancelled or stale, and the status records
     * which case applied. Example: now = 100000 and timestamp = 40000 give age 60000. That is
     * FRESH with the one-day default, but STALE when the maximum is 50000.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null)
        {
            try
            {
                // The time is taken before reading, so the read itself does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.isFailed())
                {
                    // A failed read leaves playlist null, and the status stays ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!fileLoader.isCancelled() && !fileLoader.isFailed())
                {
                    final long age = now - fileLoader.timestamp;

                    // A positive maximum age rejects saved playlists that are too old or dated in the future.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = fileLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent publishes it
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
            }

            catch (IOException e)
            {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Otherwise it returns the enum whose
     * name setStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio427220_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
     * error broadcast. Success sends the saved broadcast and returns before the error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, so onStartCommand can mark this write cancelled. onDestroy
            // leaves it alone while the status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null)
            {
                try
                {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            else
            {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

        /**
         * commit writes synchronously, so readStatus in another component sees the new value as
         * soon as this returns.
         */
        private void setStatus(PlaylistStatus status)
    {
         this.status = status;

        final SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);

        if (sharedPref != null)
        {
            final SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the failure status before calling
        // this method.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
}
