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
 * Asynchronous playlist loader/expander/saver service
 * <p>
 * To load a {@link Playlist} from a file, start the service with an Intent whose
 * action is {@link #ACTION_LOAD}, passing the {@link #FILENAME} extra and optionally
 * the {@link #MAX_AGE_MILLISECS} extra (a long, defaulting to one day):<br>
 * - if zero or negative, the playlist is loaded regardless of the file's timestamp<br>
 * - if positive, the playlist is loaded only if the file is not older than this value,
 * otherwise the status is set to STALE.
 * </p>
 * <p>
 * When loading has terminated, this class broadcasts an Intent with Action = one of
 * 	{@link #ACTION_BROADCAST_PLAYLIST_LOADED} (with the {@link #FILENAME} and {@link #PLAYLIST_ID} extras)
 * 	{@link #ACTION_BROADCAST_PLAYLIST_NOT_LOADED} (with the {@link #STATUS} and {@link #FILENAME} extras)
 * </p>
 * <p>
 * To expand the current playlist, start the service with an Intent whose action is
 * {@link #ACTION_EXPAND}, passing the {@link #FILES_RES_ID}, {@link #TITLES_RES_ID},
 * {@link #DESCRIPTIONS_RES_ID} and {@link #TRACK_TYPES_RES_ID} extras (string-array
 * resource ids). If {@link #SAVE_AFTER_EXPANDING} is true and {@link #FILENAME} is not
 * empty, the expanded playlist is then saved to that file.
 * When expansion has terminated, this class broadcasts {@link #ACTION_BROADCAST_PLAYLIST_EXPANDED}
 * with the {@link #PLAYLIST_ID} extra; when saving has terminated, it broadcasts
 * {@link #ACTION_BROADCAST_PLAYLIST_SAVED} with the {@link #FILENAME} extra.
 * </p>
 * <p>
 * If an operation was cancelled or there has been an error, it broadcasts an Intent
 * with Action = {@link #ACTION_BROADCAST_ERROR} along with the {@link #STATUS} extra
 * and, when known, the {@link #FILENAME} and {@link #PLAYLIST_ID} extras.
 * </p>
 * <p>
 * To cancel the running operations, start the service with an Intent whose
 * action is {@link #ACTION_CANCEL}.
 * </p>
 */
public class Audio427213_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file for the status: readStatus() and writeStatus() drop
	 * the trailing dot, giving "com.aldaria.lapoenya.Audio427213.PlaylistManager".
	 */
	public static String getActionPrefix() { 
		return "com.aldaria.lapoenya.Audio427213.PlaylistManager."; 
	}

	public static final String ACTION_LOAD = "com.aldaria.lapoenya.Audio427213.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.aldaria.lapoenya.Audio427213.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.aldaria.lapoenya.Audio427213.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.aldaria.lapoenya.Audio427213.PlaylistManager.action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.aldaria.lapoenya.Audio427213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.aldaria.lapoenya.Audio427213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.aldaria.lapoenya.Audio427213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.aldaria.lapoenya.Audio427213.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR =
			"com.aldaria.lapoenya.Audio427213.PlaylistManager.broadcast.ERROR";
 
	/**
	 * Extra keys use a different prefix from the actions, so always use these constants rather
	 * than building keys from getActionPrefix().
	 */
	public static final String STATUS = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";
	public static final String FILENAME = "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue drains; later EXPAND and SAVE requests read it here.
	 */
	private static Playlist currentPlaylist;
	
  	private LocalBroadcastManager broadcastManager;
	
  	/**
  	 * Written on the worker thread and read on the main thread in onStartCommand() and
  	 * onDestroy(), hence volatile. writeStatus() mirrors it to SharedPreferences.
  	 */
  	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
  	private volatile Playlist.PlaylistFile playlistLoader;	// used for cancelling creation
  	private volatile Playlist.PlaylistBuilder playlistExpander;	// used for cancelling expansion
  	/**
  	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this same
  	 * instance reports as cancelled.
  	 */
  	private volatile boolean cancelled;
  	
	/**
	 * Create a new PlaylistManager instance
	 */
	@SuppressWarnings("deprecation")
	public Audio427213_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio427213_PlaylistManager");
	}
	
	/**
	 * Utility method used to read data from the file
	 * @param context a Context
	 * @param filename a String
	 * @return an Intent
	 */
	/*package*/ static Intent createLoadIntent(final Context context, final String filename) {
    	// Builds an explicit intent for this service without starting it.
    	final Intent intent = new Intent(Audio427213_PlaylistManager.ACTION_LOAD, 
    			null, context, Audio427213_PlaylistManager.class);
    	intent.putExtra(Audio427213_PlaylistManager.FILENAME, filename);
    	// load playlist always, no matter what its timestamp is
    	intent.putExtra(Audio427213_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @param assetFilename a String containing the filename 
	 * to load the playlist data from
	 * @param maxAgeInMilliSecs a long
	 * @return a Playlist
	 */
	private Playlist loadPlaylist(final String assetFilename, final long maxAgeInMilliSecs) {
		// Returns null when loading is cancelled or fails, or the file is stale, missing or
		// unreadable. A non-null result has already been handed to AudioService with status FRESH.
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null) {
			try {
				// Taken before the load, so age is measured from the start of the request, not
				// after a slow read.
				final long nowInMillisecs = System.currentTimeMillis();
				PlaylistStatus newStatus;
				this.playlistLoader.load(this, assetFilename);
				// A failed load writes ERROR_LOADING here; a cancelled one stays LOADING until
				// onHandleIntent() reacts.
				if (this.playlistLoader.isCancelled() || 
						this.playlistLoader.isFailed()) {
					if (this.playlistLoader.isFailed()) {
						this.writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					// canceled/failed so can return immediately without trying to save
					return playlist;
				}
				final long diffTimestamps = nowInMillisecs - this.playlistLoader.timestamp;
				// check staleness only if maxAgeInMilliSecs > 0
				if (maxAgeInMilliSecs > 0L) {
					// A negative difference means the file's timestamp is later than now, and that
					// also counts as stale. Example: max age 86,400,000 ms with a file modified 25
					// hours ago gives 90,000,000, so STALE.
					if (diffTimestamps < 0 || diffTimestamps > maxAgeInMilliSecs) {
						// file is too old, so report it as stale
						newStatus = PlaylistStatus.STALE;
						this.writeStatus(newStatus);
						return playlist;
					}
				}
				// build the playlist and store it in AudioService
				playlist = this.playlistLoader.toPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				this.writeStatus(newStatus);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fne) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// general one for NOT_FOUND to be reported.
				this.writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 

		return playlist;
	} 

	/* package */ static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN until a status has been stored. The stored name goes through valueOf(), so it
		// must match a PlaylistStatus constant exactly or an IllegalArgumentException is thrown.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				Audio427213_PlaylistManager.getActionPrefix().substring(0, 
						Audio427213_PlaylistManager.getActionPrefix().length() - 1), 
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the new currently loaded playlist
	 * object
	 * @param playlist a Playlist
	 */
	static /*package*/ void setCurrentPlaylist(final Playlist playlist) {
		Audio427213_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save current playlist with the given filename
	 * @param playlist a Playlist containing the loaded data
	 * @param assetFilename a String containing the filename
	 * to save the playlist data to
	 */
	private void savePlaylist(final Playlist playlist, final String assetFilename) {
		// A null playlist, a null or empty filename and an IOException all end at ERROR_SAVING
		// with an error broadcast. Only a successful save returns early.
		if (playlist != null && 
				assetFilename != null && "".equals(assetFilename) == false) { 
			this.writeStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, assetFilename);
				// save OK so at this moment file is fresh
				this.writeStatus(PlaylistStatus.SAVED);
				// broadcast an intent to signal the fact
    			final Intent intent = new Intent();
    			// set the Action of the Intent
    			intent.setAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(Audio427213_PlaylistManager.FILENAME, assetFilename);
    			// SAVED is already committed, so receivers calling readStatus() on this broadcast
    			// see it.
    			this.broadcastManager.sendBroadcast(intent);
    			return;
			} catch (IOException xc) {
				xc.printStackTrace();
			}
		}
		this.writeStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(/* filename = */assetFilename, /* playlistId = */null);
	}
	
	private void writeStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError() and the NOT_LOADED intent copy
		// this.status into their STATUS extra.
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(
				Audio427213_PlaylistManager.getActionPrefix().substring(0, 
						Audio427213_PlaylistManager.getActionPrefix().length() - 1), 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus() from other components sees the
				// new value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		// set the Action of the Intent
		intent.setAction(Audio427213_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was written last, so callers must write the failure status
		// before calling this.
		intent.putExtra(Audio427213_PlaylistManager.STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio427213_PlaylistManager.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio427213_PlaylistManager.PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return a Playlist
	 */
	static /*package*/ Playlist getCurrentPlaylist() { 
		return Audio427213_PlaylistManager.currentPlaylist; 
	}

	/* package */ static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = false;
		final PlaylistStatus status = 
				Audio427213_PlaylistManager.readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	/* package */ static boolean isLoading(final ContextWrapper context) {
		boolean loading = false;
		final PlaylistStatus status = 
				Audio427213_PlaylistManager.readStatus(context);
		// EXPANDING also counts as loading.
		loading = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		return loading;
	}
	
	/* package */ static boolean isSaving(final ContextWrapper context) {
		boolean saving = false;
		final PlaylistStatus status = 
				Audio427213_PlaylistManager.readStatus(context);
		// EXPANDING also counts as saving, because an EXPAND request may end in a save.
		saving = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process. Receivers must register through
		// LocalBroadcastManager, not a global receiver.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread. Marking the loader CANCELLED and cancelling the expander is how the
	 * worker thread's running operation is told to stop.
	 */
	@Override
	public void onDestroy() {
		// unless we happen to be writing a file, discard the operation
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
				(this.playlistLoader.isReading() ||
						this.playlistLoader.isWriting())) {
			this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() ||
						this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time, but the processing happens on 
	 * a worker thread that runs independently from other application logic. 
	 * So, if this code takes a long time, it will hold up other requests to 
	 * the same IntentService, but it will not hold up anything else. When 
	 * all requests have been handled, the IntentService stops itself, so 
	 * you should not call stopSelf().
	 * 
	 * @param intent The value passed to Context.startService(Intent).
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent, as on a service restart, is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (Audio427213_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio427213_PlaylistManager.FILENAME);
				// Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeInMillisecs = intent.getLongExtra(Audio427213_PlaylistManager.MAX_AGE_MILLISECS, 
						24L * 60L * 60L * 1000L);	// default max age number of millisecs = 1 day
				if (filename == null || "".equals(filename)) {
					// no filename assigned, hence empty playlist
					this.writeStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(/* filename = */filename, /* playlistId = */null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeInMillisecs);
					// loadPlaylist() also returns null on cancellation, so this check must come
					// before the null test below. Otherwise a cancelled load would be broadcast as
					// NOT_LOADED.
					if (this.cancelled || 
							(this.playlistLoader != null && 
							this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && 
							this.playlistExpander.isCancelled())) {
						// update loader state
						this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(/* filename = */filename, /* playlistId = */null);
					} else {
						if (playlist != null) {
							// and now broadcast an intent to signal that playlist has been loaded
							if (playlist != null) {
				    			final Intent loadedIntent = new Intent();
				    			// set the Action of the Intent
								loadedIntent.setAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers calling getCurrentPlaylist()
								// get this playlist.
								Audio427213_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra(Audio427213_PlaylistManager.FILENAME, filename);
								loadedIntent.putExtra(Audio427213_PlaylistManager.PLAYLIST_ID, playlist.id);
				    			this.broadcastManager.sendBroadcast(loadedIntent);
				    		}
						} else {
							// broadcast an intent to signal that playlist has not been loaded
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING. A loader that reports
							// isFailed() gives ERROR_LOADING.
							notLoadedIntent.putExtra(Audio427213_PlaylistManager.STATUS, this.status.name());
							notLoadedIntent.putExtra(Audio427213_PlaylistManager.FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
		        	}
	    		}
	    	} else if (Audio427213_PlaylistManager.ACTION_EXPAND.equals(action)) {
	    		// expand playlist of tracks, if current playlist has been set up
				this.writeStatus(PlaylistStatus.EXPANDING);
	    		// Needs a playlist from an earlier LOAD or setCurrentPlaylist(). Without one, the
	    		// request ends as ERROR_EXPANDING.
	    		final Playlist playlistToExpand = 
	    				Audio427213_PlaylistManager.currentPlaylist;
	    		if (playlistToExpand != null) {
		    		final String playlistId = playlistToExpand.id;
		    		// All four resource ids are required. An absent one stays 0, which names no
		    		// resource, so getStringArray() throws Resources.NotFoundException.
		    		final int filesResId = intent.getIntExtra(Audio427213_PlaylistManager.FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(Audio427213_PlaylistManager.TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(Audio427213_PlaylistManager.DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = 
							intent.getIntExtra(Audio427213_PlaylistManager.TRACK_TYPES_RES_ID,
							0);
					final String filename =  
							intent.getStringExtra(Audio427213_PlaylistManager.FILENAME);
					// A null filename passes this test. savePlaylist() then rejects it and
					// broadcasts ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding =
							("".equals(filename) == false &&
								intent.getBooleanExtra(Audio427213_PlaylistManager.SAVE_AFTER_EXPANDING,
									false));
					Playlist expandedPlaylist = null;
					// Catches a CANCEL that arrived during an earlier request in this instance; no
					// expander is built in that case.
					if (this.cancelled) {
						// first: if cancellation occurred between loading and expanding playlist
						// update loader state
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(/* filename = */null, 
								/* playlistId = */playlistToExpand.id);
						return;
					} else {
		    			final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = 
									new Playlist.PlaylistBuilder(
									playlistToExpand.id,
									playlistToExpand.name);
							if (this.playlistExpander != null) {
								final String files[] = resources.getStringArray(filesResId);
				    			final String titles[] = resources.getStringArray(titlesResId);
				    			final String descriptions[] = resources.getStringArray(descriptionsResId);
				    			final String trackTypes[] = resources.getStringArray(trackTypesResId);
								// set expanded playlist parameters
								// using the ones from current playlist 
								// (loaded from data file)
				    			this.playlistExpander.description = playlistToExpand.description;
				    			this.playlistExpander.version = playlistToExpand.version;
				    			this.playlistExpander.author = playlistToExpand.author;
				    			this.playlistExpander.language = playlistToExpand.language;
				    			expandedPlaylist = this.playlistExpander.addTracks(files, titles, 
								    			descriptions, trackTypes).build();
							}
			    		}
		    		}
					// Checked before the null test, so a cancelled expansion reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (this.playlistExpander != null &&
								this.playlistExpander.isCancelled()) {
			    		// second: if cancellation occurred during expansion
			    		// return immediately without trying to save
			    		// update loader state
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(/* filename = */null, /* playlistId = */playlistId);
					} else {
						if (expandedPlaylist != null) {
							playlist = expandedPlaylist;
							this.writeStatus(PlaylistStatus.EXPANDED);
							// update the playlist stored in AudioService
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// and now broadcast an intent to signal that playlist 
							// has been EXPANDED
			    			final Intent expandedIntent = new Intent();
			    			// set the Action of the Intent
			    			expandedIntent.setAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// store the expanded playlist as the current one
			    			// and send its id back to the caller
							Audio427213_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(Audio427213_PlaylistManager.PLAYLIST_ID, playlist.id);
			    			this.broadcastManager.sendBroadcast(expandedIntent);
							if (saveAfterExpanding) {
					    		// third: immediately after expanding playlist, save it
								this.savePlaylist(playlist, filename);
				    		}
						} else {
							// expansion failed, so update status
							// and broadcast expansion error
							this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(/* filename = */null, /* playlistId = */playlistId);
						}
					}
	    		} else {
	    			// no current playlist to expand
	    			this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
	    			this.broadcastError(/* filename = */null, /* playlistId = */null);
	    		}
	    	} else if (Audio427213_PlaylistManager.ACTION_SAVE.equals(action)) {
	    		// save current in-memory playlist with requested filename
				this.writeStatus(PlaylistStatus.SAVING);
	    		// With no current playlist or no filename, this ends as ERROR_SAVING.
	    		this.savePlaylist(
	    				Audio427213_PlaylistManager.currentPlaylist,
	    				intent.getStringExtra(Audio427213_PlaylistManager.FILENAME));
	    	} else if (Audio427213_PlaylistManager.ACTION_CANCEL.equals(action)) {
	    		// nothing to do here: cancellation is handled in onStartCommand(),
	    		// which is called before onHandleIntent()
	    	}
    	}
    }	// end of onHandleIntent()

	/**
	 * Called any time the service is started, whether or not it was already running
	 * @param intent The Intent supplied to 
	 * Context.startService(Intent), as given. This may be null if 
	 * the service is being restarted after its process has gone away, 
	 * and it had previously returned anything except START_STICKY_COMPATIBILITY.
	 * @param flags Additional data about this start request. Currently 
	 * either 0 or START_FLAG_REDELIVERY.
	 * @param startId A unique integer representing this specific request to start.
	 * Use with stopSelfResult(int).
	 * @return The return value indicates what semantics the system should use for the 
	 * service's current started state. 
	 * It may be one of the constants associated with the 
	 * START_CONTINUATION_MASK bits.
	 */
	@Override
	public int onStartCommand(final Intent intent, 
			final int flags, 
			final int startId) {
		// Runs on the main thread as each intent arrives. A CANCEL therefore reaches the running
		// operation through the volatile fields instead of waiting behind it in the queue.
		if (intent != null && 
				Audio427213_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// first check and handle cancellation requests
			// called before onHandleIntent(), so we can interrupt the running operation
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}	// end of class PlaylistManager
