/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle, repeat
 * and a seek bar. Playback runs through a bound AudioService and track downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when those
 * arrays describe an expandable list, loaded or expanded by the Audio427222_PlaylistManager
 * service; its result comes back as a local broadcast that replaces the playlist field and is
 * shared with the player. Both services are bound and three local broadcast receivers registered
 * in onStart, then released in onStop, so service calls first check for null. Shuffle and repeat
 * modes live in shared preferences and are pushed to both this screen's playlist and the service's
 * copy, while a per-track context menu sets sounds through a permission chain, shares text, caches
 * files and fetches track info through async tasks and two dialogs.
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
import android.content.res.AssetManager;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item click and
 * context menu listener, so taps on rows and buttons all land in the handlers below.
 */
public class Audio427222 
	extends AndromoActivity
    implements View.OnClickListener,
    		PlaylistAdapter.ItemClickListener,
    		PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabledDefault = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen is
	 * reachable under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /* Instance variables */
	private String statusText;

	/**
	 * Each receiver field is null exactly when its receiver is not registered: onStart registers
	 * only into a null field, and onStop unregisters and clears it, so a second onStart cannot
	 * register twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set when the AudioService connection comes up and cleared in onDestroy;
	 * onServiceDisconnected leaves it set. Every use checks for null, since taps and broadcasts
	 * can arrive before the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects and cleared in onStop. While it is null, the download
	 * and delete menu actions start AudioCacheService with an intent instead of calling it, and
	 * cancelling a download does nothing.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Obtained in onCreate before onStart registers the receivers; all three receivers use it, so
	 * the broadcasts they get stay inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Root of the track info dialog, inflated when that dialog is first created; onPrepareDialog
	 * fills its rows and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved with the instance state and reapplied after
	 * the dialog is prepared; updateTrackInfoViews sets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings hold what the info dialog shows and are kept in the saved bundle
	 * across rotation; a null or empty artist, album, year, Shoutcast or description string hides
	 * that section together with its heading and line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up. The Track info menu action sets it before showing the
	 * progress dialog, onPrepareDialog reads it to pick the lookup, and hideTrackInfoProgress or a
	 * cancel clears it; it is saved as a parcelable when set.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewTrackInfo; when they match, the metadata fetch is
	 * skipped and empty info is shown. Volatile so a value written on another thread is seen here;
	 * it is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Looked up in onCreate without a null check, so the layout must hold R.id.recycler; many
	 * handlers call getAdapter on it directly.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only while refreshNeeded was true when the menu was built;
	 * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when progress was requested before the refresh item existed; onCreateOptionsMenu then
	 * shows it, and it is saved with the instance state so the request survives rotation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean refreshNeeded;

	/**
	 * Whether the resource arrays describe a playlist the manager service must load or expand; it
	 * decides whether onRestart resyncs and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot flag: when true, the first track plays once the service connects or the adapter is
	 * refreshed with a stopped service, and each of those paths clears it. onCreate starts it as
	 * false.
	 */
	private boolean autoPlayFirst;

    /**
     * True while the track info dialog is shown; its OK and cancel handlers clear it. On restore
     * it makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;

    /**
     * View fields are found lazily on first use; onStop clears trackTitleView and seekBar so the
     * next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Display rotation at creation; -1 until onCreate reads it, and it stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The service
     * connection or refreshPlaylistAdapter, whichever first runs with both a playlist and a
     * service, consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
	/**
	 * These four flags gate both the context menu entries and the handlers behind them; all start
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Active and inactive control tints; applyThemeColors replaces these starting values from the
	 * toolbar theme or the swatch text color.
	 */
	private int tintColor = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * Background color from the toolbar swatch, applied to the music controls bar.
	 */
	private int swatchColor;

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; bindPending marks a
	 * bind that was requested and not yet released, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Created on the main thread along with the activity, so posted runnables run on the UI
	 * thread; track info results are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * A row tap: a negative position is ignored, and any other position becomes the current index
	 * and playTrackAt starts it.
	 */
	@Override
	public void onItemClick(final int caller) {
		if (caller < 0) {
			return;
		}
		playTrackAt(caller);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each menu item's id is the playlist position. Its group id selects the action in
		// onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
		// 11 to 19 the play and cache entries.
		if (playlist != null) {
			// An invalid position leaves the menu without entries.
			if (playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// isPhoneCapable drops the Ringtone entry only on a device that reports no phone
				// type.
				if (ringtoneEnabled && isPhoneCapable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// These four always appear for a valid position; the pause and stop handlers then
				// act only when the service is on this playlist and this track.
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				// The cache entries appear only for tracks that can be downloaded.
				if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent intent) {
		// The Write Settings screen started by requestWriteSettingsPermission returns here; the
		// permission is checked again with canWriteSettings instead of relying on resultCode, and
		// the storage step follows only while a request is still pending.
		switch (requestCode) {
			case WRITE_SETTINGS_TO_SAVE_RINGTONE_REQUEST: {
				if (canWriteSettings()) {
					// User granted permission to write to settings. Now we need to see if
					// we have permission to write to storage.
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						// Both pending values must still be set for the storage step to run.
						requestStoragePermissionThenSet(pendingRequestType, pendingItemIndex);
					}
				} else {
					// The user canceled granting permission. Nothing to do.
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		// Every request code, handled here or not, also reaches the base class.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes taps on the transport and mode buttons by view id. Play, pause and stop do nothing
	 * until the service is bound; previous and next move the service when it plays this playlist
	 * and otherwise only move this list's cursor; shuffle and repeat cycle the saved mode.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play action, with retryCount
					// reset, so play starts the list on screen at its current index, or at index 0
					// when there is no list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(),
													 null,
													 this,
													 audioService.getClass());
					intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing another list, or none, previous only moves this
				// playlist's cursor and redraws the rows; nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved preference, not the playlist field: SEQUENTIAL goes
				// to SHUFFLE, and SHUFFLE or any other stored mode goes to SEQUENTIAL.
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									  getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									  getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
									  getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist position and the group id picks the action, as set in
	 * onCreateItemContextMenu. Handled groups return true even when a check skipped the action;
	 * unknown groups and an id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {	// Ringtone
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm share one chain: write-settings permission
					// first, then storage permission, then SetRingtoneService. The request type
					// and row are carried in the pending fields across the settings screen and the
					// permission prompt.
					if (canWriteSettings()) {
						// We have already been granted permission to write settings. Now check
						// for storage permission.
						requestStoragePermissionThenSet(RINGTONE_REQUEST, index);
					} else {
						// Get permission to write settings, then request storage permission.
						requestWriteSettingsPermission(RINGTONE_REQUEST, index);
					}
				}
				break;
			}
			case 2: {	// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						// We have already been granted permission to write settings. Now check
						// for storage permission.
						requestStoragePermissionThenSet(NOTIFICATION_SOUND_REQUEST, index);
					} else {
						// Get permission to write settings, then request storage permission.
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, index);
					}
				}
				break;
			}
			case 3: {	// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						// We have already been granted permission to write settings. Now check
						// for storage permission.
						requestStoragePermissionThenSet(ALARM_SOUND_REQUEST, index);
					} else {
						// Get permission to write settings, then request storage permission.
						requestWriteSettingsPermission(ALARM_SOUND_REQUEST, index);
					}
				}
				break;
			}
			case 4: {	// Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The share text describes the tapped item, not the one playing; an
							// empty description falls back to listening_to filled with
							// AppColors.getLabel for the accent color.
							String text = buildTrackDescription(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
												 AppColors.getLabel(this,
																 accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
					// Sends the text as plain-text ACTION_SEND; nothing is sent when the item or
					// the playlist was missing.
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {	// Track info
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.type.isLiveStream();
						// Only the item is stored here; showDialog calls onPrepareDialog for
						// DIALOG_GET_TRACK_INFO, which starts the lookup for it.
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}
			case 11: {	// Cache with autoplay
				if (playlist == null) {
					break;
				}
				final AudioItem item2 = playlist.getItem(index);
				if (item2 == null) {
					break;
				}
				// Download with autoplay applies only to cacheable, non-live items; other items
				// fall through without a message.
				if (item2.isCacheable()
						&& !item2.type.isLiveStream()) {
					// A fresh request code per PendingIntent: with flags 0, getService returns an
					// existing PendingIntent for an equal intent and request code, and extras do
					// not count toward equality, so a reused code would keep an older track index.
					final int requestCode = IdGenerator.next();
					Playlist savedVersion = playlist;
					String itemTitle = item2.title;
					// Intent that starts AudioService
					Intent serviceIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY",
													  null,
													  this,
													  AudioService.class);
					// Besides the index, the play intent names the playlist by id and manager
					// prefix and carries a PendingIntent that loads Audio427222_playlist.json, so
					// the playlist can be reloaded from its saved file.
					serviceIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX",
										   index);
					serviceIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE",
										   0);
					if (savedVersion != null) {
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID",
											   savedVersion.id);
					}
					serviceIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
											Audio427222_PlaylistManager.getPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.TITLE",
											   itemTitle);
					}
					Intent loadIntent = Audio427222_PlaylistManager
							.buildLoadIntent(this, "Audio427222_playlist.json");
					PendingIntent loadIntentPI = PendingIntent.getService(this,
																		  IdGenerator.next(),
																		  loadIntent,
																		  0);
					serviceIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
										   loadIntentPI);
					// PendingIntent that starts AudioService
					final PendingIntent pendingIntent = PendingIntent
							.getService(this,
										requestCode,
										serviceIntent,
										0);
					// If that intent couldn't be retrieved, display an error.
					if (pendingIntent == null) {
						// Only a failed getService stops the action here, with an error toast.
						Toast.makeText(this,
									   R.string.error_unable_to_start_audio_service,
									   Toast.LENGTH_LONG).show();
						break;
					}
					// A bound cache service takes the PendingIntent directly; otherwise the same
					// request goes through a DOWNLOAD intent with AUTOPLAY true and the
					// PendingIntent as AUTOPLAY_INTENT.
					if (audioCacheService != null) {
						audioCacheService.download(item2.uri,
														  false,
														  true,
														  pendingIntent);
					}
					else {
						// Intent to cache the item and automatically play it when it is ready
						serviceIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI",
											   item2.uri);
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY",
											   true);
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT",
											   pendingIntent);
						startService(serviceIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case 12: {	// Cache without autoplay
				if (playlist == null) {
					break;
				}
				final AudioItem item2 = playlist.getItem(index);
				if (item2 == null) {
					break;
				}
				if (item2.isCacheable()
						&& !item2.type.isLiveStream()) {
					// Queued without autoplay; the unbound fallback sends AUTOPLAY false and no
					// play intent.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(item2.uri);
					}
					else {
						// Intent to cache the item but do not play it automatically,
						// since audioCacheService is not available right now
						Intent serviceIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
														  null,
														  getApplicationContext(),
														  AudioCacheService.class);
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI",
											   item2.uri);
						serviceIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY",
											   false);
						startService(serviceIntent);
					}
				}
				break;
			}
			case 13: {	// Cancel caching
				// Cancelling needs the bound cache service; with none bound the tap does nothing.
				if (playlist == null || audioCacheService == null) {
					break;
				}
				final AudioItem item2 = playlist.getItem(index);
				if (item2 == null) {
					break;
				}
				audioCacheService.cancelDownload(item2.uri);
				break;
			}
			// Play and Queue share one action: both make the track current and play it.
			case 14:	// Play
			case 15: {	// Queue
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {	// Pause
				// Pausing or stopping a row that is not the service's current track, or while the
				// service holds another list, is ignored.
				if (audioService == null
						|| playlist == null
						|| !playlist.isSamePlaylist(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(index)) {
					break;
				}
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				final Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svcIntent);
				break;
			}
			case 17: {	// Stop
				if (audioService == null
						|| playlist == null
						|| !playlist.isSamePlaylist(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(index)) {
					break;
				}
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				final Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svcIntent);
				break;
			}
			case 18: {	// Reset position
				// Rewind resets more than the player: for the current track it seeks to 0 and
				// zeroes the cached progress, for any other track it only zeroes the cached
				// progress, and only a change triggers a redraw. With no cache service and a
				// non-current track nothing changes.
				if (audioService == null || playlist == null) {
					break;
				}
				boolean positionReset = false;
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioServicePlaylist)
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setCacheProgress(playlist.getUri(index), 0);
					}
					positionReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCacheProgress(playlist.getUri(index), 0);
					positionReset = true;
				}
				if (positionReset) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {	// Remove from cache
				if (playlist == null) {
					break;
				}
				final AudioItem item2 = playlist.getItem(index);
				if (item2 == null) {
					break;
				}
				// A bound service deletes at once; otherwise a DELETE intent carries the uri to
				// it.
				if (audioCacheService != null) {
					audioCacheService.deleteFile(item2.uri);
				}
				else {
					// Intent to clear the item from the cache,
					// since audioCacheService is not available right now
					Intent serviceIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE",
													  null,
													  getApplicationContext(),
													  AudioCacheService.class);
					serviceIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI",
										   item2.uri);
					startService(serviceIntent);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Builds the UI, restores dialog and progress state from the bundle, then gets a playlist:
	 * built from resources at once, or requested from the manager service, whose answer comes back
	 * as a broadcast to the receiver registered in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio427222_activity_title);

		// The controls layout is inflated into the stub; View.NO_ID keeps the id given on the
		// inflated layout's root rather than overriding it, and a null inflation hides the stub.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes do not alter the list's own size, which setHasFixedSize lets
		// RecyclerView assume.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; a value already set is kept.
		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		// A shown info dialog or a pending lookup counts as getting track info, which below sets
		// the load's age limit to 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Get the current status string
			statusText = savedInstanceState.getString("StatusText");
			// If it's not null, display it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Progress and refresh flags come back so onCreateOptionsMenu can rebuild the refresh
			// item and replay its progress.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get first track to play
        final Intent intent = getIntent();
        if (intent != null) {
	        // The track to play is kept for the service connection or refreshPlaylistAdapter to
	        // consume.
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
        }
        // Mark that we have not yet played the track to play
        autoPlayFirst = false;

		// When the manager is idle the playlist is started here. An expandable list is loaded with
		// an age limit of 86400000 ms, which is 24 * 60 * 60 * 1000, one day, or 0 when track info
		// was open; a fixed list is built from the four resource arrays and shown at once.
		if (!Audio427222_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
													   R.array.Audio427222_track_types,
													   R.array.Audio427222_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;	// Playlist will need updating
				long maxAgeMillis;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L;
				}
				else {
					// One day
					maxAgeMillis = 86400000L;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio427222/playlist_856600_679314_427222";
				final Playlist.PlaylistBuilder loaded = builder.addTracks(this,
						R.array.Audio427222_track_files,
						R.array.Audio427222_track_titles,
						R.array.Audio427222_track_descriptions,
						R.array.Audio427222_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from preferences, not from any earlier playlist.
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Just in case the PLAYLIST_EXPANDED broadcast has already been sent
			if (savedInstanceState == null) {
				// With the manager already busy, the result arrives only as a broadcast, so the
				// expandable flag and refresh item are set up here when there is no saved state to
				// supply them.
				playlistExpandable = Playlist.isExpandable(this,
														   R.array.Audio427222_track_types,
														   R.array.Audio427222_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Only an expansion in progress shows the refresh progress; a plain load does not.
			if (Audio427222_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs once each; onPrepareDialog refills them on every showDialog,
	 * and removeDialog forces a rebuild.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder;
		Dialog dialog = null;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				builder = new AlertDialog.Builder(this);
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent and kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach the rows.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(final DialogInterface dialog, final int which) {
							   // Closing by OK or by cancel clears the flag, so a later save and
							   // restore does not treat the dialog as shown.
							   showingTrackInfo = false;
						   }
					   })
					   .setOnCancelListener(new DialogInterface.OnCancelListener() {
						   @Override
						   public void onCancel(final DialogInterface dialog) {
							   showingTrackInfo = false;
						   }
					   })
					   .create();
				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				final ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling stops the lookup with interruption and removes the dialog so the next
				// showDialog creates a fresh one; with no task running the cancel leaves the
				// pending item as is.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = pdialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon when sharing is on, and
		// dropped from the menu otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh is needed; a progress request made before
		// the menu existed is replayed now.
		if (refreshNeeded) {
			// Get the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If progress was starting before, show it
			if (progressRunning) {
				showRefreshProgress();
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
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so it no longer runs for this instance; the service reference is
		// dropped here, while unbinding happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		String message;
		boolean rval = false;
		Playlist.RepeatMode repeatMode;
		Playlist.PlaylistMode shuffleMode;
		String text;

		switch (item.getItemId()) {
			// This entry shows the no-current-track toast in every case.
			case R.id.goto_current_track: {
				Toast.makeText(this,
							   R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
				rval = true;
				break;
			}
			// Scroll position and current track are saved before the expansion replaces the
			// playlist.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				rval = true;
				break;
			}
			// Repeat items count as handled only when a playlist exists; without one the mode is
			// not changed and the item goes to the base class.
			case R.id.repeat_mode_off: {
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					rval = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					rval = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					rval = true;
				}
				break;
			}
			// Sharing prefers what the service is playing: the now-playing text, unless empty or
			// the no_track string, plus the uri of a remote item. Example: text "Song" and a
			// remote uri give listening_to with "Song", then a space and the uri. Otherwise the
			// current playlist item is described, and an empty result falls back to listening_to
			// with AppColors.getLabel.
			case R.id.share: {
				text = "";
				if (audioService != null && audioService.isPlaying()) {
					message = audioService.getNowPlayingText();
					if (message != null && message.length() > 0
							&& !message.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, message);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					text = buildTrackDescription(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
									 AppColors.getLabel(this,
													 accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				rval = true;
				break;
			}
			// The shuffle items leave rval false, so the base class also sees them after the mode
			// is set.
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.PlaylistMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// Stop reports handled even when no service is bound.
			case R.id.stop: {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				rval = true;
				break;
			}
		}

		if (!rval) {
			rval = super.onOptionsItemSelected(item);
		}
		return rval;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll row, player state and current track go to preferences on each pause, so
		// refreshPlaylistAdapter can scroll back later.
		savePlaylistState();
		// Cleared here, after onRetainCustomNonConfigurationInstance may have set it.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each of the five sections is shown with its heading and line when its string has
			// text and hidden with them otherwise; the title row always shows, using
			// track_has_no_title when empty.
			case DIALOG_SHOW_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View divider = trackInfoView.findViewById(R.id.artist_heading);
					View divider2 = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.album_heading);
					divider2 = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.year_heading);
					divider2 = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.description_heading);
					divider2 = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scroll = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted because the text has not been laid out yet
								// when the dialog is prepared, and ScrollView clamps a scroll
								// beyond its current content.
								scroll.post(new Runnable() { 
									@Override
									public void run() { 
										scroll.scrollTo(0, trackInfoScrollY); 
									}
								});
							}
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Picks the lookup by item kind: live streams fetch stream metadata, assets are read
			// through a file descriptor, and other items are read by uri.
			case DIALOG_GET_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					final boolean liveStream = item.type.isLiveStream();
					// A live stream whose uri equals lastBadHtml skips the fetch and shows empty
					// info straight away.
					if (liveStream) {
						// Determine whether the selected URL is not the previous bad URL
						if (isNewTrackInfo(item.uri)) {
							pendingTrackInfoItem = item;
							// Async task to get the metadata
							final MetadataTask.ItemListener callback
									= new Audio427222StreamInfoListener(this, item);
							final MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							// ShoutcastInfo.empty() makes showTrackInfo fill only the title and
							// description.
							onTrackInfoReady(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						final TrackInfoCallback callback
								= new Audio427222TrackInfoCallback(this, item);
						if (item.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							String filename = null;
							try {
								// Asset names are relative to the playlist folder when one is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
								// empty folder opens the uri as is.
								filename = item.uri;
		                        final String folderString = Audio427222.this.playlist != null ? Audio427222.this.playlist.folder : null;
		                        if (folderString != null && !"".equals(folderString)) {
		                        	filename = folderString + "/" + filename;
		                        }
		                        final AssetManager assets = getAssets();
		                        final AssetFileDescriptor afd
		                        		= assets.openFd(filename);
		                        assetInfoTask.execute(afd);
							} catch (IOException ex) {
	                            // An asset that cannot be opened ends the lookup state and posts
	                            // Audio427222ShowTrackTask for the item instead of running a task.
	                            ex.printStackTrace();
	        					hideTrackInfoProgress(this);
	                            if (handler != null) {
	                                handler.post(new Audio427222ShowTrackTask(this, item));
	                            }
							}
						} else {
							// Other items are read from their uri by LocalInfoTask.
							final LocalInfoTask localInfoTask = new LocalInfoTask(callback);
							trackInfoTask = localInfoTask;
							localInfoTask.execute(item.uri);
						}
					}
				} else {
	                // With no pending item, for example after a restore without one, the progress
	                // dialog is removed with the error toast.
	                if (handler != null) {
	                    handler.post(new Audio427222TrackInfoErrorTask(this));
	                }
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Check marks follow the saved preferences: SEQUENTIAL checks shuffle-off and any
				// other mode shuffle-on; for repeat, OFF and any unlisted mode check the off item.
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				item = submenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL
										? R.id.shuffle_mode_off
										: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int selectedItem = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						selectedItem = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						selectedItem = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				item = submenu.findItem(selectedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		// Request codes 1 to 3 are the values requestStoragePermissionThenSet passed, so each maps
		// to its sound type; ALARM_SOUND_REQUEST 3 becomes RINGTONE_TYPE_ALARM_SOUND 4. An empty
		// grantResults, from a cancelled request, sets nothing.
		switch (requestCode) {
	    	case RINGTONE_REQUEST: {
	    		// If request is cancelled, the result array is empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
				}
	    		break;
	    	}
	    	case NOTIFICATION_SOUND_REQUEST: {
	    		// If request is cancelled, the result array is empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
	    		break;
	    	}
	    	case ALARM_SOUND_REQUEST: {
	    		// If request is cancelled, the result array is empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_ALARM_SOUND);
				}
	    		break;
	    	}
			default: {
				super.onRequestPermissionsResult(requestCode,
												 permissions,
												 grantResults);
			}
		}
		// The pending pair is cleared after every result, granted or not, and for other codes too.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists resync on return: an expanded status triggers a new expansion,
		// a saved one a load with a one-day limit; other statuses leave the list as is.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio427222_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Note that we are trying to retain the instance
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys here mirror those onCreate reads; the pending item is written only when set, so a
		// missing key restores null.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no value
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the current status
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start; bindPending stops a second bind while the first
		// connection is still on its way, and the START intent carries player type 0.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			final Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start with no guard, matching the unconditional
		// unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers register only when their field is null, each for exactly the local broadcasts
		// its handler reads.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with the service; before the connection arrives audioService
		// may be null, which shows the idle state.
		updateFromService();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable
				&& !Audio427222_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync reads this screen's fields on a background thread, so it is cancelled
		// before the cache service is released.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only a completed connection is unbound; both flags are then cleared so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;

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

		// Cleared so these views are looked up again after the activity returns.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
		// A bgColor of -1 means no swatch color; the text color is still passed on, where -1 makes
		// applyThemeColors read the theme.
		if (bgColor != -1) {
			swatchColor = bgColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	/**
	 * Applies the manager service's results: a loaded or expanded playlist replaces the field and
	 * is shared with the player, a failed load triggers an expansion from resources, and an
	 * expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Playlist newPlaylist;

			if ("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service only if it plays no other playlist
				boolean updateServicePlaylist = true;
				// The check runs against the old playlist, before the field is replaced: the
				// service gets the new list only when it is bound and holds no playlist or the
				// same one.
				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = false;
				}

				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio427222_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Saved preference modes override whatever the loaded file held.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithServicePlaylist carries over the service's current track and hands
					// the list to the service unless the service holds a different playlist,
					// whatever the check above decided.
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A loaded playlist is written back at once through savePlaylist.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateFromService();
					if (audioService != null) {
						// A paused service on this list restarts the blinking time display.
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the list is built by expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the expanded playlist to the service only if it plays no other playlist
				boolean updateServicePlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = false;
				}

				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio427222_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress ends whether or not a playlist came back.
				hideRefreshProgress();
			} else if ("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.aldaria.lapoenya.Audio427222.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws for
				// any other name. Only an expansion error needs cleanup here, because progress is
				// shown for expansions.
				final String status = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver 
		extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the service plays this screen's
	 * playlist; broadcasts while another list plays are dropped.
	 */
	public class AudioServiceReceiver 
		extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				// Not playing this list.
				return;
			}

			if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name; valueOf rejects any other name,
				// and a null extra throws.
				final AudioService.PlaybackState state = 
						AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing: {
						updateFromService();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					// Preparing shows the new title and zeroes the progress before any position
					// arrives.
					case Preparing: {
				    	if (audioService != null) {
				    		setTrackTitle(audioService.getNowPlayingText());
				    	}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					// Stopped resets progress and clears the title unless it already reads
					// no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so they reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the seek bar's units, whose maximum updateFromService set
					// from getDuration.
					final int pos = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; new text while stopped blanks the title if one is
				// showing. Example: stopped with "Song A" showing and text "Song B" leaves the
				// title blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
				if (message != null) { 
					setTrackTitle(message);
				}
			}
		}

	}
	
	/*
	 * Brings the cache state of the playlist's items in line with the cache files
	 * and the player.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Object, Object> {
		/**
		 * Set before execute; the task reads the activity's playlist and services through it.
		 */
		Audio427222 activity;

		/**
		 * Runs on a background thread against the fields as they are at that moment, and reports
		 * whether any cache entry changed.
		 */
		@Override
		protected Object doInBackground(final Object... params) {
			final Playlist currentPlaylist = activity.playlist;
			final AudioCacheService cache = activity.audioCacheService;
			final AudioService audioService = activity.audioService;
			boolean stateChanged = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (currentPlaylist != null && cache != null) {
				final boolean cacheIsEnabled = CacheSettings.isEnabled();
				final boolean queueReloaded = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// Determine whether the current track is part of this playlist
					final boolean currentListPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// The selected item is the service's current track only when it plays this
					// list; otherwise it is AudioItem.empty().
					final AudioItem selectedItem = currentListPlaying
							? audioService.getCurrentItem()
							: AudioItem.empty();
					// Go over all the items in this playlist
					final int numItems = activity.playlist.size();
					// The loop checks isCancelled on each item so onStop can end it early.
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String fromUri = item.uri;
						final boolean select = item.isSameAs(selectedItem);
						if (cache.containsItem(fromUri)) {
							final CacheItem cacheItem = cache.getItem(fromUri);
							if (cacheItem.pinned) {
								// A pinned entry stays pinned only while the cache is enabled and
								// its file exists; a downloaded but unpinned entry is pinned when
								// its file exists and reset to NONE when not.
								if (!(cacheIsEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName))) {
									// File doesn't exist or cache disabled.
									cache.setItemPinned(fromUri, false);
									stateChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheIsEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									cache.setItemPinned(fromUri, true);
								} else {
									// Set to no longer in cache
									cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								stateChanged = true;
							}
							final CacheItem.CacheState oldState = cacheItem.state;
							// With auto-download on, entries still QUEUED are queued again;
							// entries marked PLAYING or STREAMING that are not the selected track
							// of a playing list become STOPPED.
							if (queueReloaded && oldState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									cache.enqueueDownload(item.uri);
								}
							} else if ((oldState == CacheItem.CacheState.PLAYING
									|| oldState == CacheItem.CacheState.STREAMING)
									&& (!currentListPlaying || !select)) {
								cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								stateChanged = true;
							}
						}
						// The selected track takes STREAMING, PLAYING or PAUSED from the service;
						// a service neither playing nor paused leaves its entry as is.
						if (currentListPlaying && select) {
							final CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							cache.setItemStatus(fromUri, state);
							stateChanged = true;
						}
					}
				} else {
					// Go over all the items in this playlist.
					final int numItems = activity.playlist.size();
					// With no audio service only the pin and file checks run; play states are left
					// alone.
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String fromUri = item.uri;
						if (cache.containsItem(fromUri)) {
							final CacheItem cacheItem = cache.getItem(fromUri);
							if (cacheItem.pinned) {
								if (cacheIsEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								cache.setItemPinned(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheIsEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									cache.setItemPinned(fromUri, true);
								} else {
									// Set to no longer in cache
									cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							stateChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed for onPostExecute, which unboxes it.
			return new Boolean(stateChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			final Boolean stateChanged = (Boolean)result;
			// A cancelled task or an unchanged cache does not redraw.
			if (!isCancelled() && stateChanged && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	/* Instance variables */
	private CacheSyncTask cacheTask;
    /**
     * The pair is -1 while no sound request is outstanding; it carries the request type and row
     * across the settings screen and the permission prompt.
     */
    private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/** true if the Activity was in the process of retaining an instance. */
	private boolean retainingInstance;

	/**
	 * -1 until onCreate resolves the accent color.
	 */
	private int accentColor = -1;
	private boolean showShareAction = true;

	/**
	 * Whether the next blink tick shows the time text.
	 */
	private boolean blinkVisible = false;

	/*
	 * Makes the time text view blink while the player is paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so the text alternates: a false
			// flag hides the text and sets the flag true for the next tick.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
												? View.VISIBLE
												: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Connection to AudioService, used by onStart and by playTrackAt.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder serv) {
			// The binder hands over the service through serviceRef; the controls are refreshed
			// before the playlists are reconciled.
			audioService = (AudioService)((ServiceBinder)serv).serviceRef.get();
			serviceBound = true;

			updateFromService();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			// A service with no or an empty playlist takes this one; a service already on the same
			// playlist keeps its copy, which becomes this screen's list and the adapter's, so both
			// sides share one object. A service on a different list is left alone.
			if (playlist != null
					&& audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null
						|| newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// Use the service's copy when it holds the same playlist
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						// Reload adapter
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				// A requested autoplay track wins over autoPlayFirst, and both are cleared after
				// use so a later reconnection does not play again.
				if (autoPlayTrack >= 0) {
				    playTrackAt(autoPlayTrack);
				    autoPlayTrack = -1;
					// Clear the one-shot flag, if it was set
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService, bound in every onStart.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			// switchToFile with audio_cache.dat, then mergeAndDelete with Audio427222_cache.dat,
			// run before the sync task reads any cache entry.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio427222_cache.dat");

			// Brings the tracks' cache states in line with the files and the player.
			cacheTask = new CacheSyncTask();
			// A new sync runs on each connection and replaces the cacheTask field that onStop
			// cancels.
			cacheTask.activity = Audio427222.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			audioCacheApi = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheApi audioCacheApi;

	/*
	 * Returns a string describing the track, with at least the track's
	 * title, if one is available. Used for the Share post.
	 */
  	private String buildTrackDescription(final AudioItem item) {
		// Example: title "Song", album "Best", artist "Band" gives "Song (Best, Band)"; with the
		// album empty it gives "Song (Band)". A remote item adds a space and its uri. With no
		// title the uri is used, and the result is always wrapped in the listening_to string, even
		// when empty.
		String text = "";
		String title = "";
		String oneAlbum = "";
		String oneArtist = "";
		String oneYear = "";
      	if (item != null) {
			title = item.title;
	  		if (title != null && title.length() > 0) {
				oneAlbum = item.album;
				oneArtist = item.artist;
				oneYear = item.year;
				final boolean albumNonNullNonBlank
						= oneAlbum != null && oneAlbum.length() > 0;
				final boolean artistNonNullNonBlank
						= oneArtist != null && oneArtist.length() > 0;
				final boolean yearNonNullNonBlank
						= oneYear != null && oneYear.length() > 0;
				if (albumNonNullNonBlank
						|| artistNonNullNonBlank
						|| yearNonNullNonBlank) {
					title += " (";
					if (albumNonNullNonBlank) {
						title += oneAlbum;
						if (artistNonNullNonBlank) {
							title += ", " + oneArtist;
						}
						if (yearNonNullNonBlank) {
							title += ", " + oneYear;
						}
					} else if (!artistNonNullNonBlank) {
						if (yearNonNullNonBlank) {
							title += oneYear;
						}
					} else {
						title += oneArtist;
						if (yearNonNullNonBlank) {
							title += ", " + oneYear;
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						text = title + " ";
					} else {
						text = title;
					}
					text += item.uri;
				} else {
					text = title;
				}
			} else {
				// No metadata was available
				title = item.uri;
				if (title != null && title.length() > 0) {
					text = item.uri;
				}
			}
		}

      	return getString(R.string.listening_to, text);
	}

    @Override
    protected boolean isDetailActivity() {
		return false;
    }

    @Override
    protected boolean isParentReachable() {
		return Audio427222.parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Second step of the sound chain. It records the request, then either sets the sound at once
	 * when storage writing is granted, or asks for the permission with the request type as request
	 * code so onRequestPermissionsResult can finish it.
	 */
	private void requestStoragePermissionThenSet(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
											  Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write a file to external storage,
				// then request the permission again.
				final String message = getString(R.string.file_save_permission_request);
				// When the system advises a rationale, the explanation dialog comes first; only
				// its OK asks for the permission, and cancel, any other button or dismissal drops
				// the pending request.
				showConfirmDialog(message,
								  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
										final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
										Audio427222.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
							default: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
		        }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
		} else {
			// Permission already granted
			switch (requestType) {
				// Already granted: the request type maps to the sound type SetRingtoneService
				// expects, then the pending pair is cleared.
				case RINGTONE_REQUEST: {
					setRingtoneFromItem(index, RINGTONE_TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_REQUEST: {
					setRingtoneFromItem(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;
				}
				case ALARM_SOUND_REQUEST: {
					setRingtoneFromItem(index, RINGTONE_TYPE_ALARM_SOUND);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and for ringtones a phone-capable device; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getRingtoneTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() 
							&& type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM",
												   item);
						setRingtoneIntent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER",
												   playlist.folder);
						setRingtoneIntent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE",
												   type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getRingtoneTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RINGTONE_TYPE constants are accepted and any other value throws, including
	 * the request codes, whose alarm value 3 differs from the alarm type 4.
	 */
	private String getRingtoneTypeName(final int type) {
		int stringId;
		switch (type) {
			case RINGTONE_TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION_SOUND: {
				stringId = R.string.notification_sound;
				break;
			}
			case RINGTONE_TYPE_ALARM_SOUND: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringId);
	}

	// Permission to write settings is needed to save ringtones
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		// First step of the chain: after OK the system Write Settings screen opens for this
		// package and its result returns to onActivityResult; cancel, any other button, or
		// dismissing the dialog drops the pending request.
		pendingRequestType = requestType;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                 	new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(final DialogInterface dialog,
		        					final int which) {
		            switch (which) {
		            	case Dialog.BUTTON_POSITIVE: {
							// User presses Allow.  Launches the Write Settings page.
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
							startActivityForResult(intent, WRITE_SETTINGS_TO_SAVE_RINGTONE_REQUEST);
		            		break;
		            	}
		            	case Dialog.BUTTON_NEGATIVE: {
		            		pendingRequestType = -1;
		            		pendingItemIndex = -1;
		            		break;
		            	}
		            	default: {
		            		pendingRequestType = -1;
		            		pendingItemIndex = -1;
		            		break;
		            	}
		            }
		        }
		    }, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
	        });
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			   .setPositiveButton(android.R.string.ok, listener)
			   .setNegativeButton(android.R.string.cancel, listener)
			   .setOnCancelListener(cancelListener)
			   .create().show();
	}

	/**
	 * Write-settings permission is granted at runtime only from API 23; earlier versions report
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
	 * uses the active tint.
	 */
	private void updateShuffleIndicator(final Playlist.PlaylistMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint = 0;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				}
				case SHUFFLE: {
					tint = tintColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint,
												 android.graphics.PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(tint,
										 android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to this screen's playlist first, then to the service's copy, which is shuffled
	 * only when its order differs from this list's or when there is no list here. The mode is then
	 * committed under PLAYLIST_MODE, which getSavedShuffleMode reads.
	 */
	private void setShuffleMode(final Playlist.PlaylistMode shuffleMode,
								final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		final AudioService tempAudioService = audioService;
		if (tempAudioService != null) {
			audioServicePlaylist = tempAudioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				boolean needsShuffling = false;
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						needsShuffling = true;
					}
				} else {
					needsShuffling = true;
				}
				if (needsShuffling) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
								 shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF gets the
	 * inactive tint and the other two the active tint, applied last.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint = 0;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = tintColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
																		  R.attr.colorPrimary));
					tint = tintColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint,
												   android.graphics.PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(tint,
										   android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same order as for shuffle: service, playlist, indicator, then REPEAT_MODE is committed so
	 * getSavedRepeatMode returns it; a null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
							   final String message) {
		// Tell the audio service
		final AudioService tempAudioService = audioService;
		if (tempAudioService != null) {
			tempAudioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update indicator icon
		updateRepeatIndicator(repeatMode);

		// Update preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
								 repeatMode.name());
				editor.commit();
			}
		}

		// Display message if needed
		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Exactly one of play and pause is shown once both views are found. A service playing another
	 * list counts as not playing, so this screen shows play.
	 */
	private void updatePlayPauseButtons(final boolean weArePlaying) {
		boolean isPlaying = weArePlaying;
        if (isPlaying) {
        	// The audio service may be playing, but it may not be
        	// playing this playlist.
        	if (!isPlayingCurrentPlaylist()) {
        		isPlaying = false;
        	}
        }
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Called from the sync task's background thread; it reads the service field once into a local.
	 * A null service, a null or empty name, or a missing file gives false.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		final AudioCacheService service = audioCacheService;
		return service != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(service.getCachedPath(fileName)).exists();
	}

  	/**
  	 * False for a null uri and true for any uri other than lastBadHtml. Example: with lastBadHtml
  	 * "x", uri "y" is new and uri "x" is not.
  	 */
  	private boolean isNewTrackInfo(final String trackUri) {
		boolean newTrackInfo = false;
		if (trackUri != null) {
        	if (!trackUri.equals(lastBadHtml)) {
				newTrackInfo = true;
        	}
        }
      	return newTrackInfo;
  	}

	/**
	 * One Toast is reused with its text replaced, so quick toggles update the message instead of
	 * queuing a new toast each time.
	 */
	private void showToast(final String message) {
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
	private Toast toast = null;

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * -1 means read the text color from the toolbar theme; if the theme attribute is missing,
	 * tintColor keeps its earlier value. The inactive tint is the theme's secondary text color,
	 * falling back to tintColor. Buttons, title and times take tintColor, while both indicators
	 * start inactive until their update methods retint them.
	 */
	private void applyThemeColors(final int themeTextColor) {

        // Load the text color for the theme.
		if (themeTextColor == -1) {
			int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeID != 0) {
				Context theme = ThemeUtils.createThemedContext(this, toolbarThemeID);
				final int textColor = ThemeUtils.getTextColor(theme);
				tintColor = textColor;
			}
		} else {
			tintColor = themeTextColor;
		}

		inactiveTint = tintColor;
		int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeID != 0) {
			Context theme = ThemeUtils.createThemedContext(this, toolbarThemeID);
			inactiveTint = ThemeUtils.getSecondaryTextColor(theme, inactiveTint);
		}

		// Set the play button tint
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor,
									  android.graphics.PorterDuff.Mode.SRC_IN);
		} 
		// Set the pause button tint
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor,
									   android.graphics.PorterDuff.Mode.SRC_IN);
		} 
		// Set the tint for the track title
		final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(tintColor);
		} 
		// Set the tint for the current time counter
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		} 
		// Set the tint for the previous button
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(tintColor, 
									  android.graphics.PorterDuff.Mode.SRC_IN);
		} 
		// Set the tint for the next button
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(tintColor, 
									  android.graphics.PorterDuff.Mode.SRC_IN);
		} 

		// Set the tint for the shuffle indicator
		ImageView indicatorShuffle = 
				(ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveTint,
											android.graphics.PorterDuff.Mode.SRC_IN);
		} 

		// Set the tint for the repeat indicator
		ImageView indicatorRepeat = 
				(ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveTint,
										   android.graphics.PorterDuff.Mode.SRC_IN);
		} 

		// Set the tint for the total time counter
		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		} 

	}

	/**
	 * statusText records the title so it can be saved, restored and compared with no_track by the
	 * receivers.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * The index is set before the adapter lookup, so a position with no item still changes the
	 * current index and then stops. With a service, the playlist and index go to it as a play
	 * action; the title view is then found again, and an unbound service is bound with the same
	 * intent for progress updates.
	 */
	private void playTrackAt(int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
        	item = (AudioItem)adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        // Intent that starts AudioService
        final AudioService tempService = audioService;
        if (tempService != null) {
        	tempService.setPlaylist(playlist);
        	tempService.retryCount = 0;
        	tempService.setAutoResume(false);

	        final Intent intent = new Intent(tempService.getPlayAction(),
											 null,
	                                         this,
	                                         tempService.getClass());
	        intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX",
							position);
	        startService(intent);
			trackTitleView = null;
			
            if (!serviceBound) {
            	// Bind to the service for progress updates
            	bindPending = true;
        		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateFromService();
            }
        }
	}

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Runs every second while the service plays, reposting itself on the seek bar; it stops once
     * the service is not playing or when seekBar or audioService is null. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
	            if (seekBar != null) {
		            int position = audioService.getPosition();
		            if (position != -1) {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText(TimeFormatter.format(position));
		            } else {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText("0:00");
		            }
	
		            if (audioService.isPlaying()) {
		            	// Repeat in 1 second to update progress.
		            	seekBar.postDelayed(progressUpdater, 1000L);
		            }
	        	}
        	}
        }
    };

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio427222_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A device without a TelephonyManager counts as phone capable; otherwise any phone type but
	 * none does.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager telMgr
				= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null
				|| telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
	 * savePlaylistState. With both a playlist and a service, an autoplay request plays only when
	 * the service is stopped, or paused on another playlist, and autoPlayTrack is cleared whether
	 * or not it played.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
    	// Copy playlist items to view
    	if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter
					= new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio427222);
			recyclerView.setAdapter(adapter);
    	} else {
        	final PlaylistAdapter adapter
					= (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
    	}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
    	if (playlist != null
    			&& audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean currentListPlaying 
        				= playlist.isSamePlaylist(audioService.getPlaylist());
      		    // Auto-play only if the service is stopped, or paused on another playlist
      		    if (audioService.isStopped()
      		    		|| (audioService.isPaused() && !currentListPlaying)) {
      		    	playTrackAt(autoPlayTrack);
      		    }
      		    autoPlayTrack = -1;
        	} else {
        		if (!autoPlayFirst) {
        			return;
        		}
        		boolean currentListPlaying 
        				= playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped()
        				|| (audioService.isPaused() && !currentListPlaying)) {
        			playTrackAt(0);
        		}
        	}
    		// Clear the one-shot flag, if it was set
        	autoPlayFirst = false;
		}
	}

	/**
	 * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
	 * info dialog: fields are filled, the scroll reset and the flag set before showDialog, because
	 * onPrepareDialog fills the rows only while showingTrackInfo is true.
	 */
	private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
		hideTrackInfoProgress(this);
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					showTrackInfo(item, info);
					updateTrackInfoViews(Audio427222.this);
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Entry point with an explicit activity for result callbacks that hold one; it forwards to
	 * onTrackInfoReady.
	 */
	static void showTrackInfo(Audio427222 activity, AudioItem item, ShoutcastInfo info) {
		activity.onTrackInfoReady(item, info);
	}

	// The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
	// pending item is saved.
	static void hideTrackInfoProgress(Audio427222 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	// New info starts at the top of the info dialog.
	static void updateTrackInfoViews(Audio427222 activity) {
		activity.trackInfoScrollY = 0;
	}

	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	static void refreshTrackInfoDisplay(Audio427222 activity) {
		activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * A real Shoutcast result adds the song title two line breaks below the item title and builds
	 * a status block of online or offline, listeners, peak, maximum and bitrate lines. Artist,
	 * album and year are always set empty here, so those dialog sections stay hidden; the
	 * description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		final String br = System.getProperty("line.separator");
		final String noTagsString = "";
		if (info != null
				&& info != ShoutcastInfo.empty()) {
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + br + br + info.getSongTitle()
					: item.title;
			// Convert the info to a string
			trackInfoShoutcast 
				= getString(info.status != 0 ? 
								R.string.metadata_status_online
					  		: R.string.metadata_status_offline) + br
						+ getString(R.string.metadata_current_listeners, 
									Integer.valueOf(info.currentListeners), 
									Integer.valueOf(info.uniqueListeners)) + br
						+ getString(R.string.metadata_peak_listeners, 
									Integer.valueOf(info.peakListeners)) + br
						+ getString(R.string.metadata_max_listeners, 
									Integer.valueOf(info.maxListeners)) + br
						+ getString(R.string.metadata_bitrate, 
									Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = noTagsString;
        trackInfoAlbum = noTagsString;
		trackInfoYear = noTagsString;
    	trackInfoDescription = item.description;
	}

	/*
	 * Keeps the track position of the service's playlist when a freshly
	 * loaded copy of the same playlist replaces ours, then hands it to the service.
	 */
	private void syncWithServicePlaylist(final Playlist loadedPlaylist) {
		// Resolves the service's current track inside the loaded list: the service's own index
		// when it still points at its current item, otherwise a search by item and then by uri.
		// Example: the service plays item X, but index 4 of its list holds another item; finding X
		// at 2 in the loaded list makes 2 current. When the service holds a list equal to the
		// field the index is left alone, and a different playlist ends the method early.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
												  audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// If we found the track, set playlist's value
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.aldaria.lapoenya.AudioActivity",
        							MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; a stored name that is no RepeatMode constant makes
	 * valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences are
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String defaultValue = Playlist.RepeatMode.OFF.name();
			final String storedValue
					= prefs.getString("REPEAT_MODE",
									  defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(storedValue);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String defaultValue = Playlist.PlaylistMode.SEQUENTIAL.name();
			final String storedValue
					= prefs.getString("PLAYLIST_MODE",
									  defaultValue);
			shuffleMode = Playlist.PlaylistMode.valueOf(storedValue);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, with the player state and current
	 * track in this activity's own preferences; refreshPlaylistAdapter reads listIndex back.
	 * Nothing is stored before layoutManager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
										 playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the manager a playlist built with only the key, source, modes and owner, then asks it
	 * to fill it from the four resource arrays and save the result to Audio427222_playlist.json;
	 * the answer arrives as PLAYLIST_EXPANDED or ERROR, which end the progress shown here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.aldaria.lapoenya.Audio427222.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Audio427222_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder
				= new Playlist.PlaylistBuilder(this);
		builder.key = "Audio427222/playlist_856600_679314_427222";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
    	Audio427222_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio427222_track_files);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio427222_track_titles);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio427222_track_descriptions);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio427222_track_types);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME",
						"Audio427222_playlist.json");
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
    	showRefreshProgress();
	}

	/**
	 * True only when both the service and a playlist exist and the service holds the same
	 * playlist; receivers and buttons use it to ignore playback of other lists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean currentlyPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return currentlyPlaying;
	}

  	/**
  	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the limit goes as
  	 * MAX_AGE_MILLISECS, one day from onRestart and 0 or one day from onCreate.
  	 */
  	private void startPlaylistLoad(final long maxAgeMillis) {
		final Intent serviceIntent
				= new Intent("com.aldaria.lapoenya.Audio427222.PlaylistManager.action.LOAD",
							 null,
							 this,
							 Audio427222_PlaylistManager.class);
		serviceIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME",
							   "Audio427222_playlist.json");
		serviceIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAgeMillis);
		startService(serviceIntent);
  	}

	/**
	 * With the refresh item present its action view is expanded at once and the flag cleared;
	 * without it the flag is set so onCreateOptionsMenu starts the progress later.
	 */
	private void showRefreshProgress() {
		boolean progressCanStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressCanStart = false;
		}
		progressRunning = progressCanStart;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * The manager's current playlist is set before the SAVE action is sent, since the action
	 * carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intentLoadService = new Intent("com.aldaria.lapoenya.Audio427222.PlaylistManager.action.SAVE",
											 null,
											 this,
											 Audio427222_PlaylistManager.class);
		intentLoadService.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME",
									"Audio427222_playlist.json");
		Audio427222_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentLoadService);
	}

	/**
	 * The seek bar is looked up on every call and is enabled only when the service plays this
	 * playlist. Then, while playing, its maximum is the track duration, position and total times
	 * are shown, the title is filled when none shows and the one-second updater starts; a paused
	 * track on this list shows position 0. Otherwise everything returns to the idle state with
	 * no_track.
	 */
	private void updateFromService() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
    		    if (audioService.isPlaying()) {
    				seekBar.setMax(audioService.getDuration());
		            if (trackTitleView == null
		            		|| statusText == null
		            		|| statusText.equals(getString(R.string.no_track))) {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }
		            int position = audioService.getPosition();
		            if (position != -1) {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText(TimeFormatter.format(position));
		            } else {
		            	seekBar.setProgress(0);
		            	setCurrentTimeText("0:00");
		            }

		            int total = audioService.getDuration();
		            if (total != -1) {
		            	setTotalTimeText(TimeFormatter.format(total));
		            } else {
		            	setTotalTimeText("0:00");
		            }

		            if (audioService.isPlaying()) {
		            	// Repeat in 1 second to update progress
		            	seekBar.postDelayed(progressUpdater, 1000L);
		            }
    		    } else {
    		    	seekBar.setProgress(0);
    		    }
	            
	            // A new listener is set on each update; user drags seek only while this list
	            // plays, but the elapsed time text follows the thumb either way.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
	            	@Override
			        public void onProgressChanged(final SeekBar bar, 
			        							  final int progress, 
			        							  final boolean fromUser) {
			            if (fromUser && audioService != null) {
			            	if (isPlayingCurrentPlaylist()) {
			            		audioService.seekTo(progress);
			            	}
		            		setCurrentTimeText(TimeFormatter.format(progress));
			            }
			        }

	            	@Override
			        public void onStartTrackingTouch(SeekBar bar) { 
	            	}

	            	@Override
			        public void onStopTrackingTouch(SeekBar bar) { 
	            	}
	            });

	            updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
    	    	updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
	        	setTotalTimeText("0:00");
	        	setTrackTitle(getString(R.string.no_track));
	        	stopBlink();
	        	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
	}

	/**
	 * Stopping needs the time view; afterwards the text is made visible so it is not left hidden
	 * mid-blink.
	 */
	private void stopBlink() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request code for the Write Settings screen, distinct from the permission request codes 1 to
	 * 3.
	 */
	private static final int WRITE_SETTINGS_TO_SAVE_RINGTONE_REQUEST = 50;

    /* Dialog IDs */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog, removeDialog and the create and prepare callbacks.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

    /* Permission request codes */
    private static final int RINGTONE_REQUEST = 1;
    /**
     * Permission request codes, the same values stored in pendingRequestType.
     */
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;

    /* Ringtone types passed to SetRingtoneService */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sound types sent to SetRingtoneService and named by getRingtoneTypeName.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

}
