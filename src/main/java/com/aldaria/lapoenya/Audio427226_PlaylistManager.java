/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work by intent action in onHandleIntent. Each step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences under "STATUS", so static helpers such as
 * readStatus and isLoadingOrExpanding can query progress through any ContextWrapper. Results go
 * out as local broadcasts carrying file name, playlist id or status extras. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which SAVE and EXPAND read. A CANCEL intent is
 * caught in onStartCommand, before the queue, and marks the shared cancelled flag and any
 * in-flight file or builder as cancelled.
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

public class Audio427226_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so status must be set before those are sent. Volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the current or last read or write, so that cancellation from the
     * main thread can reach it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent and never reset, so later LOAD or EXPAND work on this instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist survives between service instances; it is replaced after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio427226_PlaylistManager() 
    {
        super("Audio427226_PlaylistManager");
    }
    /**
     * Sends a max age of 0, which loadPlaylist treats as no age check, instead of the one-day
     * default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio427226_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns a playlist only when the read finished without being cancelled or failing and the
     * age check passes. Otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING as
     * the status. A cancelled read sets no status here. Example: with maxAge 86400000 and a file
     * saved 90000000 ms ago, age exceeds maxAge and the status becomes STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
        {
            return null;
        }

        try {
            // Captured before the read, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);

            // A failed read is stored as ERROR_LOADING before returning.
            if (playlistFile.isCancelled() || playlistFile.isFailed())
            {
                if (playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // For a cancelled read no status is written, and onHandleIntent then reports
                // CANCELLED_LOADING from the file's cancelled state.
                return null;
            }
            // A positive maxAge rejects files saved too long ago or with a timestamp in the future
            long age = now - playlistFile.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                newStatus = PlaylistStatus.STALE;
            }
            else 
            {
                playlist = playlistFile.toPlaylist(this);
                // FRESH is stored before AudioService is notified, so readStatus no longer returns
                // LOADING while the service handles the new playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } 
        catch (FileNotFoundException e) 
        {
            newStatus = PlaylistStatus.NOT_FOUND;
        } 
        catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        // Only the stale and exception paths fill newStatus; the success path has already stored
        // FRESH.
        if (null != newStatus)
        {
            setStatus(newStatus);
        }
        
        return playlist;
    }
    /**
     * Reads the persisted status, so it works without a reference to the running service; returns
     * UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrap) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctxWrap.getSharedPreferences("com.aldaria.lapoenya.Audio427226.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix()
    {
        return "com.aldaria.lapoenya.Audio427226" + ".PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    /**
     * Any null playlist, null or empty file name, or IOException ends in ERROR_SAVING and an error
     * broadcast carrying the file name. Success stores SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && null != fileName && !"".equals(fileName)) 
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist); 
            if (playlistFile == null)
            {
                return;
            }

            try 
            {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT); 
                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } 
            catch (IOException e) 
            {
                e.printStackTrace(); 
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    /**
     * The field is updated first, then persisted; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.aldaria.lapoenya.Audio427226.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor prefsEditor =
                prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * Sends the current status field with optional file name and playlist id extras, so callers
     * set the failure status first.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName)
        {
            errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId)
        {
            errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; } 
    /**
     * These checks read SharedPreferences rather than the field, reflecting the last status any
     * instance stored.
     */
    static boolean isExpanding(ContextWrapper ctxWrap) {
        return (readStatus(ctxWrap) == PlaylistStatus.EXPANDING);
    };
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus loadStatus = readStatus(ctxWrap);
        return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
    };
    static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus loadStatus = readStatus(ctxWrap);
        return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, so every
        // broadcast path can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // An in-flight read or write is marked cancelled unless a save is under way, which lets a
        // save finish during shutdown; a pending or running builder is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (null != playlistFile) && (playlistFile.isReading() || playlistFile.isWriting()))
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((null != playlistBuilder) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = null;
        Playlist playlist = null;

        if (intent != null)
        {
            final String action = intent.getAction();

            if ((getActionPrefix()+"action.LOAD").equals(action))
            {
                // LOADING is stored before the file name is checked, so an empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the intent has no max age.
                long maxAge = intent.getLongExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (null != fileName && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // Cancellation raised from the main thread during the read overrides whatever
                // loadPlaylist returned.
                if (cancelled || ((null != playlistFile) && playlistFile.isCancelled()) ||
                    ((null != playlistBuilder) && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                        // Updated before the broadcast, so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
                        playlistIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                else
                {
                    // Carries the status left by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                    errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            }
            else if ((getActionPrefix()+"action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Builds a new playlist with the current playlist's id, name and metadata plus
                // tracks from four string-array resources named by id extras; fails with
                // ERROR_EXPANDING when no playlist is current.
                Playlist origPlaylist = currentPlaylist;
                if (null != origPlaylist)
                {
                    String origPlaylistId = origPlaylist.id;
                    int filesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // A null file name passes this test, so SAVE_AFTER_EXPANDING can be honoured
                    // and savePlaylist then rejects the name with ERROR_SAVING.
                    if (!"".equals(fileName))
                    {
                        saveAfter = intent.getBooleanExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    // Checked before any resource is read, so a cancel that arrived while earlier
                    // intents ran skips the build.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources r = getResources();
                        if (null != origPlaylist && null != r)
                        {
                            playlistBuilder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);

                            if (playlistBuilder != null)
                            {    
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descrs[] = r.getStringArray(descrsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);
                                playlistBuilder.description = origPlaylist.description;
                                playlistBuilder.author = origPlaylist.author;
                                playlistBuilder.copyright = origPlaylist.copyright;
                                playlistBuilder.artwork = origPlaylist.artwork;
                                // The four arrays are passed to addTracks in the same order:
                                // files, titles, descriptions and track types.
                                playlist = playlistBuilder.addTracks(files, titles, descrs, trackTypes).build();
                            } 
                        }
                    }
    
                    // A builder cancelled during the build reports CANCELLED_EXPANDING even if
                    // build produced a playlist.
                    if (null != playlistBuilder && (playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                    
                    if (playlist != null)
                    {
                        // The status moves to EXPANDED before AudioService and receivers are told;
                        // a following save then moves it through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                            currentPlaylist = playlist;
                            playlistIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        if (saveAfter)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
                else
                {
                    // No current playlist exists, so the error broadcast carries neither file name
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            }
            else if ((getActionPrefix()+"action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; when none is, savePlaylist stores
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ((getActionPrefix()+"action.CANCEL").equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }

    }
    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the file and builder
     * a worker may be using. stopSelf leads to onDestroy, and the CANCEL intent is still passed on
     * to the queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    
        if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (null != playlistFile)
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (null != playlistBuilder)
            {
                playlistBuilder.cancel();
            }
            stopSelf();
        }            
        return super.onStartCommand(intent, flags, startId);
    }
}
