/*
 * Loads, expands and saves a playlist on the single worker thread of an IntentService, and reports
 * each outcome through local broadcasts. Every step records its status in SharedPreferences, so
 * other components can poll it through readStatus and the is... helpers. A load reads a file,
 * checks its age and stores the result in the static currentPlaylist. An expand builds a fuller
 * playlist from currentPlaylist plus four string-array resources and can save it afterwards, while
 * a save writes currentPlaylist. Cancel requests are handled in onStartCommand on the main thread,
 * which reaches into the volatile loader and expander fields.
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

public class Audio427212_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.aldaria.lapoenya.Audio427212.PlaylistManager";

	private static final String ACTION_LOAD = "com.aldaria.lapoenya.Audio427212.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.aldaria.lapoenya.Audio427212.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.aldaria.lapoenya.Audio427212.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.aldaria.lapoenya.Audio427212.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file job currently reading or writing, so that cancel and onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every service instance in the process. It is set by a successful
	 * load or expand, or by setCurrentPlaylist, and it is the input for both expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audio427212_PlaylistManager() {
		super("Audio427212_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when maxage
	 * > 0. A load intent without this extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, read failure, staleness or exception, and sets a matching
	 * status each time except on cancellation. That case keeps LOADING until the caller switches
	 * it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		long now = 0L;
		long age;

		if (this.loader != null) {
			try {
				// The clock is read before the load starts, so the age is measured from the start
				// of the read.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				age = now - this.loader.timestamp;

				// Example: timestamp 1000, now 5000 and maxage 3000 give age 4000 > 3000, so the
				// result is STALE. A negative age, meaning a timestamp in the future, is also
				// treated as stale.
				if (maxage > 0 && (age < 0 || age > maxage)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before the PLAYLIST_LOADED broadcast is
				// sent.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
	 * name, as written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every ACTION_ and broadcast action string starts with this prefix; the EXTRA_ keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.aldaria.lapoenya.Audio427212.PlaylistManager.";
	} 

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled during SAVING, so a write in progress is left to finish even
		// as the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) 
		{
			if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) 
			{
				this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) 
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) 
	{
		if (workIntent != null) 
		{
			String intentAction = workIntent.getAction();
			if (ACTION_LOAD.equals(intentAction)) 
			{
				this.setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				long maxage = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) 
				{
					playlist = this.loadPlaylist(filename, maxage);

					// Any of the three cancellation sources (the service flag, the loader state or
					// the expander state) leads to CANCELLED_LOADING, even if a playlist was
					// returned.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) 
					{
						if (playlist != null) 
						{
							if (playlist != null) 
							{
								Intent intent = new Intent();
								intent.setAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(intent);
							}
						}
						else {
							Intent intent = new Intent();
							intent.setAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory("android.intent.category.DEFAULT");
							// This carries the status that loadPlaylist left behind, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							intent.putExtra(EXTRA_STATUS, this.status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(intent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(intentAction)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs an earlier load or expand to have set currentPlaylist; without
				// one the result is ERROR_EXPANDING with neither a filename nor an id.
				Playlist draft = Audio427212_PlaylistManager.currentPlaylist;

				if (draft != null) 
				{
					String draftId = draft.id;
					int fileNamesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, draft.id);
						return;
					}
					else if (draft != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							// The builder is stored in the field before the build so that a cancel
							// arriving meanwhile can reach it. Metadata is copied from the draft,
							// and the four arrays are passed to addTracks in parallel.
							this.expander = new Playlist.PlaylistBuilder(draft.id, draft.name);

							if (this.expander != null) 
							{
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = this.expander;
								builder.description = draft.description;
								builder.version = draft.version;
								builder.author = draft.author;
								builder.language = draft.language;
								playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancellation wins even when build() has already returned a
					// playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, draftId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, which becomes currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the draft here, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(intent);
						}

						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							this.savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, draftId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(intentAction)) 
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current at this moment gets written; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(intentAction)) {}
		}
	}

	/**
	 * A null playlist, an empty or null filename and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader with a writer for the given playlist, so cancel
			// requests now target the save.
			this.loader = new Playlist.PlaylistFile(playlist);
			
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast reports the current status field, so callers must call setStatus before this.
	 * A null filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the job
		// running on the worker instead of waiting behind it. The cancelled flag is never cleared,
		// so this instance treats later loads and expands as cancelled.
		if (intent != null) {
			String intentAction = intent.getAction();

			if (ACTION_CANCEL.equals(intentAction)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets other components replace the shared playlist that expand and save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio427212_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio427212_PlaylistManager.currentPlaylist;
	}
}
