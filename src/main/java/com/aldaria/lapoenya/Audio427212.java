/*
 * An activity that lists the tracks of one audio playlist and drives playback through a bound
 * playback service, with a second bound service that tracks downloaded copies of tracks. onCreate
 * either builds the playlist straight from resource arrays or asks a playlist manager service to
 * load or expand it. The manager answers through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers the receivers, and onStop undoes all of it;
 * the service connections then reconcile the activity's playlist with the one the playback service
 * holds. Player events come back through AudioServiceReceiver and update the seek bar, times,
 * title and play/pause buttons. Row context menus lead to track info dialogs, sharing, cache
 * downloads, and setting a track as a ringtone, notification or alarm sound after permission
 * steps.
 */
package com.aldaria.lapoenya;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldaria.lapoenya.AudioService.PlaybackState;
import com.aldaria.lapoenya.CacheItem.CacheState;
import com.aldaria.lapoenya.Playlist.PlaylistMode;
import com.aldaria.lapoenya.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the row click and row context menu
 * listener of the playlist adapter, so every list and control interaction passes through the
 * methods below.
 */
public class 
Audio427212 

extends AndromoActivity 

implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	private static boolean enabled = true;
	
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors only while it is still -1, and
     * the share actions pass it to AppColors.getLabel for their fallback text.
     */
    int accentColor = -1;
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected boolean isDetailActivity() { return false; }

	/**
	 * The parent class names come from a string array resource, so the list can change without
	 * touching this class.
	 */
	@Override
	public String[] getParentClassNamesArray() { 
		return this.getResources().getStringArray(R.array.activity_000_classes); 
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio427212_activity_title); }
	
	/**
	 * The activity's own playlist. When the service already holds a list that isSamePlaylist
	 * matches, onServiceConnected replaces this reference with the service's object so both see
	 * the same current index and order.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
	 * checks it for null because the binding completes after onStart returns.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper cacheHelper;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist can be
	 * expanded, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; onStop and onRestart
	 * act on the manager only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * A spinner request that arrived before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it sees this flag.
	 */
	private boolean refreshSpinning;
	/**
	 * When true, refreshPlaylistView or onServiceConnected plays track 0 once both the playlist
	 * and the service are present, then clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Null until the menu is built, and also null when the menu has no refresh item; the spinner
	 * methods check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Read from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Dialog ids for the managed dialogs; onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it before each showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_PROGRESS = 3;
	
	/**
	 * True while the track info dialog is open; its OK button and cancel both clear it, and it is
	 * saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog and filled by onPrepareDialog; null until the info dialog is
	 * first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text. onSaveInstanceState captures it, onPrepareDialog
	 * restores it, and updateTrackInfoViews resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * The fields shown in the info dialog; fillStreamInfo or the track info callbacks set them,
	 * and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The lookup started by onPrepareDialog; it is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URL by isNewHtml. The volatile field makes a write from any thread
	 * visible to the main thread's next read.
	 */
	volatile 
	String lastHtml;
	/**
	 * The track whose info is being fetched. It is parceled into the saved state so a recreated
	 * activity knows a lookup was under way, and hideTrackInfoProgress clears it when the lookup
	 * ends.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * These starting values last only until applyToolbarTint, called at the end of onCreate,
	 * resolves both tints from the toolbar theme or the swatch text colour.
	 */
	int activeTint = -536870913;
	int inactiveTint = -536870913;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_NONE = -1;
    /**
     * These request types also serve as the runtime permission request codes, so
     * onRequestPermissionsResult can switch on them directly.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * The sound request and list row that wait while the user passes through the settings screen
     * or the permission prompt; every outcome resets them to NONE and -1.
     */
    private int pendingRequestType = PERMISSION_REQUEST_NONE;
    private int pendingItemIndex = -1;

    // Context menu groups of the track list
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each menu entry pairs one of these group ids with the row position as its item id, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NEW_TRACK = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    
    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons switches them and
     * looks them up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Cleared in onStop and looked up again by refreshPlaybackUi, so a stale view from before a
     * stop is not used.
     */
    private 
    SeekBar seekBar;
    private 
    TextView currentTimeView;
    private 
    TextView totalTimeView;
    private 
    TextView trackTitleView;
    
    /**
     * Lower-casing the fixed "Audio" prefix gives "audio_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; 
	}
    
    /**
     * serviceBindRequested stops onStart and playTrack from binding a second time while a bind is
     * still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the row context menu and the share action; with these values every
     * entry is offered, subject to the telephony check for ringtones.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationPlaceholder = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either when the service connects or when refreshPlaylistView runs with the
     * service present.
     */
    private int autoPlayTrack = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running cache reconciliation; onStop cancels it so onPostExecute does not touch the list
	 * after the activity stops.
	 */
	private CacheSyncTask cacheTask;

    /**
     * From API 23 the system grants changing the ringtone settings separately, and
     * Settings.System.canWrite reports that grant; earlier releases need no such grant, so this
     * returns true.
     */
    private 
    boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) 
            return Settings.System.canWrite(this);
        else 
            return true;
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no voice calls, so a ringtone is
     * pointless there. Without a TelephonyManager the method assumes voice is present.
     */
    private boolean hasTelephony() {
		boolean hasVoice = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasVoice = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasVoice;
	}

	/**
	 * Once the playback service connects, this syncs the UI with its state, reconciles playlists
	 * and runs any pending automatic play.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection () {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	
        	// The service object comes from a reference held by the binder. The later checks for a
        	// null audioService also cover a null result here.
        	audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
        	serviceBound = true;
        	
        	// The controls are refreshed before the playlists are reconciled, so a list the
        	// service is already playing shows its position at once.
        	refreshPlaybackUi();
    		
        	// A playback that was paused before the activity appeared makes the current time
        	// blink, the same as a pause reported later by broadcast.
        	if (audioService != null && 
        			isPlayingPlaylist() &&
        			audioService.getState() == 
        			PlaybackState.Paused) {
        		startBlinking();
        	}
        	
        	if (playlist != null && audioService != null) {
            	Playlist newPlaylist = audioService.getPlaylist();
            	
            	// A service with no list or an empty one takes this activity's list. If it already
            	// holds the same playlist, the activity adopts the service's object and points the
            	// adapter at it. Any other list is left playing.
            	if (newPlaylist == null || 
                		newPlaylist.size() == 0) {
            		
            		audioService.setPlaylist(playlist);
                	// Resetting the retry count and turning off auto resume gives the playlist
                	// that was just handed over a fresh start in the service.
                	audioService.retryCount = 0;
        			audioService.setAutoResume(false);
            	}
            	else if (playlist.isSamePlaylist(newPlaylist)) {
            		playlist = newPlaylist;
            		
            		audioService.retryCount = 0;   
            		audioService.setAutoResume(false);
            		
            		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
            	}
            	
            	// An explicit track from the launching intent wins over playing the first track;
            	// both requests are cleared so the automatic play happens only once.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		autoPlayFirst = false;
            	}
            	else if (autoPlayFirst) {
            		playTrack(0);
            		autoPlayFirst = false;
            	}
        	}
        	
            // The icons come from the saved preferences, so they are right even when no playlist
            // exists yet.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection () {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The cache service is taken from the binder the same way as the playback service; it
        	// is cleared in onStop, not here.
        	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        	cacheServiceBound = true;
        	cacheService.switchToFile("audio_cache.dat");
        	cacheService.mergeAndDelete("Audio427212_cache.dat");
        	
        	// Brings the tracks' cache states in line with the files and the player.
        	cacheTask = new CacheSyncTask();
        	// doInBackground reads the playlist and both services through owner, so it must be set
        	// before execute.
        	cacheTask.owner = Audio427212.this;
        	cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	cacheHelper = null;
        }
	};
	
	// Toggles the current time between visible and invisible while paused
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current time view and records in blinkVisible what the next run will
	 * apply, so repeated runs alternate shown and hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				
				currentTimeView.setVisibility(
					blinkVisible ? 
						View.VISIBLE : View.INVISIBLE
				);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private void startBlinking() {
		if (blinker != null) 
			blinker.start();
	}
	
	/**
	 * Stopping also forces the time visible, so a blink that ends on the hidden phase does not
	 * leave the time hidden. Nothing happens while the view has not been found.
	 */
	private void stopBlinking() {
		if (blinker != null && 
			currentTimeView != null) {
			blinker.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The handler is created with the activity, so the runnables posted to it run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The seek bar re-posts this runnable every 1000 ms while the service reports playing, and
	 * stops re-posting as soon as it does not. A position of -1 is shown as 0:00; the -1 goes to
	 * setProgress, which clamps it to the bar's range.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						
						setCurrentTimeText(
							TimeFormatter.format(position)
						);
					}
					else {
						seekBar.setProgress(position);
						
						setCurrentTimeText(
							"0:00"
						);
					}
					
					if (audioService.isPlaying()) 
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * True only when a service exists and holds the same playlist as this activity; most UI
	 * updates from the service are gated on it.
	 */
	private boolean isPlayingPlaylist() {
        return audioService != null
        	&& 
        	playlist != null 
        	&& 
        	playlist.isSamePlaylist(
        		audioService.getPlaylist()
        	);
	}
	
	/**
	 * A named preference file that holds the shuffle and repeat modes. It is separate from
	 * getPreferences, which stores the list scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
	    	"com.aldaria.lapoenya.AudioActivity", 
	    	Context.MODE_PRIVATE
        );
	}
	
	/**
	 * Saves the first fully visible row, and when a playlist exists, its player state name and
	 * current index. An empty list yields NO_POSITION, which is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = 
				getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt(
						"listIndex", 
						listIndex
					);
					
					if (playlist != null) {
						
						editor.putString(
							"playerState",
							playlist.playerState.name()
						);
						
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
						);
					}
					
					// commit writes synchronously, so the values are on disk before onPause or the
					// refresh action goes on.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view is what shows the spinner; once it is expanded
	 * there is nothing left pending, so the flag goes back to false.
	 */
	private 
	void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			// Started once the refresh menu item exists
			refreshSpinning = true;
		}
	}
	
	/**
	 * The flag is cleared even when no menu item exists, so a spinner requested before the menu
	 * was built is dropped.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshSpinning = false;
	}	
	
	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
	 * builder with the key, modes and owner but no tracks is stored as the manager's current
	 * playlist, and the intent carries the resource ids, the JSON file name and a save-after flag.
	 * The PLAYLIST_EXPANDED or ERROR broadcast later stops the spinner started here.
	 */
	private 
	void expandPlaylist() {
		
		Intent serviceIntent = 
			new Intent(
				"com.aldaria.lapoenya.Audio427212.PlaylistManager.action.EXPAND", 
				null,
				getApplicationContext(), 
				Audio427212_PlaylistManager.class
			);
		
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		playlistExpander.key = "Audio427212/playlist_856600_679314_427212";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// The template is stored in the manager's static slot before the intent is sent, so it is
		// already there when the service picks up the EXPAND action.
		Audio427212_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		serviceIntent.putExtra(
			"com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio427212_track_files
		);
		serviceIntent.putExtra(
			"com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio427212_track_titles
		);
		serviceIntent.putExtra(
			"com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio427212_track_descriptions
		);
		serviceIntent.putExtra(
			"com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio427212_track_types
		);
		serviceIntent.putExtra(
			"com.aldaria.lapoenya.PlaylistManager.extra.FILENAME",
			"Audio427212_playlist.json"
		);
		serviceIntent.putExtra(
			"com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		
		startService(serviceIntent);
		
		startRefreshSpinner();
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist. The manager answers with PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. Callers pass 86400000 ms,
	 * that is 24 × 60 × 60 × 1000, or one day, as the age limit.
	 */
	void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
			"com.aldaria.lapoenya.Audio427212.PlaylistManager.action.LOAD",
			null,
			this,
			Audio427212_PlaylistManager.class
		);
		
		intent.putExtra(
        	"com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", 
        	"Audio427212_playlist.json"
        );
		intent.putExtra(
        	"com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS",
        	maxAgeMilliseconds
       	);
		
		startService(intent);
	}
	
	/**
	 * The manager saves whatever list sits in its static current playlist slot, so this activity's
	 * list is placed there right before the SAVE intent.
	 */
	private void savePlaylist() {
		
		Intent serviceIntent = 
			new Intent(
				"com.aldaria.lapoenya.Audio427212.PlaylistManager.action.SAVE", 
				null,
				this, 
				Audio427212_PlaylistManager.class
			);
		serviceIntent.putExtra(
        	"com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", 
        	"Audio427212_playlist.json"
        );
		
		Audio427212_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			
			if (oldList != null) {
				// The Playlist statics are set up before the comparisons below rely on them.
				Playlist.ensureInitialized();
				
				// When the service's list differs from this activity's list, newList may be the
				// replacement for the service's list. A different playlist altogether is left in
				// the service untouched, because the method returns before setPlaylist.
				if (!oldList.isEqualTo(playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					
					// The service's own current index is kept if it still points at the item being
					// played. Otherwise the playing item is searched in newList, first as an item
					// and then by URI. For example, if the service is at index 3 on track X and
					// newList moved X to index 5, getItem(3) no longer matches and indexOf returns
					// 5.
					int newIndex = oldList.getCurrentIndex();
					if (newIndex == -1 || 
						!AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						
						if (currentTrack != null) {
							newIndex = newList.indexOf(currentTrack);
							
							if (newIndex == -1) {
								newIndex = newList.indexOfUri(currentTrack.uri);
							}
						}
						else 
							newIndex = -1;
					}
					
					// An index of -1, meaning the track was not found, is not valid, so newList
					// keeps the current index it already had.
					if (newList.isValidIndex(newIndex)) 
						newList.setCurrentIndex(newIndex);
				}
				
				// The new list takes over the service's playback state, so views reading
				// playerState match what the service is doing.
				newList.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}
	
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Handles the playlist manager's replies: a loaded or expanded list is installed and shown, a
	 * failed load triggers expansion, and errors stop the spinner when they concern expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver { 
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
            	// Decided before `playlist` is replaced, so the comparison is with the old list.
            	// Without a service the result is false; a service with no list gives true; a
            	// service playing the old list gives true; a service playing another list gives
            	// false.
            	boolean updateService = 
            		!(audioService == null || 
	            		audioService.getPlaylist() != null &&
	            		!audioService.getPlaylist().isSamePlaylist(
	            				playlist
	            			)
	            	);
            	
            	// The modes saved in the preferences override those the loaded file carried, so
            	// the user's last choice applies to the newly loaded list.
            	RepeatMode repeatMode = getRepeatMode();
            	PlaylistMode shuffleMode = getShuffleMode();
            	Playlist newPlaylist = Audio427212_PlaylistManager.getCurrentPlaylist();
            	
            	if (newPlaylist != null) {
	            	playlist = newPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	
	            	syncServicePlaylist(playlist);
	            	
	            	refreshPlaylistView();
	            	updateModeIcons();
	            	// The loaded list, now carrying the current modes, is handed back to the
	            	// manager for saving.
	            	savePlaylist();
	            	
	    			if (updateService) {
	                	audioService.setPlaylist(playlist);
	                	audioService.retryCount = 0;
	    			}
	    			
					refreshPlaybackUi();
	    			
	            	if (
	            			audioService != null && 
	            			isPlayingPlaylist() &&
	            			audioService.getState() == 
	            			PlaybackState.Paused) {
	            		startBlinking();
	            	}
            	}
			}
			else if ("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
            	boolean updateService = 
            		!(audioService == null || 
	            		audioService.getPlaylist() != null &&
	            		!audioService.getPlaylist().isSamePlaylist(
	            				playlist
	            			)
	            	);
            	
            	RepeatMode repeatMode = getRepeatMode();
            	PlaylistMode shuffleMode = getShuffleMode();
            	Playlist newPlaylist = Audio427212_PlaylistManager.getCurrentPlaylist();
            	
            	if (newPlaylist != null) {
	            	playlist = newPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	
	            	syncServicePlaylist(playlist);
	            	
	            	refreshPlaylistView();
	            	updateModeIcons();
	                
	    			if (updateService) {
	                	audioService.setPlaylist(playlist);
	                	audioService.retryCount = 0;
	    			}
            	}
				
    			stopRefreshSpinner();
			}
			else if ("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant, because valueOf throws on any other
				// name. Only ERROR_EXPANDING matters here, since only expansion started a spinner.
				String error = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");

				if (error != null) {
		    		PlaylistStatus status = PlaylistStatus.valueOf(error);
		    		
		    		switch (status) {
			    		case ERROR_EXPANDING:
							stopRefreshSpinner();
			    			break;
			    		case ERROR_LOADING: 
			    		case ERROR_SAVING: 
			    		default:
			    			break;
		    		}
				}
			}
		}
	}
	
	/**
	 * Turns playback service broadcasts into UI updates, and ignores every broadcast while the
	 * service is not playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws on a missing or
				// unknown name.
				switch (PlaybackState.valueOf(state)) {
					// The title comes from the service as soon as preparing starts. The pause
					// button shows and the time restarts at 0:00 because no position is known yet.
					case Preparing:
						if (audioService != null) {
                            setTrackTitle(
	                        	audioService.getNowPlayingText()
	                        );
						}
				    	
	              	  	updatePlayPauseButtons(true);
	              	  	stopBlinking();
			        	
			        	if (seekBar != null) 
			        		seekBar.setProgress(0);
			    		setCurrentTimeText(
				        	"0:00"
						);
						break;
	
					// Once stopped, the title is blanked unless it already shows the no-track
					// text, which is left in place.
					case Stopped:
						resetSeekBar();
			        	updatePlayPauseButtons(false);
			        	stopBlinking();
			        	
			        	if (statusText != null && !statusText.equals(
			        		getString(R.string.no_track)
			        	)) {
			        		setTrackTitle(
			        			""
							);
			        	}
						break;
	
					// refreshPlaybackUi also sets the bar's maximum and restarts the once-a-second
					// progress updates.
					case Playing:
			        	refreshPlaybackUi();
		              	updatePlayPauseButtons(true);
	              	  	stopBlinking();
						break;
	
					case Paused:
	              	  	updatePlayPauseButtons(false);
	              	  	startBlinking();
						break;
						
					default:
						break;
				}
				
				// Every state change redraws all rows, so per-row playing or paused markers follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			int progress = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(progress);
	    			
	    			setCurrentTimeText(
	    				TimeFormatter.format(progress)
	    			);
        		}
			}
        	else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String nowPlaying = 
		    		intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
		    	// An empty or missing text becomes the no-track string. A non-empty text is
		    	// blanked while the service is stopped and the title shows something other than
		    	// the no-track text, matching the Stopped case above.
		    	if (nowPlaying == null || nowPlaying.length() == 0) {
		    		nowPlaying = 
		    			getString(R.string.no_track);
		    	}
		    	else {
		    		if (audioService != null && 
		    			audioService.getState() == 
		    			PlaybackState.Stopped &&
		    			statusText != null && 
		    			!statusText.equals(getString(R.string.no_track))) {
			        	nowPlaying = 
			        		"";
		    		}
				}

	        	setTrackTitle(
	        		nowPlaying
	        	);
        	}
			else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
            	String errorMessage = 
            		intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");

            	if (errorMessage != null) {
	            	setTrackTitle(
	            		errorMessage
	            	);
            	}
        	}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver { 
    	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	// Brings the cache state of every playlist track in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		
		Audio427212 owner;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			
			// The owner's fields are read once into locals, so the checks below work on one
			// consistent set of references even if the activity changes them meanwhile.
			Playlist ownerPlaylist = owner.playlist;
			AudioCacheService ownerCacheService = owner.cacheService;
			AudioService ownerAudioService = owner.audioService;
			boolean changed = false;

			if (ownerPlaylist != null && ownerCacheService != null) {
				
	    		// With offline mode off, foundFile below is false for every track, so every pinned
	    		// track gets unpinned and every DOWNLOADED track goes back to NONE.
	    		boolean offlineModeEnabled = CacheSettings.isEnabled();
	    		boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();
	    		
	    		if (ownerAudioService != null) {
	    			
	    			boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(
	    				ownerAudioService.getPlaylist()
	    			);
	    			
	    			// When the service plays a different list, AudioItem.empty() is used as the
	    			// current track, and isPlayingPlaylist in the checks below also keeps that
	    			// case from matching.
	    			AudioItem currentTrack = isPlayingPlaylist ? 
	    				ownerAudioService.getCurrentItem() : AudioItem.empty();
	    			
			    	int trackCount = owner.playlist.size();
			    	
			    	// Checking isCancelled on each pass lets onStop end the walk after the current
			    	// track.
			    	for (int index = 0; index < trackCount && !isCancelled(); ++index) {
			    		AudioItem track = owner.playlist.getItem(index);
			    		
			    		if (track != null) {
				    		String trackKey = track.uri;
				    		boolean isCurrentTrack = track.isSameAs(currentTrack);
				    		
				    		if (ownerCacheService.containsItem(trackKey)) {
					    		CacheItem cacheItem = ownerCacheService.getItem(trackKey);
					    		
					    		// A pinned entry whose file is missing, or whose file is not
					    		// counted while offline mode is off, loses its pin.
					    		if (cacheItem.pinned) {
						    		boolean foundFile = 
				    					offlineModeEnabled && 
				    					owner.isCachedFilePresent(ownerCacheService, cacheItem.fileName);
						    		
						    		if (!foundFile) {
						    			ownerCacheService.setItemPinned(
				                			trackKey, 
				                			false
				                		);
				    					changed = true;
						    		}
						    	}
					    		else if (cacheItem.state == 
					    				CacheState.DOWNLOADED) {
					    		    boolean foundFile = 
				    					offlineModeEnabled && 
				    					owner.isCachedFilePresent(ownerCacheService, cacheItem.fileName);
				    		        
				    		        if (foundFile) {
				    		            ownerCacheService.setItemPinned(
					                		trackKey,
				    						true
					                	);
				    		        }
				    		        else {
				    		            ownerCacheService.setItemStatus(
				                			trackKey, 
				                			CacheState.NONE
				                		);
				    		        }
				    				changed = true;
					    		}
					    		
					    		CacheState cacheState = cacheItem.state;
					    		
					    		// With auto-download on, a queued entry is handed to the download
					    		// queue again, but only for cacheable tracks that are not live
					    		// streams.
					    		if (downloadQueueEnabled && 
				    				cacheState == 
				    				CacheState.QUEUED) {
					    			if (track.isCacheable() && 
					    				!track.type.isLiveStream()) {
					    				ownerCacheService.enqueueDownload(track.uri);
					    			}
					    		}
					    		else if ((cacheState == 
					    				CacheState.PLAYING || 
					    				cacheState == 
					    				CacheState.STREAMING) &&
					    				(!isPlayingPlaylist || 
					    				!isCurrentTrack)) {
					    			ownerCacheService.setItemStatus(
					                		trackKey, 
					                		CacheState.STOPPED
					                	);
						    		changed = true;
					    		}
				    		}
				    		
				    		// The current track's entry is set to follow the player: STREAMING or
				    		// PLAYING while it plays, and PAUSED while paused. A stopped player
				    		// leaves the entry as it was.
				    		if (isPlayingPlaylist && isCurrentTrack) {
	            	            if (ownerAudioService.isPlaying()) {
	            	            	if (ownerAudioService.isStreaming()) {
	            	            		ownerCacheService.setItemStatus(
    			                			trackKey, 
    			                			CacheState.STREAMING
    			                		);
	            	            	}
				            		else {
				            			ownerCacheService.setItemStatus(
        			                			trackKey, 
        			                			CacheState.PLAYING
        			                		);
				            		}
	            	            	changed = true;
	            	            }
	            	            else if (ownerAudioService.isPaused()) {
	            	            	ownerCacheService.setItemStatus(
    			                		trackKey, 
    			                		CacheState.PAUSED
    			                	);
	            	            	changed = true;
	            	            }
				    		}
			    		}
		    		}		    		
	    		}
	    		else {
					// Without a playback service, only the file and pin checks run; no track can
					// be marked as playing.
					int trackCount = owner.playlist.size();
					
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem track = owner.playlist.getItem(index);
			    		
			    		if (track != null) {
				    		String trackKey = track.uri;
				    		
				    		if (ownerCacheService.containsItem(trackKey)) {
					    		CacheItem cacheItem = ownerCacheService.getItem(trackKey);
					    		
					    		if (cacheItem.pinned) {
						    		boolean foundFile = 
				    					offlineModeEnabled && 
				    					owner.isCachedFilePresent(ownerCacheService, cacheItem.fileName);
						    		
						    		if (!foundFile) {
						    			ownerCacheService.setItemPinned(
		                        			trackKey, 
		                        			false
		                        		);
						    			changed = true;
						    		}
						    	}
					    		else if (cacheItem.state == 
					    				CacheState.DOWNLOADED) {
					    		    boolean foundFile = 
				    					offlineModeEnabled && 
				    					owner.isCachedFilePresent(ownerCacheService, cacheItem.fileName);
				    		        
				    		        if (foundFile) {
				    		            ownerCacheService.setItemPinned(
				                			trackKey,
				                			true
				            	        );
				    		        }
				    		        else {
				    		            ownerCacheService.setItemStatus(
				                			trackKey, 
				                			CacheState.NONE
				                		);
				    		        }
				    				changed = true;
					    		}
				    		}
			    		}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			
			// The result tells onPostExecute, which runs on the main thread, whether any entry
			// changed.
			return 
				new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingChanged = (Boolean)result;
			
			// A cancelled task, one stopped in onStop, leaves the list alone, and an unchanged
			// cache skips the redraw.
			if (!isCancelled() && somethingChanged && owner.recyclerView != null) {
        		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * A null or empty file name gives false without touching the disk; otherwise the path comes
	 * from the cache service and the file must exist.
	 */
	private boolean isCachedFilePresent(AudioCacheService service, String fileName) {
		return service != null && 
			fileName != null && 
			fileName.length() > 0 && 
			new File(service.getCachedPath(fileName)).exists();
	}
	
	/**
	 * The time views are looked up on first use, so these setters work before and after onStop
	 * clears other view fields.
	 */
	private void setTotalTimeText(String duration) {
		if (totalTimeView == null) 
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(duration);
	}
	
	private void setCurrentTimeText(String duration) {
		if (currentTimeView == null) 
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(duration);
	}
	
	private void resetSeekBar() {
		if (seekBar == null) 
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText(
			"0:00"
		);
	}
	
	/**
	 * The last text given to setTrackTitle. Other methods compare it with the no-track string to
	 * decide whether to overwrite it, and it is saved across recreation.
	 */
	private String statusText;
	private void setTrackTitle(String nowPlaying) {
		statusText = nowPlaying;
		
		if (trackTitleView == null) 
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(nowPlaying);
	}
	
	/**
	 * Rebuilds the player controls from the service. With a service playing this list, the bar
	 * gets its maximum, position, times and title, and the seek listener is attached. In every
	 * other case the controls are disabled and reset to 0:00 with the no-track title.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && 
				isPlayingPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
	                seekBar.setMax(
	                	audioService.getDuration()
	                );
					
					// The title is only replaced when nothing meaningful is shown yet, so an error
					// message or other text set by a broadcast survives a refresh.
					if (trackTitleView == null || 
							statusText == null || 
							statusText.equals(
									getString(R.string.no_track)
							)
						) {
						setTrackTitle(
							audioService.getNowPlayingText()
						);
					}
					
					int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						
						setCurrentTimeText(
							TimeFormatter.format(position)
						);
					}
					else {
						seekBar.setProgress(0);
						
						setCurrentTimeText(
							"0:00"
						);
					}

					// The same variable now holds the duration; -1 again means unknown and shows
					// 0:00.
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(
							TimeFormatter.format(position)
						);
					}
					else {
						setTotalTimeText(
							"0:00"
						);
					}

					// This starts the once-a-second updates; progressRunnable keeps re-posting
					// itself while the service plays.
					if (audioService.isPlaying()) 
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				
				// A touch on the bar seeks the service only while it plays this list. The time
				// text follows the finger regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	                	if (fromTouch && audioService != null) {
	                		if (isPlayingPlaylist()) 
	                			audioService.seekTo(progress);
	            			setCurrentTimeText(
	            				TimeFormatter.format(progress)
	            			);
	                	}
	                }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) { }
	            });
				
	        	updatePlayPauseButtons(
	        		audioService.isPlaying()
	        	);
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
	        	updatePlayPauseButtons(false);
	        	
	    		setCurrentTimeText(
		        	"0:00"
				);
	
	    		setTotalTimeText(
		        	"0:00"
				);
	    		
	        	setTrackTitle(
	        		getString(R.string.no_track)
	        	);
	    		
	    		stopBlinking();

	    		// The rows are redrawn so that no row keeps a playing marker once this list is no
	    		// longer the one being played.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int baseColor, int textColor) {
		
		// A baseColor of -1 means no swatch came, so the player bar keeps its colour, but the tint
		// is applied either way.
		if (baseColor != -1) {
			toolbarColor = baseColor;
			
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null) 
				playerLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTint(textColor);
	}
	
	/**
	 * Computes the two control tints and applies them: playback buttons, title and times get
	 * activeTint, while shuffle and repeat get inactiveTint until updateShuffleIcon and
	 * updateRepeatIcon pick per mode.
	 */
	private void applyToolbarTint(int textColor) {
        
		// A text colour of -1 means none was given, so the toolbar theme's text colour is used if
		// the theme attribute resolves.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(
				this, 
				R.attr.toolbar_theme
			);
			
			if (toolbarTheme != 0) {
				activeTint = 
					ThemeUtils.getTextColor(
	    	    		ThemeUtils.createThemedContext(this, toolbarTheme)
	    	    	);
			}
		}
		else 
			activeTint = textColor;
		
		// The inactive tint starts equal to the active one and is replaced by the theme's
		// secondary text colour when a toolbar theme exists.
		inactiveTint = 
			activeTint;

		int toolbarTheme = ThemeUtils.resolveResourceId(
			this, 
			R.attr.toolbar_theme
		);
		
		if (toolbarTheme != 0) {
			inactiveTint = 
				ThemeUtils.getSecondaryTextColor(
	    	    	ThemeUtils.createThemedContext(this, toolbarTheme), 
	    	    	activeTint
				);
		}
		
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
	        currentTime.setTextColor(activeTint);
		
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeTint);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its share icon; with sharing hidden it is
		// removed from the menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			    shareItem.setShowAsAction(
     	            MenuItem.SHOW_AS_ACTION_ALWAYS
		        );

			    if (shareItem != null) {
			        shareItem.setShowAsAction(
			        	MenuItem.SHOW_AS_ACTION_ALWAYS
			        );
			        
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. A spinner requested earlier,
		// while no menu existed, starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) 
				startRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(
			inflater, 
			menu, 
			false
		);
	}
	
	/**
	 * Before the menu shows, the submenu entries matching the saved shuffle and repeat modes are
	 * checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
					getShuffleMode() == PlaylistMode.SEQUENTIAL 
						? R.id.shuffle_mode_off 
						: R.id.shuffle_mode_on
				);
				if (checkedItem != null) 
					checkedItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) 
					checkedItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
	        // Starts the info lookup for pendingTrackItem when the progress dialog is about to
	        // show. Live streams get a metadata lookup only when the URL differs from lastHtml,
	        // and otherwise show an empty stream result at once. Asset tracks are read from the
	        // app's assets, and any other track by its URI.
	        case DIALOG_TRACK_PROGRESS: {
	        	final AudioItem track = pendingTrackItem;
	        	
	        	if (track != null) {
	        		if (track.type.isLiveStream()) {
	        			if (isNewHtml(track.uri)) {
	        				pendingTrackItem = track;
	        				
	        				MetadataTask streamTask = new MetadataTask(new Audio427212StreamInfoListener(this, track));
	        				trackInfoTask = streamTask;
	        				streamTask.execute(new String[]{track.uri});
	        				return;
	        			}
	        			
	        			showTrackInfo(track, ShoutcastInfo.empty());
	        			return;
	        		}
	        		
	        		pendingTrackItem = track;
	        		
	        		TrackInfoCallback fileListener = new Audio427212TrackInfoCallback(this, track);
	        		
	        		if (track.isAsset()) {
	        			AssetInfoTask assetTask = new AssetInfoTask(fileListener);
	        			trackInfoTask = assetTask;
	        			
	        			try {
	        				String fileName = track.uri;
	        				String folder = playlist != null ? playlist.folder : null;
	        				// The asset path joins the playlist folder and the file name: folder
	        				// "music" with "a.mp3" gives "music/a.mp3", while a null or empty
	        				// folder leaves just "a.mp3".
	        				String path = folder != null && !"".equals(folder) 
	        					? folder + "/" + fileName 
	        					: fileName;
	        				
	        				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	        				return;
	        			}
	        			catch (IOException e) {
	        				// If the asset cannot be opened, the progress dialog is removed and the
	        				// info dialog shows only the playlist's title and description.
	        				e.printStackTrace();
	        				
	        				hideTrackInfoProgress(this);
	        				
	        				if (handler != null) {
	        					handler.post(new Audio427212ShowTrackTask(this, track));
	        				}
	        				return;
	        			}
	        		}
	        		
	        		LocalInfoTask urlTask = new LocalInfoTask(fileListener);
	        		trackInfoTask = urlTask;
	        		urlTask.execute(new String[]{track.uri});
	        		return;
	        	}
	        	
	        	// No pending track, so the progress dialog is closed with the error toast.
	        	if (handler != null) {
	        		handler.post(new Audio427212TrackInfoErrorTask(this));
	        	}
	        	break;
	        }
	        case DIALOG_TRACK_INFO: {
	        	// Nothing is filled unless the dialog is meant to be open and its view was
	        	// inflated in onCreateDialog.
	        	if (showingTrackInfo && trackInfoView != null) {
	        		TextView item;
	        		
	        		item = (TextView)trackInfoView.findViewById(R.id.title_text);
	        		if (item != null) {
	        			// An empty or missing title falls back to the track_has_no_title string.
	        			item.setText(
	        				trackInfoTitle != null && trackInfoTitle.length() > 0 
	        					 ? 
	        					 	trackInfoTitle 
	        					 : 
	        					 	getString(R.string.track_has_no_title));
	        		}
	        		
	        		// Each optional section has a heading, a divider line and a text, and all
	        		// three are shown or hidden together, so an empty field leaves no stray
	        		// heading.
	        		boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
	        		View heading = trackInfoView.findViewById(R.id.artist_heading);
	        		View line = trackInfoView.findViewById(R.id.artist_line);
	        		item = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        		if (hasArtist) {
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (item != null) {
	        				item.setText(trackInfoArtist);
	        				item.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (item != null) {
	        				item.setVisibility(View.GONE);
	        			}
	        		}
	        		
	        		boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
	        		heading = trackInfoView.findViewById(R.id.album_heading);
	        		line = trackInfoView.findViewById(R.id.album_line);
	        		item = (TextView)trackInfoView.findViewById(R.id.album_text);
	        		if (hasAlbum) {
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (item != null) {
	        				item.setText(trackInfoAlbum);
	        				item.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (item != null) {
	        				item.setVisibility(View.GONE);
	        			}
	        		}
	        		
	        		boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
	        		heading = trackInfoView.findViewById(R.id.year_heading);
	        		line = trackInfoView.findViewById(R.id.year_line);
	        		item = (TextView)trackInfoView.findViewById(R.id.year_text);
	        		if (hasYear) {
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (item != null) {
	        				item.setText(trackInfoYear);
	        				item.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (item != null) {
	        				item.setVisibility(View.GONE);
	        			}
	        		}
	        		
	        		boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
	        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        		line = trackInfoView.findViewById(R.id.shoutcast_line);
	        		item = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        		if (hasShoutcast) {
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (item != null) {
	        				item.setText(trackInfoShoutcast);
	        				item.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (item != null) {
	        				item.setVisibility(View.GONE);
	        			}
	        		}
	        		
	        		boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
	        		heading = trackInfoView.findViewById(R.id.description_heading);
	        		line = trackInfoView.findViewById(R.id.description_line);
	        		item = (TextView)trackInfoView.findViewById(R.id.description_text);
	        		if (hasDescription) {
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (item != null) {
	        				item.setText(trackInfoDescription);
	        				item.setVisibility(View.VISIBLE);
	        				
	        				// The scroll is posted so it runs after the text has been laid out; an
	        				// earlier scroll would be limited by the old height.
	        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        				if (scrollView != null) {
	        					Runnable runnable = new Runnable() {
	        						public void run() {
	        							scrollView.scrollTo(
	        									0, trackInfoScrollY
	        							);
	        						}
	        					};
	        					
	        					scrollView.post(runnable);
	        				}
	        			}
	        		}
	        		else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (item != null) {
	        				item.setVisibility(View.GONE);
	        			}
	        		}
	        	}
	        	
	        	break;
	        }
		}
	}
	
	/**
	 * Managed dialogs are built once per id and reused until removeDialog drops them, which is why
	 * the progress dialog removes itself on cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
	        case DIALOG_TRACK_PROGRESS: {
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling stops the lookup and forgets the track, and removes the dialog so the
	            // next request builds a fresh one. If the lookup already finished, the task is
	            // null and this does nothing.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				if (trackInfoTask != null) {
	    					trackInfoTask.cancel(true);
	    					trackInfoTask = null;
	    					
	    					pendingTrackItem = null;
	    					
	    					removeDialog(DIALOG_TRACK_PROGRESS);
	    				}
	    			}
	            });
	            
	            dialog = progressDialog;
	            break;
	        }
	        case DIALOG_TRACK_INFO: {
	        	// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
	        	// dialog shows.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	
	            dialog = new AlertDialog.Builder(this)
	            	.setTitle(R.string.audio_context_menu_track_info)
	            	.setView(trackInfoView)
	            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
		            })
	            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
		            })
	            	.create();
	            
	            break;
	        }
	        default: {
	        	dialog = super.onCreateDialog(id);
	        	break;
	        }
		}
        
        return dialog;
	}
	
	// Fills the track info fields from the stream's status data
	private void fillStreamInfo(AudioItem track, ShoutcastInfo result) {
		String metadataString;
		
		// ShoutcastInfo.empty() is compared by reference; any other non-null result is read as
		// stream data.
		if (result != null && result != ShoutcastInfo.empty()) {
			// The song title, when present, goes after a blank line: a track titled "Radio" with
			// the song "Tune" gives "Radio", two line separators, then "Tune".
			String line = System.getProperty("line.separator");
			
    		trackInfoTitle = result.getSongTitle().length() > 0 ? 
        		track.title + line + line + result.getSongTitle()
				: 
				track.title;
				
    		// A non-zero status is shown as online. The listener counts, peak, maximum and bitrate
    		// follow, one per line, each through its own format string.
    		metadataString = 
        		getString(result.status != 0 ? 
        			R.string.metadata_status_online
        			: 
        			R.string.metadata_status_offline)
        		+ line
        	    +
        	    getString(
        	    	R.string.metadata_current_listeners, 
        	    	Integer.valueOf(result.currentListeners), 
        	    	Integer.valueOf(result.uniqueListeners)
       	   	)
       	   	+ line
       	   	+
       	   	getString(
       	   		R.string.metadata_peak_listeners,
       	   		Integer.valueOf(result.peakListeners)
       	   	)
       	   	+ line
       	   	+
       	   	getString(
       	   		R.string.metadata_max_listeners,
       	   		Integer.valueOf(result.maxListeners)
       	    )
       	   	+ line
       	   	+
       	   	getString(
       	   		R.string.metadata_bitrate,
       	   		Integer.valueOf(result.bitrate)
       	   	);
		}
		else {
    		trackInfoTitle = track.title;
    		metadataString = "";
		}
		
		// Stream info has no artist, album or year, so those fields are emptied and their sections
		// hide in the dialog; the description comes from the playlist entry.
		trackInfoShoutcast = metadataString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	/**
	 * Static entry point that takes the activity as an argument and forwards to the instance
	 * method.
	 */
	static void showTrackInfo(Audio427212 audio, AudioItem track, ShoutcastInfo result) {
		audio.showTrackInfo(track, result);
	}
	
	// The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
	// pending track is saved.
	static void hideTrackInfoProgress(Audio427212 audio) {
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
	}
	
	// New info starts at the top of the info dialog.
	static void updateTrackInfoViews(Audio427212 audio) {
		audio.trackInfoScrollY = 0;
	}
	
	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	static void refreshTrackInfoDisplay(Audio427212 audio) {
		audio.removeDialog(DIALOG_TRACK_INFO);
	}
	
	/**
	 * Ends the lookup and shows the result. The dialog work is posted to the main-thread handler,
	 * so a callback from a background task can call this directly.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo result) {
		
		hideTrackInfoProgress(this);
		
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						// The progress dialog is removed before the info dialog opens, so the two
						// are never on screen together.
						removeDialog(DIALOG_TRACK_PROGRESS);
						
						fillStreamInfo(track, result);
						
						updateTrackInfoViews(Audio427212.this);
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						
	                	isNewHtml(
	                		track.uri
	                	);
					}
				}
			);
		}
	}
	
	/**
	 * A null URL never counts as new. With lastHtml still null, any non-null URL does.
	 */
	boolean isNewHtml(String url) {
		return url != null &&
			!url.equals(
				lastHtml
			);
	}

	@Override
	public void onClick(View v) {
	    if (v != null) {
	    	int id = v.getId();
		    
	        // Play hands this activity's playlist to the service and starts its current index, or
	        // index 0 when there is no playlist.
	        if (id == R.id.play) {
	        	if (audioService != null) {
	                audioService.setPlaylist(playlist);
                	audioService.retryCount = 0;
		    		Intent serviceIntent = new Intent(
		    			audioService.getPlayAction(), 
		    			null, 
		    			this, 
		    			audioService.getClass()
		    		);
		    		
			    	serviceIntent.putExtra(
			    		"com.aldaria.lapoenya.extra.TRACK_INDEX", 
			    		playlist != null ? playlist.getCurrentIndex() : 0
		    		);
					serviceIntent.putExtra(
						"com.aldaria.lapoenya.extra.PLAYER_TYPE", 
						0
					);
		
					startService(serviceIntent);

	                getEventName();
	                getActivityTitleForAnalytics();
	        	}
	        }
	        else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
	        }
	        else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
	        }
	        else if (id == R.id.prev) {
	        	// While the service plays this list, it moves tracks itself. Otherwise only the
	        	// list's current index moves, and the rows are redrawn to show the new selection.
	        	if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        	}
	        	else if (playlist != null) {
	        		playlist.previous();
	        		
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	}
	        	else {
	                Toast.makeText(
	                	this, 
	                	R.string.error_no_playlist, 
	                	Toast.LENGTH_LONG
	                ).show();
	            }
	        }
	        else if (id == R.id.next) {
	        	if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        	}
	        	else if (playlist != null) {
	        		playlist.next(
	        			Playlist.AdvanceMode.MANUAL
	        		);
	        		
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	}
	        	else {
	                Toast.makeText(
	                	this, 
	                	R.string.error_no_playlist, 
	                	Toast.LENGTH_LONG
	                ).show();
	            }
	        }
	        else if (id == R.id.indicator_shuffle) {
	        	PlaylistMode mode = getShuffleMode();
	            if (mode == PlaylistMode.SEQUENTIAL) {
	        		applyShuffleMode(
	        			PlaylistMode.SHUFFLE,
	        			getString(R.string.audio_shuffle_is_on)
	            	);
	            }
	            else {
	        		applyShuffleMode(
		        		PlaylistMode.SEQUENTIAL,
		        		getString(R.string.audio_shuffle_is_off)
	            	);
	            }
	        }
	        else if (id == R.id.indicator_repeat) {
	        	// Each tap on repeat moves on one step: OFF goes to ONE_TRACK, then ALL_TRACKS,
	        	// then back to OFF.
	        	RepeatMode mode = getRepeatMode();
	            switch (mode) {
	                case OFF: {
	            		applyRepeatMode(
		                	RepeatMode.ONE_TRACK,
		                	getString(R.string.repeating_current_song)
	                	);
	                    break;
	                }
	                case ONE_TRACK: {
	                	applyRepeatMode(
	            			RepeatMode.ALL_TRACKS,
	            			getString(R.string.repeating_all_songs)
	        			);
	                    break;
	                }
	                case ALL_TRACKS: {
	                	applyRepeatMode(
		            		RepeatMode.OFF,
		            		getString(R.string.repeat_is_off)
	            		);
	            		break;
	            	}
	                default:
	                	break;
	            }
	        }
	    }
	}

	/**
	 * Sets the shuffle mode on the local and service playlists, shuffling when it is switched on,
	 * then updates the icon, saves the mode and shows the message.
	 */
	private void applyShuffleMode(PlaylistMode mode, String message) {
		
    	if (playlist != null) {
            playlist.shuffleMode = mode;
            
            if (mode == PlaylistMode.SHUFFLE) {
            	playlist.shuffle();
            }
	    }

    	Playlist audioServicePlaylist = 
		    audioService != null ? audioService.getPlaylist() : null;
		    
    	if (audioServicePlaylist != null) {
    		audioServicePlaylist.shuffleMode = mode;
            
            // Shuffle the service's copy only if it is not shared with this activity's playlist
            if (mode == PlaylistMode.SHUFFLE && 
        		(
    				playlist != null ? 
    				!audioServicePlaylist.hasSameOrder(
    					playlist
    					) : 
        			true
    			)
    		) {
            	audioServicePlaylist.shuffle();
            }
    	}
    	
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
          if (editor != null) {  
            // The enum name is stored under PLAYLIST_MODE, and getShuffleMode parses it back with
            // valueOf.
            editor.putString(
            	"PLAYLIST_MODE",
                mode.name()); 
            
            editor.commit();
          }
        }

        if (message != null && message.length() > 0)
        	showToast(message);
	}
	
	/**
	 * The service gets the repeat mode through its own setter, while the local list's field is set
	 * directly; the mode is then saved under REPEAT_MODE for getRepeatMode.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		
    	if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
    	if (playlist != null) {
            playlist.repeatMode = mode;
        }
	    
	    updateRepeatIcon(mode);
	    
	    SharedPreferences prefs = getPrefs();
	    
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	
          if (editor != null) {  
	        editor.putString(
	        	"REPEAT_MODE",
	            mode.name()); 
	        
	        editor.commit();
          }
	    }
	
	    if (message != null && message.length() > 0) 
	    	showToast(message);
	}
	
	/**
	 * One Toast instance is created lazily and reused, with its text replaced on each call. Null
	 * or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(
	            	this, 
	            	"", 
	            	Toast.LENGTH_SHORT
	            );
	        }
	        
	        if (toast != null) {
	        	toast.setText(
	        		message
	        	);
	        	
	        	toast.show();
	        }
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		boolean handled = false;

		switch (menuItemId) {
			// This item shows only a message and does not move the list.
			case R.id.goto_current_track: {
                Toast.makeText(this, 
                	R.string.no_current_track, 
                	Toast.LENGTH_LONG
                ).show();
	            
	            handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the expand request, so refreshPlaylistView
				// can scroll back after the rebuilt list arrives.
				savePlaybackState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
	            handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			// The shuffle menu entries apply the mode without a toast; handled stays false here,
			// so the base class also receives the item.
			case R.id.shuffle_mode_on: {
	       		PlaylistMode shuffleMode = 
                    menuItemId == R.id.shuffle_mode_on ? 
                        PlaylistMode.SHUFFLE : 
                        PlaylistMode.SEQUENTIAL;
                
            	applyShuffleMode(shuffleMode, null);
            	break;
			}
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			// The repeat entries change the mode only when a playlist exists; unknown ids fall
			// back to OFF.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
	                switch (menuItemId) {
	                    case R.id.repeat_mode_single: 
	                    	repeatMode = RepeatMode.ONE_TRACK; 
	                    	break;
	                    case R.id.repeat_mode_all: 
	                    	repeatMode = RepeatMode.ALL_TRACKS; 
	                    	break;
	                }
	                
	            	applyRepeatMode(repeatMode, null);
	                handled = true;
				}
	            break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
	            handled = true;
	            break;
			}
			// Builds the share text from the service's now-playing text, followed by the URI for a
			// remote track. Without a prepared service it uses the playlist's current item, and as
			// a last resort the app label passed through the listening_to string.
			case R.id.share: {
				String sharedMessage = "";
				
				if (audioService != null && 
						audioService.isPrepared()) {
					
					String nowPlaying = audioService.getNowPlayingText();
                    
                    if (nowPlaying != null && nowPlaying.length() > 0 && 
                    	!nowPlaying.equals(getString(R.string.no_track))) {
                        sharedMessage = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                    	if (sharedMessage.length() > 0) {
                        	sharedMessage = sharedMessage + " ";
                    	}
	                    sharedMessage = sharedMessage + 
            				currentTrack.uri;
                    }
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedMessage = formatNowPlaying(
						playlist.getCurrentItem()
					);
				}

                if (sharedMessage.length() == 0) {
                    sharedMessage = 
                    	getString(
                    		R.string.listening_to, 
                    		AppColors.getLabel(
                    			this, 
                    			accentColor
                    		)
                    	);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                
                startActivity(sharingIntent);
                
	            handled = true;
	            break;
			}
			default: {
				handled = false;
			}
		}
		
		if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
		        return true;
		    }
	        else {
		        return false;
		    }
		}
		else {
	        return true;
	    }
    }
	
	/**
	 * Builds a share line from a track. For title "Song", album "A", artist "B" and year "1999",
	 * it gives "Song (A, B, 1999)", followed by the URI for remote tracks. A track without a title
	 * gives just its URI. The result is then wrapped in the listening_to format string.
	 */
	private String formatNowPlaying(AudioItem track) {
		String sharedMessage = "";
		
		if (track != null) {

            if (track.title != null && track.title.length() > 0) {
        		String album = track.album;
        		String artist = track.artist;
        		String year = track.year;
        		
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		boolean hasMetadata = hasAlbum || hasArtist || hasYear;

        		sharedMessage = track.title;
        		if (hasMetadata) {
        			sharedMessage = sharedMessage + " ";
        			sharedMessage = sharedMessage + "(";
        			
            		if (hasAlbum) {
            			sharedMessage = 
    						sharedMessage + 
    						album;
            			if (hasArtist) {
            				sharedMessage = 
								sharedMessage + 
								", " + 
								artist;
            			}
            			if (hasYear) {
            				sharedMessage = 
								sharedMessage + 
								", " + 
								year;
            			}
            		}
            		else if (hasArtist) {
            			sharedMessage = 
							sharedMessage + 
							artist;
            			if (hasYear) {
            				sharedMessage = 
								sharedMessage + 
								", " + 
								year;
            			}
            		}
            		else if (hasYear) {
            			sharedMessage = 
							sharedMessage + 
							year;
            		}

        			sharedMessage = sharedMessage + ")";
        		}
        	    
        	    if (track.isRemote()) {
        	    	if (sharedMessage.length() > 0) {
            			sharedMessage = sharedMessage + " ";
        	    	}
        	        sharedMessage = 
        	        	sharedMessage + 
        	        	track.uri;
        	    }
            }
            else {
            	if (track.uri != null && track.uri.length() > 0) {
            		sharedMessage = track.uri;
            	}
            }
		}

		sharedMessage = 
    		getString(
    			R.string.listening_to, 
    			sharedMessage
			);
    	
		return sharedMessage;
	}

	/**
	 * Sets a track as a system sound through SetRingtoneService after several checks. External
	 * storage must be mounted and the index must be valid. Live streams are refused, and a
	 * ringtone needs voice telephony. Each refusal shows a toast that names the sound type.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        if (playlist != null) {
	        	AudioItem item = playlist.isValidIndex(itemIndex)
	        		? playlist.getItem(itemIndex)
	        		: null;

	                if (item != null) {
	                	if (item.type.isLiveStream()) {
	                                Toast.makeText(
	                                    this, 
	                                    getString(
	                                    	R.string.unable_to_set_live_stream,
	                                    	getSoundTypeName(ringtoneType)
                                    ), 
	                                    Toast.LENGTH_LONG
	                                ).show();	
	                                return;
	                    }
	                    
	                    if (!hasTelephony() && 
	                    		ringtoneType == 
	                    		RingtoneManager.TYPE_RINGTONE) {
	                        Toast.makeText(this, 
	                            R.string.unable_to_set_ringtone_on_wifi, 
	                            Toast.LENGTH_LONG
	                        ).show();
	                        return;
	                    }
	                    
		                Intent intent = new Intent(
		                	this, 
		                	SetRingtoneService.class
		                );
		                
		                intent.putExtra(
		                	"com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", 
	                		item
	                	);
		                intent.putExtra(
		                	"com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", 
	                		playlist.folder
	                	);
		                intent.putExtra(
	                		"com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", 
                			ringtoneType
                		);

                        startService(intent);
	                }
	                else {
	                	Toast.makeText(
	                		this, 
	                		R.string.error_could_not_get_selected_item, 
	                		Toast.LENGTH_LONG
	                	).show();	
	                }
	        }
            else {
            	Toast.makeText(
            		this, 
            		R.string.error_no_playlist, 
            		Toast.LENGTH_LONG
            	).show();	
            }
        }
        else {
            Toast.makeText(this, 
                getString(
            		R.string.unable_to_set_no_external_storage, 
            		getSoundTypeName(ringtoneType)
        		), 
                Toast.LENGTH_LONG
            ).show();	
        }	
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws, and the callers in
	 * this class pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id;
		
		switch (ringtoneType) {
		    case RingtoneManager.TYPE_RINGTONE:
		    	id = R.string.ringtone;
		    	break;
		    case RingtoneManager.TYPE_NOTIFICATION:
		    	id = R.string.notification_sound;
		    	break;
		    case RingtoneManager.TYPE_ALARM:
		    	id = R.string.alarm_sound;
		    	break;
		    default: 
		    	throw 
		    	new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(id);
	}
    
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position gives an empty menu. An existing track gets its title as header and
		// a track info entry, while a null item gets the generic header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
	    	if (item != null) {
	    		menu.setHeaderTitle(
	    			item.title
	            );
		    	menu.add(
			    	MENU_GROUP_TRACK_INFO, 
			    	position, 
			    	Menu.NONE, 
			    	R.string.audio_context_menu_track_info
			    );
	    	}
	    	else {
	    		menu.setHeaderTitle(
	    			R.string.audio_context_menu_title
	            );
	    	}
	    	
	    	// The ringtone entry is offered only on devices with voice telephony, matching the
	    	// check setAsSound makes again later.
	    	if (ringtoneEnabled && hasTelephony()) 
	    		menu.add(
	        		MENU_GROUP_RINGTONE, 
	            	position, 
	            	Menu.NONE, 
	            	R.string.audio_context_menu_ringtone
	        	);
	    	
	    	if (notificationEnabled) 
			    menu.add(
			        MENU_GROUP_NOTIFICATION, 
			        position, 
			        Menu.NONE,
			        R.string.audio_context_menu_notification_sound
			    );
			
			if (alarmEnabled) 
			    menu.add(
			       	MENU_GROUP_ALARM, 
			        position, 
			        Menu.NONE,
			        R.string.audio_context_menu_alarm_sound
			    );
			
			if (shareEnabled) 
			    menu.add(
			       	MENU_GROUP_SHARE, 
			       	position, 
			       	Menu.NONE,
			       	R.string.audio_context_menu_share
			    );
			
			// The playback entries are offered for every row. Their handlers act only when the row
			// is the current track of the list the service plays.
			menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
			
			// The cache entries appear only for tracks that can be downloaded.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu; -1 goes straight to
		// the base class.
		int position = item.getItemId();
		
		if (position != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						
		    			if (track != null) {
		    				track.type.isLiveStream();
					    	pendingTrackItem = track;
					    	// Showing the progress dialog is what starts the lookup, because
					    	// onPrepareDialog reads pendingTrackItem.
					    	showDialog(DIALOG_TRACK_PROGRESS);
	                    }
					}
	        		return true;
				}
				case MENU_GROUP_RINGTONE: {
					if (ringtoneEnabled) {
						// Sound entries first need the write-settings grant. With it, the flow
						// goes on to the storage permission; without it, the user is first sent to
						// the settings screen.
						if (canWriteSettings()) 
							requestWriteAndApply(PERMISSION_REQUEST_RINGTONE, position);
						else 
							requestWriteSettingsAndApply(PERMISSION_REQUEST_RINGTONE, position);
					}
	        		return true;
				}
				case MENU_GROUP_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) 
							requestWriteAndApply(PERMISSION_REQUEST_NOTIFICATION, position);
						else 
							requestWriteSettingsAndApply(PERMISSION_REQUEST_NOTIFICATION, position);
					}
	        		return true;
				}
				case MENU_GROUP_ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) 
							requestWriteAndApply(PERMISSION_REQUEST_ALARM, position);
						else 
							requestWriteSettingsAndApply(PERMISSION_REQUEST_ALARM, position);
					}
	        		return true;
				}
				case MENU_GROUP_SHARE: {
					Intent intent = null;
					if (shareEnabled) {
			    		if (playlist != null) {
			    			AudioItem track = playlist.getItem(position);
			    			if (track != null) {
    							String sharedMessage = formatNowPlaying(
	    							track
				    			);
		    			    	
		                        if (sharedMessage.length() == 0) {
		                            sharedMessage = 
		                            	getString(
		                            		R.string.listening_to, 
		                            		AppColors.getLabel(
		                            			this, 
		                            			accentColor
		                        			)
		                        		);
		                        }
	
				                intent = new Intent(Intent.ACTION_SEND);
				                intent.setType("text/plain");
				                intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
		            		}
			    			else {
	                    		Toast.makeText(
	                    			this, 
	                    			R.string.error_could_not_get_selected_item, 
	                    			Toast.LENGTH_LONG
	                    		).show();	
			    			}
			    		}
                		else {
                    		Toast.makeText(
                    			this, 
                    			R.string.error_no_playlist, 
                    			Toast.LENGTH_LONG
                    		).show();	
                		}
		    			
		    			if (intent != null) {
		        	        startActivity(intent);
		    			}
	                }
					return true;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						
		    			if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // later download does not reuse an earlier pending intent that carries
                            // another track index.
                            int requestCode = 
                                IdGenerator.next();
                            
                            Playlist downloadedPlaylist = playlist;
    	                    String trackTitle = 
    	                    	track.title; 
                    		Intent playerIntent = new Intent(
                    			"com.aldaria.lapoenya.audio.action.PLAY", 
                    			null, 
                    			this, 
                    			AudioService.class
                    		);
                    		playerIntent.putExtra(
                    			"com.aldaria.lapoenya.extra.TRACK_INDEX", 
                    			position
                    		);
                    		playerIntent.putExtra(
                    			"com.aldaria.lapoenya.extra.PLAYER_TYPE", 
                    			0
                    		);
                    		if (downloadedPlaylist != null) {
                    			playerIntent.putExtra(
                    				"com.aldaria.lapoenya.extra.PLAYLIST_ID", 
                    				downloadedPlaylist.id
                    			);
                    		}
                	        playerIntent.putExtra(
                	    		"com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
                	    		Audio427212_PlaylistManager.getActionPrefix()
                			);
                	        if (trackTitle != null && !trackTitle.isEmpty()) {
                	        	playerIntent.putExtra(
                	        		"com.aldaria.lapoenya.extra.TITLE", 
                	        		trackTitle
                	        	);
                	        }
                	        
                	        // The player intent carries a pending intent that can reload the saved
                	        // playlist, so the service can get the list back when it starts the
                	        // finished download without this activity.
                	        Intent playlistLoadIntent = Audio427212_PlaylistManager.createLoadIntent(
                        			this, 
                        			"Audio427212_playlist.json"
                            );
                    	 	playerIntent.putExtra(
                    			"com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
                    			PendingIntent.getService(
                                    this, 
                                    IdGenerator.next(),  
                                    playlistLoadIntent, 
                                    0
                                )
                			);
                            
                            PendingIntent pendingIntent = 
                                PendingIntent.getService(
                                    this,
                                    requestCode,  
                                    playerIntent, 
                                    0
                                );

                            if (pendingIntent != null) {
	                        	// A bound cache service is called directly. Otherwise a DOWNLOAD
	                        	// intent starts it with the same URI, autoplay flag and pending
	                        	// intent.
	                        	if (cacheService != null) {
	                        		cacheService.download(
	                        			track.uri,      
	                        			false, 
	                        			true, 
	                        			pendingIntent
	                        		);
	                        	}
	                            else {
	                                Intent intent = new Intent(
	                                	"com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", 
	                                	null, 
	                                	getApplicationContext(), 
	                                	AudioCacheService.class
									);
	                                intent.putExtra(
                            			"com.aldaria.lapoenya.extra.FROM_URI", 
                            			track.uri
                        			);
	                                intent.putExtra(
                                		"com.aldaria.lapoenya.extra.AUTOPLAY", 
                                		true
                            		);
		                            intent.putExtra(
	                        			"com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", 
	                        			pendingIntent
	                        		);
		                            startService(intent);
	                            }
	                        	
	                        	getEventName();
	                        	getActivityTitleForAnalytics();
	                        	return true;
                            }
                            
                        	// Reached only when no pending intent could be created for the player
                        	// intent.
                        	Toast.makeText(
                        		this, 
                        		R.string.error_unable_to_start_audio_service, 
                        		Toast.LENGTH_LONG
                    		).show();
                        	return true;
	                    }
					}
        			return true;
				}
				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						
		    			if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
	                        // Download without playing: the track is queued on the bound service,
	                        // or sent to the cache service as a DOWNLOAD intent with autoplay off.
	                        if (cacheService != null) {
	                        	cacheService.enqueueDownload(track.uri);
	                        }
	                        else {
	                            Intent intent = new Intent(
	                        		"com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", 
	                        		null, 
	                        		getApplicationContext(), 
	                        		AudioCacheService.class
	                    		);
	                            intent.putExtra(
	                        		"com.aldaria.lapoenya.extra.FROM_URI", 
	                        		track.uri
	                        	);
	                            intent.putExtra(
	                        		"com.aldaria.lapoenya.extra.AUTOPLAY", 
	                        		false
	                        	);
                        		startService(intent);
	                        }
	                	}
					}
        			return true;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service; without one, nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(position);
						
		    			if (track != null) {
		    				cacheService.cancelDownload(track.uri);
		    			}
					}
        			return true;
				}
				case MENU_GROUP_PLAY_NEW_TRACK:
				case MENU_GROUP_PLAY: {
					playTrack(position);
	        		
	                getEventName();
	                getActivityTitleForAnalytics();
	                return true;
				}
				case MENU_GROUP_PAUSE: {
	        		// Pause and stop act only on the current track of the playlist the service is
	        		// playing, and also clear the retry count and auto resume.
	        		if (audioService != null && 
	        				playlist != null &&
	        				playlist.isSamePlaylist(
								audioService.getPlaylist()
	        				) && 
		        			playlist.isCurrentIndex(position)
	        		) {
	                	audioService.retryCount = 0;
                		audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}
	        		return true;
				}
				case MENU_GROUP_STOP: {
	        		if (audioService != null && 
	        				playlist != null &&
	        				playlist.isSamePlaylist(
								audioService.getPlaylist()
	        				) && 
		        			playlist.isCurrentIndex(position)
	        		) {
	                	audioService.retryCount = 0;
                		audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		}
	        		return true;
				}
				case MENU_GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean updated = false;
						
		        		// Rewinding the playing track seeks to 0 and clears its cache progress.
		        		// For any other row, only the cache progress is cleared, if the cache
		        		// service is bound.
		        		if (playlist.isSamePlaylist(
								audioService.getPlaylist()
		        			) && 
			        		playlist.isCurrentIndex(position)) {
		                	audioService.retryCount = 0;
	                		audioService.setAutoResume(false);
	        				audioService.seekTo(0);
	                		
	                		if (cacheService != null)
	                			cacheService.setCacheProgress(
	                				playlist.getUri(position), 0
	                			);
	                		updated = true;
		        		}
		        		else if (cacheService != null) {
	        		        cacheService.setCacheProgress(
		        				playlist.getUri(position), 0
		        			);
	        		        updated = true;
	        			}
		        		
		        		if (updated) {
		        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        			if (adapter != null) {
		        				adapter.notifyDataSetChanged();
		        			}
		        		}
					}
					return true;
				}
				case MENU_GROUP_DELETE: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						
		    			if (track != null) {
		    				// The cached file is deleted through the bound service, or with a
		    				// DELETE intent that starts the cache service.
		    				if (cacheService != null) {
		    					cacheService.deleteFile(track.uri);
		    				}
		    				else {
		    					Intent intent = new Intent(
		    						"com.aldaria.lapoenya.AudioCache.action.DELETE", 
		    						null, 
		    						getApplicationContext(), 
		    						AudioCacheService.class
		    					);
		    					intent.putExtra(
		    						"com.aldaria.lapoenya.extra.FROM_URI", 
		    						track.uri
		    					);
		    					startService(intent);
		    				}
		    			}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
        return super.onContextItemSelected(item);
	}

	/**
	 * Plays a row: the local current index is set first, the track comes from the adapter, and the
	 * playlist goes to the service with a PLAY intent for that index. Without a service nothing is
	 * sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
        	audioService.retryCount = 0;
        	audioService.setAutoResume(false);
    		
    		Intent serviceIntent = new Intent(
    			audioService.getPlayAction(), 
    			null, 
    			this, 
    			audioService.getClass()
    		);
    		
        	serviceIntent.putExtra(
        		"com.aldaria.lapoenya.extra.TRACK_INDEX", 
        		position
    		);
            
            startService(serviceIntent);
    		
    		// Cleared so the next setTrackTitle looks the view up again.
    		trackTitleView = null;
    		// When not yet bound, the same play intent is used to bind; onServiceConnected then
    		// refreshes the UI, so the refresh below is skipped.
    		if (!serviceBound) {
	            serviceBindRequested = true;
	            bindService(
	            	serviceIntent, 
	            	playlistServiceConnection, 
	            	Context.BIND_AUTO_CREATE
	            );
	            return;
	        }
	        
        	refreshPlaybackUi();
		}
	}
    
    @Override
    public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) return;
		
		playTrack(position);
		
	    getEventName();
	    getActivityTitleForAnalytics();
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is saved only while a lookup runs, and onCreate treats its presence as
		// a lookup in progress.
		if (pendingTrackItem != null) 
			outState.putParcelable(
				"GettingTrackInfo", 
				pendingTrackItem
			);
		outState.putString(
			"LastBad7Html", 
			lastHtml
		);
		outState.putBoolean(
			"ShowingTrackInfo", 
			showingTrackInfo
		);
		// The scroll offset is read from the live view only while the info dialog is open;
		// otherwise no offset is saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					
					outState.putInt(
						"TrackInfoScrollY", 
						trackInfoScrollY
					);
				}
			}
		}
		outState.putString("TrackInfoTitle", 
			trackInfoTitle
		);
		outState.putString("TrackInfoAlbum", 
			trackInfoAlbum
		);
		outState.putString("TrackInfoArtist", 
			trackInfoArtist
		);
		outState.putString("TrackInfoYear", 
			trackInfoYear
		);
		outState.putString("TrackInfoShoutcast", 
			trackInfoShoutcast
		);
		outState.putString("TrackInfoDescription", 
			trackInfoDescription
		);
		
		// Saved so that a spinner that had not started yet, because no menu existed, starts once
		// the recreated menu appears.
		outState.putBoolean(
			"StartProgressWhenActionReady",
			refreshSpinning
		);

		outState.putBoolean(
			"NeedRefreshAction",
			needRefreshAction
		);
		
		outState.putBoolean(
			"PlaylistIsExpandable",
			playlistExpandable
		);

		outState.putString(
			"StatusText",
			statusText
		);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving in onPause keeps the list position even if the process is killed while in the
		// background.
		savePlaybackState();
		
		retainingConfig = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Binds both services and registers the three local receivers, then refreshes the controls.
	 * onCreate must have set localBroadcastManager before this runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
        
        // The playback service is bound only once per start cycle. The START action with player
        // type 0 creates it if needed, and BIND_AUTO_CREATE keeps it alive while bound.
        if (!serviceBound && !serviceBindRequested) {            
        	serviceBindRequested = true;
            
        	Intent i = new Intent(
    			"com.aldaria.lapoenya.audio.action.START", 
    			null, 
    			this, 
    			AudioService.class
    		);
        	i.putExtra(
        		"com.aldaria.lapoenya.extra.PLAYER_TYPE", 
        		0
        	);
        	
            bindService(
            	i, 
            	playlistServiceConnection, 
            	Context.BIND_AUTO_CREATE
            );
        }

        bindService(
        	new Intent(this, AudioCacheService.class), 
        	cacheServiceConnection, 
        	Context.BIND_AUTO_CREATE
        );

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
	        IntentFilter playlistIntentFilter = 
	            new IntentFilter(
	            	"com.aldaria.lapoenya.broadcast.STATE_CHANGED"
	            );
	        playlistIntentFilter.addAction(
	        	"com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
	        playlistIntentFilter.addAction(
	        	"com.aldaria.lapoenya.broadcast.POSITION_CHANGED"
			);
	        playlistIntentFilter.addAction(
	        	"com.aldaria.lapoenya.broadcast.TRACK_CHANGED"
			);
	        playlistIntentFilter.addAction(
	        	"com.aldaria.lapoenya.broadcast.ERROR"
			);
	        playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) 
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, 
					playlistIntentFilter
				);
        }

        if (setRingtoneReceiver == null) {
	        IntentFilter setRingtoneIntentFilter = 
	            new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
	        setRingtoneIntentFilter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
	        setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) 
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, 
					setRingtoneIntentFilter
				);
        }
        
        if (playlistManagerReceiver == null) {
	        IntentFilter playlistManagerIntentFilter = 
	            new IntentFilter("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerIntentFilter.addAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerIntentFilter.addAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerIntentFilter.addAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerIntentFilter.addAction("com.aldaria.lapoenya.Audio427212.PlaylistManager.broadcast.ERROR");
	        playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) 
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, 
					playlistManagerIntentFilter
				);
        }
        
        refreshPlaybackUi();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is still saving or expanding
		// it.
		if (playlistExpandable && !Audio427212_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// The playback service is unbound only if the bind completed. The cache service is unbound
		// without that check, and its reference is cleared.
		if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        cacheService = null;
        
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		
		// The view references are cleared so the lookups after restart get fresh views.
		trackTitleView = null;
        seekBar = null;
        
		stopRefreshSpinner();
	}
	
	@Override 
	protected void onDestroy() {
		// Any running info lookup is cancelled so its callback does not post work for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Back from the write-settings screen: if the grant is now present and a request waits, it
	    // continues with the storage permission step; otherwise the pending request is dropped.
	    if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != 
						PERMISSION_REQUEST_NONE &&
					pendingItemIndex != 
						-1) {
					requestWriteAndApply(pendingRequestType, pendingItemIndex);
				}
			}
			else {
				pendingRequestType = PERMISSION_REQUEST_NONE;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request, then asks with a dialog. OK opens the system write-settings screen for
	 * this package, and the result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
	 * Cancel, another button or dismissal drops the request.
	 */
	private void requestWriteSettingsAndApply(int requestCode, final int itemIndex) {
		pendingRequestType = requestCode;
		pendingItemIndex = itemIndex;
		
		showConfirmDialog(
		    getString(R.string.write_settings_permission_request), 
				
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					switch (which) {
				        case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS); 
                            intent.setData(Uri.parse("package:com.aldaria.lapoenya")); 
                            
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
        					break;
				        case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = PERMISSION_REQUEST_NONE;
							pendingItemIndex = -1;
        					break;
        				default:
							pendingRequestType = PERMISSION_REQUEST_NONE;
							pendingItemIndex = -1;
						}
            		} 
        		}, 
				
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = PERMISSION_REQUEST_NONE;
					pendingItemIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Runs the second step: checks the storage permission. If it is granted, the sound is set at
	 * once; otherwise the runtime prompt is shown, preceded by an explanation dialog when the
	 * system asks for a rationale. The request type doubles as the permission request code.
	 */
	private void requestWriteAndApply(int requestCode, final int itemIndex) {
		
		pendingRequestType = requestCode;
		pendingItemIndex = itemIndex;
		
	    if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
	    			PackageManager.PERMISSION_GRANTED) {
			
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	    			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		
	    		String explanation = 
	    			getString(
	    				R.string.file_save_permission_request
					);
	    		
	    		showConfirmDialog(explanation, 
	    			new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) { 
		    				switch (which) {
		                        case DialogInterface.BUTTON_POSITIVE:
		                            ActivityCompat.requestPermissions(Audio427212.this, 
		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                pendingRequestType);
		                            break;
		                        case DialogInterface.BUTTON_NEGATIVE:
            						pendingRequestType = PERMISSION_REQUEST_NONE;
    								pendingItemIndex = -1;
		            				break;
		                        default:
									pendingRequestType = PERMISSION_REQUEST_NONE;
									pendingItemIndex = -1;
								}
							}
		            	},
		            	new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
		            			pendingRequestType = PERMISSION_REQUEST_NONE;
		            			pendingItemIndex = -1;
							}
						}
	            	);
	    	}
	    	else {
	         	ActivityCompat.requestPermissions(this, 
		    	    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	    requestCode);
	    	}
	    }
	    else {
	    	switch (requestCode) {
	    	    case PERMISSION_REQUEST_RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
	    	    case PERMISSION_REQUEST_NOTIFICATION: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
	    	    case PERMISSION_REQUEST_ALARM: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
	    	    default:
	    	    	break;
	    	}
	    	
			// The request is complete, so the pending fields are reset.
			pendingRequestType = PERMISSION_REQUEST_NONE;
			pendingItemIndex = -1;
	    }	    
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelListener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
	    new 
    	AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(
    			android.R.string.ok, clickListener
    		)
	        .setNegativeButton(
    			android.R.string.cancel, clickListener
	        )
	        .setOnCancelListener(
    			cancelListener
    		)
	        .create()
	        .show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A granted permission sets the sound for the stored row. A denial does nothing, and the
		// pending request is cleared in every case after the switch.
		switch (requestCode) {
	        case 
	        PERMISSION_REQUEST_RINGTONE: {
	            if (grantResults.length > 0 && 
	            		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 
	        PERMISSION_REQUEST_NOTIFICATION: {
	            if (grantResults.length > 0 && 
	            		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 
	        PERMISSION_REQUEST_ALARM: {
	            if (grantResults.length > 0 && 
	            		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }

		pendingRequestType = PERMISSION_REQUEST_NONE;
		pendingItemIndex = -1;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver { 

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
    /**
     * Builds the screen and the playlist. It sets up the broadcast manager, player controls and
     * list first, restores saved dialog and spinner state, and reads the automatic-play request.
     * Then it either asks the manager to load the playlist, builds it directly from resources, or,
     * if the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(
        	this
        );
        
		setToolbarTitle(R.string.Audio427212_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(
        	R.id.music_controls
        );
		if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
		    // Passing -1, View.NO_ID, keeps the id the inflated layout already has.
		    musicControlsStub.setInflatedId(-1);
		    View view = musicControlsStub.inflate();
		    
		    if (view == null)
		    	musicControlsStub.setVisibility(View.GONE);
		} 
        
	    if (playButton == null) 
	        playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null)
	        playButton.setOnClickListener(this);
		
	    if (pauseButton == null) 
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	        pauseButton.setOnClickListener(this);
		
    	ImageButton prevArrowButton = (ImageButton)findViewById(R.id.prev);
        if (prevArrowButton != null)
            prevArrowButton.setOnClickListener(this);

        ImageButton nextArrowButton = (ImageButton)findViewById(R.id.next);
        if (nextArrowButton != null)
            nextArrowButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
		
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) 
			accentColor = AppColors.getAccentColor(this);

		// Whether a track info dialog or lookup was in progress before recreation; it selects the
		// playlist's age limit below.
		boolean gettingTrackInfo;
		
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			
			lastHtml = savedInstanceState.getString(
				"LastBad7Html"
			);

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
				"GettingTrackInfo"
			);
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle"
			);
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum"
			);
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist"
			);
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear"
			);
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast"
			);
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription"
			);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString(
				"StatusText"
			);
			// The saved title is shown at once, before any service reports its own.
			if (statusText != null) 
				setTrackTitle(statusText);

			refreshSpinning =
			savedInstanceState.getBoolean(
				"StartProgressWhenActionReady"
			);
			
			needRefreshAction =
			savedInstanceState.getBoolean(
				"NeedRefreshAction"
			);

			playlistExpandable = 
			savedInstanceState.getBoolean(
				"PlaylistIsExpandable"
			);
		}
		else {
			gettingTrackInfo = false;
		}
        
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 means no track was requested.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
	    
	    // If the manager is not busy, an expandable playlist is loaded from its JSON file with a
	    // one-day age limit. The limit becomes 0 when an info dialog or lookup is being restored.
	    // A fixed playlist is built straight from the four resource arrays.
	    if (!Audio427212_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
				Playlist.isExpandable(
					this, 
					R.array.Audio427212_track_types, 
					R.array.Audio427212_track_files
				);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(
					!showingTrackInfo && 
					!gettingTrackInfo ? 
		    			86400000L : 0L
		    	);
			}
			else {
	            Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
	            
	            playlistExpander.key = "Audio427212/playlist_856600_679314_427212";
				
				Playlist.PlaylistBuilder tracks = playlistExpander.addTracks(
					this, 
					R.array.Audio427212_track_files, 
					R.array.Audio427212_track_titles, 
					R.array.Audio427212_track_descriptions, 
					R.array.Audio427212_track_types
				);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				
                refreshPlaylistView();
	        }
		}
	    else {
			// The manager is busy and its broadcast will deliver the list. On a fresh start only
			// the flags are computed, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(
						this, 
						R.array.Audio427212_track_types, 
						R.array.Audio427212_track_files
					);

				needRefreshAction = 
					playlistExpandable;
			}

			if (Audio427212_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(
        	AudioManager.STREAM_MUSIC
    	);

        AdHelper.loadContentAd(
			this, 
		    (LinearLayout)findViewById(
		   		R.id.contentAdLayout
    		)
	    );
        
		Display display = 
			((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)
			).getDefaultDisplay();
		
		if (display != null) {
			lastRotationPlaceholder = display.getRotation();
		}
        
        // -1 asks applyToolbarTint to take the text colour from the toolbar theme.
        applyToolbarTint(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load fills the same content ad layout as onCreate.
		super.onDelayedAdLoad();
		
		AdHelper.loadContentAd(
			this, 
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On restart, an expandable playlist follows the manager's stored status: EXPANDED
		// rebuilds it from the resources, and SAVED reloads the file with a one-day age limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus playlistStatus = Audio427212_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	void updateShuffleIcon(PlaylistMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle on keeps the current drawable and only takes the active tint; off and any
			// other mode set the shuffle drawable with the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL: {
			        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
		            shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
			        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		
        // The pause button shows only while the service plays this activity's list. A call with
        // true while the service plays another list still shows play.
        boolean shouldShowPause = 
        		isPlaying && isPlayingPlaylist();
		
		if (playButton == null) 
	        playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null) {
	    	if (shouldShowPause) {
	    		playButton.setVisibility(View.GONE);
	    	}
	    	else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
	    }
		
	    if (pauseButton == null) 
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null) {
	    	if (shouldShowPause) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
	}
	
	void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = 
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
	        // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the single-repeat
	        // icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
	        switch (repeatMode) {
	            case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	                break;
	            }
	            case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	                break;
	            }
	            case ALL_TRACKS: {
	                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	repeatIndicator.setColorFilter(
		        		ThemeUtils.resolveColor(
	        				this, 
	        				R.attr.colorPrimary
	                	)
		        	);
	                repeatIndicator.setColorFilter(
							activeTint, PorterDuff.Mode.SRC_IN
						);
	                break;
	            }
	            default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	            }
	        }
		}
	}

	/**
	 * Shows the playlist and scrolls to the saved row. With a service present, it also runs a
	 * pending automatic play: the requested track, or track 0 when autoPlayFirst is set.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
		
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // swapped.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
            	new PlaylistAdapter(
                	this, 
                	this,
            		this,
            		playlist,
                	R.layout.audio_list_row_audio427212
            	)
            );
        }
        else {
        	PlaylistAdapter adapter = 
        		(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) 
            	layoutManager.scrollToPosition(listIndex);
        }
        
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    			boolean wasPlayingPlaylist = 
    					playlist.isSamePlaylist(
    							audioService.getPlaylist()
							);
    			
    			// This reads as stopped OR (paused AND on another list). A stopped service, or one
    			// paused on a different list, starts the requested track, while playback of this
    			// list is left running.
    			if (audioService.isStopped() || 
    				audioService.isPaused() && 
    				(!wasPlayingPlaylist)) {
            		playTrack(autoPlayTrack);
    			}

        		autoPlayTrack = -1;
    		}
    		else {
    			// Returning here skips the reset below; that makes no difference, because
    			// autoPlayFirst is already false.
    			if (!autoPlayFirst) {
    				return;
    			}
    			
    			boolean wasPlayingPlaylist = 
    					playlist.isSamePlaylist(
    							audioService.getPlaylist()
							);
    			
    			if (audioService.isStopped() || 
    				audioService.isPaused() && 
    				(!wasPlayingPlaylist)) {
            		playTrack(0);
    			}
    		}
    		
    		autoPlayFirst = false;
        }
	}
    
	/**
	 * Reads REPEAT_MODE with OFF as its default. valueOf throws on a stored name that no constant
	 * matches. The fallbacks to the playlist, the service or OFF are reached only when no
	 * preferences object exists.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
            	RepeatMode.valueOf(
                	prefs.getString(
                    	"REPEAT_MODE",
                        RepeatMode.OFF.name()
                	)
                );
        }
        
        if (repeatMode == null) {
        	if (playlist != null) 
                repeatMode = playlist.repeatMode;
            else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = RepeatMode.OFF;
            }
        }
		
        return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as its default, with the same valueOf rule and the same
	 * fallback order as getRepeatMode.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;
		
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
            	PlaylistMode.valueOf(
                	prefs.getString(
                    	"PLAYLIST_MODE",
                        PlaylistMode.SEQUENTIAL.name()
                	)
                );
        }
        
        if (shuffleMode == null) {
        	if (playlist != null) 
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getPlaylistMode();
                else
                    shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
		
        return shuffleMode;
	}
}
