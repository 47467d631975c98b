/*
 * Shows a playlist of audio tracks with a transport bar, a seek bar and actions for each track.
 * The activity either builds its Playlist straight from resource arrays or asks the
 * playlist-manager service to load or expand it, and gets the result back through a local
 * broadcast. Between onStart and onStop it is bound to AudioService for playback and
 * AudioCacheService for downloads. It listens to their broadcasts to update the title, buttons,
 * seek bar and rows. Shared state such as playlist, playerService, the pending ringtone request
 * and the track-info fields is saved and restored when the activity is recreated.
 */
package com.aldaria.lapoenya;

import android.Manifest;
import android.app.Activity;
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
import android.text.format.DateUtils;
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
 * Listens for the transport and mode buttons through onClick, and gets row taps and context-menu
 * creation from PlaylistAdapter. refreshAdapter passes this activity to that adapter three times
 * when it builds it.
 */
public class Audio427225 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_PROGRESS is shown while track info is fetched, and its onPrepareDialog starts the
     * fetch. DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean analyticsEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether a parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Minus one means the colour is not yet resolved. onCreate fills it from AppColors, and the
     * share actions pass it to AppColors.getLabel for their fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * The activity's view of the tracks. When the service already holds the same playlist, this
     * field is replaced by the service's own Playlist object. From then on, index and mode changes
     * made on either side are seen by both, since they share the object.
     */
    private Playlist playlist;

    /**
     * Set when the player connection arrives and cleared only in onDestroy, so every use checks it
     * for null. onServiceDisconnected leaves it set.
     */
    private AudioService playerService;

    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * it is saved as StatusText.
     */
    private String statusText;

    /**
     * A pending ringtone request, -1 when there is none. The operation number doubles as the
     * permission request code. That lets onRequestPermissionsResult and onActivityResult resume
     * the save for pendingTrackIndex after the system prompt or the settings screen returns.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private boolean configChanging;

    private Toast toast = null;

    private View trackInfoView;
    /**
     * Tints for the control icons. applyThemeColors replaces both from the toolbar theme, and the
     * shuffle and repeat indicators switch between them to show on and off.
     */
    private int iconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * serviceBindRequested stops onStart from binding again while a bind is under way but not yet
     * connected. onStop clears both flags only after an actual unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The steps below check playerService
            // for null before using it, so an empty reference only skips them.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the controls first, then restarts the blinking time when the service is paused
            // on this playlist.
            refreshPlaybackUi();
            if (playerService != null && isPlayingThisPlaylist()) {
                if (playerService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            // Decides which Playlist object both sides use. A service with no tracks takes ours. A
            // service already on the same playlist wins: its object replaces ours here and in the
            // adapter, keeping its current index and state. A service on a different playlist is
            // left as it is.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent is played once the service is known, and
                // it takes precedence over autoPlayFirst. Both are reset, so a later reconnect
                // does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Modes come from preferences, so the indicators match what was last chosen even when
            // the service's playlist was adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is switched before mergeAndDelete runs, and the sync task starts only
            // after both calls.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio427225_cache.dat");

            // Brings the tracks' cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from its worker thread; onStop cancels it
            // through cacheTask.
            cacheTask.activity = Audio427225.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the loader reference; cacheService itself is cleared only in onStop.
            cacheBound = false;
            pendingInfoLoader = null;
        }
    };

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * All three are on here. Each flag decides whether its context-menu entry is added and whether
     * the matching group is acted on in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareMenuEnabled gates the share entry for a track; shareMenuVisible decides whether the
     * share action in the options menu is kept or removed.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks reach
     * dialogs and views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * While the service plays, this moves the seek bar and the current time once a second by
     * posting itself again on the seek bar. It stops posting as soon as isPlaying is false, and
     * does nothing to the views once onStop has cleared seekBar. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null)
                return;

            if (seekBar != null) {
                String timestamp;
                int currentPosition = playerService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timestamp = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    timestamp = "0:00";
                }
                setCurrentTimeText(timestamp);
                if (playerService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Index from the AutoPlayTrack extra, -1 for none. It is consumed by whichever of the service
     * connection or refreshAdapter first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * All three are saved in instance state. playlistExpandable means the playlist comes through
     * the manager service. needRefreshAction keeps the refresh action in the options menu.
     * progressAnimating records a refresh animation that was asked for before the menu item
     * existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressAnimating;

    /**
     * Builds the share text for a track. A title gets its non-empty artist, album and year added
     * in parentheses, separated by commas: title Song, artist Band and year 1999 give Song (Band,
     * 1999). Without a title, the uri alone is used. The text is always wrapped in the
     * listening_to string, so even an item with no title or uri yields that string's wording.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String artist;
            String album;
            String year;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // Remote tracks get a space and their address added, so the shared text includes
                // it.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(com.aldaria.lapoenya.R.string.listening_to, text);
    }

    /**
     * Records the request first, because the rationale dialog, the system prompt and
     * onRequestPermissionsResult all read it later. If storage write access is already granted,
     * the save starts at once and the record is cleared. Otherwise the permission is requested
     * with the operation as request code, possibly after a rationale dialog.
     */
    private void saveWithPermission(final int saveOperation, final int index) {
        pendingRingtoneType = saveOperation;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is
                // requested again once the user accepts it.
                showPermissionDialog(getString(com.aldaria.lapoenya.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the recorded operation, so
                                        // onRequestPermissionsResult picks the same ringtone type.
                                        ActivityCompat.requestPermissions(Audio427225.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // Any other button drops the pending request, since no
                                        // permission result will follow.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveOperation);
            }
        } else {
            // Operations: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (saveOperation) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after starting, so a later permission or settings result cannot repeat this
            // save.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrackAt(index);

        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Track-info lookup state. pendingInfoTask is the running fetch, which the progress dialog or
     * onDestroy cancels. pendingTrackItem is the track being looked up. It is saved as
     * GettingTrackInfo and read back in onCreate, and the progress dialog's onPrepareDialog looks
     * it up. isNewRequest compares urls against lastRequestedUrl.
     */
    TrackInfoTask pendingInfoTask;
    AudioItem pendingTrackItem;
    volatile String lastRequestedUrl;

    /**
     * Text for the track-info dialog, saved and restored across recreation. onPrepareDialog hides
     * each section whose text is null or empty. trackInfoScrollY is the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingInfoLoader;

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which
     * onContextItemSelected decodes. An invalid index gets no menu. A null item still gets the
     * actions but no track-info entry. The ringtone entry needs both its flag and a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.aldaria.lapoenya.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_share);
            menu.add(14, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_play);
            menu.add(16, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_pause);
            menu.add(17, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_stop);
            menu.add(18, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_rewind);
            // The cache entries appear only for tracks that can be downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_download);
                menu.add(13, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, com.aldaria.lapoenya.R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Reverses the encoding from onCreateItemContextMenu: the group picks the action and the item
     * id is the playlist index. An id of -1 goes to the superclass. A handled group that breaks
     * out without acting still reaches the final return true, so the selection counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info is not fetched here. The track is parked in pendingTrackItem, and the
        // progress dialog's onPrepareDialog starts the lookup for it.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm share one path. The grant to write system settings
            // is checked first, and only once it is held does saveWithPermission check storage
            // access.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(1, itemId);
                    else
                        showWriteSettingsDialog(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(2, itemId);
                    else
                        showWriteSettingsDialog(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(3, itemId);
                    else
                        showWriteSettingsDialog(3, itemId);
                    return true;
                }
                break;
            // Sharing sends a plain-text ACTION_SEND carrying buildNowPlayingText; a missing
            // playlist or item shows a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0)
                                text = getString(com.aldaria.lapoenya.R.string.listening_to,
                                        AppColors.getLabel(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, com.aldaria.lapoenya.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.aldaria.lapoenya.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download and play once cached
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator.next() keep the play and load
                        // PendingIntents distinct. With flags 0, PendingIntent.getService returns
                        // an existing PendingIntent when the request code and intent match apart
                        // from extras, so a shared fixed code could hand back an older intent with
                        // a stale track index.
                        int requestCode = IdGenerator.next();
                        // Builds the play request that the cache service receives as its autoplay
                        // PendingIntent. It carries the track index, player type 0, the playlist
                        // id, the playlist-manager prefix, the title when it is not empty, and a
                        // PendingIntent asking the playlist manager to load the saved playlist
                        // file.
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427225_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio427225_PlaylistManager.createLoadIntent(this, "Audio427225_playlist.json");
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the service is started with an intent carrying the same uri,
                        // autoplay flag and PendingIntent.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getBroadcastEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // getService returned no PendingIntent, so nothing is downloaded. The
                        // toast reports it and the selection still counts as handled.
                        Toast.makeText(this, com.aldaria.lapoenya.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Plain download: it is queued on the bound service, or requested by
                        // starting the service with AUTOPLAY set to false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Both play groups start the chosen track and are handled the same way.
            case 14:
            case 15:
                playTrackAt(itemId);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service is on this playlist and the index is its
                // current track.
                if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Reset playback position
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    // Deletion goes to the bound service, or to a started service with a DELETE
                    // intent.
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == com.aldaria.lapoenya.R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                startService(intent);

                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == com.aldaria.lapoenya.R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (viewId == com.aldaria.lapoenya.R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.aldaria.lapoenya.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.aldaria.lapoenya.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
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

    /**
     * Asks the playlist manager to load the saved playlist file, with validPeriod as the
     * maximum-age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PLAYLIST_NOT_LOADED falls back to expanding the playlist.
     */
    private void loadPlaylistFile(long validPeriod) {
        Intent loadIntent = new Intent("com.aldaria.lapoenya.Audio427225.PlaylistManager.action.LOAD", null, this, Audio427225_PlaylistManager.class);
        loadIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427225_playlist.json");
        loadIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", validPeriod);
        startService(loadIntent);
    }

    /**
     * True while the track-info dialog is showing. showTrackInfoDialog sets it, and the dialog's
     * OK button or a cancel clears it. It is saved across recreation, where it also makes onCreate
     * load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Clears the lookup state at once on the caller's thread, then does the dialog work on the
     * main thread. There it removes the progress dialog, fills the info fields and shows the info
     * dialog. Artist, album and year are set empty here, so onPrepareDialog hides those sections.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        clearTrackInfoState(this);
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo;
                    // Stream details are shown only when info is non-null and is not the
                    // ShoutcastInfo.empty() value. When it has a song title, the title becomes the
                    // track title, a blank line and the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews(Audio427225.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewRequest(item.uri);
                }
            });
        }
    }

    /**
     * Static entry, so that code outside this class can reach the private instance method.
     */
    static void showTrackInfoDialog(Audio427225 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfoDialog(item, info);
    }

    // The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
    // pending track is saved.
    static void clearTrackInfoState(Audio427225 audio) {
        audio.pendingInfoTask = null;
        audio.pendingTrackItem = null;
    }

    // New info starts at the top of the info dialog.
    static void updateTrackInfoViews(Audio427225 audio) {
        audio.trackInfoScrollY = 0;
    }

    // The info dialog of an earlier track is dropped, so showDialog builds it afresh.
    static void prepareTrackInfoDialog(Audio427225 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint, and SHUFFLE puts the active tint on
     * whatever icon is current. Any other mode gets the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, stores it under
     * PLAYLIST_MODE and shows the message if there is one. When both sides share one object,
     * shuffling ours already gives the service the same order, so hasSameOrder is true and it is
     * not shuffled twice. A separate service playlist with a different order is shuffled on its
     * own.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String statusMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (playerService != null)
            servicePlaylist = playerService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            showToast(statusMsg);
    }

    /**
     * A request counts as new only for a non-null url that differs from lastRequestedUrl, so a
     * null url is never new.
     */
    private boolean isNewRequest(String url) {
        return url != null && !url.equals(lastRequestedUrl);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint. Any other value gets the inactive
     * look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then stores it under
     * REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
        if (playerService != null)
            playerService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            showToast(statusMsg);
    }

    /**
     * Brings cache entries in line with the files on disk and the player. For each playlist track
     * the cache knows: a pinned entry whose file is gone is unpinned; a DOWNLOADED entry becomes
     * pinned if its file exists and NONE if not; QUEUED entries are queued again when auto
     * download is on; PLAYING or STREAMING entries that are not the service's current track become
     * STOPPED. The current track then gets STREAMING, PLAYING or PAUSED. Without a bound player
     * only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the worker thread reads the activity's
         * fields through it.
         */
        Audio427225 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            final AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                // With caching disabled, fileExists is false for every entry below. So all pinned
                // entries are unpinned and all downloaded ones are reset to NONE.
                boolean keepCache = CacheSettings.isEnabled();
                boolean dlQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty(). The updates for the current track at the end of the loop
                    // are skipped anyway, because isCurrentPlaylist is false.
                    AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < playlistCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentMedia = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // A file counts as present only when caching is on, the file
                                    // name is non-empty and a file exists at the service's cached
                                    // path.
                                    boolean fileExists = keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemPinned(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setItemPinned(url, true);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (dlQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        cacheService.enqueueDownload(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentMedia) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The player's live state is applied last, so for the current track it
                            // overrides any status set above. A player that is neither playing nor
                            // paused leaves the status unchanged.
                            if (isCurrentPlaylist && isCurrentMedia) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.playerService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistCount = activity.playlist.size();
                    modified = false;
                    for (int index = 0; index < playlistCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemPinned(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setItemPinned(url, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // modified tells onPostExecute whether the rows need redrawing. It stays false when
            // the playlist or the cache service is missing.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean) object;
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors the player's local broadcasts onto the controls. Every broadcast is ignored unless
     * the service is on this activity's playlist, so playback of another list does not touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // 0:00.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(com.aldaria.lapoenya.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(com.aldaria.lapoenya.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the controls, which sets the seek bar range and restarts
                        // progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn for every state change, including states the switch leaves
                // alone.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field, so the field is reached as
                // Audio427225.this.statusText. Empty text shows no_track. New text that arrives
                // while the service is stopped blanks the title, unless the title reads no_track.
                String statusText = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(com.aldaria.lapoenya.R.string.no_track);
                }
                else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio427225.this.statusText != null &&
                        !Audio427225.this.statusText.equals(getString(com.aldaria.lapoenya.R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            }
            else if ("com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action)){
                // An error message replaces the title; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes playlists built by the manager service. LOADED and EXPANDED both adopt the manager's
     * last playlist, apply the stored repeat and shuffle modes, and sync it into the service and
     * the adapter; only LOADED saves it again. NOT_LOADED starts an expansion. EXPANDED, or an
     * expansion error, stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is declared, so playlist here is still the
                // activity's previous one. The new list goes to the service only when the service
                // has none or is on that previous playlist.
                boolean useAfterLoad = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot, not through the intent.
                Playlist playlist = Audio427225_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio427225.this.playlist = playlist;
                    Audio427225.this.playlist.repeatMode = repeatMode;
                    Audio427225.this.playlist.shuffleMode = shuffleMode;
                    // The field is replaced before the sync, so the sync compares the service's
                    // playlist with the new one.
                    syncPlaylistWithService(Audio427225.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (useAfterLoad) {
                        playerService.setPlaylist(Audio427225.this.playlist);
                        playerService.retryCount = 0;
                    }

                    // The controls are redrawn, and the time starts blinking again if playback of
                    // this list is paused.
                    refreshPlaybackUi();
                    if (playerService != null && isPlayingThisPlaylist()) {
                        if (playerService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            }
            else if ("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED: it is decided from the previous playlist before that
                // playlist is replaced.
                boolean useAfterLoad = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio427225_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio427225.this.playlist = playlist;
                    Audio427225.this.playlist.repeatMode = repeatMode;
                    Audio427225.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio427225.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike LOADED there is no savePlaylist call; requestPlaylistExpand already
                    // asks the manager to save after expanding.
                    if (useAfterLoad) {
                        playerService.setPlaylist(Audio427225.this.playlist);
                        playerService.retryCount = 0;
                    }
                }
                // Stopped even when the manager returned no playlist, since the expansion is over
                // either way.
                stopRefreshAnimation();
            }
            else if ("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by showWriteSettingsDialog. If the grant
        // now holds and a request is pending, saveWithPermission continues with the storage check.
        // Otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.aldaria.lapoenya.R.string.Audio427225_activity_title);

        // The control bar is inflated from its stub. An inflated id of -1, which is View.NO_ID,
        // keeps the id given in the layout itself. The stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(com.aldaria.lapoenya.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.aldaria.lapoenya.R.layout.music_controls);
            stub.setInflatedId(-1);
            View ctrlView = stub.inflate();
            if (ctrlView == null)
                stub.setVisibility(View.GONE);
        }

        // The same listener handles all six controls, and onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(com.aldaria.lapoenya.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(com.aldaria.lapoenya.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The adapter is attached later by refreshAdapter, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getAccentColor(this);

        // True when the info dialog was showing or a lookup was in progress. Such a restore loads
        // the playlist file with a maximum age of 0 instead of a day.
        boolean trackInfoRestored;
        if (savedInstanceState != null) {
            // Restored under the same keys that onSaveInstanceState writes.
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastRequestedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoRestored = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back as well, so the title view shows the restored
            // text before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only the track index from the launching intent is used, and autoPlayFirst starts
            // false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading, an expandable list is requested from the
        // manager and any other list is built here. When it is loading, the broadcast that follows
        // supplies the playlist. In that case only the refresh flags are derived, on a fresh
        // start, and the animation restarts if an expansion is running.
        if (!Audio427225_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.aldaria.lapoenya.R.array.Audio427225_track_types, com.aldaria.lapoenya.R.array.Audio427225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
                // old; a restore with track info passes 0.
                loadPlaylistFile(!showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist is built at once from the resource arrays. It uses the
                // same key and ownerClassName as requestPlaylistExpand.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio427225/playlist_856600_679314_427225";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.aldaria.lapoenya.R.array.Audio427225_track_files,
                        com.aldaria.lapoenya.R.array.Audio427225_track_titles, com.aldaria.lapoenya.R.array.Audio427225_track_descriptions, com.aldaria.lapoenya.R.array.Audio427225_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.aldaria.lapoenya.R.array.Audio427225_track_types, com.aldaria.lapoenya.R.array.Audio427225_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio427225_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.aldaria.lapoenya.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.aldaria.lapoenya.R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.aldaria.lapoenya.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String statusMsg;
        switch (item.getItemId()) {
            case com.aldaria.lapoenya.R.id.goto_current_track:
                Toast.makeText(this, com.aldaria.lapoenya.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case com.aldaria.lapoenya.R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case com.aldaria.lapoenya.R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();

                getBroadcastEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case com.aldaria.lapoenya.R.id.shuffle_mode_on:
                statusMsg = null;
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, statusMsg);
                break;
            case com.aldaria.lapoenya.R.id.shuffle_mode_off:
                statusMsg = null;
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, statusMsg);
                break;
            case com.aldaria.lapoenya.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.aldaria.lapoenya.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.aldaria.lapoenya.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case com.aldaria.lapoenya.R.id.share:
                // The share text prefers the service's now-playing text when the service is
                // prepared and the text is not no_track, plus the uri of a remote item. Otherwise
                // it is built from the playlist's current track. Empty text falls back to
                // listening_to with the app label. Example: a prepared service showing Song for a
                // remote item gives the listening_to text for Song, a space and the item's uri.
                statusMsg = "";
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusMsg = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = playerService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (statusMsg.length() > 0)
                            statusMsg += " ";
                        statusMsg += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMsg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (statusMsg.length() == 0)
                    statusMsg = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMsg);
                startActivity(intent);

                result = true;
                break;

            default:
                break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title falls back to the track_has_no_title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section, made of heading, rule and text, is shown only when its text is
            // non-empty and set to GONE otherwise. Album, year, stream and description follow the
            // same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out. It
                        // returns the description to the saved offset, or to the top after new
                        // info.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrackItem;
            // Without a pending track, an error runnable is posted instead of starting a lookup.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            }

            // A live stream is looked up only when its url differs from lastRequestedUrl. A
            // repeated request shows the dialog right away with empty stream info.
            if (item.type.isLiveStream()) {
                if (isNewRequest(item.uri)) {
                    pendingTrackItem = item;
                    MetadataTask task = new MetadataTask(new TrackInfoItemListener(this, item));
                    pendingInfoTask = task;
                    task.execute(item.uri);
                    return;
                }
                showTrackInfoDialog(item, ShoutcastInfo.empty());
                return;
            }

            // The track is recorded again, so it is saved if the activity is recreated during the
            // lookup.
            pendingTrackItem = item;
            // Files and assets have no stream section; the callback fills the dialog from the
            // file's tags.
            TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                pendingInfoTask = task;
                try {
                    String path = item.uri;
                    String folderPath = (playlist != null) ? playlist.folder : null;
                    // Asset paths are resolved against the playlist's folder when it has one:
                    // folder music and uri a.mp3 open music/a.mp3. A null or empty folder opens
                    // the uri as it is.
                    path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + path : path;
                    task.execute(getAssets().openFd(path));
                }
                catch (IOException e) {
                    // On failure both pending fields are cleared, so a recreation does not retry
                    // the fetch, and the info dialog shows only the playlist's title and
                    // description.
                    e.printStackTrace();
                    clearTrackInfoState(this);
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                }
                return;
            }

            // Any other track is looked up by its uri with LocalInfoTask.
            LocalInfoTask task = new LocalInfoTask(callback);
            pendingInfoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                MenuItem shuffleModeSubmenu = shuffleModeMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeSubmenu != null) {
                    shuffleModeSubmenu.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio427225_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastRequestedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewWrapper = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewWrapper != null) {
                trackInfoScrollY = scrollViewWrapper.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Unlike the player bind, this one is not guarded by a flag, and onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A null receiver field means not registered. onStop unregisters and nulls each one, so
        // each start registers them afresh.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldaria.lapoenya.Audio427225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio427225_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again, and progressUpdater stops
        // updating the views while seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with this
     * activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the write-settings grant, checked with
        // Settings.System.canWrite; earlier versions need nothing extra.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneService() {
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio; a
        // missing TelephonyManager counts as having a phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    private void startRefreshAnimation() {
        // Before the options menu is built there is no item to expand. The request is remembered
        // in progressAnimating, and onCreateOptionsMenu carries it out.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        }
        else {
            progressAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    private void refreshPlaybackUi() {
        // Reads all playback state into the controls. Without a service on this playlist,
        // everything resets to zero and no_track. When the service is prepared, the seek bar range
        // is the duration, the title is set if none is shown, and the times are formatted, with -1
        // for position or duration shown as 0:00. While playing, progressUpdater is scheduled for
        // one second later.
        seekBar = (SeekBar) findViewById(com.aldaria.lapoenya.R.id.seekbar);
        if (seekBar == null)
            return;

        if (playerService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.aldaria.lapoenya.R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        String timestamp;
        if (playerService.isPrepared()) {
            seekBar.setMax(playerService.getDuration());
            // The service's now-playing text replaces the title only if none is shown or it reads
            // no_track, so an error text stays.
            if (titleView == null || statusText == null || statusText.equals(getString(com.aldaria.lapoenya.R.string.no_track))) {
                setTrackTitle(playerService.getNowPlayingText());
            }

            int currentPosition = playerService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timestamp = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                timestamp = "0:00";
            }

            setCurrentTimeText(timestamp);

            int totalDuration = playerService.getDuration();
            if (totalDuration != -1)
                timestamp = TimeFormatter.format(totalDuration);
            else
                timestamp = "0:00";

            setTotalTimeText(timestamp);

            if (playerService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }

        // Only a user drag seeks, and only when the service is on this playlist; the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean userInitiated) {
                if (userInitiated && playerService != null) {
                    if (isPlayingThisPlaylist())
                        playerService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        boolean isPlaying = playerService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause while this playlist is playing, play
        // otherwise. Playback of another playlist counts as not playing.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeStr) {
        // Looked up on first use and cached for later calls.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.aldaria.lapoenya.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(com.aldaria.lapoenya.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the saved state and the no_track
        // checks stay current.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(com.aldaria.lapoenya.R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Forces the time visible, so stopping between ticks never leaves it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrackAt(int index) {
        // Moves the local index first, then asks the service to play that index of this playlist.
        // titleView is cleared, so the next title is looked up again. If the player is not bound
        // yet, binding with the play intent follows; otherwise the controls are redrawn at once.
        // Without an adapter item or a service, only the index moves.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                playerService.setAutoResume(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    private void showWriteSettingsDialog(final int saveOperation, final int index) {
        // Records the request and offers the system write-settings screen for this package. The
        // answer comes back to onActivityResult with request code 50. Declining or cancelling
        // drops the request.
        pendingRingtoneType = saveOperation;
        pendingTrackIndex = index;
        showPermissionDialog(getString(com.aldaria.lapoenya.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void syncPlaylistWithService(Playlist regeneratedPlaylist) {
        // Hands a freshly built playlist to the service without losing its place. If the service's
        // playlist is equal to the activity's, only the player state is copied. If not, it must be
        // the same playlist. Its current index is kept when it still points at the service's
        // current item; otherwise that item is looked up in the new list, first as an item and
        // then by uri. Example: index 2 no longer matches, the item is found at 4, so the new
        // index is 4.
        if (playerService == null || regeneratedPlaylist == null)
            return;

        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service on a different playlist is left untouched, including its playlist.
                if (!servicePlaylist.isSamePlaylist(regeneratedPlaylist))
                    return;

                int oldIndex = servicePlaylist.getCurrentIndex();
                if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), playerService.getCurrentItem())) {
                    int newIndex = -1;
                    AudioItem item = playerService.getCurrentItem();
                    if (item != null) {
                        newIndex = regeneratedPlaylist.indexOf(item);
                        if (newIndex == -1)
                            newIndex = regeneratedPlaylist.indexOfUri(item.uri);
                    }
                    oldIndex = newIndex;
                }

                // An index of -1, or one out of range, leaves the new list's own current index.
                if (regeneratedPlaylist.isValidIndex(oldIndex))
                    regeneratedPlaylist.setCurrentIndex(oldIndex);
            }
            regeneratedPlaylist.playerState = playerService.getState();
        }
        playerService.setPlaylist(regeneratedPlaylist);
        playerService.retryCount = 0;
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the save service is started.
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427225.PlaylistManager.action.SAVE", null, this, Audio427225_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427225_playlist.json");
        Audio427225_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void requestPlaylistExpand() {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it
        // afterwards. First, a playlist built without tracks, with the same key, source, modes and
        // owner as in onCreate, is placed in the manager's slot. The result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs in the meantime.
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427225_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio427225.this);
        builder.key = "Audio427225/playlist_856600_679314_427225";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio427225_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", com.aldaria.lapoenya.R.array.Audio427225_track_files);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", com.aldaria.lapoenya.R.array.Audio427225_track_titles);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.aldaria.lapoenya.R.array.Audio427225_track_descriptions);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.aldaria.lapoenya.R.array.Audio427225_track_types);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427225_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Attaches the adapter on first use and afterwards only swaps its playlist, then scrolls
        // to the saved first row.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio427225.this, Audio427225.this, Audio427225.this, playlist,
                    com.aldaria.lapoenya.R.layout.audio_list_row_audio427225));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex lives in the activity's own preferences, apart from the mode file of getPrefs;
        // savePlaybackState writes it.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && playerService != null) {
            // A pending autoplay is consumed here whether or not it plays. It plays only when the
            // service is stopped, or when it is paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist)
                    playTrackAt(0);
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, unlike getPreferences,
        // which is keyed by this activity.
        return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when there is none, plus the playlist's player
        // state and current index.
        if (layoutManager == null)
            return;

        int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePos == RecyclerView.NO_POSITION)
            firstVisiblePos = 0;
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name must match a RepeatMode constant, or Enum.valueOf throws; with no stored
        // value the default is OFF. The fallback through playlist and service applies only if
        // getSharedPreferences returns null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playerService != null)
                repeatMode = playerService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // The stored name must match a PlaylistMode constant, or Enum.valueOf throws; with no
        // stored value the default is SEQUENTIAL. The fallback through playlist and service
        // applies only if getSharedPreferences returns null.
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffleMode = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getPlaylistMode();
            else
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void showToast(String msg) {
        // One Toast is kept and its text replaced, so quick repeated taps update one message
        // instead of queuing several.
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;

        toast.setText(msg);
        toast.show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.aldaria.lapoenya.R.string.Audio427225_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.aldaria.lapoenya.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    private void applyThemeColors(int titleColor) {
        // The active tint is the given title colour, or for -1 the toolbar theme's text colour; if
        // the theme attribute does not resolve, the earlier iconColor stays. The inactive tint is
        // the theme's secondary text colour derived from it, or the active tint itself when there
        // is no theme. Transport icons and time texts take the active tint. Shuffle and repeat
        // start inactive until their indicators are updated.
        if (titleColor == -1) {
            int contrastColorResId = ThemeUtils.resolveResourceId(this, com.aldaria.lapoenya.R.attr.toolbar_theme);
            if (contrastColorResId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, contrastColorResId));
                iconColor = titleColor;
            }
        }
        else {
            iconColor = titleColor;
        }

        inactiveIconColor = iconColor;

        int contrastColorResId = ThemeUtils.resolveResourceId(this, com.aldaria.lapoenya.R.attr.toolbar_theme);
        if (contrastColorResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, contrastColorResId), iconColor);
        }

        ImageView playButtonIcon = (ImageView)findViewById(com.aldaria.lapoenya.R.id.play);
        if (playButtonIcon != null)
            playButtonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonIcon = (ImageView)findViewById(com.aldaria.lapoenya.R.id.pause);
        if (pauseButtonIcon != null)
            pauseButtonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView) findViewById(com.aldaria.lapoenya.R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(com.aldaria.lapoenya.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(iconColor);
        }

        ImageView prevButtonIcon = (ImageView)findViewById(com.aldaria.lapoenya.R.id.prev);
        if (prevButtonIcon != null)
            prevButtonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonIcon = (ImageView)findViewById(com.aldaria.lapoenya.R.id.next);
        if (nextButtonIcon != null)
            nextButtonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(com.aldaria.lapoenya.R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(com.aldaria.lapoenya.R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView) findViewById(com.aldaria.lapoenya.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(iconColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(com.aldaria.lapoenya.R.layout.audio_main);
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Checks in order that external storage is mounted, that a playlist and a valid item
        // exist, that the item is not a live stream and, for a ringtone, that the device has a
        // phone. Each failure shows a toast. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.aldaria.lapoenya.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.aldaria.lapoenya.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, com.aldaria.lapoenya.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.aldaria.lapoenya.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(com.aldaria.lapoenya.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.aldaria.lapoenya.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.aldaria.lapoenya.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.aldaria.lapoenya.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getBroadcastEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }
}
