/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through a local broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE intents: LOAD reads a
 * file with Playlist.PlaylistFile and checks its age, EXPAND rebuilds the current playlist from
 * four string-array resources with Playlist.PlaylistBuilder and may then save it, and SAVE writes
 * the current playlist. The static currentPlaylist carries results between intents, so EXPAND and
 * SAVE work on whatever a successful LOAD, EXPAND or setCurrentPlaylist last stored. Progress is
 * kept as a PlaylistStatus mirrored into private SharedPreferences, which the static isLoading,
 * isExpanding and isSaving helpers read. CANCEL is caught in onStartCommand on the main thread so
 * it can flag work already running.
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

public class Audio427227_PlaylistManager extends IntentService
{
    private static final String PACKAGE_PREFIX = "com.aldaria.lapoenya.Audio427227.PlaylistManager.";
    /**
     * Name of the SharedPreferences file where setStatus stores the status, so that readStatus can
     * see it from any Context without binding to the service.
     */
    private static final String prefIdSharedPrefs = "com.aldaria.lapoenya.Audio427227.PlaylistManager";
    private static final String prefKeyStatus = "STATUS";
    private static final String actionLoad = "com.aldaria.lapoenya.Audio427227.PlaylistManager.action.LOAD";
    private static final String actionSave = "com.aldaria.lapoenya.Audio427227.PlaylistManager.action.SAVE";
    private static final String actionCancel = "com.aldaria.lapoenya.Audio427227.PlaylistManager.action.CANCEL";
    private static final String actionExpand = "com.aldaria.lapoenya.Audio427227.PlaylistManager.action.EXPAND";
    private static final String extraMaxAgeMillisecs = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraFilename = "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";
    private static final String extraFilesResId = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extraPlaylistId = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraStatus = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";

    private static final String broadcastError = "com.aldaria.lapoenya.Audio427227.PlaylistManager.broadcast.ERROR";
    private static final String broadcastLoaded = "com.aldaria.lapoenya.Audio427227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcastNotLoaded = "com.aldaria.lapoenya.Audio427227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastExpanded = "com.aldaria.lapoenya.Audio427227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastSaved = "com.aldaria.lapoenya.Audio427227.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrored into preferences by setStatus; broadcastError and the NOT_LOADED broadcast send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio427227_PlaylistManager()
    {
        super("Audio427227_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent msgIntent = new Intent(Audio427227_PlaylistManager.actionLoad, null, context, Audio427227_PlaylistManager.class);
        msgIntent.putExtra(Audio427227_PlaylistManager.extraFilename, filename);
        // A max age of 0 turns off the staleness check. An intent without this extra gets a
        // default of 86400000 ms (24 hours) in onHandleIntent instead.
        msgIntent.putExtra(Audio427227_PlaylistManager.extraMaxAgeMillisecs, 0L);

        return msgIntent;
    }

    /**
     * Returns null on every failure. Failure, staleness and a missing file each set a status, but
     * a cancelled load leaves the status as LOADING, and onHandleIntent then turns it into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if ((loader == null))
            return playlist;

        try
        {
            // Taken before load() so the time spent reading does not count toward the playlist's
            // age.
            long nowMillisecs = System.currentTimeMillis();

            loader.load(this, filename);

            if((loader.isCancelled()) || (loader.isFailed()))
            {
                if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // For example, with maxAge 86400000 a file stamped 90000000 ms before now is STALE. A
            // timestamp in the future gives a negative age, which is also treated as stale.
            long playlistAgeMillisecs = nowMillisecs - loader.timestamp;

            // A max age of zero disables the staleness check
            if((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // FRESH is set and AudioService is notified before onHandleIntent stores the playlist
            // and broadcasts it.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored string to match
     * a PlaylistStatus constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(prefIdSharedPrefs, Context.MODE_PRIVATE);

        if((sharedPrefs != null))
        {
            if(sharedPrefs.contains(prefKeyStatus))
                retval = PlaylistStatus.valueOf(sharedPrefs.getString(prefKeyStatus, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    public static String getActionPrefix()
    {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService hands over one queued intent at a time on a single worker thread, so LOAD,
     * EXPAND and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if((intent == null))
            return;

        final String action = intent.getAction();
        Playlist expandedPlaylist;

        if(actionLoad.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(extraFilename);
            // Used when the extra is absent; createLoadIntent always sends 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);

            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked only after loadPlaylist returns. It can come from the flag
            // set in onStartCommand or from the state of the loader or expander.
            boolean loaderCancelled = (loader != null && loader.isCancelled());
            boolean expanderCancelled = (expander != null && expander.isCancelled());

            if(cancelled || loaderCancelled || expanderCancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null)
            {
                Intent msgIntent = new Intent();
                msgIntent.setAction(broadcastLoaded);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is replaced only by a successful load; a failed or stale load
                // keeps the previous playlist.
                currentPlaylist = playlist;
                msgIntent.putExtra(extraFilename, filename);
                msgIntent.putExtra(extraPlaylistId, playlist.id);

                broadcaster.sendBroadcast(msgIntent);
            }
            else
            {
                Intent msgIntent = new Intent();
                msgIntent.setAction(broadcastNotLoaded);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries the status name so receivers can tell STALE from NOT_FOUND or
                // ERROR_LOADING.
                msgIntent.putExtra(extraStatus, status.name());
                msgIntent.putExtra(extraFilename, filename);

                broadcaster.sendBroadcast(msgIntent);
            }
        }
        else if(actionExpand.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Resource ids default to 0 when the extra is missing.
            int filesResId = intent.getIntExtra(extraFilesResId, 0);
            int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
            int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
            int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
            String filename = intent.getStringExtra(extraFilename);
            // An empty filename forces the save flag off. A null filename keeps the flag, and
            // savePlaylist then rejects the save with ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(extraSaveAfterExpanding, false);

            if(cancelled)
            {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if(playlist != null)
            {
                Resources resources = getResources();

                if(resources == null)
                {
                    expandedPlaylist = null;
                }
                else
                {
                    // The builder gets the playlist's id and name here; the rest of its metadata
                    // is copied below.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                    if(expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The playlist's description, version, author and language are copied
                        // onto the builder before addTracks receives the resource arrays.
                        expander.description = playlist.description;
                        expander.version = playlist.version;
                        expander.author = playlist.author;
                        expander.language = playlist.language;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
            }
            else
            {
                expandedPlaylist = null;
            }

            // A cancel can arrive while addTracks runs, so the built result is discarded if the
            // builder was cancelled meanwhile.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            if(expandedPlaylist != null)
            {
                // Status is set and AudioService is notified before currentPlaylist is replaced
                // and the EXPANDED broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(expandedPlaylist != null)
                {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(broadcastExpanded);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;
                    msgIntent.putExtra(extraPlaylistId, expandedPlaylist.id);

                    broadcaster.sendBroadcast(msgIntent);
                }

                // The save runs on the same worker thread before the next intent, so isSaving
                // stays true throughout through the EXPANDING and then SAVING status.
                if(saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);

                return;
            }

            // Reached when getResources returned null or no playlist was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
        }
        else if(actionSave.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds. A null playlist or a null or empty filename
            // ends in ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
        }
        else if(actionCancel.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if (actionCancel.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf with no start id asks the service to stop even if other intents are
                // still queued; onDestroy then cancels any running loader or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The volatile field is read once so the check below uses a single value.
        PlaylistStatus state = status;

        // A file operation is left to finish only while saving; any other read or write in
        // progress is marked cancelled.
        if (state != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * On success, broadcasts SAVED with the filename and returns early. Every other path falls
     * through to ERROR_SAVING and an error broadcast. The loader field is replaced so that cancel
     * and onDestroy act on this writer.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist != null) && (filename != null) && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            if ((loader == null))
                return;

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent msgIntent = new Intent();
                msgIntent.setAction(broadcastSaved);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                msgIntent.putExtra(extraFilename, filename);

                broadcaster.sendBroadcast(msgIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Always attaches the current status; the filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent msgIntent = new Intent();
        msgIntent.setAction(broadcastError);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

        msgIntent.putExtra(extraStatus, status.name());

        if(filename != null)
            msgIntent.putExtra(extraFilename, filename);

        if(playlistId != null)
            msgIntent.putExtra(extraPlaylistId, playlistId);

        broadcaster.sendBroadcast(msgIntent);
    }

    /**
     * The field is updated first so a broadcast sent right after carries the new value. commit
     * writes synchronously, so readStatus sees the change as soon as this returns; it blocks on
     * disk, which happens on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(prefIdSharedPrefs, Context.MODE_PRIVATE);

        if((sharedPrefs != null))
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if((editor != null))
            {
                editor.putString(prefKeyStatus, newStatus.name());
                editor.commit();
            }
        }
    }
}
