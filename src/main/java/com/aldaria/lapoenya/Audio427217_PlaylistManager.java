/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * last playlist with tracks from string-array resources, and saving it. onHandleIntent picks the
 * job by intent action, records each step through setStatus (kept in a field and in shared
 * preferences), and reports results with local broadcasts and AudioService callbacks. The last
 * good playlist sits in a static field, so an expand or save job only works after a load, an
 * earlier expand or setLastPlaylist has filled it. A cancel intent is seen first in
 * onStartCommand, which marks the current loader and expander as cancelled while a job runs on the
 * worker thread.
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

public class Audio427217_PlaylistManager extends IntentService {

	/**
	 * Broadcast names are suffixes; every send prepends getActionPrefix() to them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED	= "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED	= "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED	= "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR				= "broadcast.ERROR";
	
	// Default maximum age, in milliseconds, of a playlist file to load it (24 hours)
	// If the file is older, it is reported as stale and not loaded
	private final static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86_400_000L;
	
	private final static String PREFERENCES_NAME = "com.aldaria.lapoenya.Audio427217.PlaylistManager";
	/**
	 * Extra keys use this prefix, while action names use getActionPrefix().
	 */
	private final static String EXTRA_PREFIX = "com.aldaria.lapoenya.PlaylistManager.";
	
	/**
	 * Key under which setStatus stores the status name in the preferences file named above.
	 */
	private final static String STATUS = "STATUS";
	private final static String ACTION_LOAD_PLAYLIST	= getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST	= getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST	= getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL			= getActionPrefix() + "action.CANCEL";
	private final static String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_STATUS			= EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects while onHandleIntent is
	 * using them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * broadcastError reads this field, so setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist is kept across service instances for as long as the process lives.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Set only by a cancel intent, and checked by the load and expand jobs.
	 */
	private volatile boolean cancelled;
	
	public Audio427217_PlaylistManager() {
		super("Audio427217_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so files from this intent load
	 * at any age; the 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context parent, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, parent, Audio427217_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on failure and leaves the reason in status: NOT_FOUND, STALE or ERROR_LOADING.
	 * A cancelled read also returns null but keeps the status it had.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		
		if (loader == null) {
			return playlist;
		}

		try {

			// Time is taken before reading, so the time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			
			// For example, a file stamped one hour ago is 3,600,000 ms old, well under 86,400,000,
			// so it loads. A timestamp in the future gives a negative age, which also counts as
			// stale.
			long fileAgeMilliSecs = now - loader.timestamp;
			
			if (maxAgeMilliSecs > 0) {
				if (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = loader.toPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			String s = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.aldaria.lapoenya.Audio427217.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The error
	 * broadcast carries the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
				
		// Replacing loader lets a cancel intent reach the writer. onDestroy does not cancel it
		// while status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so a readStatus call from another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The broadcast carries the current status name, which tells receivers which failure or
	 * cancellation happened.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(broadcastIntent);
	
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Each of these checks reads the stored status, not the field, so callers outside the service
	 * can use them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is not interrupted. Reads and other writes are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {

			// LOADING is recorded before the filename is checked, so an empty name moves LOADING
			// to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
	        
			// The result is dropped as CANCELLED_LOADING if the service flag, the loader or the
			// expander reports a cancel. Otherwise a null playlist yields NOT_LOADED, with the
			// status that loadPlaylist set.
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// If loading or expanding was cancelled, report an error instead of the result
			if (!cancelled && (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This stores the loaded playlist for later expand and save jobs.
						this.lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else { 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

			return;
		}

		if (ACTION_EXPAND_PLAYLIST.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;

			// Expansion builds on the stored playlist, so a load or setLastPlaylist must come
			// first; without one the job fails with ERROR_EXPANDING.
			Playlist srcPlaylist = this.lastPlaylist;
			if (srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String srcPlaylistId = srcPlaylist.id;
			
	        // Missing ids default to 0, and Resources.getStringArray throws NotFoundException for
	        // an id that does not exist.
	        final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Only an empty filename turns saving off. A null filename with the flag set still
	        // calls savePlaylist, which then reports ERROR_SAVING.
	        final boolean saveAfterExpanding = !"".equals(filename) 
	        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (srcPlaylist != null ? srcPlaylist.id : null));
				return;
	        } else if (srcPlaylist != null) {
		        Resources resources = getResources();
				if (resources != null) {
					// The new builder keeps the source id and name and copies its description,
					// category, author and artwork. The four resource arrays are passed to
					// addTracks in a fixed order.
					expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
					if (expander != null) {
			    		String[] files = 			resources.getStringArray(resIdFiles);
			    		String[] titles = 			resources.getStringArray(resIdTitles);
			    		String[] descriptions = 	resources.getStringArray(resIdDescriptions);
			    		String[] trackTypes = 		resources.getStringArray(resIdTrackTypes);
			    		expander.description = srcPlaylist.description;
			    		expander.category = srcPlaylist.category;
			    		expander.author = srcPlaylist.author;
			    		expander.artwork = srcPlaylist.artwork;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
	        }
	        
			// If expanding was cancelled, report an error instead of the result
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
			} else {
				if (playlist != null) {

					// EXPANDED is recorded before the optional save, which then moves status to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one, so a later save writes
						// the expanded version.
						this.lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
			}
			return;
		}
		
		if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is stored or the
			// filename is null or empty.
			setStatus(PlaylistStatus.SAVING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(lastPlaylist, filename);
			return;
		}
		
		// The cancel work was already done in onStartCommand, so the worker thread has nothing
		// left to do here.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}			
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
