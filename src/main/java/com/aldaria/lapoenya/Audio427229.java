/*
 * Shows one audio playlist in a RecyclerView with a player bar, and controls playback by binding
 * to AudioService and sending it action intents. onStart binds the player and cache services and
 * registers three local broadcast receivers; onStop undoes all of it. On connection the activity
 * and the service agree on one playlist, and a CacheSyncTask brings each item's cache state in
 * line with the cache files and the player. Loading, expanding and saving the playlist go through
 * Audio427229_PlaylistManager by intent and come back as broadcasts to PlaylistManagerReceiver,
 * while player events reach AudioServiceReceiver. Shuffle and repeat modes live in shared
 * preferences and are reapplied to every playlist that arrives; row context menus add track info,
 * ringtone setting behind permission prompts, sharing and cache downloads.
 */
package com.aldaria.lapoenya;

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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and PlaylistAdapter reports row
 * clicks and context-menu creation back through the two adapter interfaces.
 */
public class Audio427229 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Ids for the managed dialogs: the progress dialog (3) runs while a track-info lookup is under
	 * way, and showTrackInfo removes it before showing the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Local aliases of the RingtoneManager types, so getRingtoneTypeName and the permission
	 * callbacks can switch on them.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	private static final String ANALYTICS_EVENT_ACTIVITY_TYPE = "Audio";

	/**
	 * Keys into the instance-state Bundle written by onSaveInstanceState and read back in
	 * onCreate. GETTING_TRACK_INFO holds pendingItem, so an unfinished lookup is started again
	 * after the activity is recreated.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PREFERENCES_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String PREFERENCES_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ACTION_PROGRESS_RUNNING = "StartProgressWhenActionReady";
	private static final String ACTION_NEED_REFRESH = "NeedRefreshAction";
	private static final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are keys in the activity-private preferences
	 * (getPreferences), which savePlaybackState writes and refreshAdapter reads for the scroll
	 * position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	// Preference keys
	private static final String SHARED_PREFERENCES_NAME = "com.aldaria.lapoenya.AudioActivity";

	/**
	 * Each context-menu entry uses one of these as its group id and the playlist position as its
	 * item id, and onContextItemSelected switches on the group. Groups 1 to 3 also serve as
	 * permission request codes, because requestWriteAndSetAs passes menuGroup to
	 * requestPermissions.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_CHANGE_AUDIO_QUALITY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * These must stay equal to MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION_SOUND and
	 * MENU_GROUP_ALARM_SOUND, since onRequestPermissionsResult receives the menu group as its
	 * request code.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult picks up the return
	 * under this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable asks it with
	 * the "material" tag.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. serviceRef.get() can
	 * yield null, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver receiver;
	private boolean cacheServiceBound;
	/**
	 * Non-null only while the cache service is bound: set on connection and cleared in onStop.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task starts on every cache-service connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
	 * the scroll position of the open info dialog.
	 */
	private View trackInfoView;

	// Track information
	int trackInfoScrollY;
	/**
	 * The texts of the info dialog, set by fillTrackInfo and kept across recreation in the Bundle;
	 * onPrepareDialog hides each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being looked up: the context menu sets it, onPrepareDialog reads it,
	 * and a non-null value is saved in the Bundle.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task that is running, if any, so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Declared volatile, so a read sees the latest write from any thread. isNewBadHtml compares a
	 * track's uri against it, and the value is kept in the Bundle.
	 */
	volatile String trackInfoLastBad7Html;

	// Indicator of whether we should be updating playlist
	private boolean isExpandablePlaylist;
	/**
	 * When true, track 0 is played once both the service and the playlist are available; onCreate
	 * sets it false and each use clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean isRetainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for while the refresh menu item did not yet
	 * exist, so onCreateOptionsMenu starts it later; the flag is also kept in the Bundle.
	 */
	private boolean isRefreshing;

	// Indicator of whether we need to refresh the playlist
	private boolean needRefresh;
	/**
	 * True while the info dialog is on screen. onPrepareDialog fills the dialog only when it is
	 * set, and a restored true value makes onCreate load the playlist file with a maximum age of
	 * 0.
	 */
	boolean showingTrackInfo;

	// Playlist we are using
	private Playlist playlist;
	private CacheHelper cacheServiceHelper;

	/**
	 * Views are looked up lazily and kept; onStop clears titleText and seekBar, and playTrack
	 * clears titleText, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate replaces it with AppColors.getAccentColor.
	 */
	int accentColor = -1;
	/**
	 * The menu group and playlist position held across the permission prompts; -1 means nothing is
	 * pending, and every end of the prompt flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestResult = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the toast already showing.
	 */
	private Toast toast = null;
	/**
	 * Colours used until applyThemeColors sets them from the theme or from the toolbar swatch.
	 */
	private int iconColor = -536870913;
	private int secondaryIconColor = -536870913;

	// Service (audio player)
	private boolean serviceBound = false;
	/**
	 * True from the bindService call in onStart or playTrack until onStop unbinds, which keeps
	 * onStart from binding a second time.
	 */
	private boolean serviceBinding = false;

	// Indicators of whether to show certain items in context menu
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag both adds its entry to the context menu and lets the matching handler act; all
	 * start as true.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick; the tick shows the current time when it is true and hides it
	 * when false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's AUTO_PLAY_TRACK extra, or -1 for none. It is played
	 * once, either by onServiceConnected or by refreshAdapter, whichever finds both playlist and
	 * service first, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player connection. It refreshes the controls, decides whose playlist wins, and runs any
	 * pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; a null result leaves audioService
			// null, which later code checks for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first, so the seek bar and title already reflect the
			// service's state before the playlist handover below.
			updateSeekAndControls();
			// A paused track of this playlist makes the current time blink.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				// Take over the playlist the service is following, if it is ours
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that holds a non-empty playlist keeps it unless it is this screen's
				// playlist, which is then adopted; an empty or missing service playlist is
				// replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Taking the service's instance means later index changes made by either
						// side are seen by both.
						playlist = servicePlaylist;
						// The retry count is reset and setAutoResume(false) is applied on every
						// handover. Playback starts only through playTrack below or a user action.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the intent wins over autoPlayPending. Both are consumed
				// here so refreshAdapter does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators show the modes saved in preferences, not the service's current modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Cache-service connection. On connect it picks the shared cache file and then starts the
	 * cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The shared audio_cache.dat is selected before the per-screen Audio427229_cache.dat
			// is passed to mergeAndDelete.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio427229_cache.dat");

			// Brings the items' cache states in line with the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio427229.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheServiceHelper = null;
		}
	};

	/**
	 * The blink toggles the current-time text between visible and invisible; BlinkController
	 * decides when the runnable runs.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (currentTimeText != null)
					{
						if (blinkVisible)
							currentTimeText.setVisibility(View.VISIBLE);
						else
							currentTimeText.setVisibility(View.INVISIBLE);

						blinkVisible = !blinkVisible;
					}
				}
			}
		);

	/**
	 * Moves the seek bar once a second: each run posts itself again while the service is playing,
	 * so the loop stops on its own after pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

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

					if (audioService.isPlaying())
					{
						// Set progress runnable to run next second
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Util methods
	private String describeTrack(AudioItem item)
	{
		// Builds the share text for an item. For example, title "Song", no album, artist "Band"
		// and year "1999" give "Song (Band, 1999)"; with an album "LP" as well it becomes "Song
		// (LP, Band, 1999)". A remote item gets " " and its uri appended. With no title the uri
		// alone is used, and with neither an empty string. The result is passed through
		// R.string.listening_to.
		String title = null;

		if (item != null && item.title != null && item.title.length() > 0)
		{
			String album, artist, year;
			boolean haveAlbum = false, haveArtist = false, haveYear = false;

			album = item.album;
			artist = item.artist;
			year = item.year;

			haveAlbum = (album != null && album.length() > 0);
			haveArtist = (artist != null && artist.length() > 0);
			haveYear = (year != null && year.length() > 0);

			if (haveAlbum || haveArtist || haveYear)
			{
				title = item.title + " (";
				if (haveAlbum)
				{
					title += album;
					if (haveArtist) title += ", " + artist;
					if (haveYear) title += ", " + year;
				}
				else if (haveArtist)
				{
					title += artist;
					if (haveYear) title += ", " + year;
				}
				else if (haveYear) title += year;
				title += ")";
			}
			else title = item.title;

			if (item.isRemote())
			{
				if (title.length() > 0) title += " ";
				title += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
			title = item.uri;
		else title = "";

		return getString(R.string.listening_to, title);
	}

	/**
	 * The group and position are stored first so the permission callbacks can finish the job. If
	 * storage permission is missing, either a rationale dialog or a direct request follows and the
	 * method returns with the pending values still set; onRequestPermissionsResult then applies
	 * them. With permission already held, the ringtone is set at once.
	 */
	private void requestWriteAndSetAs(int menuGroup, int menuItem)
	{
		pendingRequestCode = menuGroup;
		pendingRequestResult = menuItem;

		// Prompt for write permission if we do not have it yet
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				// Only the positive button goes on to the system request; negative, other buttons
				// and cancel drop the pending call.
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Ask for permission
									ActivityCompat.requestPermissions(Audio427229.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Clear any pending method call
									pendingRequestCode = -1;
									pendingRequestResult = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Clear any pending method call
							pendingRequestCode = -1;
							pendingRequestResult = -1;
						}
					});

				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					menuGroup);

			return;
		}

		// Execute the pending method call
		switch (menuGroup)
		{
			case MENU_GROUP_RINGTONE: setAsRingtoneOrAlarm(menuItem, RINGTONE_TYPE_RINGTONE); break;
			case MENU_GROUP_NOTIFICATION_SOUND: setAsRingtoneOrAlarm(menuItem, RINGTONE_TYPE_NOTIFICATION); break;
			case MENU_GROUP_ALARM_SOUND: setAsRingtoneOrAlarm(menuItem, RINGTONE_TYPE_ALARM); break;

			default: break;
		}

		// Clear any pending method call
		pendingRequestCode = -1;
		pendingRequestResult = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. cacheAge is passed as the maximum
	 * age in milliseconds, and the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistFile(long cacheAge)
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.LOAD", null,
				this, Audio427229_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427229_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
		startService(intent);
	}

	/**
	 * Fills the info-dialog fields for one item. ShoutcastInfo.empty() is compared by reference,
	 * so only a real result adds station details.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;

		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty song title goes under the item title after a blank line, for example
			// "Station", separator, separator, "Song".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;

			// Five lines: online when status is non-zero and offline otherwise, then current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for every lookup result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Lookup callbacks call this, and the work is posted to the activity's handler so the dialogs
	 * change on the thread that created it. Order matters: the progress dialog goes first, the
	 * fields are filled and the scroll reset before the flag is set, and showDialog then makes
	 * onPrepareDialog render them.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		cancelTrackInfoTask();

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					initTrackInfoList();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
	// pending item is saved.
	void cancelTrackInfoTask()
	{
		currentTask = null;
		pendingItem = null;
	}

	// New info starts at the top of the info dialog.
	void initTrackInfoList()
	{
		trackInfoScrollY = 0;
	}

	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	void updateTrackInfoAd()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary colour, and SHUFFLE keeps the current
	 * icon in the main icon colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryIconColor;
					break;

				case SHUFFLE:
					color = iconColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object. The local list is reshuffled each time shuffle is switched on. The service
	 * list is reshuffled only when its order differs from ours, so shared playback order stays in
	 * step. The mode is stored with a synchronous commit, and an empty or null message shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode m, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = m;
			if (m == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = m;

			// Keep the service playlist's order if it already matches ours
			if (m == Playlist.PlaylistMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(m);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", m.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is drawn
	 * in the secondary colour and the two active modes in the main icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode rm)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			int color;

			switch (rm)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryIconColor;
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, redraws the indicator and stores
	 * the mode name under REPEAT_MODE; the onClick repeat button and the options menu both come
	 * here.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String message)
	{
		if (audioService != null) audioService.setRepeatMode(m);
		if (playlist != null) playlist.repeatMode = m;
		updateRepeatIndicator(m);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", m.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, and the cancel
	 * listener covers back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when asked for and the service is
	 * playing this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean show_pause_button)
	{
		boolean isPlaying = (show_pause_button && isPlayingCurrentPlaylist());

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A local copy of cacheService is used because onStop can clear the field while CacheSyncTask
	 * calls this from a background thread. A missing service, a null or empty name, or an absent
	 * file gives false.
	 */
	private boolean cacheFileExists(String fileName)
	{
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getCachedPath(fileName)).exists();
	}

	/**
	 * True when uri differs from the last stored value; for example, with "a" stored, "b" gives
	 * true and "a" gives false. A null uri always gives false.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(trackInfoLastBad7Html);
	}

	/**
	 * On Android M and later writing system settings needs a separate grant, so the user is sent
	 * to the system screen for this package. The return comes through onActivityResult, which
	 * re-enters requestWriteAndSetAs with the stored group and position.
	 */
	private void requestWriteSettingsAndSetAs(int menuGroup, int menuItem)
	{
		pendingRequestCode = menuGroup;
		pendingRequestResult = menuItem;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Go to Settings
							Intent modifySettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri must name this app, or the settings screen would
							// open for a different package.
							modifySettingsIntent.setData(Uri.parse("package:com.aldaria.lapoenya"));
							startActivityForResult(modifySettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear any pending method call
							pendingRequestCode = -1;
							pendingRequestResult = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Clear any pending method call
					pendingRequestCode = -1;
					pendingRequestResult = -1;
				}
			});
	}

	// Brings a newly loaded playlist in line with what the service is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service follows another playlist, the service is left alone. When it follows an
		// older copy of this playlist, its current track is carried into the new list: its own
		// index is used while it still points at the playing item, otherwise the item is searched
		// by identity and then by uri. For example, a playing item found at position 5 of the new
		// list sets index 5. An index of -1 or out of range leaves the new list's index as it is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!serviceCurrentPlaylist.isEqualTo(playlist))
				{
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) return;

					int curTrackIndex = serviceCurrentPlaylist.getCurrentIndex();

					if (curTrackIndex == -1
							|| !AudioItem.areSame(serviceCurrentPlaylist.getItem(curTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							curTrackIndex = newPlaylist.indexOf(curItem);
							if (curTrackIndex == -1)
								curTrackIndex = newPlaylist.indexOfUri(curItem.uri);
						}
						else curTrackIndex = -1;
					}

					if (newPlaylist.isValidIndex(curTrackIndex))
						newPlaylist.setCurrentIndex(curTrackIndex);
				}

				// The new list also takes the service's playback state, so code reading
				// playlist.playerState sees whether it is playing or paused.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service has no playlist or follows this one, and the new list then
			// becomes the service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * color is -1 when the theme should decide: the icon colour is then the toolbar theme's text
	 * colour. Otherwise the given colour is used. The secondary colour is taken from the toolbar
	 * theme relative to the icon colour, or equals it when there is no toolbar theme. Main
	 * controls and both time texts get the icon colour, and the shuffle and repeat indicators the
	 * secondary one.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// Set icon color
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themeColor = ThemeUtils.createThemedContext(this, toolbarTheme);
				iconColor = ThemeUtils.getTextColor(themeColor);
			}
		}
		else
		{
			iconColor = color;
		}

		secondaryIconColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themeColor;
			themeColor = ThemeUtils.createThemedContext(this, toolbarTheme);
			secondaryIconColor = ThemeUtils.getSecondaryTextColor(themeColor, iconColor);
		}

		// Use icon color for most controls
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(iconColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setTextColor(iconColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		// Use secondary icon color for some controls
		ImageView shuffleButton = (ImageView) findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setTextColor(iconColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones, the device has phone service; the first
	 * failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type, and reports back through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrAlarm(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null) totalTimeText.setText(text);
	}

	/**
	 * Points the playlist at the position, then hands the whole list to the service and starts the
	 * PLAY action for that index. When the service is not bound yet it is bound with the same
	 * intent, and onServiceConnected refreshes the controls later. The item is read from the
	 * adapter, so a position the adapter cannot supply starts nothing.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) item = (AudioItem) adapter.getItem(position);

		if (item != null && audioService != null)
		{
			// Set the Playlist
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", position);
			startService(intent);

			// Force a title update
			titleText = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekAndControls();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null) currentTimeText.setText(text);
	}

	private static String getAnalyticsEventName()
	{
		// "Audio" lowercased plus "_event" gives "audio_event".
		return (ANALYTICS_EVENT_ACTIVITY_TYPE.toLowerCase() + "_event");
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";

		switch (ringtoneType)
		{
			case RINGTONE_TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
			case RINGTONE_TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
			case RINGTONE_TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private void setTrackTitle(String title)
	{
		// Save a reference for restoration
		statusText = title;

		if (titleText == null) titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setText(title);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager. An empty playlist with this
	 * screen's key, the saved modes and the owner class is placed in the manager first, then
	 * EXPAND is sent with the arrays and a request to save afterwards. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio427229_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same key as the fixed playlist built in onCreate.
		builder.key = "Audio427229/playlist_856600_679314_427229";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio427229_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427229_track_files);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427229_track_titles);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427229_track_descriptions);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427229_track_types);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427229_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise just gives it the current playlist, then
	 * scrolls to the row stored by savePlaybackState. A pending auto-play starts only when the
	 * service is stopped, or paused on a different playlist, so playback of this playlist that is
	 * already under way is not restarted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio427229));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Read from getPreferences, the activity-private file, not the named file from getPrefs
		// that holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default name; the fallback chain below runs only when no
	 * preferences object is returned. valueOf throws if the stored string names no mode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same as getSavedRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode()
	{
		Playlist.PlaylistMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getPlaylistMode();
			else mode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is, plus the playlist's player state
	 * and current index. It is called in onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) return;

		int firstPositionVisible;

		// Save list position
		firstPositionVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPositionVisible == RecyclerView.NO_POSITION) firstPositionVisible = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		SharedPreferences.Editor editor;

		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX, firstPositionVisible);

				if (playlist != null)
				{
					editor.putString(PLAYER_STATE, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both sides exist and the service's playlist is the same playlist as this
	 * screen's; most control and broadcast handling depends on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below Android M no extra grant exists, so writing is taken as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else return true;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE marks a device
	 * without phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean phoneable = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				phoneable = false;
		}

		return phoneable;
	}

	/**
	 * With the menu item present the action view expands now and the flag ends false. Without it
	 * the flag is set true, and onCreateOptionsMenu calls back here once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean progressStarted = true;

		if (refreshMenuItem != null)
		{
			progressStarted = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		// Start it later if the menu item is not ready yet
		isRefreshing = progressStarted;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		isRefreshing = false;
	}

	/**
	 * Looks the seek bar up afresh each time. When the service is absent or plays another
	 * playlist, everything is reset to "0:00" and "no track" and the list redrawn. Otherwise the
	 * bar is enabled and, once the track is prepared, its maximum, position, times and title come
	 * from the service and the one-second progress loop starts if playing.
	 */
	private void updateSeekAndControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.isPrepared())
			{
				// Set the max value on the seekbar
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service when it has not been shown yet or still
				// reads no_track, so a title set by broadcasts is not overwritten.
				if (titleText == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				String currentTime = "";
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTimeText(currentTime);

				String totalTime = "";
				int duration = audioService.getDuration();

				if (duration != -1) totalTime = TimeFormatter.format(duration);
				else totalTime = "0:00";

				setTotalTimeText(totalTime);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
			else seekBar.setProgress(0);

			// The listener is set on every call. Dragging seeks the service only while it plays
			// this playlist, but the time text follows the thumb in any case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager takes the playlist from its static holder, so setLoadedPlaylist must run before
	 * the SAVE intent starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427229.PlaylistManager.action.SAVE", null,
				this, Audio427229_PlaylistManager.class);

		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427229_playlist.json");
		Audio427229_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlink()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * After stopping, the time text is forced visible, since the blink may have left it hidden.
	 */
	private void stopBlink()
	{
		if (blinkController != null && currentTimeText != null)
		{
			blinkController.stop();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry carries the row position as its item id, so onContextItemSelected knows which
	 * track to act on. The ringtone entry also needs phone service, and the four cache entries
	 * appear only for cacheable items that are not live streams.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService())
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

			menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);

			// The cache entries appear only for items that can be downloaded.
			if (item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio427229_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_EVENT_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared static checker, passing this activity and the "material" tag.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Return from the system write-settings screen: if writing is now allowed, the stored request
	 * continues and may still ask for storage permission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestResult != -1)
						requestWriteAndSetAs(pendingRequestCode, pendingRequestResult);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestResult = -1;
				}

				break;

			default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Prev and next go to the service when it plays this playlist; otherwise only the
	 * local cursor moves and the list is redrawn. Shuffle toggles from the saved mode, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					int trackIndex = 0;

					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode rm = getSavedRepeatMode();
				switch (rm)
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

	/**
	 * The item id is the playlist position and the group picks the action. An id of -1 or an
	 * unknown group goes to the superclass. A known group whose conditions fail still leaves the
	 * switch and returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int menuItemId = item.getItemId();

		if (menuItemId != -1)
		{
			boolean sendAnalyticsEvent = false;

			int groupId = item.getGroupId();

			switch (groupId)
			{
				// Only the item is stored and the progress dialog shown; onPrepareDialog for that
				// dialog starts the actual lookup.
				case MENU_GROUP_SHOW_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;

				case MENU_GROUP_RINGTONE:
					// Without the write-settings grant the settings screen comes first; with it
					// the flow goes straight to the storage-permission check.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestWriteAndSetAs(MENU_GROUP_RINGTONE, menuItemId);
						else requestWriteSettingsAndSetAs(MENU_GROUP_RINGTONE, menuItemId);

						return true;
					}

					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestWriteAndSetAs(MENU_GROUP_NOTIFICATION_SOUND, menuItemId);
						else requestWriteSettingsAndSetAs(MENU_GROUP_NOTIFICATION_SOUND, menuItemId);

						return true;
					}

					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestWriteAndSetAs(MENU_GROUP_ALARM_SOUND, menuItemId);
						else requestWriteSettingsAndSetAs(MENU_GROUP_ALARM_SOUND, menuItemId);

						return true;
					}

					break;

				case MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(menuItemId);

							if (audioItem != null)
							{
								String sharedEventText = describeTrack(audioItem);

								if (sharedEventText.length() == 0)
								{
									sharedEventText = getString(R.string.listening_to,
										AppColors.getLabel(this, accentColor));
								}

								// Send a share intent
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, sharedEventText);
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

						if (shareIntent != null)
						{
							startActivity(shareIntent);

							return true;
						}
					}

					break;

				// Downloads the item and plays it afterwards. The PLAY intent names the track, the
				// playlist id, the manager's preference name and the title, and carries a
				// PendingIntent that loads the playlist file. Both PendingIntents take new request
				// codes from IdGenerator, since PendingIntents that differ only in extras would
				// otherwise match one another.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Create a playback continuation intent.
							int continuationRequestCode = IdGenerator.next();

							Playlist playbackPlaylist = playlist;
							String audioTitle = audioItem.title;

							Intent playbackIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null,
									this, AudioService.class);
							playbackIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", menuItemId);
							playbackIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

							if (playbackPlaylist != null)
								playbackIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", playbackPlaylist.id);

							playbackIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
									Audio427229_PlaylistManager.getPreferencesName());

							if (audioTitle != null && !audioTitle.isEmpty())
								playbackIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", audioTitle);

							// Pass in an intent to start the playlist manager
							Intent playlistManagerIntent = Audio427229_PlaylistManager.createLoadIntent(
									this, "Audio427229_playlist.json");
							playbackIntent.putExtra(
									"com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

							PendingIntent continuationIntent = PendingIntent.getService(this,
									continuationRequestCode, playbackIntent, 0);

							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action starts the service with the continuation in its extras.
							if (continuationIntent != null)
							{
								if (cacheService != null)
								{
									// Kick off download with playback continuation intent
									cacheService.download(
										audioItem.uri, false, true, continuationIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", continuationIntent);
									startService(cacheIntent);
								}

								sendAnalyticsEvent = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}

					break;

				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Same choice as above: a direct enqueue when bound, otherwise a
							// DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri);

								return true;
							}

							Intent cacheIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
							startService(cacheIntent);

							return true;
						}
					}

					break;

				// Cancelling needs the bound service; without it the group falls through and
				// returns true with nothing done.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);

							return true;
						}
					}

					break;

				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_CHANGE_AUDIO_QUALITY:
					// Play this audio item
					playTrack(menuItemId);

					sendAnalyticsEvent = true;

					break;

				// Pause and stop act only when the service plays this playlist and the row is its
				// current track, so the menu cannot stop an unrelated track.
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseAudioIntent);

						return true;
					}

					break;

				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent stopAudioIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopAudioIntent);

						return true;
					}

					break;

				// For the playing track the service seeks to 0 as well as resetting the cached
				// progress; for any other row only the cached progress is reset. true is returned
				// here only when an adapter exists to redraw.
				case MENU_GROUP_RESET_POSITION:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setCacheProgress(playlist.getUri(menuItemId), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setCacheProgress(playlist.getUri(menuItemId), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}

					break;

				case MENU_GROUP_REMOVE_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(audioItem.uri);
								return true;
							}

							Intent cacheIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);

							return true;
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (sendAnalyticsEvent)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, the
	 * RecyclerView and its layout manager exist before refreshAdapter runs, and saved state is
	 * read before the playlist is chosen, because showingTrackInfo and the pending item decide the
	 * cache age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio427229_activity_title);

		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null)
		{
			playerStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
			playerStub.setInflatedId(-1);
			boolean hasInflated = playerStub.inflate() != null;

			if (!hasInflated)
			{
				playerStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) shuffleIndicatorButton.setOnClickListener(this);

		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) repeatIndicatorButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppColors.getAccentColor(this);

		// Restore state
		boolean notifyUser = false;
		// notifyUser is true when the info dialog was open or a lookup was pending; onCreate then
		// loads the file with a maximum age of 0.
		Bundle savedState = savedInstanceState;

		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean(PREFERENCES_SHOWING_TRACK_INFO);
			notifyUser = showingTrackInfo;
			trackInfoLastBad7Html = savedState.getString(PREFERENCES_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) notifyUser = true;

			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// Set title before service is bound
			statusText = savedState.getString(STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);

			isRefreshing = savedState.getBoolean(ACTION_PROGRESS_RUNNING);
			needRefresh = savedState.getBoolean(ACTION_NEED_REFRESH);

			isExpandablePlaylist = savedState.getBoolean(EXPANDABLE_PLAYLIST);
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			autoPlayTrack = startingIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// The manager is not loading or expanding. An expandable list is loaded from its file, and
		// a fixed one is built straight from the resource arrays.
		if (!Audio427229_PlaylistManager.isLoading(this))
		{
			isExpandablePlaylist = Playlist.isExpandable(this, R.array.Audio427229_track_types, R.array.Audio427229_track_files);
			if (isExpandablePlaylist)
			{
				needRefresh = true;
				// A normal start accepts a saved file up to 86400000 milliseconds (24 hours) old;
				// a restore with the info dialog open or a pending lookup passes 0.
				loadPlaylistFile(!showingTrackInfo && !notifyUser ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio427229/playlist_856600_679314_427229";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio427229_track_files,
						R.array.Audio427229_track_titles, R.array.Audio427229_track_descriptions, R.array.Audio427229_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getSavedShuffleMode();
				tracksBuilder.repeatMode = getSavedRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, only a fresh start works out whether the list is
			// expandable; a restore keeps the flags read from the Bundle. A running expansion gets
			// its animation back, and the manager's broadcast delivers the playlist.
			if (savedState == null)
			{
				isExpandablePlaylist = Playlist.isExpandable(
					this, R.array.Audio427229_track_types, R.array.Audio427229_track_files);
				needRefresh = isExpandablePlaylist;
			}

			if (Audio427229_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Use volume controls to adjust STREAM_MUSIC volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Theme colours apply now; onToolbarSwatchReady may later replace them with the swatch's
		// body text colour.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it on every
	 * showing; OK and cancel both clear showingTrackInfo. The progress dialog's cancel stops a
	 * running lookup and removes the dialog so it is built afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an always-shown action icon. The refresh item is kept only when needRefresh is
	 * set, and an animation requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					// Show an icon in the action bar
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (isRefreshing) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * A running lookup is cancelled so its callback does not run against a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh stores the list position before expanding, so refreshAdapter can scroll back to it
	 * afterwards. The repeat items go to the superclass when there is no playlist, the shuffle
	 * items always go on to it after acting, and the result of the superclass call is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean callSuper = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else callSuper = true;

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else callSuper = true;

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else callSuper = true;

				break;

			// The share text prefers the service's now-playing text, plus the uri for a remote
			// item, once a track is prepared; otherwise the playlist's current item is described,
			// and the app label fills an empty result.
			case R.id.share:
				{
					// Create a share intent
					String sharedEventText = "";

					if (audioService != null && audioService.isPrepared())
					{
						String trackTitleText = audioService.getNowPlayingText();
						if (trackTitleText != null && trackTitleText.length() > 0 && !trackTitleText.equals(getString(R.string.no_track)))
							sharedEventText = getString(R.string.listening_to, trackTitleText);

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
							if (sharedEventText.length() > 0)
								sharedEventText += " ";

							sharedEventText += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						sharedEventText = describeTrack(playlist.getCurrentItem());

					if (sharedEventText.length() == 0)
					{
						sharedEventText = getString(R.string.listening_to,
								AppColors.getLabel(this, accentColor));
					}

					// Send a share intent
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					shareIntent.putExtra(Intent.EXTRA_TEXT, sharedEventText);
					startActivity(shareIntent);
				}

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				callSuper = true;

				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				callSuper = true;

				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				break;

			default:
				callSuper = true;
				break;
		}

		if (callSuper)
		{
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are written on every pause, so refreshAdapter and
		// later screens find them.
		savePlaybackState();
		isRetainingInstance = false;
	}

	/**
	 * The info case shows each section only for non-empty text, and the scroll is restored in a
	 * post so the layout is finished first. The progress case starts the lookup: a live stream is
	 * queried with MetadataTask only when its uri differs from trackInfoLastBad7Html, and
	 * otherwise shown without station data. An asset is opened as a file descriptor, and any other
	 * item read by LocalInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String text = trackInfoTitle;
					if (text == null || text.length() == 0)
						text = getString(R.string.track_has_no_title);
					titleView.setText(text);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistViewLine != null) artistViewLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistViewLine != null) artistViewLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumViewLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumViewLine != null) albumViewLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumViewLine != null) albumViewLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearViewLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearViewLine != null) yearViewLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearViewLine != null) yearViewLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastViewLine != null) shoutcastViewLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastViewLine != null) shoutcastViewLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionViewLine != null) descriptionViewLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the previous scroll position
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionViewLine != null) descriptionViewLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingItem;
				if (item == null)
				{
					// No pending item to look up, so an error task is posted to the handler.
					if (handler != null)
						handler.post(new Audio427229TrackInfoErrorTask(this));
					break;
				}

				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;

						Audio427229LoadCallback callback = new Audio427229LoadCallback(this, item);

						MetadataTask task = new MetadataTask(callback);
						currentTask = task;

						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					break;
				}

				pendingItem = item;
				Audio427229TrackInfoCallback callback = new Audio427229TrackInfoCallback(this, item);

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					currentTask = task;

					try
					{
						String assetPath = item.uri; // Built-in file
						// A playlist folder prefixes the asset path; for example, folder "audio"
						// and uri "a.mp3" give "audio/a.mp3". A null or empty folder keeps the uri
						// as given.
						String playlistBasePath = playlist != null ? playlist.folder : null;
						if (playlistBasePath != null && !"".equals(playlistBasePath))
							assetPath = playlistBasePath + "/" + assetPath;

						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// When the asset cannot be opened, the lookup is closed and the track is
						// still shown, posted through Audio427229ShowTrackTask.
						cancelTrackInfoTask();

						if (handler != null)
						{
							handler.post(new Audio427229ShowTrackTask(this, item));
						}
					}
				}
				else
				{
					LocalInfoTask task = new LocalInfoTask(callback);
					currentTask = task;

					task.execute(new String[] {item.uri});
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
	 * with the indicators even when nothing has been changed yet.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				MenuItem m = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (m != null) m.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode rm = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (rm)
				{
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;

					default: break;
				}

				MenuItem m = repeatSubMenu.findItem(id);
				if (m != null) m.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group and pendingRequestResult the row position; only a granted
	 * first result sets the sound. The pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrAlarm(pendingRequestResult, RINGTONE_TYPE_RINGTONE);
				}

				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrAlarm(pendingRequestResult, RINGTONE_TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrAlarm(pendingRequestResult, RINGTONE_TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestResult = -1;
	}

	/**
	 * For an expandable list, an EXPANDED manager status triggers a new expansion; a SAVED status
	 * reloads the file with a maximum age of 86400000 milliseconds.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (isExpandablePlaylist)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio427229_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept over a configuration change; onPause clears it
		// again.
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog view only while the info dialog is up;
	 * otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(PREFERENCES_LAST_BAD_7_HTML, trackInfoLastBad7Html);
		outState.putBoolean(PREFERENCES_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(ACTION_PROGRESS_RUNNING, isRefreshing);
		outState.putBoolean(ACTION_NEED_REFRESH, needRefresh);
		outState.putBoolean(EXPANDABLE_PLAYLIST, isExpandablePlaylist);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * The player service is bound with the START action only when neither bound nor binding. The
	 * cache service is bound on every start because onStop always unbinds it. All three receivers
	 * are local broadcasts registered once and removed in onStop. The closing
	 * updateSeekAndControls usually runs before any connection, so it shows the "no track" state
	 * until onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Bind service
			serviceBinding = true;

			Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (receiver == null)
		{
			IntentFilter stateChangedFilter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new AudioServiceReceiver();
			if (receiver != null) localBroadcastManager.registerReceiver(receiver, stateChangedFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter stateChangedFilter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
			stateChangedFilter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, stateChangedFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter stateChangedFilter = new IntentFilter("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateChangedFilter.addAction("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.ERROR");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, stateChangedFilter);
		}

		updateSeekAndControls();
	}

	/**
	 * An expandable list is saved before the services go away. The cache task is cancelled before
	 * the cache service is unbound and its field cleared, receivers are removed, and cached views
	 * are dropped so onStart looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written out before the screen stops, unless the manager is
		// already saving or expanding.
		if (isExpandablePlaylist && !Audio427229_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		cacheService = null;

		if (receiver != null)
		{
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A toolbar colour of -1 leaves the player background unchanged; the body text colour goes to
	 * applyThemeColors, where -1 again means the theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
				playerLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist gets the saved modes, is synced
	 * with the service and shown; a missing file makes the list expand from resources, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String status = null;

			if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should take over the loaded playlist
				boolean sameSavedPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					sameSavedPlaylist = false;

				// Adjust repeat and shuffle mode so they are consistent
				// with whatever the user last specified.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();

				Playlist savedPlaylist = Audio427229_PlaylistManager.getLoadedPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					// Save the playlist so everything is in sync
					savePlaylist();

					if (sameSavedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Refresh controls UI
					updateSeekAndControls();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameSavedPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					sameSavedPlaylist = false;

				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();

				Playlist expandedPlaylist = Audio427229_PlaylistManager.getLoadedPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if (sameSavedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.aldaria.lapoenya.Audio427229.PlaylistManager.broadcast.ERROR".equals(action))
			{
				status = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

					switch (statusEnum)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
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

	/**
	 * Broadcasts are ignored unless the service is playing this screen's playlist. State changes
	 * set the buttons, blink and seek bar and then redraw the list; position updates move the seek
	 * bar; text changes set the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isOurPlaylist = isPlayingCurrentPlaylist();
			if (!isOurPlaylist) return;

			if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// A stopped track resets the seek bar and blanks the title, leaving "no track"
					// in place if that is what it shows.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						// Clear the title unless it already shows "No Track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						updateSeekAndControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default: break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Set progress on seekbar
					int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A stopped service whose title is not no_track gets
				// a blank title instead of the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cache files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reaches the playlist and both services
		 * through it.
		 */
		Audio427229 activity;

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist currentPlaylist = activity.playlist;
			// onStop may clear the activity's field while this runs, so one reference is kept.
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			if (currentPlaylist != null && cacheService != null)
			{
				// keepCached decides whether downloaded files stay pinned, and resumeQueued
				// whether queued items are enqueued again.
				boolean keepCached = CacheSettings.isEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// Off the current playlist, AudioItem.empty() stands in, so no row counts as
					// the active item.
					AudioItem activeItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int itemsCount = activity.playlist.size();
					for (int i = 0; i < itemsCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean isActiveItem = item.isSameAs(activeItem);

						if (cacheService.containsItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);

							// A pinned item stays pinned only while caching is on and its file
							// exists. An unpinned DOWNLOADED item is pinned under the same test,
							// and otherwise set back to NONE.
							if (cacheItem.pinned)
							{
								if (!(keepCached && activity.cacheFileExists(cacheItem.fileName)))
								{
									cacheService.setItemPinned(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (keepCached && activity.cacheFileExists(cacheItem.fileName))
									cacheService.setItemPinned(uri, true);
								else cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

								changed = true;
							}

							// A queued item is enqueued again only when auto-download is on and
							// the item can be cached. A row marked PLAYING or STREAMING that is
							// not the active item is set to STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (resumeQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									cacheService.enqueueDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isActiveItem))
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The active item takes its state from the player: STREAMING or PLAYING
						// while playing, PAUSED when paused. A stopped player leaves it unchanged.
						if (isCurrentPlaylist && isActiveItem)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								if (!audioService.isPaused()) continue;

								cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							}

							changed = true;
						}
					}
				}
				else
				{
					// Without a bound player only the pin rules apply, and rows that are neither
					// pinned nor DOWNLOADED are skipped.
					int itemsCount = activity.playlist.size();
					for (int i = 0; i < itemsCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;

						if (cacheService.containsItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);

							if (cacheItem.pinned)
							{
								if (keepCached && activity.cacheFileExists(cacheItem.fileName)) continue;

								cacheService.setItemPinned(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								if (keepCached && activity.cacheFileExists(cacheItem.fileName))
									cacheService.setItemPinned(uri, true);
								else cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when a state changed, the task was not cancelled and the
		 * RecyclerView still exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean indicateChanged = (Boolean) result;

			if (!isCancelled() && indicateChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
