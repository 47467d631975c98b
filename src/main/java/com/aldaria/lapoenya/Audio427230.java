/*
 * Shows one audio playlist screen: a track list with play, pause, stop, previous, next, shuffle
 * and repeat controls, a seek bar, and per-track context actions such as setting a ringtone,
 * sharing, caching and showing track info. Playback runs in AudioService and caching in
 * AudioCacheService; the activity binds to both in onStart and unbinds in onStop, and when a
 * binding is absent it reaches them through start intents instead. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by
 * Audio427230_PlaylistManager, whose local broadcasts hand back the finished playlist. Local
 * broadcasts from the player update the title, seek bar and rows, while CacheSyncTask brings each
 * track's cache state in line in the background. Shuffle mode, repeat mode and the list position
 * are kept in shared preferences so they outlast the activity.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself, so the adapter's row clicks, the row context
 * menus and every control button all land in this class's onItemClick, onCreateItemContextMenu and
 * onClick.
 */
public class Audio427230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// Menu context listener callbacks

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds a row's context menu. Each entry uses the row position as its item id and the
		// action as its group id, so onContextItemSelected can recover both; for example, Share on
		// row 3 arrives as group 4 with id 3. A missing playlist or an out-of-range position adds
		// nothing.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				// A null item still gets the generic header and the action entries, but no track
				// info entry.
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					menu.add(ITEM_OPTIONS_GROUP, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a phone radio; hasPhoneService counts a missing
				// telephony manager as present.
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(RINGTONE_SET_GROUP, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(NOTIFICATION_SOUND_SET_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(ALARM_SOUND_SET_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
				}
				// These playback entries are added for every valid row, but the pause and stop
				// handlers act only when the row is the player's current track.
				menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
				menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
				menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
				menu.add(RESTART_GROUP, position, 0, R.string.audio_context_menu_rewind);
				// The cache entries appear only for tracks that can be downloaded.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CACHE_GROUP, position, 0, R.string.audio_context_menu_download);
					menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(REMOVE_FROM_CACHE_GROUP, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Group ids of the context menu entries, read back through getGroupId; they must stay distinct
	 * from one another. RESUME_GROUP is handled together with PLAY_GROUP.
	 */
	private static final int ITEM_OPTIONS_GROUP = 6;
	private static final int RINGTONE_SET_GROUP = 1;
	private static final int NOTIFICATION_SOUND_SET_GROUP = 2;
	private static final int ALARM_SOUND_SET_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CACHE_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int RESUME_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESTART_GROUP = 18;
	private static final int REMOVE_FROM_CACHE_GROUP = 19;

	/**
	 * Dispatches a context menu choice, with the row position in the item id and the action in the
	 * group. An id of -1 or an unknown group goes to the parent class; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		switch (group) {
			case ITEM_OPTIONS_GROUP: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The item is kept in a field so onPrepareDialog can start the info lookup
						// for it, and so onSaveInstanceState can keep it across a restart.
						gettingTrackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case RINGTONE_SET_GROUP: {
				if (ringtoneEnabled) {
					// On API 23 and later, writing a sound setting needs the system write-settings
					// grant. Without it the user is sent to the settings screen, and
					// onActivityResult retries with the stored request type and position.
					if (canWriteSettings()) {
						setRingtoneWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
					}
				}
				break;
			}
			case NOTIFICATION_SOUND_SET_GROUP: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
					}
				}
				break;
			}
			case ALARM_SOUND_SET_GROUP: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(SET_ALARM_PERMISSION_REQUEST, position);
					} else {
						requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, position);
					}
				}
				break;
			}
			case SHARE_GROUP: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// The share text comes from the row's own metadata rather than from
							// the player, so any row can be shared whether or not it is playing.
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case DOWNLOAD_AND_PLAY_GROUP: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// A fresh request code for each tap keeps every wrapped play intent
						// distinct; PendingIntents with equal intents and request codes are
						// shared, and with no flags the first one's extras are kept.
						int requestCode = IdGenerator.next();
						Playlist playlistToUse = playlist;
						String titleToUse = selectedItem.title;
						// The play intent does not run now. It is wrapped and handed to the cache
						// service to fire after the download, and carries the track index,
						// playlist id and manager prefix so the player can find this playlist.
						Intent playIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
						if (playlistToUse != null) {
							playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", playlistToUse.id);
						}
						playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX", Audio427230_PlaylistManager.getActionPrefix());
						if (titleToUse != null && !titleToUse.isEmpty()) {
							playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", titleToUse);
						}
						// The play intent also carries a pending intent that starts the playlist
						// manager's load of PLAYLIST_FILENAME.
						Intent loadIntent = Audio427230_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// The bound cache service is called directly. When the binding is not
							// up, the same request goes to AudioCacheService as a DOWNLOAD intent
							// with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", pendingPlayIntent);

								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			case CACHE_GROUP: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Queues a plain download with no playback afterward, either through the
						// bound service or through a DOWNLOAD intent with autoplay off.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_GROUP: {
				// Cancelling needs the bound cache service; with no binding, the choice is
				// ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case PLAY_GROUP:
			case RESUME_GROUP: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case PAUSE_GROUP: {
				// Pause and stop act only when the service holds this same playlist and this row
				// is its current track; otherwise the choice does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case STOP_GROUP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case RESTART_GROUP: {
				// Rewind seeks the player to 0 when this row is the current track. In either case
				// it sets the row's cache progress back to 0 when the cache service is bound, and
				// the list is redrawn only if one of these happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCacheProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case REMOVE_FROM_CACHE_GROUP: {
				// Deletion works with or without the binding, falling back to a DELETE intent to
				// AudioCacheService.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", selectedItem.uri);

							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	// Android lifecycle callbacks and related methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio427230_activity_title);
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

	/**
	 * Static, so a single checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean defaultEnabled = true;

	/**
	 * Called on return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant is now present, the stored request type and
	 * track index are replayed through setRingtoneWithPermission; otherwise both are cleared to -1
	 * so no stale request remains.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_MODIFY_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts its current index, or 0 when
				// there is no playlist; without a bound service the tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is on this playlist, previous and next are sent to it.
				// Otherwise only the local selection moves and the list is redrawn, so the next
				// play starts from the new row.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
				// SEQUENTIAL counts as on, so the tap turns shuffle off.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the
				// new mode each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Sets up the screen: inflates and wires the controls, restores track info and status from
	 * saved state, reads an auto-play track from the launching intent, and then builds or requests
	 * the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio427230_activity_title);

		// Inflate the music controls and hook up their buttons
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The controls layout replaces the stub. NO_ID leaves the inflated root with its own
			// id rather than assigning one, and if inflation yields nothing the stub is hidden.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The null checks reuse a button that was already found; updatePlayPauseButtons looks the
		// buttons up in the same lazy way.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not set yet, so the accent color is read from the theme only once.
		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		boolean requestingTrackInfo = false;
		// Each key read here is written in onSaveInstanceState, and the two must use the same key
		// strings.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info lookup was in progress, which makes the playlist
			// load below use a maximum age of 0.
			requestingTrackInfo = gettingTrackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restoring the title through setTrackTitle also puts it back into statusText.
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start by itself once the service is bound.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		autoPlayPending = false;

		// Only one load or expand runs at a time. If the manager is already busy, its broadcast
		// will deliver the playlist, and nothing new is started.
		if (!Audio427230_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio427230_track_types,
					R.array.Audio427230_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// An expandable playlist is loaded from the saved file, with a maximum age of one
				// day, or 0 while the info dialog is showing or pending. The refresh action is
				// turned on for this kind of playlist.
				loadPlaylist((showingTrackInfo || requestingTrackInfo) ? 0 : ONE_DAY_MILLISECS);
			} else {
				// A fixed playlist is built straight from the four resource arrays with the stored
				// shuffle and repeat modes, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio427230/playlist_856600_679314_427230";
				Playlist.PlaylistBuilder builder2 = builder.addTracks(
						this,
						R.array.Audio427230_track_files,
						R.array.Audio427230_track_titles,
						R.array.Audio427230_track_descriptions,
						R.array.Audio427230_track_types
				);
				builder2.source = Playlist.PlaylistSource.AUTOMATIC;
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.ownerClassName = getClass().getName();
				playlist = builder2.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is still computed so
			// the refresh action matches; after a restart both values come from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio427230_track_types,
						R.array.Audio427230_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio427230_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	private ImageButton playButton;
	private ImageButton pauseButton = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private Toast toast = null;

	/**
	 * Icon tints for active and inactive controls. applyToolbarTheme sets activeTint from the
	 * theme when it finds one, and always starts inactiveTint as a copy of activeTint.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * Switches that decide which sound and share entries the context menu offers and whether the
	 * share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	// Service connections and related callbacks & methods

	private AudioService audioService;
	/**
	 * serviceBinding marks a bind call already in flight, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through serviceRef. A null result leaves
			// audioService null, and the playlist steps below are skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			isBuffering();
			// A paused player on this playlist makes the elapsed time blink.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this playlist, that copy is
				// adopted so the list shows the player's index and state. A service with no tracks
				// is given this playlist instead, and a service holding another playlist is left
				// alone.
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSamePlaylist(playlist2)) {
						playlist = playlist2;
						audioService.retryCount = 0;
						audioService.setAutoResume(synchronizeCache());
						synchronizeCache();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist2);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(synchronizeCache());
				}
				synchronizeCache();
				// A pending auto-play runs now: the track from the launching intent first,
				// otherwise track 0. Each is consumed so it runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// switchToFile and mergeAndDelete run before the sync task starts, so the task sees
			// the cache items they produce.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio427230_cache.dat");
			synchronizeCache();

			// Brings the tracks' cache states in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this activity reference.
			cacheSyncTask.activity = Audio427230.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// pendingCacheSync is dropped along with the binding.
			pendingCacheSync = null;
			synchronizeCache();
		}
	};

	/**
	 * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms while the
	 * player is playing, so it stops by itself when playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isBuffering();
			}
		}
	};

	private boolean blinkVisible = false;

	/**
	 * Each run flips the elapsed time between visible and invisible; BlinkController decides when
	 * the runs happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Reference to the handler used by various asynchronous callbacks.
	private final Handler uiHandler = new Handler();

	/**
	 * Handles the playback service's local broadcasts registered in onStart. They are ignored
	 * unless the service holds this playlist, so a player busy with another playlist does not
	 * change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
				String stateEnumString = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
				intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, since
				// valueOf throws for any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateEnumString);
				switch (state) {
					// Preparing shows the pause button and the new title, and resets the bar and
					// elapsed time to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						// Stopped may arrive after onStop cleared seekBar, so the bar is looked up
						// again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop the title is blanked, unless it already shows the no-track
						// text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					case Playing: {
						isPlaybackUiEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED moves the bar and elapsed text to SEEK_POSITION, which defaults
				// to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					isBuffering();
				}
			}
			else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. A non-empty text while the player is
				// stopped becomes empty, unless the current status is the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)
					&& "com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache broadcast here leads only to synchronizeCache.
			synchronizeCache();
		}
	}

	private AudioCacheService audioCacheService;

	// Brings the cache states of the playlist's tracks in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the background pass reads the playlist and both services through it.
		 */
		Audio427230 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on a worker thread. For each track the cache service knows, the pinned flag is kept
		 * only when pre-download is on and the cached file exists; an unpinned DOWNLOADED track is
		 * pinned in that case and reset to NONE otherwise. The result tells onPostExecute whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] voids) {
			Playlist playlist = activity.playlist;
			boolean queueChanged = false;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (playlist != null && cacheService != null) {
				boolean predownloadOn = CacheSettings.isEnabled();
				boolean requestPreCacheAll = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// accept is true when the service holds this same playlist. Otherwise curItem
					// is the empty item, and no row counts as current.
					boolean accept = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem curItem = accept ? audioService.getCurrentItem() : AudioItem.empty();
					int num = activity.playlist.size();
					// The loop checks isCancelled on each step, so the cancel in onStop ends the
					// pass early.
					for (int trackIndex = 0; trackIndex < num && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null) {
							continue;
						}
						String trackPath = item.uri;
						boolean isCur = item.isSameAs(curItem);
						if (cacheService.containsItem(trackPath)) {
							CacheItem cacheItem = cacheService.getItem(trackPath);
							if (cacheItem.pinned) {
								// Example: a pinned track whose file is gone, or any pinned track
								// while pre-download is off, is unpinned.
								if (!(predownloadOn && activity.isCachedFilePresent(cacheItem.fileName))) {
									cacheService.setItemPinned(trackPath, false);
									queueChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (predownloadOn && activity.isCachedFilePresent(cacheItem.fileName)) {
									cacheService.setItemPinned(trackPath, true);
								} else {
									cacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}
								queueChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, tracks still QUEUED are queued again if they
							// can be cached and are not live streams. A row left in PLAYING or
							// STREAMING that is not the player's current track is set to STOPPED.
							if (requestPreCacheAll && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									cacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!accept || !isCur)) {
								cacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
								queueChanged = true;
							}
						}

						// Mark the track the player is on with the player's state
						if (accept && isCur) {
							// A playing track becomes STREAMING or PLAYING depending on
							// isStreaming, and a paused player marks its track PAUSED; any other
							// player state leaves the row as set above.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setItemStatus(trackPath, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(trackPath, CacheItem.CacheState.PLAYING);
								}
								queueChanged = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemStatus(trackPath, CacheItem.CacheState.PAUSED);
								queueChanged = true;
							}
						}
					}
				} else {
					// Without the playback service only the pin and DOWNLOADED rules apply, and
					// play states are left untouched.
					int num = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < num && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null) {
							continue;
						}
						String trackPath = item.uri;
						if (cacheService.containsItem(trackPath)) {
							CacheItem cacheItem = cacheService.getItem(trackPath);
							if (cacheItem.pinned) {
								if (predownloadOn && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemPinned(trackPath, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (predownloadOn && activity.isCachedFilePresent(cacheItem.fileName)) {
									cacheService.setItemPinned(trackPath, true);
								} else {
									cacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}
							}
							queueChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean is unboxed again in onPostExecute.
			return new Boolean(queueChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean queueChanged = (Boolean) result;
			if (!isCancelled() && queueChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	private CacheSyncTask cacheSyncTask;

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


	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * current one, a missing saved playlist triggers an expand, and an expand error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean switchToNewPlaylist = true;
				// Decided before the playlist field is replaced: the service is switched only when
				// it exists and either holds no playlist or holds this one, so a player busy with
				// another playlist keeps it.
				if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					switchToNewPlaylist = false;
				}
				// The repeat and shuffle modes come from preferences, so the user's choice
				// overrides whatever the loaded playlist held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio427230_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Only the load path saves here; the expand request already asked the manager
					// to save after expanding.
					savePlaylist();
					if (switchToNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isPlaybackUiEnabled();
					refreshPlaybackUi();
					isBuffering();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					synchronizeCache();
				}
			} else if ("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it from the resources
				expandPlaylist();
			} else if ("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean switchToNewPlaylist = true;
				if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					switchToNewPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio427230_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (switchToNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					synchronizeCache();
				}
				// The spinner is hidden whether or not a playlist came back.
				hideRefreshSpinner();
			} else if (!"com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only an expand error
				// changes the screen, by hiding the spinner.
				String statusName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	private String statusText;

	/**
	 * -1 until onCreate reads the theme's accent color; it is also passed to AppColors.getLabel
	 * for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Inflates the options menu and keeps or removes the share and refresh items according to
	 * their flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share action.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. If a spinner was requested
		// before the menu existed, progressStartPending is set, and the spinner is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info lookup and drops the pending item before the instance goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items are marked benign and return true without reaching the parent class. All
		// others, including both shuffle items, also go to super.onOptionsItemSelected, whose
		// result is returned.
		boolean superClassCalled = true;
		boolean benign = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				benign = true;
				break;
			}
			case R.id.refresh: {
				// Refresh saves the list position and player state, then has the manager rebuild
				// the playlist from resources.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				benign = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					benign = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					benign = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					benign = true;
				}
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Prefers the player's title when the player is prepared and the title is not the
				// no-track text, then adds a remote item's address; for example, title T and
				// address U give the listening-to text for T, a space and U. With no prepared
				// player the playlist's current item is used, and an empty result falls back to
				// the app label.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				benign = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				benign = true;
				break;
			}
			default:
				break;
		}
		if (!benign) {
			if (superClassCalled) {
				superClassCalled = super.onOptionsItemSelected(item);
			}
		} else {
			superClassCalled = true;
		}
		return superClassCalled;
	}

	private Playlist playlist;

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Fills dialogs just before they are shown. For the info dialog, each section shows its
	 * heading, rule and text only when its value is non-empty, and the saved scroll offset is
	 * restored.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the no-title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = null;
					View line = null;
					TextView contentView = null;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoArtist);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoAlbum);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoYear);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoShoutcast);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoDescription);
							contentView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the scroll runs after the new text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the lookup according to the kind of item: a live stream fetches stream
			// metadata unless its address matches the last failed one, an asset is read through an
			// AssetFileDescriptor, and any other item goes to LocalInfoTask. The running task is
			// kept in trackInfoTask so the dialog's cancel can stop it.
			case DIALOG_GETTING_TRACK_INFO: {
				if (gettingTrackInfoItem != null) {
					final AudioItem gettingAudioItem = gettingTrackInfoItem;
					if (gettingAudioItem.type.isLiveStream()) {
						if (hasNewErrorHtml(gettingAudioItem.uri)) {
							gettingTrackInfoItem = gettingAudioItem;
							MetadataTask.ItemListener metadataTaskCallback = new Audio427230StreamInfoListener(this, gettingAudioItem);
							MetadataTask metadataTask = new MetadataTask(metadataTaskCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { gettingAudioItem.uri });
							return;
						}
						// This stream failed before, so show the basic info without fetching it again.
						showTrackInfo(gettingAudioItem, ShoutcastInfo.empty());
						return;
					}
					gettingTrackInfoItem = gettingAudioItem;
					TrackInfoCallback trackInfoTaskCallback = new Audio427230TrackInfoCallback(this, gettingAudioItem);
					if (gettingAudioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = gettingAudioItem.uri;
							// Assets sit under the playlist folder when one is set; for example,
							// folder music and uri a.mp3 open music/a.mp3.
							String assetSubfolder = playlist != null ? playlist.folder : null;
							if (assetSubfolder != null && !"".equals(assetSubfolder)) {
								filename = assetSubfolder + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							// The asset cannot be opened, so the info dialog shows only the
							// playlist's title and description.
							e.printStackTrace();
							hideTrackInfoProgress(this);
							if (uiHandler != null) {
								uiHandler.post(new Audio427230ShowTrackTask(this, gettingAudioItem));
							}
						}
						return;
					}
					LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoTaskCallback);
					trackInfoTask = localInfoTask;
					localInfoTask.execute(new String[] { gettingAudioItem.uri });
					return;
				}
				// With no pending item, for example after a restart where none was saved, an error
				// task is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new Audio427230TrackInfoErrorTask(this));
				}
				break;
			}
		}
	}

	/**
	 * The inflated info layout, created in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved and restored across configuration changes.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog, written by setTrackInfo and kept in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; null when no lookup is pending.
	 */
	AudioItem gettingTrackInfoItem;

	TrackInfoTask trackInfoTask;

	/**
	 * Address compared by hasNewErrorHtml; volatile, so a value written on one thread is visible
	 * on others.
	 */
	volatile String lastErrorHtml;

	/**
	 * True while the info dialog is up; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to an expandable playlist re-reads the manager's last status. EXPANDED
		// expands again, SAVED reloads the file with a one-day age limit, and any other status
		// starts nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio427230_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change and reset in the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info and status state under the keys that onCreate reads. The dialog's current
		// scroll is read from its view only while the dialog is showing.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View contentView = trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null) {
				trackInfoScrollY = contentView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Set when track 0 should start once the service and the playlist are both ready; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	/**
	 * Saved playlist file named in every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio427230_playlist.json";

	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected void onStart() {
		// Binds both services and registers the three local receivers; onStop undoes each of
		// these, so they stay paired one to one.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags prevent a second bind while one is pending or already made.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.aldaria.lapoenya.Audio427230.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the UI with whatever is bound so far; onServiceConnected refreshes it again
		// later.
		refreshPlaybackUi();
	}

	/**
	 * True when a spinner was requested before the refresh menu item existed.
	 */
	private boolean progressStartPending;

	private MenuItem refreshMenuItem;

	/**
	 * Whether the refresh action stays in the menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	private AudioCacheApi pendingCacheSync;

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// stops the sync task, unbinds both services and unregisters the receivers.
		super.onStop();

		if (playlistExpandable && !Audio427230_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when bound, and resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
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

		// The title view and the seek bar are cleared so they are looked up afresh after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 means no toolbar color was found, so the controls keep their background and only the
		// tint is applied again.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarTextColor);
	}

	private int toolbarColor;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The pending sound request type and row, kept while a permission dialog or the settings
	 * screen is open; -1 means none.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound type chosen in the menu, and the row comes from
		// permissionTrackIndex. A denial or an empty result does nothing, and both stored values
		// are cleared afterward in every case.
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(
							permissionTrackIndex,
							RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			}
			case SET_NOTIFICATION_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(
							permissionTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			}
			case SET_ALARM_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(
							permissionTrackIndex,
							RingtoneManager.TYPE_ALARM
					);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Closing the info dialog clears showingTrackInfo so it is not restored later. Cancelling
		// the progress dialog stops the lookup and removes the dialog, so it is built afresh next
		// time.
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens; any mode other than SEQUENTIAL checks shuffle on.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Builds the "listening to" text from the item's title, artist, album, year and, for remote items, its address.
	private String buildNowPlayingText(AudioItem item) {
		// Example: title Song, artist A and year 1999 give Song (A, 1999); album B alone gives
		// Song (B); a remote item then adds a space and its uri. With no title the uri is used
		// alone, and with neither the text is empty, yet the result is still the listening-to
		// string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		// Stores the request so that the permission callbacks can finish it, then asks for storage
		// write permission if it is missing. When the system wants a rationale, a dialog explains
		// first, and only OK leads to the request. With permission already granted, the sound is
		// set at once and the stored values are cleared.
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio427230.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
									return;
								}
								permissionRequestType = -1;
								permissionTrackIndex = -1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		switch (requestType) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION_REQUEST:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Starts the manager's LOAD action; the outcome arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427230.PlaylistManager.action.LOAD", null,
				this, Audio427230_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// Fills the dialog texts from the item and, when present, the stream info. Example: item
		// title Radio and song title Tune give Radio, two line separators, then Tune. Artist,
		// album and year are always cleared here, so those sections stay hidden.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			// One line each for online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate; a status of 0 reads as offline.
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
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	static void showTrackInfo(Audio427230 activity, AudioItem item, ShoutcastInfo info) {
		// Static wrapper that gives outside callers the private showTrackInfo.
		activity.showTrackInfo(item, info);
	}

	// The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
	// pending item is saved.
	static void hideTrackInfoProgress(Audio427230 activity) {
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
	}

	// New info starts at the top of the info dialog.
	static void updateTrackInfoViews(Audio427230 activity) {
		activity.trackInfoScrollY = 0;
	}

	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	static void refreshTrackInfoDisplay(Audio427230 activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Ends the lookup state first. The dialog swap is posted to uiHandler, which was created
		// with the activity, so it runs on the main thread whichever thread called this.
		hideTrackInfoProgress(this);
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					updateTrackInfoViews(Audio427230.this);
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		// SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE tints it active; the
		// drawable is set again only in the inactive cases.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (playlistMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = activeTint;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
		// Applies the mode to this playlist and, when the service holds one, to the service's
		// playlist too, then updates the icon, stores the mode name under PLAYLIST_MODE and shows
		// the optional message. The service's playlist is reshuffled only when its order differs
		// from this one or there is no local playlist.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes the preference synchronously before returning.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; only
		// OFF is tinted inactive.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and to the playlist, updates the icon, stores the mode
		// name under REPEAT_MODE and shows the optional message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// backing out of the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing with the service on this playlist, and the
		// play button otherwise, so exactly one of the two is visible when both are found.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isPlaybackUiEnabled() {
		return true;
	}

	private boolean isCachedFilePresent(String fileName) {
		// True only for a non-empty name whose file exists under the cache service's path; false
		// while the cache service is unbound.
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getCachedPath(fileName)).exists();
	}

	// False when the address is the one whose stream status could not be fetched last time.
	private boolean hasNewErrorHtml(String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// Stores the request, then offers the system write-settings screen for this package. The
		// answer comes back in onActivityResult under SETTINGS_MODIFY_CODE, and declining or
		// cancelling clears the stored request.
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
							startActivityForResult(intent, SETTINGS_MODIFY_CODE);
							return;
						}
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	// Update the audio service to use this playlist, keeping the current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service's playlist differs
		// from the field playlist and is also a different playlist from the new one, the service
		// is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.ensureInitialized();
				if (!previousPlaylist.isEqualTo(playlist)) {
					if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the one actually playing.
					// Otherwise the playing item is searched for in the new playlist, first as an
					// item and then by uri; for example, a track that moved from row 4 to row 6
					// makes row 6 current. If it is not found, the new playlist keeps its own
					// index.
					int index = previousPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(previousPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the player's state before it is given to the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a new message replaces the one on screen instead of
			// queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isBuffering() {
		return false;
	}

	private void applyToolbarTheme(int textColor) {
		// With -1, the text color comes from the toolbar theme attribute, and a theme id of 0
		// leaves activeTint unchanged. inactiveTint starts as activeTint and becomes the theme's
		// secondary text color when the theme exists. The shuffle and repeat icons take the
		// inactive tint here until updateModeIndicators repaints them.
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeTint = textColor;
			}
		} else {
			activeTint = textColor;
		}
		inactiveTint = activeTint;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeTint);
		}
	}

	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and for ringtones a phone radio. Each failure shows a toast; on success the
		// item, the playlist folder and the type go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private void playTrack(int index) {
		// Makes index current and starts it in the service. The adapter item only confirms that
		// the row exists; without it or without a service nothing starts. If the service is not
		// bound, a bind with the same intent is started, and the UI refresh waits for
		// onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi set the title again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean synchronizeCache() {
		return false;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		// Only the ringtone, notification and alarm types have names; any other type throws
		// IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void setTrackTitle(String title) {
		// Every title change goes into statusText so that it can be saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// Sends the EXPAND action with the four resource array ids. The manager is first given a
		// playlist built with only the key, source and modes and no tracks added.
		// SAVE_AFTER_EXPANDING asks it to save the result to PLAYLIST_FILENAME, and the spinner
		// stays until PLAYLIST_EXPANDED or an expand error arrives.
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427230.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio427230_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio427230/playlist_856600_679314_427230";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio427230_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio427230_track_files);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio427230_track_titles);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio427230_track_descriptions);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio427230_track_types);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	private void refreshAdapter() {
		// Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to
		// the row saved by savePlaybackState and runs any pending auto-play.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427230));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play starts when the player is stopped, or when it is paused on a different
			// playlist; && binds tighter than ||, so a stopped player always qualifies. The
			// intent's track takes precedence over track 0 and is consumed even when nothing
			// starts.
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name must match a RepeatMode constant, since valueOf throws otherwise, and
		// with nothing stored the default is OFF. The playlist and the service are consulted only
		// when the preference lookup gives null.
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.PlaylistMode getShuffleMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default and the stored name under
		// PLAYLIST_MODE.
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistMode playlistMode;
		if (preferences != null) {
			playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else {
			playlistMode = null;
		}
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, with -1 mapped to 0 when no row is fully visible,
		// together with the playlist's player state and current index, in this activity's private
		// preferences.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service is bound and holds the same playlist; most playback UI and
		// broadcast handling depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 no grant is needed, so the result there is always true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE means there is no
		// radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshSpinner() {
		// With the refresh item present its action view is expanded; otherwise the request is
		// remembered in progressStartPending and shown by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	private void refreshPlaybackUi() {
		// Rebuilds the playback controls. With the service on this playlist, the bar is enabled,
		// sized to the duration and set to the position, a user drag seeks the player, and the
		// updater starts while playing. Otherwise every control resets to 0:00 and the no-track
		// title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The player's title is applied only when no title view is cached, no status
					// is stored or the no-track text is showing, so a status or error text is not
					// overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// Hands the current playlist to the manager and starts its SAVE action for
		// PLAYLIST_FILENAME.
		Intent intent = new Intent("com.aldaria.lapoenya.Audio427230.PlaylistManager.action.SAVE", null,
				this, Audio427230_PlaylistManager.class);
		intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio427230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also makes the elapsed time visible again, so a stop during the hidden phase
		// does not leave it blank.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		// Reads both modes from preferences and repaints their icons.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Constants

	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * Permission request codes, one per sound type; onRequestPermissionsResult and
	 * setRingtoneWithPermission map each back to its RingtoneManager type.
	 */
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int SETTINGS_MODIFY_CODE = 50;

	/**
	 * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Intent extras read in onCreate
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	// One day in milliseconds, used as the maximum age of a saved playlist.
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Bundle key for the info dialog's scroll offset, shared by onCreate and onSaveInstanceState.
	 */
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
}
