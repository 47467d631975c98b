/*
 * Shows one fixed set of tracks in a RecyclerView and mirrors a bound AudioService in a control
 * panel of buttons, seek bar and status text. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop releases them, so service references and
 * receivers are live only between those two callbacks. Playlists that can expand are loaded,
 * expanded and saved by a separate playlist manager service, which answers with broadcasts; the
 * receiver then swaps in the new playlist, syncs it with the audio service and refreshes the list.
 * Shuffle and repeat modes are stored in a shared preferences file and read back through
 * getShuffleMode and getRepeatMode. Context menu entries dispatch on group ids to ringtone
 * setting, sharing, caching and playback, and the track info flow chains progress dialog 3 into
 * info dialog 2.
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

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of a playlist in a recycler view and shows a music control
 * panel (play, pause, previous, next, shuffle, repeat, seek bar and status
 * text).
 * 
 * This activity communicates with the AudioService service, which handles
 * playback, and the PlaylistManager service, which loads, expands and saves
 * playlist files. Both services report back through local broadcasts, which
 * are handled by the receivers below.
 * 
 * A long press on a track opens a context menu to show track information, set
 * the track as ringtone, alarm or notification sound, or share it.
 */
public class Audio427228 extends AndromoActivity implements View.OnClickListener,
	                                          PlaylistAdapter.ItemClickListener,
	                                          PlaylistAdapter.ItemContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one ParentChecker serves every instance; isParentReachable passes it this
	 * activity and the string "material" and returns its answer unchanged.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker(); 	
	
	/**
	 * Set up in onCreate; recycler holds the PlaylistAdapter, and layoutManager both supplies the
	 * first fully visible row to savePlaybackState and scrolls back to the stored row in
	 * refreshList.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * seekBar and trackTitleView are nulled in onStop; refreshPlaybackUi finds the seek bar again
	 * on every call, and the text setters look their views up again whenever the cached reference
	 * is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView, totalTimeView;
	private ImageButton playButton, pauseButton;
	/**
	 * Replaced as a whole rather than edited: by the builder in onCreate, by the service's own
	 * object when the service connects holding the same playlist, and by the playlist manager's
	 * current playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	private Playlist playlist;

	private int toolbarColor;
	/**
	 * -1 marks a value not yet resolved; onCreate fills it from AppColors.getAccentColor, and the
	 * share paths pass it to AppColors.getLabel when there is no track text.
	 */
	int appLabelRes = -1;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Both are -1 when no ringtone request is waiting; otherwise they hold the context menu group
	 * (1, 2 or 3) and the track position across the write-settings screen and the permission
	 * prompt, and each exit path of that flow sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;  
	/**
	 * Starting values only; applyThemeColors overwrites both, and the shuffle and repeat
	 * indicators switch between them, inactiveColor while the mode is off and activeColor while it
	 * is on.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers one only when the field is null, and onStop unregisters and nulls it, so repeated
	 * onStart calls never register a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started when the cache service connects and cancelled with cancel(true) in onStop; the field
	 * is cleared there so the next connection starts a new task.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refreshNeeded is
	 * false and the item is removed; showRefreshAction and hideRefreshAction test it before
	 * touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressActive records a request to show refresh progress made while refreshMenuItem was
	 * still null, so onCreateOptionsMenu can replay it; refreshNeeded decides whether the refresh
	 * item stays in the menu. Both are kept in the instance state.
	 */
	private boolean progressActive, refreshNeeded;
	/**
	 * Set when bindService is called in onStart or playTrackAt and cleared in onStop; together
	 * with serviceBound it keeps onStart from binding a second time while a connection is on its
	 * way.
	 */
	private boolean serviceBinding = false;
	/**
	 * Consumers play track 0 when this is true and both the service and the playlist are present,
	 * and clear it in the same step.
	 */
	private boolean autoPlayPending;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean playlistExpandable;
	/**
	 * Read both when the context menu is built and again when an entry is chosen, so an entry is
	 * acted on only while its flag is true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Holds the visibility the next blink tick applies; each tick applies it and then inverts it.
	 */
	private boolean timeVisible = false;
	/**
	 * The last text passed to setTrackTitle, recorded even when no view was found; it survives
	 * recreation through the instance state and is compared with the no_track string to decide
	 * whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; the track info steps post through it so dialog changes happen after
	 * onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
	 * onServiceConnected or refreshList first finds both a playlist and a service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation, read once in onCreate.
	 */
	private int rotation = -1;
	
	// This Runnable checks the current audio playback position and updates the
	// seek bar and text views, then reschedules itself while playing:
	private Runnable progressRunnable = new Runnable()
	{
		// Each run copies the service position into the bar and the current time text, then
		// reposts itself one second later only while the service reports playing, so a pause or
		// stop ends the loop until refreshPlaybackUi posts it again. Nothing is updated once
		// onStop has nulled seekBar.
		@Override
		public void run()
		{
			if (audioService != null)
			{ 
				if (seekBar != null)
				{
					// Get the current playback position:
					int position = audioService.getPosition();
					
					// getPosition returns -1 when no position is known; that case shows 0:00
					// instead of formatting the -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else 
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// Call this runnable again in one second:
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Blinks the current time while playback is paused:
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		// BlinkController calls this on each tick; it alternates the current time between visible
		// and invisible, and does nothing before currentTimeView has been looked up.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object is read from the binder's serviceRef; the steps below guard
			// against it being null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			// Runs before the playlist handover below, so the controls first show whatever the
			// service already holds; isPlayingThisPlaylist decides whether they are enabled.
			refreshPlaybackUi();
			
			// And start the blinking if necessary:
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// The audio service is ready. If it has no playlist yet, hand it ours.
			// If it already holds the same playlist, adopt the service's copy.
			
			if (playlist != null && audioService != null)
			{
				// Three outcomes: the service holds a non-empty playlist that isSamePlaylist
				// matches, so its object is adopted; it holds a non-empty different playlist,
				// which is left in place; or it holds none or an empty one, so ours is handed
				// over. Only the first and third reset retryCount and switch auto-resume off.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When isSamePlaylist matches, the service's object replaces ours. From then on
					// both sides hold one object, so index and state changes are seen by both.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						// The adapter is pointed at the adopted object so the rows show the index
						// and state that the service changes.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
						
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				
				// An explicit track wins over autoPlayPending: with AutoPlayTrack 3 in the intent,
				// playTrackAt(3) runs and then both requests are cleared, so a later refreshList
				// does not play again. This block needs a non-null playlist, so while an
				// expandable playlist is still loading the request waits for refreshList.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators follow getShuffleMode and getRepeatMode, which read the shared
			// preferences first, so they show the stored modes even when the service holds another
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());	
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; with serviceBound false, playTrackAt binds again on the
			// next play.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Set before cacheSyncTask starts, since the task reads activity.cacheService from its
			// background thread.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			
			// Load the current cache file:
			cacheService.switchToFile("audio_cache.dat");
			
			// Merge the old per-activity cache file into the current one:
			cacheService.mergeAndDelete("Audio427228_cache.dat");
			
			// Brings the tracks' cache states in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			// The activity reference must be in place before execute, because doInBackground
			// reaches the playlist, the cache and the audio service through it. The file switch
			// and merge above run first, so the task checks tracks against the merged cache.
			cacheSyncTask.activity = Audio427228.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingCacheRef = null;
		}			
	};
	
	private AudioCacheApi pendingCacheRef;	

	/**
	 * The stored name in the shared preferences file wins, with OFF when nothing is stored; the
	 * playlist, then the service, are asked only when getPrefs returns null. valueOf throws
	 * IllegalArgumentException if the stored string names no RepeatMode; the writes in this class
	 * store only enum names.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefsService = getPrefs();
		
		if (prefsService != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefsService.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			
			repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup order as getRepeatMode with SEQUENTIAL as the default: the stored name first,
	 * then playlist.shuffleMode, then the service's mode, the last two only when there are no
	 * preferences.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefsService = getPrefs();
		
		if (prefsService != null)
			playlistMode = Playlist.PlaylistMode.valueOf(prefsService.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));		
		
		if (playlistMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getPlaylistMode();
			
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}
	
	/**
	 * A named preferences file rather than this activity's getPreferences file, so every class
	 * opening the same name sees the same REPEAT_MODE and PLAYLIST_MODE; the list position and
	 * player state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void savePlaybackState()
	{
		// Nothing is stored until onCreate has created the layout manager.
		if (layoutManager != null)
		{
			// Get current first list item:
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition reports -1 when no row is fully on screen, as
			// with an empty list; 0 is stored in its place so refreshList always scrolls to a real
			// position.
			if (index == -1)
				index = 0;
		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				
				if (ed != null)
				{
					ed.putInt("listIndex", index);
					
					// The player state and current index are written only when a playlist exists;
					// listIndex is written either way.
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are stored before onPause or the
					// refresh action continues.
					ed.commit();
				}
			}
		}
	}	
	
	/**
	 * Sets the repeat mode (off, one track, all tracks), passes it to the
	 * audio service and the playlist, and stores it in the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service and this activity may hold different playlist objects, so the mode is set on
		// both; after adoption they are one object and the second assignment repeats the first.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		
		// Save the repeat mode so that child activities know what to do when
		// invoking audio playback:
		SharedPreferences prefsService = getPrefs();
		
		if (prefsService != null)
		{
			SharedPreferences.Editor editor = prefsService.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// The menu paths pass null, so only taps on the indicator raise a toast.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}	
	
	/**
	 * Sets the playlist mode (sequential or shuffle) on this playlist and the
	 * service playlist. When shuffling, the playlists are reshuffled.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage)
	{
		// Update the playlist mode and reshuffle if necessary:
		
		if (playlist != null)
		{
			// This playlist is reshuffled whenever SHUFFLE is chosen, including when it was
			// already shuffling; choosing SEQUENTIAL only changes the mode field here.
			playlist.shuffleMode = playlistMode;
			
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// With a playlist present, the service's list is reshuffled only when its order no
				// longer matches ours, so a list already in our order is not shuffled a second
				// time; with no playlist of our own it is always reshuffled.
				boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				
				if (reshuffle)
					servicePlaylist.shuffle();
			}
		}
		
		// The indicator and stored value change even when neither playlist exists, so the next
		// getShuffleMode already returns the new mode.
		updateShuffleIndicator(playlistMode);
		
		// Save the playlist mode so that other activities which launch
		// audio can handle shuffle:
		SharedPreferences prefsService = getPrefs();
		
		if (prefsService != null)
		{
			SharedPreferences.Editor editor = prefsService.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the caller reports playing and the service holds this playlist;
		// every other case shows play. Example: the service plays another screen's playlist,
		// playing is true, sameList is false, so play stays visible here. Both buttons are found
		// lazily if onCreate did not find them.
		boolean sameList = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (sameList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (sameList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Indicates whether this activity's playlist is the same as the one loaded
	 * in the audio service.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// Compares playlists only, not playback state, so it is also true while the service is
		// paused or stopped on this playlist; a null service or null playlist gives false.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Determines whether the app can write system settings. From Android 6.0
	 * (Marshmallow) on, this needs a permission the user grants in the system
	 * settings.
	 */
	private boolean canWriteSettings()
	{
		// Below API level M the answer is always true; from M on Settings.System.canWrite reports
		// whether the user has allowed it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The array resource lists the class names the base activity treats as parents of this
		// one.
		return getResources().getStringArray(R.array.activity_000_classes);
	}	
	
	/**
	 * Indicates whether this Activity is a top-level or detail activity. This
	 * method always returns false.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}	
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container onCreate filled.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}	
	
	@Override
	protected void setContentView()
	{
		// Called by the base class; onCreate then looks up the music controls stub and the
		// recycler inside this layout.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		// no attempt to end the task from this class:
	}	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}	
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private void applyThemeColors(int color)
	{
		// -1 means the caller gave no color: the toolbar theme's text color is used, and if that
		// theme attribute resolves to 0 activeColor keeps its current value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else 
			activeColor = color;

		// inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
		// color, derived from activeColor, whenever the toolbar theme resolves.
		inactiveColor = activeColor;
		
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);
	
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		// The indicators start in inactiveColor; updateShuffleIndicator and updateRepeatIndicator
		// later recolor them for the current modes.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);		
	
		TextView durationView = (TextView)findViewById(R.id.time_total);
		if (durationView != null)
			durationView.setTextColor(activeColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(int bannerColor, int statusBarColor)
	{
		// A banner color of -1 leaves the control panel background unchanged; any other value also
		// becomes toolbarColor.
		if (bannerColor != -1)
		{
			toolbarColor = bannerColor;
			
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);			
		}
		
		// The status bar color becomes the tint of the controls; -1 falls back to the theme color
		// inside applyThemeColors.
		applyThemeColors(statusBarColor);		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean needDelayedRefresh = false;
		
		// Obtained first, because onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio427228_activity_title);
		
		// Inflate music controls:
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
		   // With NO_ID the inflated root keeps the id written in its own layout instead of taking
		   // one from the stub; if inflation yields nothing the stub is hidden.
		   stub.setLayoutResource(R.layout.music_controls);
		   stub.setInflatedId(View.NO_ID);
		   View inflated = stub.inflate();
		   
		   if (inflated == null)
		     stub.setVisibility(View.GONE);
		}
		
		// Every control button, the shuffle and repeat indicators included, sends its clicks to
		// onClick, which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
			
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		// Create the list control:
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes never alter the RecyclerView's own size, so it need not
		// measure itself again when rows change.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appLabelRes == -1)
			appLabelRes = AppColors.getAccentColor(this);
		
		// Load stored state:
		if (savedInstanceState != null)
		{
			// The keys must match those written in onSaveInstanceState. A non-null
			// GettingTrackInfo item means a track info fetch was under way, and needDelayedRefresh
			// then forces a fresh playlist load below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");		
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			needDelayedRefresh = gettingTrackInfoItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	 	 		
			statusText = savedInstanceState.getString("StatusText");
			
			// Restores the control panel title before any service callback can replace it.
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get intent which started this activity:
		Intent intent = getIntent();
		
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only an explicit AutoPlayTrack extra can start playback from this launch.
		autoPlayPending = false;
		
		// If the playlist is still expanding, skip this and wait for the broadcast:
		
		if (Audio427228_PlaylistManager.isExpanding(this) == false)
		{
			// Determine whether this playlist requires refresh:
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio427228_track_types, R.array.Audio427228_track_files);
	
			// Expandable playlists come from the manager's saved file through loadPlaylist, so the
			// list stays empty until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives; the refresh
			// menu item is kept for them.
			if (playlistExpandable)
			{
				refreshNeeded = true;
				
				// Attempt to load the playlist immediately:
				long maxAge = 86400000L;
			
				// The default maxAge of 86,400,000 ms is 24 hours; it drops to 0 when track info
				// was being shown or fetched before recreation. The value travels as
				// MAX_AGE_MILLISECS.
				if (showingTrackInfo || needDelayedRefresh)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Fixed playlists are built here from the four resource arrays and shown at once.
				// The key matches the one expandPlaylist uses, and the modes come from the shared
				// preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio427228/playlist_856600_679314_427228";
				builder = builder.addTracks(this,
							       R.array.Audio427228_track_files, 
						          R.array.Audio427228_track_titles, 
						          R.array.Audio427228_track_descriptions, 
						          R.array.Audio427228_track_types);
				
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();				      
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the restored playlistExpandable and refreshNeeded are kept; only a
			// fresh start computes them here.
			if (savedInstanceState == null)
			{
				// Determine whether this playlist requires refresh:
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio427228_track_types, R.array.Audio427228_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			// A save in progress shows the refresh progress; showRefreshAction defers it until the
			// menu exists.
			if (Audio427228_PlaylistManager.isSaving(this) == true)
				showRefreshAction();
		}
		
		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hold on to the rotation value for portrait / landscape comparisons:
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
			rotation = display.getRotation();
		
		// Tints the controls from the theme before any toolbar swatch arrives.
		applyThemeColors(-1);
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// Shows the refresh progress, or remembers to show it once the menu item exists:
	private void showRefreshAction()
	{
		// When the item is missing, progressActive stays true and onCreateOptionsMenu calls back
		// here once the menu exists, which clears it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
			progressActive = true;
	}
	
	/**
	* Loads the playlist.
	*/
	private void loadPlaylist(long maxLoadUrlAgeMillis)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
		// PlaylistManagerReceiver; the file name is the same one savePlaylist and expandPlaylist
		// use.
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427228.PlaylistManager.action.LOAD", null, this, Audio427228_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427228_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadUrlAgeMillis);
		startService(intent);		
	}
	
	/**
	* Saves the playlist.
	*/
	private void savePlaylist()
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427228.PlaylistManager.action.SAVE", null, this, Audio427228_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427228_playlist.json");	
		// The playlist goes through the manager's static setter, not the intent, and must be set
		// before startService so the manager finds it when the SAVE action is handled.
		Audio427228_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}
	
	private void expandPlaylist()
	{
		// The playlist handed to the manager carries key, modes and owner but no tracks; the track
		// resource ids go in the intent instead, and SAVE_AFTER_EXPANDING asks for the result to
		// be written to the same file. The PLAYLIST_EXPANDED handler later takes the manager's
		// current playlist.
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427228_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio427228/playlist_856600_679314_427228";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio427228_PlaylistManager.setCurrentPlaylist(builder.build());
	   
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427228_track_files);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427228_track_titles);    		
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427228_track_descriptions);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427228_track_types);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427228_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);       
		startService(intent);	
		
		// The progress stays visible until hideRefreshAction runs on PLAYLIST_EXPANDED, on an
		// expansion ERROR, or in onStop.
		showRefreshAction();
	}
	
	private void refreshList()
	{
		// Nothing happens before onCreate has found the recycler.
		if (recycler == null)
			return;
		
		// The adapter is created once; later calls only swap its playlist, so the same adapter
		// serves every load and expansion.
		if (recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427228);
			
			recycler.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Scroll to last location (index of first visible track)
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// listIndex is the row savePlaybackState stored, 0 when nothing was saved.
			int currentTrackIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(currentTrackIndex);
		}
		
		// Auto play if requested:
		if (playlist != null && audioService != null)
		{
			// An explicit track takes priority over autoPlayPending; both need a bound service, so
			// a list refreshed before the service connects leaves them for onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
	
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist; a pause on this playlist is left alone. The request is consumed either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);
				
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
	
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(0);
	
					autoPlayPending = false;
				}
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Connect to the audio service:
		if (!serviceBound && serviceBinding == false)
		{
			// serviceBinding stays true until onStop, so a connection already requested is not
			// requested twice.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);	
		}
		
		// The cache service is bound on every start, with no flag, and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register to receive messages:
      
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			audioServiceReceiver = new AudioServiceReceiver();
	  	   
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
      
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter2 = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
		   
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
		}     
      
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
        
		// On the first start audioService is still null, so this shows the disabled, empty
		// controls; onServiceConnected calls it again once the service is there.
		refreshPlaybackUi();		
	}
	
	@Override
	protected void onStop()
	{
		// Undoes onStart: an expandable playlist is saved first, unless the manager is still
		// loading the file, then the cache task is cancelled, both services unbound and all three
		// receivers unregistered.
		super.onStop();
		
		// Save the playlist to its current state:
		if (playlistExpandable && !Audio427228_PlaylistManager.isLoading(this))
			savePlaylist();
      	
		// Stop the cache task if still running:
		if (cacheSyncTask != null)
		{
			// cancel(true) makes isCancelled true, which ends the loops in doInBackground and
			// keeps onPostExecute from redrawing.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio service:
		if (serviceBound)
		{
			// Both flags are reset here, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// With cacheService null, the download and delete menu entries fall back to starting
		// AudioCacheService with an intent.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		cacheService = null;
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}		
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}       		
		
		// The next refreshPlaybackUi or setTrackTitle looks both views up again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();	  
	}
	
	// This boolean tells whether we are being destroyed because of a
	// configuration change, like a screen rotation.
	private boolean configurationChanging;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is about to be recreated for a configuration change, and cleared
		// again by onPause.
		configurationChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	} 
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Always save the playback state:
		savePlaybackState();	
		configurationChanging = false;
	}	

	private boolean isDifferentFromLastHtml(String urlText)
	{
		// True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml
		// null, uri "u" gives true; a uri equal to lastBadHtml gives false, and onPrepareDialog
		// then skips the stream metadata fetch.
		return (urlText != null && !urlText.equals(lastBadHtml));
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			
			// Play button => start playback service
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The play button always hands this playlist to the service, replacing
					// whatever it held, and plays this playlist's current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	  			
					intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			
			// Pause button => pause playback - service stays active so we can
			// resume playback
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());	
					startService(pauseIntent);
				}
			}
			
			// Stop button => stop playback
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());	
					startService(stopIntent);
				}
			}
			
			// Previous button
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist the command goes to the service; otherwise
				// only the local current index moves and the rows redraw, with nothing played.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());	
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			// Next button
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());	
					startService(nextIntent);
				}	
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			// Shuffle indicator
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				
				// Any mode other than SEQUENTIAL counts as on and switches back to SEQUENTIAL.
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
			// Repeat Indicator
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}				
			}  			
		}		
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio427228_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		
		// Inflate the options menu:
		MenuInflater inflater = getMenuInflater();		
		inflater.inflate(R.menu.audio_list_options_menu, menu); 

		// The share action stays in the menu, always shown as an icon, unless shareIconEnabled is
		// false.
		if (shareIconEnabled == false)
			menu.removeItem(R.id.share);
		else
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}		
		
		// The refresh item exists only for playlists that need refreshing; keeping its reference
		// lets showRefreshAction replay a progress request made before the menu existed.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressActive)
				showRefreshAction();
		}			
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} 		
		
		// The base class finishes the menu with the same inflater, and its result is returned
		// unchanged.
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}
	
	/**
	 * Checks the current shuffle and repeat options in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			
			if (shuffleMenu != null)
			{
				Playlist.PlaylistMode playlistMode = getShuffleMode();				
				// Only SEQUENTIAL checks the "off" entry; every other mode checks "on".
				int itemId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleMenu.findItem(itemId);				
				if (subMenuItem != null)
				   subMenuItem.setChecked(true);
			}
		}			
		
		// If we have repeat mode, select it here:
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// OFF, and any mode not listed below, checks the "off" entry.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem subMenuItem = repeatMenu.findItem(itemId);
				
				if (subMenuItem != null)
				   subMenuItem.setChecked(true);
			}
		}
		
		return(super.onPrepareOptionsMenu(menu));
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		
		int itemId = item.getItemId();
		
		// Handled items return true directly; items left with processed false go to the base class
		// as well.
		if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());	
				startService(stopIntent);
			}			
		}
		else if (itemId == R.id.refresh)
		{
			// Save the playback state so it can be restored after the playlist is expanded:
			savePlaybackState();
			expandPlaylist();
	
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.share)
		{
			String trackInfo = "";
			
			// A prepared service supplies the text: its now playing text unless it is the no_track
			// placeholder, followed by the current item's uri when that item is remote. Example:
			// text T and a remote item give the listening_to string for T, a space, then the uri.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					trackInfo = getString(R.string.listening_to, title);
	
				AudioItem currentItem = audioService.getCurrentItem();
				
				// If the track is shareable, add the URL:
				if (currentItem != null && currentItem.isRemote())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";
					
					trackInfo += currentItem.uri;
				}
			}
			else 
			{
				// Without a prepared service the current playlist item is described by
				// buildNowPlayingText; an index of -1 leaves the text empty for the app label
				// fallback.
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						AudioItem current = playlist.getCurrentItem();
						trackInfo = buildNowPlayingText(current);
					}
				}
			}
			
			// If there is no track info, use the app label:
			if (trackInfo.length() == 0)
				  trackInfo = getString(R.string.listening_to, AppColors.getLabel(this, appLabelRes));
			
			String message = trackInfo;
			
			// Package it up in a new intent and send:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
		}	
		else if (itemId == R.id.shuffle_mode_off)
		{
			Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			setShuffleMode(playlistMode, null);
			// processed stays false, so after the mode is set the base class also receives the
			// item.
			processed = false;
		}	
		else if (itemId == R.id.shuffle_mode_on)
		{
			Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SHUFFLE;
			setShuffleMode(playlistMode, null);
			processed = false;
		}	
		else if (itemId == R.id.repeat_mode_off)
		{
			// Repeat entries act only when a playlist exists; without one they go to the base
			// class untouched.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				processed = false;
		}	
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				processed = false;
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				processed = false;
		}
		else 
			processed = false;
		
		if (processed == false)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;		  
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}	
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup, so it records the latest title even when
		// the view is missing.
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}	
	
	private void refreshPlaybackUi()
	{
		// Set the seek bar, time, and track title:
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// The seek bar is looked up on every call, because onStop clears the field.
		if (seekBar != null)
		{
			// The controls are live only while the service holds this playlist, whatever its
			// playback state.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
					
				// Duration, position and title are read only from a prepared service; an
				// unprepared one leaves the bar at 0 and the time texts as they were.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no title view is cached, no text is stored,
					// or the no_track placeholder shows. playTrackAt clears trackTitleView to
					// force this; otherwise a title set by a broadcast, such as an error message,
					// is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
						
					int curPos = audioService.getPosition();
					String timeText = "0:00";
					
					if (curPos != -1)
					{
						seekBar.setProgress(curPos);
						timeText = TimeFormatter.format(curPos);
					}
					else 
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					
					setCurrentTimeText(timeText);
					
					int duration = audioService.getDuration();
					
					// A duration of -1, meaning none is known, shows as 0:00 like a missing
					// position.
					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					else 
						timeText = "0:00";

					setTotalTimeText(timeText);
	
					boolean isPlaying = audioService.isPlaying();
	
					// Starts the one-second progress loop, which stops itself once the service no
					// longer plays.
					if (isPlaying)
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else 
					seekBar.setProgress(0);
				
				// A new listener is set on each refresh; it reacts only to user drags, seeks the
				// service only while it still holds this playlist, and updates the time text at
				// once rather than waiting for the next tick.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{				
							// Update the playback position:
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);

								// Update the current time text view:
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}			
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else 
			{
				// With no service, or another playlist loaded, the controls reset: bar disabled at
				// 0, play shown, both times 0:00, the no_track title, blinking stopped and the
				// rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				// Refresh the list items, if any:
				RecyclerView.Adapter adapter = recycler.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void stopBlinking()
	{
		// Nothing happens before the current time view has been found; otherwise the blinking
		// stops and the text is left visible, whichever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * This is a single-click to play
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row no longer in the adapter, are ignored.
		if (position < 0)
			return;
		
		playTrackAt(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}	
	
	/**
	 * This method starts or restarts playback, usually for the user selecting a
	 * different file in the list while one is currently playing.
	 */
	private void playTrackAt(int index)
	{
		// Ensure that the playlist is pointing to the current track:
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The playlist's current index is set first so the service starts from it. The item is
		// taken from the adapter, and nothing is sent when the adapter has no item at that index
		// or the service is not available.
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			// Starting a track always makes this playlist the service's, with retryCount 0 and
			// auto-resume off.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	  			
			intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing the cached title view makes refreshPlaybackUi take the new now playing
			// text.
			trackTitleView = null;

			// When not bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the controls; when bound, they refresh right away.
			if (serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);	
			}
			else
			{
				refreshPlaybackUi(); 
			}
		}		
	}
	
	/**
	 * Type codes are 1 ringtone, 2 notification and 4 alarm, as getSetTypeLabel expects. A toast
	 * ends the request when external storage is not mounted, there is no playlist, the index is
	 * invalid, the item is a live stream, or a ringtone is asked for without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setItemAsRingtone(int track, int type)
	{
		// Confirm that the external file system is available:
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				
				if (item == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}		
				
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Don't set the ringtone for WiFi-only devices:
				else if (hasTelephony() == false && type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Start the set ringtone service:
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry carries the track position as its item id and the action as its group id;
		// onContextItemSelected reads both back. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				// A null item still gets the generic title and the remaining entries, but no track
				// info entry.
				menu.setHeaderTitle(item.title);	
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else 
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is hidden on devices without telephony, matching the check in
			// setItemAsRingtone.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			
			// Play, pause, stop and rewind are listed for every track; pause and stop act only on
			// the service's current track of this playlist.
			menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
			
			// The cache entries (11 download and play, 12 download, 13 cancel, 19 delete) appear
			// only for tracks that can be downloaded.
			if (item != null && item.isRemote() && !item.type.isLiveStream())
			{
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The position travels in the item id; -1 marks an item not built by
		// onCreateItemContextMenu, which the base class handles.
		int position = item.getItemId();

		if (position == -1)							
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		
		// Track info:
		if (groupId == 6)
		{
			// Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
			// info fetch for gettingTrackInfoItem.
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				
				if (item2 != null)
				{
					item2.type.isLiveStream();
					gettingTrackInfoItem = item2;
					showDialog(3);
				}
			}
			return true;
		}
		
		Intent i = null;
		
		switch (groupId)
		{
			case 1:
				// Groups 1 to 3 first make sure system settings can be written, opening the
				// settings screen when not; requestStoragePermission then checks storage access
				// and finally calls setItemAsRingtone. A disabled entry breaks out and is consumed
				// by the return true at the end.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
					return true;
				}
				break;
				
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
					return true;
				}
				break;
				
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
					return true;
				}
				break;
				
			case 4:
				if (shareMenuEnabled)
				{
					// The share text for a chosen track comes from buildNowPlayingText, with the
					// app label as fallback; a missing playlist or item only shows a toast, and
					// the item is still consumed below.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							String message = buildNowPlayingText(audioItem);
							
							// If there is no track info, use the app label:
							if (message.length() == 0)
								  message = getString(R.string.listening_to, AppColors.getLabel(this, appLabelRes));
							
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
						}
						else 
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}					
					else 
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (i != null)
					{
						startActivity(i);
						return true;
					}
				}
				break;	
				
			case 11:
				// Download the track and play it when done:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);						
					
					if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
					{
						int requestId = IdGenerator.next();
						Playlist playlistCopy = playlist;
						
						// Create the intent for playing the file once download is complete.
						// Uses AudioService instead of this activity so that the file plays
						// even if this app is closed.
						
						String title = item2.title;									
						// The play intent targets AudioService with the track position, the
						// playlist id and the playlist manager prefix, and a PendingIntent for
						// loading this playlist's saved file is attached to it as well.
						Intent playService = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
						playService.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", position);
						playService.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
						
						if (playlistCopy != null)
							playService.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", playlistCopy.id);

						// Set the playlist manager prefix and title so that the audio
						// service will set the playlist:
						playService.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX", Audio427228_PlaylistManager.getPrefix());
							
						if (title != null && !title.isEmpty())
							playService.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
						   
						Intent loadPlaylistService = Audio427228_PlaylistManager.createLoadIntent(this, "Audio427228_playlist.json");									
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// PendingIntents with the same target and request code match regardless of
						// extras, and with flags 0 an existing one would be returned with its old
						// extras.
						playService.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistService, 0));			  					
						
						// Package the auto play service in a pending intent:
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playService, 0);
						
						if (autoPlayIntent != null)
						{
							// A bound cache service gets the download call directly; without one,
							// a DOWNLOAD intent carrying the same uri and autoplay PendingIntent
							// starts AudioCacheService.
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, true, autoPlayIntent);	
							}
							else 
							{
								Intent downloadService = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadService.putExtra("com.aldaria.lapoenya.extra.FROM_URI", item2.uri);
								downloadService.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
								downloadService.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadService);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}				
				// Case 11 is consumed even when the track is not remote, is a live stream or there
				// is no playlist.
				return true;
					
			case 12:
				// Download the track:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);						
					
					// Only remote, non-live items are downloaded; a bound cache service gets
					// enqueueDownload, otherwise a DOWNLOAD intent with autoplay false starts the
					// service.
					if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(item2.uri);	
						}
						else 
						{
							Intent downloadService = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadService.putExtra("com.aldaria.lapoenya.extra.FROM_URI", item2.uri);
							downloadService.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
							startService(downloadService);
						}
					}
				}				
				return true;
				
			// Cancelling needs the bound cache service; without it this entry does nothing.
			case 13:
				// Cancel the download:
				if (playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(position);						
					
					if (item2 != null)
						cacheService.cancelDownload(item2.uri);
				}				
				return true;
				
			case 14: 
			case 15:
				// play
				playTrackAt(position);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true; 	
				
			case 16: 				
				// pause
				if (audioService != null && playlist != null)
				{
					boolean pauseService = false;
					Playlist servicePlaylist = audioService.getPlaylist();					
					
					// Pause applies only when the service holds this playlist and the position is the
					// current track; otherwise the item is handled with no effect.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						if (playlist.isCurrentIndex(position))
							pauseService = true;
					}		
					
					if (pauseService)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);								
					}
				}					
				return true; 			
				
			case 17:
				// stop
				if (audioService != null && playlist != null)
				{
					boolean stopService = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					
					// Stop follows the same rule as pause: only this playlist's current track
					// stops the service.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						if (playlist.isCurrentIndex(position))
							stopService = true;
					}					
					
					if (stopService)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);								
					}
				}					
				return true;
				
			case 18:
				// seek to beginning
				if (audioService != null && playlist != null)
				{
					boolean attemptSeek = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						if (playlist.isCurrentIndex(position))
							attemptSeek = true;
					}					
					
					boolean seekWasOK = false;
					
					// For the current track the service seeks to 0 and the cache progress of its
					// uri is reset; for any other track only the cache progress is reset, which
					// needs the cache service. The rows redraw when either happened.
					if (attemptSeek)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);						
						
						if (cacheService != null)
						{
							String urlText = playlist.getUri(position);
							cacheService.setCacheProgress(urlText, 0);
						}
						seekWasOK = true;
					}
					else if (cacheService != null)
					{
						String urlText = playlist.getUri(position);
						cacheService.setCacheProgress(urlText, 0);	
						seekWasOK = true;
					}
					
					if (seekWasOK)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}					
				return true;
				
			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);						
					
					if (item2 != null)
					{
						if (cacheService != null)
						{
							// Without a bound cache service, a DELETE intent carrying the uri
							// starts AudioCacheService instead.
							cacheService.deleteFile(item2.uri);
						}
						else 
						{
							Intent deleteCacheService = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteCacheService.putExtra("com.aldaria.lapoenya.extra.FROM_URI", item2.uri);
							startService(deleteCacheService);
						} 
					}		
				}
				return true; 
			
			default:
				return super.onContextItemSelected(item);
		}

		// Disabled ringtone, notification, alarm and share entries arrive here and are consumed
		// without action.
		return true;
	}
	
	/**
	 * Attempts to determine whether the device is a WiFi-only device, using
	 * the phone type reported by the telephony manager.
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	
	
	/**
	* Returns the label for a ringtone type (1 ringtone, 2 notification, 4 alarm).
	*/
	private String getSetTypeLabel(int setType)
	{
	   // Any type other than 1, 2 and 4 throws IllegalArgumentException, so menu group 3 has to be
	   // mapped to 4 first, as requestStoragePermission and onRequestPermissionsResult do.
	   String result = null;

	   switch (setType)
	   {
	   case 4:
	      result = getString(R.string.alarm_sound);
	      break;
	   case 2:
	      result = getString(R.string.notification_sound);
	      break;
	   case 1:
	      result = getString(R.string.ringtone);
	      break;
	   default:
	      throw new IllegalArgumentException("Invalid type: " + setType);
	   }

	   return(result);
	}	
	
	private static String getAnalyticsEventName()
	{
		// Always yields "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
		String key = "Audio";
		key = key.toLowerCase() + "_event";
		return key;
	}	

	private boolean isCachedPath(String path)
	{
		// Asks the cache service where a cached copy of the name lives and checks that file on
		// disk; a null or empty name, or no cache service, gives false. CacheSyncTask calls it
		// from its background thread.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}
	
	/**
	 * Brings the service playlist in line with a newly loaded playlist and
	 * hands the new playlist to the audio service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// Both callers assign playlist = newPlaylist first, so the isEqualTo test below
			// compares the service's list with the new one.
			Playlist serviceList = audioService.getPlaylist();
			
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				
				// The current track is carried over only when the service's list differs from the
				// new one but isSamePlaylist still matches; a different playlist returns early and
				// leaves the service untouched.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					
					// Example: the service's list has index -1 while it plays item X, and X sits
					// at index 6 in the new list; the lookup by item, then by uri, finds 6, which
					// becomes the new current index. A track not found leaves the new list's index
					// unchanged.
					int trackIndex = serviceList.getCurrentIndex();
					
					// Check that we're still playing the same track:
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem servicePlaying = audioService.getCurrentItem();
						
						if (servicePlaying != null)
						{
							trackIndex = newPlaylist.indexOf(servicePlaying);
							
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(servicePlaying.uri);
						}
						else
							trackIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				
				// The new list takes the service's playback state whenever the service holds any
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			
			// The new list is handed to the service in every case that reaches here, including
			// when the service held none.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Its activity field must be set before execute. doInBackground reads the activity's playlist
	 * and services on a background thread and returns a Boolean; onPostExecute, on the main
	 * thread, redraws the list when it is true.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio427228 activity;
		
		@Override
		protected final void onCancelled()
		{
		}	

		/**
		 * Updates the cache state of the playlist items. Returns true if any
		 * cache state was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The two services are read once here, while the loops below read activity.playlist
			// again on every step.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			if (playlist != null && cache != null)
			{
				// Both cache settings are read once per run.
				boolean keepCachedFiles = CacheSettings.isEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (audioService != null)
				{
					// When the service holds another playlist, each item is compared with
					// AudioItem.empty() instead of the service's current item.
					boolean isPlayingThis = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String url = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							
							if (cache.containsItem(url))
							{
								CacheItem cacheItem = cache.getItem(url);
								
								// A pinned entry stays pinned only while caching is enabled and
								// its file still exists; otherwise it is unpinned. Example: with
								// caching switched off, every pinned entry of this playlist is
								// unpinned on the next run.
								if (cacheItem.pinned)
								{
									boolean retainCachedFile = keepCachedFiles && activity.isCachedPath(cacheItem.fileName);
									
									if (!retainCachedFile)
									{
										cache.setItemPinned(url, false);
										changed = true;
									}
								}
								else 
								{
									// An unpinned DOWNLOADED entry is pinned when caching is
									// enabled and its file exists, and otherwise reset to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean retainCachedFile = keepCachedFiles && activity.isCachedPath(cacheItem.fileName);
										
										if (retainCachedFile)
											cache.setItemPinned(url, true);
										else
											cache.setItemStatus(url, CacheItem.CacheState.NONE);

										changed = true;								
									}
								}
	
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// With auto download enabled, a QUEUED entry for a remote,
								// non-live item is queued again; a PLAYING or STREAMING entry that
								// is not the service's current item of this playlist is set to
								// STOPPED.
								if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										cache.enqueueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isPlaying))
								{
									// Stop items left in a playing state:
									cache.setItemStatus(url, CacheItem.CacheState.STOPPED);							
									changed = true;
								}								
							}					
							
							// Get the current cache state according to the audio service:	
							if (isPlayingThis && isPlaying)
							{
								// The service's current item then gets STREAMING or PLAYING while
								// playing, or PAUSED while paused; in any other service state it
								// is skipped without marking a change.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cache.setItemStatus(url, CacheItem.CacheState.STREAMING);										
									else
										cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!audioService.isPaused())
										continue;
									
									cache.setItemStatus(url, CacheItem.CacheState.PAUSED);								
								}
								changed = true;
							}
						}
					}				
				}
				else
				{
					// Without the audio service, only check whether the files are still cached:
					
					int count = activity.playlist.size();
					
					// Without the audio service only the pinned and DOWNLOADED rules apply;
					// entries in other states are skipped without marking a change.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String urlText = item.uri;

							if (cache.containsItem(urlText))
							{
								CacheItem cacheItem = cache.getItem(urlText);
								
								if (cacheItem.pinned)
								{
									boolean retainCachedFile = keepCachedFiles && activity.isCachedPath(cacheItem.fileName);
									
									if (!retainCachedFile)
										cache.setItemPinned(urlText, false);
									else
										continue;
								}
								else 
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
							
									boolean retainCachedFile = keepCachedFiles && activity.isCachedPath(cacheItem.fileName);
									
									if (retainCachedFile)
										cache.setItemPinned(urlText, true);
									else
										cache.setItemStatus(urlText, CacheItem.CacheState.NONE);
								}				
								changed = true;								
							}					
						}
					}						
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}	
			
			// Boxed because this raw AsyncTask passes its result as an Object to onPostExecute.
			return new Boolean(changed);
		}	
	
		/**
		* Updates the list to reflect the cache state.
		*/
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean booleanObj = (Boolean)result;
			
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && booleanObj.booleanValue() && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}	
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "T", artist "A", no album and year "Y" give "T (A, Y)"; a remote item
		// then adds a space and its uri. With no title the uri alone is used, and with neither the
		// listening_to string is formatted with an empty text.
		String trackInfo = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					// Append " (artist, album, year)" etc:
					
					title += " (";
					
					if (hasArtist)
					{
						title += artist;
						
						if (hasAlbum)
							title += ", " + album;
						
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
							title += ", " + year;					
					}
					else if (hasYear)
						title += year;
					
					title += ")";
				}
				
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					
					title += item.uri;
				}
				      								
				trackInfo = title;
			}
			else 
			{
				String urlText = item.uri;
				
				if (urlText != null && urlText.length() > 0)
					trackInfo = item.uri;
			}
		}
		
		return getString(R.string.listening_to, trackInfo);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener inputListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by its which argument;
		// cancelling the dialog reaches cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, inputListener).setNegativeButton(android.R.string.cancel, inputListener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void requestWriteSettingsPermission(final int ringtoneType, final int position)
	{
		// The pending request is stored before the dialog, so onActivityResult can resume it after
		// the settings screen.
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = position;
		
		// ask for permission
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener inputListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Launch the Settings Activity so the user can give permission.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
					// Request code 50 brings the answer to onActivityResult, which continues with
					// requestStoragePermission once settings can be written.
					startActivityForResult(intent, 50);
					return; 
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		
		showConfirmDialog(message, inputListener, cancelListener);		
	}	
	
	private void requestStoragePermission(int ringtoneType, int position)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = position;
		
		// The request code passed to requestPermissions is the menu group (1, 2 or 3), which
		// onRequestPermissionsResult maps back to a ringtone type. When permission is already
		// granted, the ringtone is set at once and the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Explain the request first if the user has denied it before:
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// ask for permission
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener inputListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio427228.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							return; 
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							return;
						}
					}
				};
	
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				
				showConfirmDialog(message, inputListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
		else
		{
			// Menu group 3 becomes type 4, the alarm code getSetTypeLabel accepts.
			switch (ringtoneType)
			{
				case 1:
					setItemAsRingtone(position, 1);
					break;
				case 2:
					setItemAsRingtone(position, 2);
					break;
				case 3:
					setItemAsRingtone(position, 4);
					break;
				default:
					break;
			}					
		
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}		
	
	private void showToast(String text)
	{
		// One Toast object is reused, so quick repeated taps replace its text rather than queueing
		// a new toast each time.
		if (text != null && text.length() > 0)
		{   
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			int color;
			
			// SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
			// other mode reset the shuffle icon and tint it inactive.
			switch (playlistMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}		
	}	
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
			
		if (repeatButton != null)
		{
			int color = inactiveColor;
			
			// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
			// icon, tinted inactive and active respectively.
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					color = activeColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					color = activeColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}			
	}	

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for both SetRingtoneService actions; neither branch changes
			// anything on screen.
			String action = intent.getAction();
			
			// Message from the Set Ringtone Service that the ringtone, 
			// alarm, or notification sound has been changed, or an error:
			if ("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}	

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for five playlist manager actions: LOADED and EXPANDED replace
			// the playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR hides the
			// refresh progress only for expansion errors.
			String action = intent.getAction();
			
			if ("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service holds no
				// playlist, or one that isSamePlaylist matches against the old one.
				boolean playlistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				
				// Get the new playlist from the playlist manager:
				Playlist newPlaylist = Audio427228_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					// The manager's playlist becomes the activity's own object; the modes from the
					// shared preferences then override the ones it was loaded with.
					playlist = newPlaylist;
	
					// Replace the repeat / shuffle modes:
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Update the shuffle mode & repeat mode indicators:
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the playlist so that it's in its current state when we get back:
					savePlaylist();
	
					// True means the service held this playlist or none, so it is given the new
					// object with retryCount reset.
					if (playlistUpdated)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					refreshPlaybackUi();
					
					// And start the blinking if necessary:
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}		
			else if ("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Have the service expand the built-in playlist, and then save it:
				expandPlaylist();
			}	
			else if ("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED except that nothing is saved here, since expandPlaylist
				// asked the manager to save after expanding, and the refresh progress is hidden
				// even when no playlist came back.
				boolean playlistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				
				// Get the new playlist from the playlist manager:
				Playlist newPlaylist = Audio427228_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
	
					// Replace the repeat / shuffle modes:
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Update the shuffle mode & repeat mode indicators:
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (playlistUpdated)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Clear the progress indicator:				
				hideRefreshAction();	  	
			}		
			
			else if ("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}	
			else if ("com.aldaria.lapoenya.Audio427228.PlaylistManager.broadcast.ERROR".equals(action))
			{	  	 	 
				String errorCode = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
				
				if (errorCode != null)
				{	   
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus; only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
		   	 	 
					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
		   	 		
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}	

	/**
	 * Receives the audio service broadcasts. They are only handled while this
	 * activity's playlist is the one loaded in the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
          	
				// Playing refreshes all controls; Preparing shows the pause button with the new
				// title and a zero position; Paused shows play and blinks the time; Stopped zeroes
				// the position, shows play and blanks the title. Every state then redraws the
				// rows.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				
				switch (newState)
				{
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;					

				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				case Stopped:
					if (seekBar == null)	
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					
					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// The title becomes empty unless it already shows the no_track placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))	
						setTrackTitle("");
					
					break;
					
				default:
					break;
				}
				
				// Refresh the list items, if any:
				RecyclerView.Adapter adapter = recycler.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();				
			}
			else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Positions pushed by the service update the bar and time between ticks;
					// nothing happens before the seek bar is found.
					int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
				
				// A missing or empty text shows no_track; a non-empty text arriving while the
				// service is stopped becomes "" unless the no_track placeholder is showing, in
				// which case the new text is shown.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))	
							nowPlayingText = "";
					}
				}
				else 
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			}
			else if ("com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action))
			{
			}			
			else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
		
				// An error message replaces the title until the next title update.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Answer from the write-settings screen: with permission now given and a request
			// pending, the storage step follows; otherwise the pending request is dropped.
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{			
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
				
			default:
				break;
		}
	   
		super.onActivityResult(requestCode, resultCode, data);	   
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 are menu groups, mapped to types 1, 2 and 4; an empty result
		// array counts as refused.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsRingtone(pendingPermissionTrack, 1);
			}
				break;
            
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsRingtone(pendingPermissionTrack, 2);
			}
				break;
            
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsRingtone(pendingPermissionTrack, 4);
			}
				break;
            
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
      
		// The pending values are cleared after every result, including codes this class does not
		// handle itself.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}	    
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists react to a restart: EXPANDED from the manager starts a new
		// expansion, SAVED reloads the file with the 24-hour maximum age, and any other status
		// leaves the list as it is.
		if (playlistExpandable)
		{
			AdHelper.refresh();
	    
			// Check the current status of the playlist manager:
			PlaylistStatus status = Audio427228_PlaylistManager.getStatus(this);
	        
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
	        
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L); 
		}			
	}	
	
	private void hideRefreshAction()
	{
		// Also clears progressActive, so a later onCreateOptionsMenu does not reopen the progress.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressActive = false;		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// The keys mirror those read in onCreate; the item is written only while a fetch is
		// pending.
		if (gettingTrackInfoItem != null)
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save the scroll position of the track info, if shown:
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null)
			{
				// The scroll offset is captured only while dialog 2 shows, so onPrepareDialog can
				// restore it after recreation.
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", progressActive);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}	
	
	/**
	 * showingTrackInfo is true while dialog 2 shows and gettingTrackInfoItem is set while a fetch
	 * is pending; the trackInfo strings hold the texts onPrepareDialog writes into dialog 2. All
	 * of them survive recreation through the instance state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Marked volatile, so a write on one thread is seen by reads on another; a uri equal to it
	 * makes onPrepareDialog skip the stream metadata fetch.
	 */
	volatile String lastBadHtml;
	
	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled and the service reference dropped, so callbacks arriving
		// afterwards find no service.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			// Dialog 2 shows the fetched info; both OK and cancel clear showingTrackInfo, so a
			// recreation does not reopen it.
			case 2:
				// Track info dialog:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();		
				break;
				
			// Dialog 3 is shown while a fetch runs; cancelling it cancels the task and removes the
			// dialog, so the next showDialog(3) builds a new one.
			case 3:
				// Progress dialog while the track info is fetched:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}				
				});
				
				dialog = progressDialog;
				break;				
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the trackInfo
		// fields each time it appears.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (tv != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					String currentText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(currentText);
				}
				
				View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, separator line and text are shown together only when its
				// field is non-empty, and hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistLabelView != null)
						artistLabelView.setVisibility(View.VISIBLE);
					
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
						
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabelView != null)
						artistLabelView.setVisibility(View.GONE);
					
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
						
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
		
				View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumLabelView != null)
						albumLabelView.setVisibility(View.VISIBLE);
					
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
						
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabelView != null)
						albumLabelView.setVisibility(View.GONE);
					
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
						
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearLabelView != null)
						yearLabelView.setVisibility(View.VISIBLE);
					
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
						
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabelView != null)
						yearLabelView.setVisibility(View.GONE);
					
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
						
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);		
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastLabelView != null)
						shoutcastLabelView.setVisibility(View.VISIBLE);
					
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
						
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabelView != null)
						shoutcastLabelView.setVisibility(View.GONE);
					
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
						
					if (tv != null)
						tv.setVisibility(View.GONE);
				}				
	
				View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionLabelView != null)
						descriptionLabelView.setVisibility(View.VISIBLE);
					
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
						
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description has been laid
							// out; trackInfoScrollY is 0 for new info and the saved offset after
							// recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionLabelView != null)
						descriptionLabelView.setVisibility(View.GONE);
					
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
						
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}	
		else if (id == 3)
		{
			// Every showing of dialog 3 starts a new fetch for gettingTrackInfoItem.
			final AudioItem item = gettingTrackInfoItem;
			
			if (item != null)
			{
				// Live streams query stream metadata unless their uri equals lastBadHtml, in which
				// case dialog 2 is shown with empty stream info at once.
				if (item.type.isLiveStream())
				{
					// Only query the stream metadata if it did not fail before:
					if (isDifferentFromLastHtml(item.uri))
					{
						gettingTrackInfoItem = item;
						
						MetadataTask metadataTask = new MetadataTask(new Audio427228StreamInfoListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
						return;
					}
					
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				
				gettingTrackInfoItem = item;
				
				TrackInfoCallback callback = new Audio427228TrackInfoCallback(this, item);
				
				if (item.isAsset())
				{
					AssetInfoTask infoTask = new AssetInfoTask(callback);					
					trackInfoTask = infoTask;
					
					try
					{
						String trackFile = item.uri;
						// Assets are opened as the playlist folder joined to the uri: folder
						// "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
						// opens the uri as it is.
						String trackFolder = playlist != null ? playlist.folder : null;
						
						if (trackFolder != null && !"".equals(trackFolder))
							trackFile = trackFolder + "/" + trackFile;
						
						infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
						return;
					}
					catch (IOException exception)
					{
						// If the asset cannot be opened, the dialog still shows the item's title and
						// description. Posting defers it until onPrepareDialog has returned.
						exception.printStackTrace();
						hideTrackInfoProgress(this);
						
						if (handler != null)
						{
							handler.post(new Audio427228ShowTrackTask(this, item));
						}
						return;
					}
				}
				
				// Any item that is neither a live stream nor an asset is read by LocalInfoTask
				// from its uri.
				LocalInfoTask localInfoTask = new LocalInfoTask(callback);
				trackInfoTask = localInfoTask;
				localInfoTask.execute(item.uri);				
				return;
			}
			
			// With no item, dialog 3 is removed with the error toast in a posted runnable, after
			// preparation has ended.
			if (handler != null)
			{
				handler.post(new Audio427228TrackInfoErrorTask(this));
			}
		}
	}
	
	/**
	 * Package-private static entry points that give other classes in the package access to the
	 * private showTrackInfo and the track info fields.
	 */
	static void showTrackInfo(Audio427228 activity, AudioItem trackInfoItem, ShoutcastInfo info)
	{
		activity.showTrackInfo(trackInfoItem, info);
	}
	
	// The fetch is over: a later cancel of the progress dialog finds no task, and no pending item
	// is saved.
	static void hideTrackInfoProgress(Audio427228 activity)
	{
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
	}
	
	// New info starts at the top of the info dialog.
	static void updateTrackInfoViews(Audio427228 activity)
	{
		activity.trackInfoScrollY = 0;
	}
	
	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	static void refreshTrackInfoDisplay(Audio427228 activity)
	{
		activity.removeDialog(2);
	}
	
	/**
	 * Clears the pending fetch, then posts the rest so it runs after the current callback: dialog
	 * 3 is removed, the track info fields are filled and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo info)
	{
		hideTrackInfoProgress(this);

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);				
					
					String product = "";
					
					// Statistics are built only for a real result; the empty info object is
					// recognised by identity.
					if (info != null && info != ShoutcastInfo.empty())
					{
						final String newLine = System.getProperty("line.separator");
						
						// Append the now playing text to the title and list the stream statistics:
						String nowPlaying = info.getSongTitle();
						
						// Example: title "T" and song title "S" give "T", two line separators,
						// then "S"; an empty song title leaves just "T".
						if (nowPlaying.length() > 0)
							trackInfoTitle = trackInfoItem.title + newLine + newLine + nowPlaying;
						else
							trackInfoTitle = trackInfoItem.title;
						
						// A status of 0 shows offline and any other value online, followed by the
						// listener counts, the peak, the maximum and the bitrate, one per line.
						product = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
									 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
									 getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + 
									 getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + 
									 getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle = trackInfoItem.title;				

					trackInfoShoutcast = product;
					// Artist, album and year are blanked, which hides their sections in dialog 2;
					// the description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;					
					updateTrackInfoViews(Audio427228.this);
					
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(trackInfoItem.uri);
				}
			});
		}
	}	
}
