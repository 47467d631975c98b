/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Progress goes through
 * setStatus, which keeps it in a field and also commits it to SharedPreferences under "STATUS", so
 * the static getStatus/isLoading/isSaving helpers can read it from other components. The playlist
 * that loading or expanding produces is kept in a static field shared across service instances;
 * expanding and saving start from it, so a load or setCurrentPlaylist must come first. Cancel
 * requests arrive in onStartCommand on the main thread and set flags that the worker checks once
 * loading or building finishes.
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

public class Audio427224_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.aldaria.lapoenya.Audio427224.PlaylistManager.action.LOAD"; // load a playlist from a file
	public static final String ACTION_EXPAND = "com.aldaria.lapoenya.Audio427224.PlaylistManager.action.EXPAND"; // expand the current playlist from resource arrays
	public static final String ACTION_SAVE = "com.aldaria.lapoenya.Audio427224.PlaylistManager.action.SAVE"; // save the current playlist 
	public static final String ACTION_CANCEL = "com.aldaria.lapoenya.Audio427224.PlaylistManager.action.CANCEL"; // cancel the service	
	public static final String EXTRA_FILENAME = "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
	 */
	public static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24; // d/h/m/s
	public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
	/**
	 * Static, so it outlives a single service instance: load and expand write it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read on the main thread by onDestroy, so it is volatile;
	 * setStatus is the only writer and keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The in-progress file reader or writer, kept in a field so onStartCommand and onDestroy can
	 * mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set on the main thread by onStartCommand and checked on the worker thread after a load and
	 * before an expansion builds.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427224_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra onHandleIntent would apply DEFAULT_MAX_AGE_MILLISECS (one day), so
		// intents built here never come back STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no age check
		return intent;
	}
	
	public Audio427224_PlaylistManager() {
		super("Audio427224_PlaylistManager");
	}

	/**
	 * Returns null when cancelled, stale or failing. If the loader reports failed, the status
	 * becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null on every early return, so the caller tells success from failure only by a
		// non-null result and the recorded status.
		Playlist playlist = null;		
		PlaylistStatus failedStatus = null;
		
		// Assigned to the field before load() runs, so a cancel arriving mid-read can reach this
		// object.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// load the playlist file
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed() || loader.isCancelled()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// check maxAgeMillis if > 0
				long age = timestamp - loader.timestamp; 
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;		
				}
				// build the playlist
				playlist = loader.toPlaylist(this);
				// FRESH is set and AudioService is told before the caller sends the loaded
				// broadcast.
				setStatus(PlaylistStatus.FRESH);
				// publish it
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Exception outcomes are recorded here, after the try, so a missing file ends NOT_FOUND
		// and any other IOException ends ERROR_LOADING.
		if (failedStatus != null)
			setStatus(failedStatus);
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.aldaria.lapoenya.Audio427224.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			String statusText = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.aldaria.lapoenya.Audio427224.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio427224_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Playlist is saved to the specified filename
	 * @param playlist the Playlist to be saved
	 * @param filename filename to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. An
		// IOException from save also falls through to that path, so the error broadcast is the
		// only outcome besides the early return on success.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) 
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
		        localBroadcastManager.sendBroadcast(intent);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a static getStatus call made right after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;		
		SharedPreferences settings = getSharedPreferences("com.aldaria.lapoenya.Audio427224.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) { 
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever status was last set, so every caller calls setStatus with the
	 * failure state before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) // null if no file
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) // null if no playlist expansion specified
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An EXPANDING status counts as loading as well.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An EXPANDING status also counts as saving here.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path broadcasts through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so cancellation
		// reaches work the worker thread is already doing. The cancel intent is still passed to
		// super and later reaches onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoading reports true for the whole load,
				// including the empty-filename failure path.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a one-day limit; only a value of 0 or less
				// turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {	
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// cancelled stays true for the rest of this instance. A cancelled loader
					// also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else { // may have expired				
						// EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Only the entries come from resource arrays. Id, name, description, author, language
				// and version are copied from the current playlist.
				Playlist compactPlaylist = getCurrentPlaylist();
				if (compactPlaylist != null) {
					playlistId = compactPlaylist.id;
					// A missing extra yields resource id 0, which is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag true still
					// enables saving; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// create expanded playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id); // null = no filename
						return;
					} else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = compactPlaylist.description;
								builder.author = compactPlaylist.author;
								builder.language = compactPlaylist.language;
								builder.version = compactPlaylist.version;
								playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after build(), because a cancel can reach the builder while
					// addTracks runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // null = no filename
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before it becomes
						// current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs only after the expanded broadcast, so a failed save moves
						// the status from EXPANDED to ERROR_SAVING and sends a separate error
						// broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid, or sets
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

}
