/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome to the app through local broadcasts. LOAD reads a file through a
 * PlaylistFile and checks its age before publishing it. EXPAND builds a new playlist from the
 * current one plus four string-array resources and may then save it. SAVE writes the current
 * playlist. The static currentPlaylist carries results between requests. setStatus mirrors each
 * state change into shared preferences so other components can poll it with the static readers,
 * while CANCEL is handled on the main thread by flagging the loader or builder in flight.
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

public class Audio427215_PlaylistManager extends IntentService 
{
	/**
	 * Also names the shared-preferences file written by setStatus and read by readStatus, so both
	 * sides must use this same string.
	 */
	private static final String ACTION_BASE = "com.aldaria.lapoenya.Audio427215.PlaylistManager";
	/**
	 * The action strings below are written out in full but all begin with this prefix; the extra
	 * keys do not.
	 */
	public static String getActionPrefix() { return ACTION_BASE + "."; }
	
	public Audio427215_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio427215_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write its state
	 * while onHandleIntent is still using it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent on the main thread; LOAD reads it after loading, and EXPAND
	 * reads it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it survives the service stopping between requests; EXPAND and SAVE work on
	 * whatever an earlier LOAD, EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	// A max age of 0 accepts the saved playlist regardless of its age.
	static Intent createLoadIntent(Context context, String fileName)
	{
		// The LOAD action sends the request to the loading branch of onHandleIntent.
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.LOAD", null,
				context, Audio427215_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast path can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// During a save the loader is left alone so the write can finish; outside a save, a read
		// or write in progress is marked cancelled. The builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) 
		{ 
			if (playlistLoader != null)
			{
				if (playlistLoader.isReading() || playlistLoader.isWriting())
				{
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		
        intent.setAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.ERROR");
        
        // A broadcast receiver must include this category in its intent filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell the kind of failure apart by this status name, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
        
        if (fileName != null)
        {
        	intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
        }
        
        if (playlistId != null)
        {
        	intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Stored values come only from setStatus through
	 * name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Default when no status has been stored
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Gets the application's private shared preferences file.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	 * worker is busy. The intent still goes to super and so reaches the empty CANCEL branch of
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED; 
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy; that method cancels any
				// loader or builder still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
				// Falls back to 24 hours when the extra is absent; createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l); // 24 hours
				
				if ((fileName != null) && !"".equals(fileName))
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// Checked after loading returns because a cancel can arrive from the main
					// thread in mid-load. Any one of the three signals makes the service discard a
					// non-null result. The builder checked here may be left over from an earlier
					// EXPAND.
					if (cancelled || 
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						// An Intent object is required to transport data between the service
				        // and the respective BroadcastReceiver.
				        Intent localIntent = new Intent();
				        
				        localIntent.setAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        
				        // A broadcast receiver must include this category in its intent filter.
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
				        // sees the new playlist.
				        currentPlaylist = loadedPlaylist;
				        
				        // The intent carries the filename and the playlist ID which corresponds to the loaded file.
						localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
				        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id); 
				        
				        // Broadcasts the Intent to receivers in this application.
				        broadcastManager.sendBroadcast(localIntent);  
					}
					else
					{
						// The status set by loadPlaylist says why: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent localIntent = new Intent();
				        
				        localIntent.setAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        
				        // A broadcast receiver must include this category in its intent filter.
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // The intent carries the status explaining why the playlist was not loaded and the filename.
				        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
				        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName); 
				        
				        // Broadcasts the Intent to receivers in this application.
				        broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					// The filename is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					// fileName may be null here; broadcastError then leaves out the filename
					// extra.
					broadcastError(fileName, null);
				}
			}
			else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist fromPlaylist = currentPlaylist;
				
				if (fromPlaylist != null)
				{
					String playlistId = fromPlaylist.id;
					// Each resource ID falls back to 0, which names no resource, so all four ID
					// extras have to be supplied for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", 0);
					
					int titlesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;

					// A cancel that arrived before building starts ends the request without
					// touching the resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					}
					else if (fromPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The new playlist keeps the source's ID, name and metadata. Its
							// tracks come from the four parallel string arrays.
							playlistExpander = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.name);
							
							if (playlistExpander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = fromPlaylist.description;
								playlistExpander.language = fromPlaylist.language;
								playlistExpander.category = fromPlaylist.category;
								playlistExpander.artwork = fromPlaylist.artwork;
								
								// addTracks takes the four arrays as parallel lists, where index i
								// of each array describes the same track.
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build because a cancel can reach the builder while it is
					// adding tracks.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist); // Update AudioService
						
						// An Intent object is required to transport data between the service
				        // and the respective BroadcastReceiver.
				        Intent localIntent = new Intent();
				        
				        localIntent.setAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        
				        // A broadcast receiver must include this category in its intent filter.
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        currentPlaylist = expandedPlaylist;
				        
				        // The intent carries the playlist ID of the expanded playlist.
				        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); 
				        
				        // Broadcasts the Intent to receivers in this application.
				        broadcastManager.sendBroadcast(localIntent); 
						
						// Save the expanded playlist if requested
				        if (shouldSave)
				        {
				        	// The save runs after the EXPANDED broadcast, so receivers hear about
				        	// the expansion first. The stored status then ends as SAVED or
				        	// ERROR_SAVING.
				        	savePlaylist(expandedPlaylist, fileName);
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
					// There was no current playlist to expand, so neither a filename nor a
					// playlist ID is available to report.
					broadcastError(null, null);
				}
			}
			else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist is not checked here; savePlaylist turns it into
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist; 
				String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			}
			else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.CANCEL".equals(action))
			{
				// See onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read, was not cancelled and is fresh enough.
	 * Otherwise it returns null and the status gives the reason. After a cancellation no status is
	 * set here, so it stays LOADING until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null)
		{
			try 
			{
				// The time is read before the load, so the time spent reading does not count
				// toward the playlist's age.
				long nowMilliSecs = System.currentTimeMillis();
					
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long playlistAgeMilliSecs = nowMilliSecs - playlistLoader.timestamp;
					
					// The playlist is stale if it's older than the maximum age
					if ((maxAgeMilliSecs > 0) && ((playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
						
						// Stale playlist
						result = null;
					}
					else
					{
						result = playlistLoader.toPlaylist(this);
						
						// Fresh playlist
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before the caller stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException ex) 
			{
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistFile for writing, which replaces any loader held in
	 * playlistLoader. Success gives SAVED and a PLAYLIST_SAVED broadcast. An IOException or
	 * invalid arguments give ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Set again here because EXPAND calls this method after setting EXPANDED. While the
			// status is SAVING, onDestroy does not cancel the writer.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistFile(playlist); 
			
			if (playlistLoader != null)
			{
				boolean notifyFailure;
				
				try 
				{
					playlistLoader.save(this, filename); 
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent localIntent = new Intent();
			        
					localIntent.setAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
			        
			        broadcastManager.sendBroadcast(localIntent);  
					
					notifyFailure = false;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					
					notifyFailure = true;
				}
			
				// The failure is reported after the try block, so a throw inside the success
				// broadcast is not mistaken for a failed write.
				if (notifyFailure)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory field for this instance and the stored copy that other components read
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
	
		// Gets an editor for the application's shared preferences file
		// and sets its mode to private.
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously before returning, so a readStatus call made after
				// setStatus returns sees the new value.
				prefsEditor.commit();
			}
		}
	}
}
