/*
 * Runs playlist load, expand, save and cancel requests in the background as an IntentService, one
 * intent at a time on its worker thread, and reports each outcome through in-app local broadcasts
 * and a status string kept in shared preferences. LOAD reads a saved playlist file, checks its age
 * and stores the result in the static loadedPlaylist. EXPAND and SAVE both read that static field,
 * so they need an earlier successful LOAD, an earlier EXPAND or a setLoadedPlaylist call. EXPAND
 * builds a new playlist from four string-array resources plus the loaded playlist's metadata, and
 * can then save it. CANCEL is acted on in onStartCommand on the main thread, where it sets flags
 * that the worker checks between steps.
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
 * An {@link IntentService} subclass for loading/saving playlist objects and creating the Intents
 * for this service.
 */
public class Audio427229_PlaylistManager extends IntentService {
	/* When a playlist of file links is specified the playlist is 'expanded' into
	 * a complete set of metadata before being used by the app. This service
	 * is used to build the playlist in the background so as not to hang up the GUI. There are also
	 * functions that create Intents to interact with this service.
	 * 
	 * @see com.aldaria.lapoenya.Playlist.PlaylistBuilder
	 * @see com.aldaria.lapoenya.Playlist
	 */

	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder for the EXPAND request in progress; onStartCommand and onDestroy call cancel on it,
	 * and onHandleIntent checks isCancelled after build returns.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand on the main thread and read on the worker
	 * thread, so it is volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	// The current state of the service, also persisted to shared preferences so it can be polled.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static String getPreferencesName() {
		return "com.aldaria.lapoenya.Audio427229.PlaylistManager.";
	}
  
	// Local broadcast stuff
	private static Playlist loadedPlaylist = null;
	/**
	 * Assigned in onCreate; every broadcast from this service goes through it, so only receivers
	 * in this app get them.
	 */
	private LocalBroadcastManager broadcastManager;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later SAVE or EXPAND intents work on, without
	 * running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public Audio427229_PlaylistManager() {
		super("Audio427229_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which turns off the expiry check in loadPlaylist; an intent without
	 * this extra would get the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename){
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.LOAD", null,
				ctx, Audio427229_PlaylistManager.class);
        // Filename of the saved playlist
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
        // Expire playlist if older than this (specify 0 to never expire) 
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when loading is cancelled, fails, finds a
	 * stale file, finds no file or hits an IO error. Every null case except cancellation sets a
	 * status first, and the LOAD branch reads that status when it sends PLAYLIST_NOT_LOADED.
	 */
	private Playlist loadPlaylist(String filename, long maxExpiryTime) {
        Playlist playlist = null;
        long loadingTime, expiryTime;
        
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null; // I don't think this can ever happen
        
        try {
	        // The clock is read before load, so the age is measured from the moment reading
	        // starts.
	        loadingTime  = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			} 
			// Example: loadingTime 90,000,000 and timestamp 3,000,000 give an age of 87,000,000
			// ms, which is above the one-day default of 86,400,000, so the file is STALE. A
			// negative age, meaning a timestamp in the future, is also treated as stale.
			expiryTime = loadingTime - loader.timestamp;
	        if (maxExpiryTime > 0L && (expiryTime < 0L || expiryTime > maxExpiryTime)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before the LOAD branch stores it in
			// loadedPlaylist and sends its broadcast.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException nfe) {

			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			
		}
        return playlist;
	}

	/**
	 * Reads the status string that setStatus writes and returns UNKNOWN when nothing has been
	 * stored yet. valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences("com.aldaria.lapoenya.Audio427229.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        	return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx); 
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx); 
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx); 
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * An empty or null filename or a null playlist is rejected before any file work. A successful
	 * save sends PLAYLIST_SAVED with the filename, and any failure sends an ERROR broadcast whose
	 * status is ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
        }
		
        setStatus(PlaylistStatus.SAVING);
        
		loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        
        try {
		
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);			
			Intent localIntent = new Intent();
			localIntent.setAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(localIntent);
		
		} catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
	}
	
	/**
	 * Updates the in-memory field and persists the name under the key STATUS. commit writes
	 * synchronously on the worker thread, so readStatus called from elsewhere sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.aldaria.lapoenya.Audio427229.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString("STATUS", newStatus.name());
	            editor.commit();
            }
        }
	}

	/**
	 * The broadcast carries the current status name. Every caller sets the status just before
	 * calling this, so receivers get the reason for the error.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent localIntent = new Intent();
		localIntent.setAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(localIntent);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Obtain the local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Marks an active read or write as cancelled, but not while the status is SAVING, so a
        // save in progress is allowed to finish writing.
        if (status != PlaylistStatus.SAVING && loader != null &&  (loader.isReading() || loader.isWriting())) {
        	loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
        	this.expander.cancel();
        }
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: validates the filename, loads the file, then sends exactly one of
            // CANCELLED_LOADING (as ERROR), PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.LOAD".equals(action)) {
            	
    			setStatus(PlaylistStatus.LOADING);
                // Find the name of the saved playlist
                final String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                // With no extra the default is 86,400,000 ms (one day); createLoadIntent always
                // puts 0, which disables expiry.
                final long maxExpiryTime = intent.getLongExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600L * 24L); // Default is 1 day
                
                if (fileName == null || "".equals(fileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
        			return;
                }
            	
				final Playlist playlist;
				playlist = loadPlaylist(fileName, maxExpiryTime);    
				
				// Any cancellation signal wins over a result, so a playlist that finished loading
				// just before a CANCEL is still reported as cancelled and is not stored.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {			
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
					        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
					        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							// Broadcasts the Intent to the receivers in this app.
							broadcastManager.sendBroadcast(localIntent);						
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, as
						// set inside loadPlaylist.
						localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS", status.name());
				        localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(localIntent);						
					}
				}
            	
            } else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.EXPAND".equals(action)) {

        		// Expand the recently loaded playlist. If no playlist has been loaded,
            	// this service sends an error broadcast then returns
        		setStatus(PlaylistStatus.EXPANDING);
            	// Copies the static into a local so the rest of the branch works on one playlist
            	// even if the field is replaced meanwhile.
            	final Playlist playlist = loadedPlaylist;
            	if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
            	}
				String modelId = playlist.id;
        		// Expand playlist
            	Playlist newPlaylist = null;
                // All four extras must name string-array resources; the default 0 is not a valid
                // resource id.
                final int filesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", 0); 
                final int titlesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", 0); 
                final int descriptionsResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
				// Saving needs the flag to be true and a filename that is not empty. A missing
				// (null) filename passes the empty check, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
                
                // If the service was cancelled, send a cancelled status to the listeners
                if (this.cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
                } else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(modelId, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.copyright = playlist.copyright;
							expander.author = playlist.author;
							expander.version = playlist.version;
							newPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
                }
				// Checked after build, so a cancel that arrives during expansion throws the result
				// away and reports CANCELLED_EXPANDING with the original id.
				if (this.expander != null && this.expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, modelId);
    				
    			} else if (newPlaylist != null) {
                    
		                	setStatus(PlaylistStatus.EXPANDED);
		                	// Update the global playlist now that everything made it to here
		                	AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// Send the broadcast
								Intent localIntent = new Intent();
								localIntent.setAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later SAVE
								// or EXPAND works on it.
								loadedPlaylist = newPlaylist;
								localIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								// Broadcasts the Intent to the receivers in this app.
								broadcastManager.sendBroadcast(localIntent);
							}
							// The save runs on the same worker thread straight after the
							// broadcast, so the stored status moves on from EXPANDED to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								// Save the expanded playlist to disk
					        	savePlaylist(newPlaylist, fileName);					        	
							}
                                        
    			} else { // Alert whoever was loading the playlist that it has failed
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, modelId);
    			}

            } else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.SAVE".equals(action)) {
            	
    			// savePlaylist sets SAVING again after its own checks, or ERROR_SAVING if the
    			// playlist or filename is missing.
    			setStatus(PlaylistStatus.SAVING);
                // Find the name of the file to save to
                final String fileName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the most recent LOAD, EXPAND or setLoadedPlaylist left
                // in the static field.
                savePlaylist(loadedPlaylist, fileName);
            	
            } else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.CANCEL".equals(action)) {
            	
		        // Cancelling is handled in onStartCommand
            }
        }
        
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
		// builder while the worker is still busy with an earlier intent.
		if (intent != null) {
            final String action = intent.getAction();
            if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (this.loader != null) this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	if (this.expander != null) this.expander.cancel();
            	stopSelf();
            }
		}
		// Every intent, including CANCEL, is still passed on to IntentService for queueing; the
		// CANCEL branch of onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
