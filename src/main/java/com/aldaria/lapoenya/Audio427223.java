/*
 * Runs a screen that lists one playlist's tracks above play, pause, skip, shuffle, repeat and seek
 * controls, while playback happens in AudioService and downloads in AudioCacheService, both bound
 * in onStart and unbound in onStop. The playlist is either built straight from resource arrays in
 * onCreate or, when those arrays need expanding, loaded, expanded and saved by
 * Audio427223_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * for the list and the service. AudioServiceReceiver keeps the title, seek bar, time labels and
 * buttons in step with playback broadcasts, but only while the service is playing this playlist.
 * Track details go through a progress dialog (id 3), whose prepare step starts a lookup task, and
 * then an info dialog (id 2) filled from saved fields. Setting a ringtone, notification or alarm
 * sound runs through write-settings and storage permission steps that keep the pending request in
 * two shared fields.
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
import com.aldaria.lapoenya.Playlist.AdvanceMode;
import com.aldaria.lapoenya.Playlist.PlaylistBuilder;
import com.aldaria.lapoenya.Playlist.PlaylistMode;
import com.aldaria.lapoenya.Playlist.PlaylistSource;
import com.aldaria.lapoenya.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so each of these user actions ends up in a method of this class.
 */
public class Audio427223 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * When run on the UI thread, it puts the item's title into the track title view and removes
	 * the progress dialog. Both calls act on the enclosing activity.
	 */
	class TrackInfoFailedRunnable implements Runnable
	{
		AudioItem item;

		TrackInfoFailedRunnable(Audio427223 activity, AudioItem item)
		{
			this.item = item;
		}

		public void run()
		{
			setTrackTitle(item.title);
			removeDialog(3);
		}
	}

	/**
	 * When run, it closes the progress dialog (id 3) without showing any track details.
	 */
	class NoTrackInfoRunnable implements Runnable
	{
		Audio427223 activity;

		NoTrackInfoRunnable(Audio427223 activity)
		{
			this.activity = activity;
		}

		public void run()
		{
			activity.removeDialog(3);
		}
	}

	/**
	 * Base for the lookup callbacks. It holds the activity to update and the item being looked up,
	 * which each subclass sets in its own constructor.
	 */
	static class TrackInfoTaskCallback
	{
		Audio427223 activity;
		AudioItem item;

		TrackInfoTaskCallback(Audio427223 activity)
		{
			this.activity = activity;
		}
	}

	/**
	 * Receives the result of a metadata lookup for a file or asset track and turns it into the
	 * info dialog.
	 */
	static class TrackInfoCallback extends TrackInfoTaskCallback implements com.aldaria.lapoenya.TrackInfoCallback
	{
		TrackInfoCallback(Audio427223 activity, AudioItem item)
		{
			super(activity);
			this.item = item;
		}

		/**
		 * A null result, or a null field inside it, becomes an empty string. For example, a result
		 * with artist null and year "1999" leaves trackInfoArtist "" and trackInfoYear "1999", so
		 * onPrepareDialog hides the artist rows and shows the year rows.
		 */
		public void onTrackInfo(TrackInfo trackInfo)
		{
			// The progress dialog goes away before the info dialog is shown, so the two never
			// appear together.
			activity.removeDialog(3);
			String album = "";
			String artist = "";
			String year = "";
			if (trackInfo != null)
			{
				album = trackInfo.album;
				if (album == null)
					album = "";
				artist = trackInfo.artist;
				if (artist == null)
					artist = "";
				year = trackInfo.year;
				if (year == null)
					year = "";
			}
			activity.trackInfoTitle = item.title;
			activity.trackInfoAlbum = album;
			activity.trackInfoArtist = artist;
			activity.trackInfoYear = year;
			// File metadata carries no stream statistics, so the stream section of the info dialog
			// stays hidden.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// A new result always opens at the top of the description.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			// Clearing the task and the pending item marks the lookup as finished: a later cancel
			// of the progress dialog does nothing, and onSaveInstanceState no longer stores the
			// item for a restart.
			activity.trackInfoTask = null;
			activity.pendingItem = null;
			activity.showDialog(2);
		}
	}

	/**
	 * Receives stream metadata for a live stream item and passes it to postTrackInfo, which moves
	 * the dialog work onto the UI thread.
	 */
	static class StreamInfoCallback extends TrackInfoTaskCallback
	{
		StreamInfoCallback(Audio427223 activity, AudioItem item)
		{
			super(activity);
			this.item = item;
		}

		public void onMetadata(ShoutcastInfo shoutcastInfo)
		{
			activity.postTrackInfo(item, shoutcastInfo);
		}
	}

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance. isParentReachable asks it whether a parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * The text last put into the track title view. It is saved under "StatusText", restored in
	 * onCreate, and compared with the no_track string to decide whether a title may be replaced or
	 * blanked.
	 */
	private String statusText;
	/**
	 * Set when playlistConnection connects and cleared in onDestroy. Nearly every method checks it
	 * for null, because the service may not be bound yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects and cleared in onStop. When it is null, the download and
	 * delete actions go to the cache service as intents instead.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started once the cache service connects and cancelled in onStop, so it never runs against an
	 * unbound service after the activity stops.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState, which read its rows and scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the info dialog. It is saved in the bundle and applied
	 * again after a restart.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog. These fields survive recreation through the bundle, so a shown
	 * dialog can be rebuilt with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being looked up. While it is non-null, a lookup counts as
	 * running and onSaveInstanceState stores it under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream address compared in isNewHtml. It is volatile because a background lookup may touch
	 * it, and it is saved and restored with the bundle.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides whether the playlist is loaded in onCreate, reloaded in onRestart and saved in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the playlist and the service are ready.
	 * Whichever of refreshPlaylistAdapter or the service connection runs last acts on it.
	 */
	private boolean startPlaybackPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It stays null until the options menu exists, and is null for good
	 * when needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed.
	 * onCreateOptionsMenu applies it.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept in the options menu. It is true for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog should show content. Dismissing the dialog clears it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It may be replaced by the service's own instance when the
	 * service already holds the same playlist, so both then share one current index.
	 */
	private Playlist playlist;
	private AudioCacheApi audioCacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppColors, and the share action passes it
	 * to AppColors.getLabel.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingPosition, holds a ringtone request (context menu group 1, 2 or 3, and
	 * row position) while permission screens are open. -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints for the controls. applyToolbarColor replaces both once the toolbar colours
	 * are known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding guards against a second bindService call while the first is still connecting.
	 * onStart and playTrack both check serviceBound first.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted from lookup callbacks run on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is played
	 * once and then reset, so a later reconnection does not start it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the audio service connects, it reconciles the service's playlist with this screen's
	 * playlist and then starts any pending playback.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object. The code below checks the
			// result for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshControls();
			// A service already paused on this playlist makes the time label blink at once,
			// without waiting for a state broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();
				// A non-empty playlist in the service that is the same playlist is adopted here,
				// so the list shows the service's current index and state. A non-empty but
				// different playlist is left in place, so other playback is not interrupted.
				if (current != null && current.size() != 0)
				{
					if (playlist.isSamePlaylist(current))
					{
						playlist = current;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(current);
						}
					}
				}
				else
				{
					// An empty or missing playlist in the service is replaced by this screen's
					// playlist, ready for playTrack.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A track index from the intent takes precedence over startPlaybackPending. Both
				// are cleared so the play request runs only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// The icons reflect the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared, and audioService keeps its reference. onStart checks the
			// flag before binding again.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it moves the cache records to the shared file and starts a
	 * sync of cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The service switches to the shared "audio_cache.dat" first, so the entries of the
			// per-screen file are merged into the file now in use before that old file is deleted.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio427223_cache.dat");

			// Brings the tracks' cache states in line with the files and the player.
			cacheTask = new CacheSyncTask(Audio427223.this);
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		// Each call flips the label: while blinkOn is false it hides the label and sets blinkOn to
		// true, and the next call shows it again. BlinkController decides when the calls happen.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the playback position once a second and shows it on the seek bar and the current time
	 * label.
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
					// The service reports -1 when it has no position. The label then shows "0:00"
					// instead of a formatted -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reposts itself only while playing, so polling stops by itself
					// after a pause or stop. refreshControls and the Playing broadcast start it
					// again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. It returns listening_to filled with the title, any
	 * details in brackets and, for remote tracks, the address.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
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
				// Appends any artist, album and year in brackets after the title.
				if (hasArtist || hasAlbum || hasYear)
				{
					// Worked cases: title "Song", artist "A", year "2001" gives "Song (A, 2001)";
					// album "B" alone gives "Song (B)"; year alone gives "Song (2001)".
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote tracks get a space and their address after the title, for example "Song
				// (A) " followed by the uri.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// With no title, the address alone is used. With neither, the format string is
				// filled with an empty string.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a ringtone, notification or alarm sound once storage write access is granted, asking
	 * for it first if needed. The request code and position are stored before any dialog, because
	 * the permission result arrives later in another callback.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		this.permissionRequestCode = requestCode;
		this.pendingPosition = position;
		// Storage access is needed before the ringtone service can write.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// The stored request code is reused, so onRequestPermissionsResult knows
						// which sound type was asked for.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio427223.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, permissionRequestCode);
							return;

						// Declining clears the pending request so a later result is not acted on.
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingPosition = -1;
							return;

						default:
							permissionRequestCode = -1;
							pendingPosition = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			// Without a rationale, the system dialog is asked directly. Its answer comes to
			// onRequestPermissionsResult with the same request code and uses the stored
			// pendingPosition.
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, requestCode);
			return;
		}
		// With the permission already held, the menu group becomes the sound type that setRingtone
		// and getTypeName expect: 1 stays 1 (ringtone), 2 stays 2 (notification), 3 becomes 4
		// (alarm).
		switch (requestCode)
		{
		case 1:
			setRingtone(position, 1);
			break;

		case 2:
			setRingtone(position, 2);
			break;

		case 3:
			setRingtone(position, 4);
			break;

		default:
			break;
		}
		// The pending request is cleared so a later permission result does not run it a second
		// time.
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. maxAge is passed in milliseconds,
	 * and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427223.PlaylistManager.action.LOAD", null, this, Audio427223_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427223_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info dialog fields for a live stream. Artist, album and year are cleared because
	 * stream metadata does not carry them.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		String shoutcast;
		// ShoutcastInfo.empty() is matched by reference, so only the exact empty object counts as
		// having no stream details.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A current song title is placed under the track title after one blank line. Without a
			// song title, the track title is used alone.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
					: item.title;
			// Gives five lines joined by the line separator, with no separator after the last:
			// online or offline (any non-zero status counts as online), current and unique
			// listeners, peak, maximum, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastInfo.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a stream lookup callback. The task fields are cleared at once, and all dialog
	 * work is posted to the UI thread handler.
	 */
	void postTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		resetTrackInfoFields();
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Order matters: the progress dialog is removed, the fields are filled and the
					// scroll is reset before showDialog(2) runs onPrepareDialog, which reads those
					// fields.
					removeDialog(3);
					fillTrackInfo(item, shoutcastInfo);
					setTrackInfoDialogText();
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
	// pending track is saved.
	void resetTrackInfoFields()
	{
		// This marks the lookup as over, as described above.
		trackInfoTask = null;
		pendingItem = null;
	}

	// New info starts at the top of the info dialog.
	void setTrackInfoDialogText()
	{
		// New info starts at the top of the dialog, as noted.
		trackInfoScrollY = 0;
	}

	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	void prepareTrackInfoDialog()
	{
		// The cached dialog 2 is dropped, as noted.
		removeDialog(2);
	}

	/**
	 * Shows the shuffle button as active or inactive. A mode other than SEQUENTIAL or SHUFFLE is
	 * drawn as inactive.
	 */
	private void updateShuffleIcon(PlaylistMode playlistMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (playlistMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			// Shuffle keeps the drawable already set and changes only the tint to the active
			// colour.
			case SHUFFLE:
				color = activeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
	 * icon, stores the mode and shows an optional message.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE)
			{
				// This screen's playlist is shuffled first, so the service's playlist below can be
				// compared with the new order.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			// The service's playlist is reshuffled only when its order differs from this screen's,
			// so when both hold the same order, shuffling once is enough and they stay in step.
			// With no playlist here, it is always reshuffled.
			if (playlistMode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// The enum name is stored under "PLAYLIST_MODE", and getShuffleMode turns it back
				// with valueOf.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Chooses the repeat drawable and tint for each mode. ONE_TRACK uses the repeat-one drawable,
	 * and both ONE_TRACK and ALL_TRACKS use the active colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, updates the icon and stores the mode
	 * name under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Uses one click listener for both buttons, so that listener tells OK and Cancel apart by the
	 * which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and while the service holds this playlist.
	 * Otherwise the play button shows. The views are looked up on first use and kept.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
	 * checks the cache service's path for the file on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getCachedPath(fileName)).exists();
	}

	/**
	 * Returns true for a non-null address that differs from lastHtml. onPrepareDialog uses it to
	 * decide whether stream metadata must be fetched.
	 */
	private boolean isNewHtml(String s)
	{
		return s != null && !s.equals(lastHtml);
	}

	/**
	 * Asks the user to allow this app to change system settings before a ringtone is set. The
	 * stored code and position are replayed by onActivityResult once access is granted.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		this.permissionRequestCode = requestCode;
		this.pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingPosition = -1;
					return;

				// The positive button opens the system write-settings screen for this package with
				// request code 50. Pending state is kept until onActivityResult sees that code.
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
					startActivityForResult(intent, 50);
					return;

				default:
					permissionRequestCode = -1;
					pendingPosition = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service and carries over the track the
	 * service is on.
	 */
	private void attachPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist equals this screen's old one, the index is not
				// recalculated. When it is a different playlist altogether, the method returns and
				// leaves the service alone.
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only when the item there matches the
					// service's current item. Otherwise the current item is searched by identity
					// and then by address. Example: the service plays a track stored at index 3 of
					// its copy and the new list has that uri at index 5, so the new playlist's
					// current index becomes 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so the list can mark the
				// current row.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reuses one Toast, so quick messages replace each other instead of queuing. Null or empty
	 * text shows nothing.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Tints the controls to match the toolbar. -1 means the active colour comes from the toolbar
	 * theme's text colour.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// If no toolbar theme is found, activeColor keeps its earlier value.
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// The inactive colour is the theme's secondary text colour relative to activeColor.
			// Without a theme it equals activeColor.
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour. updateShuffleIcon and updateRepeatIcon
		// apply the active colour when a mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the item is not a live stream and, for a ringtone (type 1) only, that the
	 * device has telephony. It then hands the item, folder and type to SetRingtoneService. Each
	 * failure shows its own long toast.
	 */
	private void setRingtone(int position, int type)
	{
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item;
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}
			else
			{
				item = null;
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	/**
	 * Makes index the current track, gives the playlist to the service and starts playback with
	 * that index. Nothing is sent unless the adapter has an item at that index and the service is
	 * bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set before the checks below, so even when nothing plays, the playlist's
			// current track moves.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next refreshControls replace the title with
			// the service's now-playing text.
			titleView = null;
			// If the connection was lost, binding again lets onServiceConnected refresh the
			// controls. Otherwise they are refreshed here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Names a sound type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
	 * value throws IllegalArgumentException, so callers pass only these three.
	 */
	private String getTypeName(int type)
	{
		int resId;
		switch (type)
		{
		case 1:
			resId = R.string.ringtone;
			break;

		case 2:
			resId = R.string.notification_sound;
			break;

		case 4:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Records the text in statusText before showing it, so the text survives a restart and can be
	 * compared even when the view is missing.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays and save the
	 * result to the same file that loading reads.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427223_PlaylistManager.class);
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		playlistBuilder.key = "Audio427223/playlist_856600_679314_427223";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The builder's playlist is handed to the manager before the service starts, so the
		// manager expands that playlist with this screen's key and modes.
		Audio427223_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427223_track_files);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427223_track_titles);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427223_track_descriptions);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427223_track_types);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427223_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist in the list, scrolls to the saved row and starts any pending
	 * playback.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once and only gets a new playlist later, so rows are not
			// rebuilt from scratch.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427223));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// The row saved by savePosition is restored, and 0 is used when nothing was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, since && binds tighter than ||. Example: autoPlayTrack 2 while the
				// service plays another playlist starts nothing, yet the index is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!startPlaybackPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes are kept in this named preferences file, apart from the activity's
	 * own preferences that savePosition uses.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, with OFF when nothing is stored. valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
	 * to the playlist and the service apply only when there are no preferences.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAppPrefs();
		RepeatMode repeatMode;
		if (preferences != null)
		{
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Reads the stored shuffle mode in the same way, with SEQUENTIAL when nothing is stored.
	 */
	private PlaylistMode getShuffleMode()
	{
		SharedPreferences preferences = getAppPrefs();
		PlaylistMode playlistMode;
		if (preferences != null)
		{
			playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		else
		{
			playlistMode = null;
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getPlaylistMode();
			}
			playlistMode = PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, and, with a
	 * playlist, its player state and current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen. Button, seek
	 * and broadcast handling depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * System settings can be written without asking before API 23. From API 23 the user must have
	 * granted it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Phone type 0 (PHONE_TYPE_NONE) means
	 * no telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view as a spinner. Without the menu yet, it sets
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Sets the seek bar and the time label back to the start after playback stops.
	 */
	private void resetSeekBarForStop()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * progressPending is cleared either way, so a stopped refresh is not started again when the
	 * menu is rebuilt.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Rebuilds the control bar from the service's state. It is enabled only while the service
	 * holds this playlist, and otherwise reset to "no track".
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Before the player is prepared, the duration and position are unknown, so only
				// the progress is zeroed.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the title view
					// is not cached yet or the title is unset or "no track". This keeps an error
					// or blanked title otherwise.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime;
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
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// This starts the one-second polling loop, which stops by itself when playback
					// stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist.
						// The label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			// The list is redrawn so no row stays marked as playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the playlist manager and asks it to write the same file that
	 * loading reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427223.PlaylistManager.action.SAVE", null, this, Audio427223_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427223_playlist.json");
		Audio427223_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * The blink stops only when the time label has been found, and the label is left visible.
	 */
	private void resetBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a row that no longer has a position, are ignored. Otherwise the
	 * tapped track plays.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id carries the action and the item id carries the row
	 * position, and onContextItemSelected reads both.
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
				// Group 6 opens track info and is offered only for a row that has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Play, pause, stop and rewind are always offered. onContextItemSelected acts on pause
			// and stop only for the row that is playing.
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			// The cache entries appear only for tracks that can be downloaded.
			if (item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				// Groups 11 to 13 and 19 are download-and-play, download, cancel download and
				// delete.
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio427223_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent screens are listed in a string array resource.
	 */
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
	 * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
	 * If access was granted and a request is pending, the storage permission step runs next.
	 * Otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingPosition != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingPosition);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop go to the service as intents, and prev
	 * and next work without the service when it is on another playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Playback resumes at the playlist's current index, or at 0 with no playlist.
				intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, it moves to the previous track. Otherwise
			// only this playlist's cursor moves back and the list is redrawn, with no playback
			// started.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes, using the stored mode as the current one.
			if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then one track, then all tracks, then back to OFF, showing a toast at
			// each step.
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs a row context menu action. The item id is the row position. Every handled path returns
	 * true, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				Intent intent = null;
				boolean changed = false;
				// A break out of this labelled switch ends at the final return true, so failed
				// download, pause, stop, rewind and delete attempts still count as handled.
				menuSwitch:
				switch (groupId)
				{
				case 1:
					if (ringtoneEnabled)
					{
						// On API 23 and above without write-settings access, that is asked for
						// first. onActivityResult then continues with the storage permission step.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, itemId);
							return true;
						}
						requestWriteSettings(1, itemId);
						return true;
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, itemId);
							return true;
						}
						requestWriteSettings(2, itemId);
						return true;
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, itemId);
							return true;
						}
						requestWriteSettings(3, itemId);
						return true;
					}
					break;

				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null)
							{
								String text = getListeningText(selected);
								// With no text for the track, the share text falls back to
								// listening_to filled with the app label.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppColors.getLabel(this, accentColor))
										: text;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;

				default:
					switch (groupId)
					{
					case 11:
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
							{
								// Each PendingIntent gets its own request code from IdGenerator,
								// so one download's play or reload intent does not replace
								// another's.
								int requestId = IdGenerator.next();
								Playlist selectedPlaylist = playlist;
								String title = selected.title;
								// The play intent names the track, playlist id and manager prefix.
								// It is handed to the cache service to send once the download
								// finishes, so playback starts from the cached file.
								Intent playIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
								if (selectedPlaylist != null)
								{
									playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", selectedPlaylist.id);
								}
								playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX", Audio427223_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
								}
								// A PendingIntent that loads the saved playlist file travels with
								// the play intent, under the PLAYLIST_LOAD_INTENT extra.
								Intent loadIntent = Audio427223_PlaylistManager.loadIntent(this, "Audio427223_playlist.json");
								playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
								if (service != null)
								{
									if (cacheService != null)
									{
										// A plain break leaves only the inner switch, so the code
										// below still runs and the method returns true.
										cacheService.download(selected.uri, false, true, service);
										break;
									}
									// Without a bound cache service, the same request goes as a
									// DOWNLOAD intent with AUTOPLAY set and the play intent
									// attached.
									Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", service);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuSwitch;

					case 12:
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.enqueueDownload(selected.uri);
									return true;
								}
								// Downloading without playing is queued directly when the service
								// is bound, and otherwise sent as a DOWNLOAD intent with AUTOPLAY
								// false.
								Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuSwitch;

					case 13:
						if (playlist != null && cacheService != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null)
							{
								cacheService.cancelDownload(selected.uri);
								return true;
							}
						}
						break menuSwitch;

					case 14:
					// Groups 14 and 15 both play the row.
					case 15:
						playTrack(itemId);
						break;

					case 16:
						// Pause applies only to the row that is the current track of the service's
						// playlist. Other rows fall through as handled without effect.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;

					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;

					case 18:
						if (audioService != null && playlist != null)
						{
							// On the playing row, rewinding seeks the player to 0 and clears the
							// stored cache progress. On another row only the stored progress is
							// cleared, which needs the cache service. The list is redrawn when
							// anything changed.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setCacheProgress(playlist.getUri(itemId), 0);
								}
								changed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setCacheProgress(playlist.getUri(itemId), 0);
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
						break menuSwitch;

					case 19:
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteFile(selected.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", selected.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuSwitch;

					default:
						return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			else if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					selected.type.isLiveStream();
					pendingItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen: it inflates the control bar, wires the buttons, restores saved state,
	 * reads the auto-play extra and decides how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio427223_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares, which
			// onToolbarSwatchReady looks up as music_controls.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppColors.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null)
		{
			// A running lookup (a saved pendingItem) counts as showing track info, so the playlist
			// load below does not use the usual maximum age.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// If the manager is already loading or expanding, no new request is made, and its
		// broadcast supplies the playlist later.
		if (!Audio427223_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio427223_track_types, R.array.Audio427223_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// An info dialog shown or being restored passes a maximum age of 0. Otherwise a
				// saved playlist up to 86400000 ms (24 hours) old is accepted.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that needs no expanding is built straight from the resource arrays
				// and shown at once.
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlistBuilder.key = "Audio427223/playlist_856600_679314_427223";
				PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio427223_track_files,
						R.array.Audio427223_track_titles, R.array.Audio427223_track_descriptions,
						R.array.Audio427223_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (bundle == null)
			{
				// Only a fresh start needs the flags recomputed, since a restart restored them
				// from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427223_track_types, R.array.Audio427223_track_files);
			}
			if (Audio427223_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track details. Both OK and cancel clear showingTrackInfo so the dialog is not
	 * restored. Dialog 3 is the progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling aborts only a running task. With no task, the dialog is left to
					// the code that shows the result.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows share as an action (2 is SHOW_AS_ACTION_ALWAYS) or removes it. It keeps the refresh
	 * item only when needRefresh is set and applies any progress requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(2);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup so its callback does not update this destroyed activity, and drops
	 * the references to the item and the service.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position before expanding, so
	 * refreshPlaylistAdapter can scroll back to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.share)
		{
			String text = "";
			// A prepared player shares its now-playing text, unless that text is "no track", plus
			// the address of a remote item. Otherwise the playlist's current track is described
			// with getListeningText.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = getListeningText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppColors.getLabel(this, accentColor))
					: text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and player state are written whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retaining = false;
	}

	/**
	 * For dialog 2, fills each section (heading, divider, text) only when its field is non-empty.
	 * For dialog 3, starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows track_has_no_title rather than a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable, after the dialog has laid
						// out its text. The method returns here, since description is the last
						// section.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = this.pendingItem;
			if (item != null)
			{
				// A live stream is fetched again only when its address differs from lastHtml.
				// Otherwise the info dialog opens with empty stream details.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.pendingItem = item;
						MetadataResultListener callback = new MetadataResultListener(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {
							item.uri
						});
						return;
					}
					postTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoDialogListener callback = new TrackInfoDialogListener(this, item);
				// Assets are opened through the asset manager. A playlist folder is placed in
				// front of the name, so folder "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the task fields are cleared and a task
						// built with the item is posted to the handler instead of a lookup.
						e.printStackTrace();
						resetTrackInfoFields();
						if (handler != null)
						{
							handler.post(new ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Any other item is looked up by its address in a LocalInfoTask.
				LocalInfoTask localInfoTask = new LocalInfoTask(callback);
				trackInfoTask = localInfoTask;
				localInfoTask.execute(new String[] {
					item.uri
				});
				return;
			}
			if (handler != null)
			{
				// No item to look up. The progress dialog is removed through the handler rather
				// than inside its own prepare call, with the error toast.
				handler.post(new TrackInfoFailureTask(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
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
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request for a sound type (group 3 becomes alarm type 4).
	 * grantResults can be empty when the request was interrupted, which counts as denied. The
	 * pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(pendingPosition, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(pendingPosition, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(pendingPosition, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * For expandable playlists only: a playlist left expanded but unsaved is expanded again, and a
	 * saved one is reloaded if no older than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio427223_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with retained state. onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is stored only while a lookup runs, so a restart can show the progress dialog
	 * again. The scroll position is read from the live dialog view just before saving.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a binding exists or is in progress, binds the cache service,
	 * registers the three local receivers once each and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action with player type 0 is used for binding.
			Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers and forgets the
	 * cached views so the next start finds them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio427223_PlaylistManager.isSavingOrExpanding(this))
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
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// Stopping the spinner also clears progressPending, so it will not restart on the next
		// menu build.
		stopRefreshProgress();
	}

	/**
	 * Colours the control bar with the toolbar's swatch when one is given (-1 means none), then
	 * tints the controls with the title colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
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
			if (!"com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen updates: a loaded or expanded playlist
	 * replaces the current one, a missing saved playlist triggers an expand, and an expand error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded)
			{
				// The service gets the new playlist directly only when it exists and holds no
				// playlist or the same playlist as the old one here. A service busy with another
				// playlist keeps it.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				// The stored modes are read before the playlist is replaced and are applied to the
				// loaded playlist, so a saved file cannot override the user's current choice.
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio427223_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					attachPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back at once through savePlaylist.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						startBlink();
					}
				}
				return;
			}
			if ("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			// Same handling as a load, except that nothing is saved here because the expand
			// request already asks the manager to save. The spinner stops afterwards.
			if ("com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist expandedPlaylist = Audio427223_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					attachPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts are examined, and of their statuses only ERROR_EXPANDING
			// changes the screen, by stopping the spinner.
			if (!"com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.aldaria.lapoenya.Audio427223.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshProgress();
						return;

					default:
						return;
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
	 * Updates the control bar from playback broadcasts. All are ignored while the service is not
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(state))
				{
				// Preparing shows the pause button and resets the time to zero before any position
				// is known.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBarForStop();
					updatePlayPauseButtons(false);
					resetBlink();
					// The title is blanked after a stop unless it already reads "no track".
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// refreshControls restarts the one-second position polling for the new
					// playback.
					refreshControls();
					updatePlayPauseButtons(true);
					resetBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				default:
					break;
				}
				// Every state change redraws the list so the current row shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			// An empty text becomes "no track". While stopped, a non-empty text is blanked unless
			// the title already reads "no track", so a stop does not bring back an old title.
			if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only ERROR broadcasts reach this point with an effect: their message replaces the
			// track title.
			if (!"com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)
					&& "com.aldaria.lapoenya.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reads the activity's playlist and services directly from the background thread.
		 */
		Audio427223 activity;

		private CacheSyncTask(Audio427223 activity)
		{
			this.activity = activity;
		}

		/**
		 * Goes through every playlist item until cancelled and returns whether any cache state
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					// When the service plays another playlist, the current item is compared
					// against AudioItem.empty() instead of the service's item.
					boolean playingThis = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// A pinned item stays pinned only while caching is enabled and its
								// file exists. A downloaded item that is not pinned is pinned when
								// the file exists, and otherwise set back to NONE.
								if (cacheItem.pinned)
								{
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										cacheService.setItemPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										cacheService.setItemPinned(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// With auto download on, queued items that can be cached are
								// enqueued again. Items marked PLAYING or STREAMING that are not
								// the service's current track of this playlist become STOPPED.
								if (autoDownload && cacheState == CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									cacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the playing playlist is marked STREAMING,
							// PLAYING or PAUSED from the player. For any other player state it is
							// left as it was.
							if (playingThis && isCurrent)
							{
								AudioCacheService service;
								CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										service = cacheService;
										newState = CacheState.STREAMING;
									}
									else
									{
										service = cacheService;
										newState = CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									service = cacheService;
									newState = CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the pinned and downloaded rules run. changed
					// is set for every item whose pin or state was touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									cacheService.setItemPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										cacheService.setItemPinned(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheState.NONE);
									}
								}
								changed = true;
							}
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
		 * Redraws the list only when the sync finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
