/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand sees every intent first and
 * handles cancel requests at once on the main thread; onHandleIntent then dispatches the queued
 * actions. The static currentPlaylist ties the actions together: load and expand replace it, while
 * expand and save read it. Each step writes its PlaylistStatus both to a field and to shared
 * preferences, so the static query methods can report progress from any context without a service
 * instance.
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

/**
 * IntentService handles each queued intent in arrival order, so a load, an expand and a save never
 * overlap within one instance.
 */
public class Audio427214_PlaylistManager extends IntentService {

    /**
     * Serves as the prefix for actions and broadcasts and also as the SharedPreferences file name
     * used by setStatus and readStatus.
     */
    private static final String PLAYLIST_MANAGER = "com.aldaria.lapoenya.Audio427214.PlaylistManager";

    // Extras use a prefix without the "Audio427214" part
    private static final String PLAYLIST_MANAGER_EXTRAS = "com.aldaria.lapoenya.PlaylistManager";

    private static final String LOAD_ACTION = PLAYLIST_MANAGER + ".action.LOAD";
    private static final String SAVE_ACTION = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String EXPAND_ACTION = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String CANCEL_ACTION = PLAYLIST_MANAGER + ".action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = PLAYLIST_MANAGER + ".broadcast.ERROR";

    private static final String FILENAME_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.STATUS";
    private static final String FILES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRAS + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service instance; callers outside can read and replace it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread assigns these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds the last value passed to setStatus; broadcasts copy its name so receivers can tell
     * which step stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; load and expand requests handled later by this instance check it and
     * report cancellation.
     */
    private volatile boolean cancelled;

    public Audio427214_PlaylistManager()
	{
 		super("Audio427214_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when
     * the max is above 0; without this extra onHandleIntent would use its one-day default of
     * 86400000.
     */
    static Intent createLoadIntent(Context context, String filename)
	{
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio427214_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }

	
    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or stale, with the
     * status set to match, except on cancel, where status stays LOADING and the caller sets it. On
     * success it sets FRESH and passes the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
        Playlist playlist = null;
		
        playlistLoader = new Playlist.PlaylistFile();
		
        if (playlistLoader != null)
		{
            try
			{
                long loadStart = System.currentTimeMillis();
				
                playlistLoader.load(this, filename);
                // Set even if the load was also cancelled; onHandleIntent checks cancellation
                // first and then overwrites this status.
                if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
				
                if (!playlistLoader.isCancelled())
				{
                    if (!playlistLoader.isFailed())
					{
                        // Age is measured from when loading began. A negative age, meaning
                        // the timestamp is after loadStart, also counts as stale. Example:
                        // loadStart 100000, timestamp 40000 gives an age of 60000, which is
                        // stale under a max of 50000.
                        long age = loadStart - playlistLoader.timestamp;
						
                        if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
						{
                            setStatus(PlaylistStatus.STALE);
							
                            playlist = null;
                        }
						
                        else
						{
                            playlist = playlistLoader.toPlaylist(this);
							
                            setStatus(PlaylistStatus.FRESH);
							
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }		
                }
            }
			
            catch (FileNotFoundException e)
			{
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }		
            catch (IOException e)
			{
                e.printStackTrace();
				
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
        return status;
    }

    /**
     * Gives receivers the common prefix of every action and broadcast name, with the trailing dot
     * included.
     */
    public static String getActionPrefix()
	{
        return (PLAYLIST_MANAGER + ".");
    }

    static void setCurrentPlaylist(Playlist playlist)
	{
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast that
     * carries the filename if there is one. Otherwise the wrapping PlaylistFile is stored in
     * playlistLoader so a cancel can reach it during the write.
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
        if ((playlist == null) || (filename == null) || "".equals(filename))
		{
            setStatus(PlaylistStatus.ERROR_SAVING);
			
            broadcastError(filename, null);
        }
		
        else
		{
            setStatus(PlaylistStatus.SAVING);
			
            playlistLoader = new Playlist.PlaylistFile(playlist);
			
            if (playlistLoader == null)
			{
                return;
            }
			
            try
			{
                playlistLoader.save(this, filename);
				
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
				
                Intent intent = new Intent();
				
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
				
                intent.putExtra(FILENAME_EXTRA, filename);
				
                localBroadcastManager.sendBroadcast(intent);
            }
			
            catch (IOException e)
			{
                e.printStackTrace();
				
                setStatus(PlaylistStatus.ERROR_SAVING);
				
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another context already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status)
	{
        this.status = status;
		
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		
        if (sharedPrefs != null)
		{
            SharedPreferences.Editor editor = sharedPrefs.edit();
			
            if (editor != null)
			{
                editor.putString("STATUS", status.name());
				
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
		
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		
        intent.putExtra(STATUS_EXTRA, status.name());
		
        if (filename != null)
		{
            intent.putExtra(FILENAME_EXTRA, filename);
        }
		
        if (playlistId != null)
		{
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
		
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
	{
        return currentPlaylist;
    }

    /**
     * Based only on the stored status, so it reflects the last step any instance recorded, not
     * whether a service is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
	{
        boolean isExpanding = false;
		
        PlaylistStatus status = readStatus(contextWrapper);
		
        if (status == PlaylistStatus.EXPANDING)
		{
            isExpanding = true;
        }
		
        return isExpanding;
    }

    /**
     * For example, a stored SAVING gives false here but true from isSavingOrExpanding, while
     * EXPANDING gives true from both.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
        boolean isLoadingOrExpanding = false;
		
        PlaylistStatus status = readStatus(contextWrapper);
		
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
            isLoadingOrExpanding = true;
        }
		
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
        boolean isSavingOrExpanding = false;
		
        PlaylistStatus status = readStatus(contextWrapper);
		
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
            isSavingOrExpanding = true;
        }
		
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate()
	{
        super.onCreate();
		
        // Every broadcast in this class goes through this instance, so it must be set before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
	{
        // A loader is marked cancelled only while status is not SAVING and it is still reading or
        // writing; an expander is cancelled if it is pending or running.
        if (status != PlaylistStatus.SAVING)
		{
            if ((playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting()))
			{
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
		
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
            playlistExpander.cancel();
        }
		
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            final String action = intent.getAction();
			
            if (LOAD_ACTION.equals(action))
			{
                setStatus(PlaylistStatus.LOADING);
				
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is absent, playlists older than one day are treated as stale.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				
                if ((filename != null) && !"".equals(filename))
				{
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
                    // Checked before the result, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist; an earlier cancel flag or a
                    // cancelled expander also counts.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						
                        broadcastError(filename, null);
                    }
					
                    else if (playlist != null)
					{
                        if (playlist != null)
						{
                            Intent broadcastIntent = new Intent();
							
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
                            // Replaced before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
							
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
					
                    else
					{
                        Intent broadcastIntent = new Intent();
						
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
                        // Status here is whatever loadPlaylist left, e.g. STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
				
                else
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
					
                    broadcastError(filename, null);
                }
            }
			
            else if (EXPAND_ACTION.equals(action))
			{
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it ends as ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
				
                Playlist playlist = currentPlaylist;
				
                if (playlist != null)
				{
                    String playlistId = playlist.id;
					
                    // The four array resources are read together and passed to addTracks; an
                    // absent extra gives 0.
                    int filesArrayResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesArrayResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsArrayResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesArrayResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
					
                    // An empty filename turns saving off; a null filename still reads the extra,
                    // so with the flag true, savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					
                    Playlist expandedPlaylist = null;
					
                    // A cancel seen before the build starts returns without creating a builder.
                    if (cancelled)
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
                        broadcastError(null, playlist.id);
                        return;
                    }
					
                    else
					{
                        if (playlist != null)
						{
                            Resources resources = getResources();
							
                            if (resources != null)
							{
                                // Stored in the field before building so onStartCommand or
                                // onDestroy can cancel it while addTracks or build runs.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								
                                if (playlistExpander != null)
								{
                                    String[] files = resources.getStringArray(filesArrayResId);
                                    String[] titles = resources.getStringArray(titlesArrayResId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
									
                                    // The playlist's description, version, author and language
                                    // are copied onto the builder before addTracks receives the
                                    // resource arrays.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.version = playlist.version;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.language = playlist.language;
									
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
					
                    // Cancellation wins over a result, so a build cancelled partway reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
                        broadcastError(null, playlistId);
                    }
					
                    else if (expandedPlaylist != null)
					{
                        setStatus(PlaylistStatus.EXPANDED);
						
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						
                        if (expandedPlaylist != null)
						{
                            Intent broadcastIntent = new Intent();
							
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
                            currentPlaylist = expandedPlaylist;
							
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
						
                        // Saving moves the stored status on from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding)
						{
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
					
                    else
					{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						
                        broadcastError(null, playlistId);
                    }
                }
				
                else
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
			
            else if (SAVE_ACTION.equals(action))
			{
                // Saves the current playlist; if none has been loaded or set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
			
            else if (CANCEL_ACTION.equals(action))
			{
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel reaches a
     * running load or expand at once instead of waiting behind it. The cancel intent is still
     * passed on to super and so is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
		{
            if (CANCEL_ACTION.equals(intent.getAction()))
			{
                cancelled = true;
				
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();
				
                // Without a start id this stops the service, which runs onDestroy and its cancel
                // checks.
                stopSelf();
            }
        }
		
        return (super.onStartCommand(intent, flags, startId));
    }
}
