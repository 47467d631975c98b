/*
 * Runs a list-based audio player screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip and cache actions to a bound playback service
 * and a bound cache service. Results come back as local broadcasts, which the inner receivers turn
 * into seek bar, time, title and button updates. The activity and the playback service each hold a
 * playlist, and isPlaybackActive compares the two, so the controls follow the service only while
 * it holds this screen's playlist. Services are bound and receivers registered in onStart and
 * released in onStop, while shuffle and repeat modes persist in shared preferences between runs.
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

import com.aldaria.lapoenya.Playlist.AdvanceMode;
import com.aldaria.lapoenya.Playlist.PlaylistMode;
import com.aldaria.lapoenya.Playlist.PlaylistSource;
import com.aldaria.lapoenya.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and item-context-menu listener, so the player buttons,
 * the list adapter and the row menus all call back into this class.
 */
public class Audio427221 extends AndromoActivity
		implements View.OnClickListener,
				   PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ItemContextMenuListener {
	
	/************************************************************************
	 * Inner classes
	 ************************************************************************/

	// Handles playback messages
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the broadcast action. Position messages move the seek bar, state messages
		 * switch buttons and blinking, text messages set the title, and error messages show their
		 * text in the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this screen's playlist, so
			// messages about another playlist never change these controls.
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is absent, so a bare position
					// broadcast rewinds the bar and shows 0:00.
					int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
				// senders must always include a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
				case Paused:
					// A paused player shows the play button and starts the blinker that flashes
					// the current time label.
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;

				case Playing:
					// The full refresh runs before the buttons change, so the seek bar max, total
					// time and title are current once playback shows as running.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					resetProgressBlink();
					break;

				// A track is being prepared: the title takes the service's now-playing text and
				// the position restarts at 0:00 before any audio plays.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetProgressBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop clears seekBar, so a stop message that arrives afterwards looks the
					// bar up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetProgressBlink();
					// The title is blanked only when it holds real track text; the no-track
					// placeholder is left in place.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				default:
					break;
				}

				// Every row is rebound after any state change so each row's play indicator matches
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the no-track string; when the service is
				// stopped and a real title is showing, the title is blanked instead, matching the
				// Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitleText(text);

			} else if ("com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	// Handles playlist expansion messages
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist,
		 * NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING only
		 * stops the refresh indicator.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean shouldChangeTracks = false;

			if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced: the service's playlist
				// is swapped only when it has none or already holds this playlist, so loading here
				// does not interrupt a different playlist that is playing.
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					shouldChangeTracks = true;
				}

				// The stored modes are read before the swap so the loaded playlist takes the
				// user's current shuffle and repeat settings instead of the ones saved with it.
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio427221_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the loaded playlist to the service
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only a loaded playlist is written back through the manager; the expanded
					// branch below does not call savePlaylistFile.
					savePlaylistFile();
					if (shouldChangeTracks) {
						// audioService is non-null here because shouldChangeTracks is set only
						// after that check passed.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();

					// Start blinking if needed
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}

			} else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is rebuilt from the resource
				// arrays; PLAYLIST_EXPANDED arrives when that finishes.
				expandPlaylist();

			} else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					shouldChangeTracks = true;
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio427221_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the expanded playlist to the service
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (shouldChangeTracks) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Turn off refresh menu item animation
				hideRefreshItem();

			} else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra key has a different prefix from the broadcast action; a message
				// without it is ignored.
				String statusString = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}
				// valueOf throws if the status string is not a PlaylistStatus name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);

				switch (status) {
				case ERROR_SAVING:
				case ERROR_LOADING:
					break;

				case ERROR_EXPANDING:
					// Turn off refresh menu item animation
					hideRefreshItem();
					break;

				default:
					break;
				}
			}
		}
	}

	// Handles AudioCache messages
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Handles set ringtone messages
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/************************************************************************
	 * Private Services connections
	 ************************************************************************/

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Keeps the service reference, refreshes the controls, then reconciles playlists: a
		// service with no tracks takes this one, and a service holding the same playlist hands
		// back its own copy. Any autoplay request waiting for the service then runs, and the mode
		// icons are redrawn.
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// Start blinking if needed
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Sync the playlist if we have one loaded
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced and auto-resume is switched off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here the activity and the service share one Playlist object, so index
					// and state changes made by either are seen by both.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Were we asked to autoplay a track?
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Autoplay the first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Reset the shuffle and repeat icons, since the service could have changed settings
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Keeps the cache service, calls switchToFile and mergeAndDelete with the two cache file
		// names, then starts a CacheSyncTask that reconciles each track's cache state with the
		// files and the player.
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio427221_cache.dat");

			// Brings the tracks' cache states in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio427221.this;
			cacheSyncTask.execute();
		}

		// Drops the pending cache call along with the binding flag.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cachePendingTask = null;
		}
	};

	/************************************************************************
	 * Private members
	 ************************************************************************/

	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only by the connection callback and cleared only in onDestroy; it stays set after onStop
	 * unbinds, so a non-null value does not show that a binding is live.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; it decides
	 * whether playTrackAt must bind first.
	 */
	private boolean serviceBound;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's accent color.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * The text last given to the title view, kept even when the view is missing; other code
	 * compares it with the no-track string to decide whether to overwrite it.
	 */
	private String statusText;
	/**
	 * When true and no track index is given, track 0 plays once both the service and the playlist
	 * are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether the options menu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's text, saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; saved as a parcelable so a recreated activity starts
	 * the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the wait dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The URI whose info could not be read before; isNewTrackInfo compares against it. volatile
	 * makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should be shown when the menu item did not exist yet, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshInProgress;
	/**
	 * Request code waiting on a permission prompt or on the settings screen; PERMISSION_NONE when
	 * nothing is waiting.
	 */
	private int pendingPermissionRequest = PERMISSION_NONE;
	/**
	 * Track index paired with pendingPermissionRequest; -1 when nothing is waiting.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Whether the playlist is built by the manager service instead of directly from resources; it
	 * decides between loading, expanding and saving.
	 */
	private boolean playlistExpandable;
	private AudioCacheApi cachePendingTask;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int normalIconColor = -536870913;
	private int selectedIconColor = -536870913;
	/**
	 * Stops onStart from binding again while an earlier bind request has not connected yet.
	 */
	private boolean serviceBindingRequested = false;
	private boolean retainingInstance;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * Which visibility the next blink tick applies to the current time label.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to play once the playlist and the service are both ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/************************************************************************
	 * Private static
	 ************************************************************************/

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Request codes
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_SETTINGS = 50;

	// Permissions
	private static final int PERMISSION_NONE = -1;

	// Menu groups
	private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
	private static final int MENU_GROUP_REDOWNLOAD_FILE = 13;
	/**
	 * Context-menu group ids pick the action; the menu item id carries the track index.
	 */
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

	/**
	 * Lower-cases "Audio", so the value is "audio_event".
	 */
	private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

	/************************************************************************
	 * Private methods
	 ************************************************************************/

	private String describeTrack(AudioItem item) {
		// Build a string describing the item
		String trackName = "";
		// Builds "title (album, artist, year)" and leaves out missing parts, e.g. title "Song",
		// artist "Ann", year "1999" and no album gives "Song (Ann, 1999)". With no title the URI
		// alone is used, and remote items get their URI appended after a space.
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackName = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasYear = (null != year && year.length() > 0);
				String metadata;
				if (hasAlbum || hasArtist || hasYear) {
					metadata = title + " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					metadata += ")";
				} else {
					metadata = title;
				}
				trackName = metadata;

				// Append the URL for web items
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
		}

		// The name is placed into the listening_to format; a null item or an item with no title
		// and no URI gives that format with an empty name.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Stores the request so later callbacks know which track and sound type to use. With storage
	 * write permission already granted, the sound is set at once and the request is cleared.
	 * Otherwise a rationale dialog or the system prompt follows, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestTrackPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio427221.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = PERMISSION_NONE;
			pendingPermissionTrack = -1;

		} else if (ActivityCompat.shouldShowRequestPermissionRationale(
				Audio427221.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio427221.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = PERMISSION_NONE;
								pendingPermissionTrack = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = PERMISSION_NONE;
							pendingPermissionTrack = -1;
						}
					});

		} else {
			// No rationale is needed, so the system prompt is shown directly with the same request
			// code.
			ActivityCompat.requestPermissions(
					Audio427221.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager service to load the saved JSON playlist with the given age limit; it
		// answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.aldaria.lapoenya.Audio427221.PlaylistManager.action.LOAD",
				null, this, Audio427221_PlaylistManager.class);

		intent.putExtra(
				"com.aldaria.lapoenya.PlaylistManager.extra.FILENAME",
				"Audio427221_playlist.json");

		intent.putExtra(
				"com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Static form of showTrackInfo for callers that hold only an activity reference.
	 */
	static void showTrackInfo(Audio427221 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	// The lookup is over: a later cancel of the wait dialog finds no task to cancel, and no pending
	// item is saved.
	static void hideTrackInfoProgress(Audio427221 audio) {
		audio.pendingTask = null;
		audio.pendingItem = null;
	}

	// New info starts at the top of the info dialog.
	static void updateTrackInfoViews(Audio427221 audio) {
		audio.trackInfoScrollY = 0;
	}

	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	static void refreshTrackInfoDisplay(Audio427221 audio) {
		audio.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Clears the pending lookup, then on the UI thread closes the wait dialog, fills the track
	 * info fields and opens the info dialog. Artist, album and year are always blanked here; the
	 * title and description come from the item, with any stream details added to them.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		hideTrackInfoProgress(this);

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

					// Build the shoutcast info string
					String shoutcast;
					// An info object that is the empty instance is treated like no info: the title
					// is the item's title and the stream section stays empty.
					if (info == null || info == ShoutcastInfo.empty()) {
						shoutcast = "";
						trackInfoTitle = item.title;
					} else {
						String status;
						String listeners;
						String peak;
						String max;
						String bitrate;

						listeners = getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						peak = getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						max = getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						bitrate = getString(
								R.string.metadata_bitrate,
								info.bitrate);
						// Any nonzero status reads as online and 0 as offline.
						status = getString(
								info.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);

						String separator = System.getProperty("line.separator");
						// With stream info the song title follows a blank line, e.g. item "Radio"
						// and song "Tune" give "Radio", an empty line, then "Tune", using the
						// platform line separator.
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + separator + separator + info.getSongTitle() :
								item.title;

						// Status, listener counts, peak, maximum and bitrate each take one line in
						// the stream section.
						shoutcast = status + separator +
								listeners + separator +
								peak + separator +
								max + separator +
								bitrate;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews(Audio427221.this);
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * The color alone marks the mode: SEQUENTIAL and any other mode use selectedIconColor with the
	 * shuffle drawable, while SHUFFLE keeps the current drawable and takes normalIconColor.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * switching to SHUFFLE, then redraws the icon, stores the mode name and shows the optional
	 * toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		// Update the mode in the playlist, and reshuffle if needed
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the mode in the service, and reshuffle if needed
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				// When both are the same object or already share an order, the service copy is not
				// shuffled a second time, so the list and the player keep one order.
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Refresh the UI
		updateShuffleIcon(mode);

		// Store the value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; getShuffleMode reads it back with valueOf. commit writes
				// synchronously before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the toast if non-null
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable; OFF, ALL_TRACKS and any other mode keep the
	 * plain repeat drawable and differ only in color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				// Different icon instead of change of color
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service, then on the local playlist, redraws the icon, stores the mode
	 * name in preferences and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Store the value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the toast if non-null
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener serves both buttons, so it must tell OK from Cancel by the which argument;
	 * back-button dismissal goes to cancelListener.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	/**
	 * Exactly one of play and pause is visible. The pause button shows only when the caller
	 * reports playing and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL never counts as new, so no lookup starts for it.
	 */
	private boolean isNewTrackInfo(String url) {
		// Return true if we don't have bad html for this url
		return (url != null && ! url.equals(lastBadHtml));
	}

	/**
	 * Stores the request, then explains why write-settings access is needed; OK opens the system
	 * screen for this package, and onActivityResult continues with the stored request when the
	 * user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
							startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
							break;

						default:
							pendingPermissionRequest = PERMISSION_NONE;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = PERMISSION_NONE;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * One Toast instance is kept and its text replaced for each message; empty or null messages
	 * show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 takes the normal color from the toolbar theme's text color, and any other
	 * swatch is used directly. The selected color is the theme's secondary text color, or the
	 * normal color when the theme attribute is missing. Playback buttons and time labels get the
	 * normal color and the mode indicators get the selected one.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				normalIconColor = ThemeUtils.getTextColor(
						ThemeUtils.createThemedContext(this, attr));
			}
		} else {
			normalIconColor = swatchColor;
		}

		// The shuffle and repeat indicators use a secondary color from the toolbar theme
		selectedIconColor = normalIconColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			selectedIconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, attr), normalIconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}

	}

	/**
	 * Checks, in order: storage mounted, playlist present, valid index, item not a live stream,
	 * and for ringtones a phone radio. The first failure shows a long toast and returns; otherwise
	 * SetRingtoneService receives the item, playlist folder and sound type.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Devices without a phone radio cannot take a ringtone but can still take notification and
		// alarm sounds.
		if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Moves the local playlist's index, then, when the adapter has an item at that index and the
	 * service is known, hands over the playlist and starts the play action for that index. With no
	 * service reference only the index changes and nothing plays.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached view makes the next setTrackTitleText look the title view up
				// again.
				trackTitleView = null;
				// Binding with the play intent when not yet bound lets onServiceConnected refresh
				// the controls; when already bound they are refreshed at once.
				if ( ! serviceBound) {
					serviceBindingRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons see the
	 * intended text.
	 */
	private void setTrackTitleText(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Polls the service once a second while it is playing, rescheduling itself on the seek bar; it
	 * stops rescheduling as soon as the service is not playing or the seek bar is gone. A position
	 * of -1 shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible; resetProgressBlink
	 * stops it and leaves the label visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Seeds the manager with a playlist carrying this screen's key, modes and owner class but no
	 * tracks, then asks the service to fill it from the four track resource arrays and save it as
	 * JSON. PLAYLIST_EXPANDED brings the result back, and the refresh spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.aldaria.lapoenya.Audio427221.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio427221_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio427221/playlist_856600_679314_427221";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio427221_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427221_track_files);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427221_track_titles);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427221_track_descriptions);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427221_track_types);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427221_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the progress indicator in the menu
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the list
	 * position saved by savePlaylistState, then runs any autoplay request once the service is
	 * known.
	 */
	private void refreshPlaylistView() {
		if (null == recyclerView) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio427221));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the position saved in preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Were we asked to autoplay a track?
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// a paused session of this playlist is not restarted.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// The index request is dropped even when it was not played, so it cannot fire on a
				// later refresh.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hand the playlist to the service, keeping the service's current track when the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist differs from the local one but is the same playlist, the new
		// copy takes the service's current track. A service index whose item still matches the
		// current item is kept; otherwise the item is searched by identity, then by URI. A
		// different playlist makes it return without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if ( ! servicePlaylist.isEqualTo(playlist)) {
					if ( ! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Select the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// E.g. service index 3 holding the current item stays 3; if the item is not
					// found in the new list, index becomes -1 and the new playlist's index is left
					// as it was.
					if (index == -1 ||
							! AudioItem.areSame(
									servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before the service receives
				// it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, separate from the
	 * activity-private file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF when nothing is stored; valueOf throws if the stored
	 * string is not a RepeatMode name. The playlist, then service, then OFF fallbacks are used
	 * only while the value is still null.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL; the stored name must be a
	 * PlaylistMode name.
	 */
	private PlaylistMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		PlaylistMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, and, when a
	 * playlist exists, its player state and current index. Nothing is saved until the layout
	 * manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Store current track and playback offset
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The central test for whether the controls should follow the service: a service reference, a
	 * local playlist, and the service holding the same playlist.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Runs once per cache-service connection and walks every track. Pinned tracks whose file is
	 * gone are unpinned; unpinned DOWNLOADED tracks are pinned when the file exists and reset to
	 * NONE when it does not. With the playback service, queued downloads are re-enqueued, stale
	 * PLAYING or STREAMING states become STOPPED, and the current track gets its live state. The
	 * result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio427221 activity;

		final protected void onCancelled() {
		}

		final protected Object doInBackground(Object[] objects) {
			boolean itemsChanged = false;
			// Read once, because onStop may clear the field while this runs.
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;

			if (activity.playlist != null && cacheService != null) {
				boolean autoCacheEnabled = CacheSettings.isEnabled();
				boolean manualCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				// Get the status of the current item so we don't change it
				if (audioService != null) {
					// When another playlist is active, currentItem is the empty item and
					// isActivePlaylist is false, so no row is treated as the current track.
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(
							audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early once onStop cancels the task.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (cacheService.containsItem(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.pinned) {
									// Pinned: unpin if the cached file is gone
									boolean isStored = autoCacheEnabled &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									// A file counts as stored only when CacheSettings.isEnabled is
									// true, the record has a non-empty file name and that file
									// exists, so with isEnabled off every pinned track is
									// unpinned.
									if ( ! isStored) {
										cacheService.setItemPinned(url, false);
										itemsChanged = true;
									}
								} else {
									// Downloaded: pin if the file is still there, else reset the status
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Verify the file exists
										boolean isStored =
												autoCacheEnabled &&
												cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
										if (isStored) {
											cacheService.setItemPinned(url, true);
										} else {
											cacheService.setItemStatus(
													url,
													CacheItem.CacheState.NONE);
										}
										// Both outcomes change the record, so either one asks for
										// a redraw.
										itemsChanged = true;
									}
								}

								// Resume queued downloads, and stop items that are no longer playing
								CacheItem.CacheState status = cacheItem.state;
								// Queued tracks are re-enqueued only when
								// CacheSettings.isAutoDownloadEnabled is true and the track can be
								// cached and is not a live stream.
								if (manualCacheEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										cacheService.enqueueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING record that is not the service's
									// current track of this playlist is marked STOPPED.
									if ( ! isActivePlaylist || ! isCurrentTrack) {
										cacheService.setItemStatus(
												url, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// Update to the correct playback state
							if (isActivePlaylist && isCurrentTrack) {
								// Only the current track of the active playlist receives a live
								// state; a stopped service leaves its record unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(
												url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(
												url, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(
											url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the pin and file checks run; queued and
					// playing states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.containsItem(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.pinned) {
									// Pinned: unpin if the cached file is gone
									boolean isStored = autoCacheEnabled &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if ( ! isStored) {
										cacheService.setItemPinned(url, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded: pin if the file is still there, else reset the status
									boolean isStored =
											autoCacheEnabled &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (isStored) {
										cacheService.setItemPinned(url, true);
									} else {
										cacheService.setItemStatus(
												url, CacheItem.CacheState.NONE);
									}

									itemsChanged = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				// No cache service
				AudioCacheService cache = activity.audioCacheService;
			}

			return new Boolean(itemsChanged);
		}

		/**
		 * Runs on the UI thread; a cancelled task or an unchanged cache skips the redraw.
		 */
		final protected void onPostExecute(Object o) {
			Boolean periodic = (Boolean) o;

			// Update the adapter if anything changed, so the correct icons get displayed
			if (! isCancelled() && periodic.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE request is started, so
	 * the service saves this object.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.aldaria.lapoenya.Audio427221.PlaylistManager.action.SAVE",
				null, this, Audio427221_PlaylistManager.class);

		intent.putExtra(
				"com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427221_playlist.json");

		Audio427221_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and leaves the time label visible; nothing happens until currentTimeView has
	 * been looked up.
	 */
	private void resetProgressBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getEventName() {
		return EVENT_NAME;
	}

	/**
	 * Before API 23 write-settings access needs no runtime grant, so true is returned; from 23 on
	 * the system setting decides.
	 */
	private boolean canWriteSettings() {
		boolean value = true;
		if (Build.VERSION.SDK_INT >= 23) {
			value = Settings.System.canWrite(this);
		}
		return value;
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means no phone
	 * radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the pending flag even when the menu item does not exist, so a recreated menu does not
	 * restart the spinner.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up again each time. When the service is not playing this playlist, the
	 * controls reset to 0:00 and the no-track title and every row is redrawn; otherwise the bar is
	 * enabled, filled from the service when prepared, and given a listener that seeks.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlaybackActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetProgressBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int maxTime = audioService.getDuration();
					seekBar.setMax(maxTime);

					// The title is taken from the service only when none is shown or the
					// placeholder is showing, so a message set by a broadcast is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					maxTime = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					setTotalTimeText(maxTime != -1 ? TimeFormatter.format(maxTime) : "0:00");

					// The once-a-second updater starts only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is playing; the time
						// label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/************************************************************************
	 * Public methods
	 ************************************************************************/

	// from View.OnClickListener
	@Override
	public void onClick(View view) {
		// Each control maps to a service action intent. Play hands over the local playlist and
		// plays its current index, or index 0 when there is no playlist. Previous and next, when
		// this playlist is not playing, move only the local index and redraw, so the selection
		// changes without starting playback.
		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Update the service's playlist from the UI copy
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
				intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			// The user pressed the pause button
			if (audioService != null) {
				startService(
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			// The user pressed the stop button
			if (audioService != null) {
				startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			// The user pressed the previous button
			if ( ! isPlaybackActive()) {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				startService(
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.next) {
			// The user pressed the next button
			if ( ! isPlaybackActive()) {
				if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				startService(
						new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggle the shuffle indicator
			PlaylistMode currentMode = getShuffleMode();
			// SEQUENTIAL turns shuffle on; any other mode turns it off.
			if (currentMode == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(
						PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (currentMode) {
			case OFF:
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				// Off
				setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}

		}
	}

	// from PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored; any other index goes straight to playTrackAt.
		if (index < 0) {
			return;
		}
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// from PlaylistAdapter.ItemContextMenuListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Each entry uses the track index as its item id and the action as its group id, so
		// onContextItemSelected recovers both. The ringtone entry needs a phone radio, and the
		// play controls are added for every valid row.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(MENU_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(MENU_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}

			contextMenu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
			contextMenu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
			contextMenu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
			contextMenu.add(MENU_GROUP_CLEAR_PROGRESS, index, 0, R.string.audio_context_menu_rewind);

			// The cache entries appear only for tracks that can be downloaded.
			if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
				contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(MENU_GROUP_QUEUE_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				contextMenu.add(MENU_GROUP_REDOWNLOAD_FILE, index, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(MENU_GROUP_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track index, so it goes to the superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = false;
		switch(item.getGroupId()) {
		// Only records the item and shows the wait dialog; onPrepareDialog starts the actual
		// lookup.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
				}
			}
			break;

		case MENU_GROUP_SET_AS_RINGTONE:
			if (ringtoneAllowed) {
				// From API 23 without write-settings access the settings screen comes first; after
				// that the storage permission, and then the sound is set.
				if (canWriteSettings()) {
					requestTrackPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
				}
			}
			break;

		case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestTrackPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
				}
			}
			break;

		case MENU_GROUP_SET_AS_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestTrackPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
				}
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				// Build a string describing the item
				String trackName = "";
				if (playlist != null) {
					// The shared text comes from describeTrack; a missing item or playlist shows a
					// toast and shares nothing.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						trackName = describeTrack(audioItem);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}

				if (trackName.length() == 0) {
					String color = AppColors.getLabel(this, accentColor);
					trackName = getString(R.string.listening_to, color);
				}

				// Issue the intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
			}
			break;

		case MENU_GROUP_PLAY:
		case MENU_GROUP_RESUME:
			playTrackAt(id);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
					// Builds a PLAY intent for this track with the playlist id, manager prefix,
					// title and a PendingIntent that reloads the saved playlist, then wraps it in
					// a PendingIntent given to the cache service with the download request. Each
					// PendingIntent uses a new IdGenerator request code so it is not matched to an
					// earlier one.
					int autoPlayRequestCode = IdGenerator.next();
					Playlist basePlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent(
							"com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
					if (basePlaylist != null) {
						playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", basePlaylist.id);
					}
					playIntent.putExtra(
							"com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
							Audio427221_PlaylistManager.getPackagePrefix());
					if (trackTitle != null && ! trackTitle.isEmpty()) {
						playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", trackTitle);
					}

					// Make the playlist load intent
					Intent loadPlaylistIntent = Audio427221_PlaylistManager.createLoadIntent(
							this, "Audio427221_playlist.json");
					PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
							this, IdGenerator.next(), loadPlaylistIntent, 0);
					playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

					// Create the callback
					PendingIntent autoPlayCallback = PendingIntent.getService(
							this, autoPlayRequestCode, playIntent, 0 /* no flags */);

					if (autoPlayCallback == null) {
						Toast.makeText(
								this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
					// Without a bound cache service, the same request goes out as a DOWNLOAD
					// intent carrying the autoplay flag and callback.
					if (audioCacheService != null) {
						audioCacheService.download(
								audioItem.uri,
								false,
								true,
								autoPlayCallback);
					} else {
						Intent intent = new Intent(
								"com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
						intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoPlayCallback);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case MENU_GROUP_QUEUE_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
					// Queues a download through the bound service, or as a DOWNLOAD intent with
					// autoplay off when unbound.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_REDOWNLOAD_FILE:
			// cancelDownload needs the bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case MENU_GROUP_DELETE_FILE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Deletes through the bound service, or with a DELETE intent when unbound.
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.aldaria.lapoenya.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_PAUSE:
			boolean isPlaying = false;
			if (audioService != null && playlist != null) {
				// Pause acts only when this row is the current track of the playlist the service
				// is playing; other rows are ignored.
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
			}
			// Pause the currently playing item
			if (isPlaying) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case MENU_GROUP_STOP:
			isPlaying = false;
			if (audioService != null && playlist != null) {
				// Stop follows the same rule as pause: only the current track of the playing
				// playlist.
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
			}
			// Stop the currently playing item
			if (isPlaying) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case MENU_GROUP_CLEAR_PROGRESS:
			isPlaying = false;
			if (audioService != null && playlist != null) {
				// The current playing row seeks to 0 and its cache progress is zeroed; any other
				// row only has its cache progress zeroed, which needs the cache service. Rows are
				// redrawn when either happened.
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

				// Rewind the currently playing item
				if (isPlaying) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setCacheProgress(playlist.getUri(id), 0);
					}
					handled = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCacheProgress(playlist.getUri(id), 0);
					handled = true;
				}

				// Update the UI
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its checks stopped the action.
		return true;
	}

	/************************************************************************
	 * AndromoActivity methods
	 ************************************************************************/

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio427221_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted the stored request continues to
		// the storage permission step; without it the request is dropped.
		switch (requestCode) {
		case REQUEST_PERMISSION_SETTINGS:
			// When this returns, see if we have been granted the WRITE_SETTINGS permission
			if (canWriteSettings()) {
				if (pendingPermissionRequest != PERMISSION_NONE
						&& pendingPermissionTrack != -1) {
					requestTrackPermission(pendingPermissionRequest, pendingPermissionTrack);
				}

			} else {
				pendingPermissionRequest = PERMISSION_NONE;
				pendingPermissionTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls stub, wires listeners, sets up the list, restores saved dialog and
		// refresh state, then obtains the playlist. While the manager is busy its broadcast will
		// deliver the playlist; otherwise an expandable playlist is loaded from file and a fixed
		// one is built directly from the resource arrays.
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audio427221_activity_title);

		// Resolve the music controls stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Init the shuffle button
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Init the repeat button
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Find the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Create the Layout manager and give it the RecyclerView. By default it is vertical, so this will
		// be a list. 
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Verify default styles
		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		// Restore the saved state
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			// Keys here must match the ones written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowingTrackInfo = true;  // We'll want to load this stuff
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read the track to autoplay, if any
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent carries no track to autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if ( ! Audio427221_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio427221_track_types, R.array.Audio427221_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to 0 ms old when track info was showing, otherwise
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : 1000 * 60 * 60 * 24);

			} else {
				// Not expandable: build the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio427221/playlist_856600_679314_427221";
				builder = builder.addTracks(this,
						R.array.Audio427221_track_files,
						R.array.Audio427221_track_titles,
						R.array.Audio427221_track_descriptions,
						R.array.Audio427221_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}

		} else {
			// Only a fresh start decides expandability here; a restored instance already has both
			// flags from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio427221_track_types, R.array.Audio427221_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If it is expanding, turn on the progress indicator
			if (Audio427221_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Build ad view
		AdHelper.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Store the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the toolbar theme colors
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflate the contents
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Create the alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog alert = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   showingTrackInfo = false;
								   }
							   })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								   public void onCancel(DialogInterface dialog) {
									   showingTrackInfo = false;
								   }
							   })
					.create();

			return alert;

		case DIALOG_WAIT_FOR_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// What happens when the user hits back
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
			});
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu. This adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Get the share item
		if (shareMenuShown) {
			// Show the share action
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get the refresh item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Restore the refresh progress indicator
			if (refreshInProgress) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Build ad view
		AdHelper.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled and the service reference dropped before the activity
		// is destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			PlaylistMode shuffle = PlaylistMode.SHUFFLE;
			setPlaylistMode(shuffle, null);
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			shuffle = PlaylistMode.SEQUENTIAL;
			setPlaylistMode(shuffle, null);
			break;

		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.share:
			// Build a string describing the item
			String trackName = "";
			// Prefers the service's now-playing text plus the remote URI; otherwise describes the
			// local current track.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						! title.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackName = describeTrack(audioItem);
			}

			if (trackName.length() == 0) {
				String color = AppColors.getLabel(this, accentColor);
				trackName = getString(R.string.listening_to, color);
			}

			// Issue the intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(intent);
			break;

		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt, so refreshPlaylistView
			// can scroll back to it.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;

		default:
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			handled = false;
			break;
		}

		// Unhandled items go to the superclass; handled ones return true.
		return (handled) ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The list position and player state are saved each time the screen leaves the foreground.
		super.onPause();

		// Store current track, playback offset, and list index in preferences
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// A stale or unfilled dialog is left as is; the fields are filled only while info is
			// meant to be shown.
			if ( ! showingTrackInfo || trackInfoView == null) {
				break;
			}

			// Fill the view with the pre-built text
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(
						(trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
								getString(R.string.track_has_no_title) : trackInfoTitle);
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Scroll the scroll view to the saved position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting runs the scroll after the new text has been laid out, so the
						// saved offset can be reached.
						scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}

			break;

		case DIALOG_WAIT_FOR_TRACK_INFO:
			final AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				String assetPath;
				if (trackItem.type.isLiveStream()) {
					// Live streams fetch stream metadata unless this URI failed before; in that
					// case the dialog opens with empty stream info.
					if (isNewTrackInfo(trackItem.uri)) {
						// Start the task to get the data, and call back to ourselves when complete
						pendingItem = trackItem;
						MetadataTask metadataTask = new MetadataTask(new Audio427221StreamInfoListener(this, trackItem));
						pendingTask = metadataTask;
						metadataTask.execute(trackItem.uri);
					} else {
						// The info for this stream could not be read before
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}

				} else {
					pendingItem = trackItem;
					TrackInfoCallback listener = new Audio427221TrackInfoCallback(this, trackItem);

					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						pendingTask = assetInfoTask;
						try {
							assetPath = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && ! "".equals(folder)) {
								// Assets are opened relative to the playlist folder, e.g. folder
								// "music" and URI "a.mp3" give "music/a.mp3"; an empty folder uses
								// the URI alone.
								assetPath = folder + "/" + trackItem.uri;
							}
							assetInfoTask.execute(getAssets().openFd(assetPath));
						} catch(IOException e) {
							e.printStackTrace();
							hideTrackInfoProgress(this);
							if (handler != null) {
								handler.post(new Audio427221ShowTrackTask(this, trackItem));
							}
						}
					} else {
						// Must be a local file
						LocalInfoTask localInfoTask = new LocalInfoTask(listener);
						pendingTask = localInfoTask;
						localInfoTask.execute(trackItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio427221TrackInfoErrorTask(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the play mode
		MenuItem playModeMenuItem = menu.findItem(R.id.shuffle_mode);
		MenuItem subMenuItem;
		if (playModeMenuItem != null) {
			SubMenu playModeSubMenu = playModeMenuItem.getSubMenu();
			if (playModeSubMenu != null) {
				PlaylistMode mode = getShuffleMode();
				int itemID = (mode == PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subMenuItem = playModeSubMenu.findItem(itemID);
				if (null != subMenuItem) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// Check the repeat state
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode currentMode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch (currentMode) {
				case OFF:
					itemID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
				}
				subMenuItem = repeatModeSubMenu.findItem(itemID);
				if (null != subMenuItem) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_PERMISSION_SET_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = PERMISSION_NONE;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, re-syncs after returning: an EXPANDED status expands again and
		// a SAVED status reloads with the one-day limit.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio427221_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during configuration changes and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the playback service once per start cycle, binds the cache service, registers the
		// three receivers if not already registered, and refreshes the controls.
		super.onStart();

		// Copy the preferences so we know the player type available
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if ( ! serviceBound && ! serviceBindingRequested) {
			serviceBindingRequested = true;
			Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Bound on every start; onStop unbinds it every time, so the two calls stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Establish the connection to the playback state broadcast
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Establish the connection to the set ringtone broadcast
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Establish the connection to the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427221.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refresh the player controls
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services, unregisters the receivers and drops cached views.
		super.onStop();

		// Make sure the playlist has been saved
		if (playlistExpandable &&
				! Audio427221_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Stop the cache task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingRequested = false;
		}

		// Unbinds without checking, paired with the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		// Unregister the playback message broadcast
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone message broadcast
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager message broadcast
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int color2) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(color2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
