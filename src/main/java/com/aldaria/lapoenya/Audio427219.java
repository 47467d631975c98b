/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and controls playback by sending start intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. The list comes either straight from resource arrays or from
 * Audio427219_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through local broadcasts that PlaylistManagerReceiver applies. The controls, seek bar and
 * title are redrawn from the service by refreshPlaybackUi and AudioServiceReceiver, but only while
 * this screen's playlist is the one the service is playing. Both services are bound and the
 * receivers registered in onStart and released in onStop, so most uses of the service and view
 * fields check them for null first.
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
 * This activity is the row click and row context-menu listener for the PlaylistAdapter that
 * refreshAdapter creates, so taps and long presses on tracks arrive in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio427219 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean verbose = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether this activity's
     * parent can be reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog. onSaveInstanceState reads it
     * from the live view, updateTrackInfoViews resets it to 0 for new info, and onPrepareDialog
     * applies it again after layout.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. A non-null value means a
     * lookup is pending. It is saved in the bundle, so after rotation the dialog is prepared again
     * and the lookup restarts for the same item.
     */
    AudioItem pendingTrackInfo;
    /**
     * Lookup that is running now. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption and clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewTrackHtml compares against: a live stream whose URI equals it skips the
     * metadata fetch and shows empty stream info. It is volatile, so a write from another thread
     * is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has entries the playlist manager must expand. The list is
     * then loaded or expanded in the background and delivered by broadcast, instead of being built
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshAdapter or the service connection to start track 0 once both a playlist and a
     * service exist. Both places clear it after acting.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was requested before onCreateOptionsMenu found refreshItem;
     * the menu then starts the animation itself. It is kept in the bundle so a rotation during
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is open. Its OK and cancel listeners clear it. onCreate loads the
     * saved playlist with max age 0 when the flag comes back true from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It stays null until it is built or loaded. It may be replaced
     * by the service's own instance in onServiceConnected, or by the manager's result in
     * PlaylistManagerReceiver.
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
     * -1 means not resolved yet; onCreate fills it from AppColors.getAccentColor.
     */
    int appColor = -1;
    /**
     * A ringtone job waiting on a permission: a request code from 1 to 3 plus the track index.
     * Both are -1 when nothing is pending, and every path that ends or abandons the job resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colours for the active and inactive control icons. applyThemeColors replaces both, from the
     * toolbar theme or from the swatch colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true when the audio connection arrives. bindingService stops onStart
     * from binding a second time while a bind is under way. onStop clears both, but only when the
     * service was bound.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Switches that decide which context-menu and share entries appear. All start true and are
     * only read in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the last blink tick hid the current-time label; each tick flips it.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it, such as showing
     * the track info dialog, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once both the playlist
     * and the service exist, and then reset to -1 so it acts only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. The same object is passed to bindService in onStart and
     * playTrack and to unbindService in onStop, so it must stay a single instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. get() may yield
            // null, and the checks below allow for that.
            Audio427219.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio427219.this.serviceBound = true;
            // Redraws the controls as soon as the service is known. The pause blink starts only if
            // the service is paused on this screen's playlist.
            Audio427219.this.refreshPlaybackUi();
            if (Audio427219.this.audioService != null && Audio427219.this.isPlayingPlaylist()
                    && Audio427219.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio427219.this.startCurrentTimeBlink();
            }
            // Brings the two lists together. A non-empty service list that is the same playlist as
            // ours replaces ours, so the current track and state come from the service. A missing
            // or empty service list is given ours. A non-empty list for another playlist is left
            // untouched.
            if (Audio427219.this.playlist != null && Audio427219.this.audioService != null) {
                Playlist servicePlaylist = Audio427219.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio427219.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio427219.this.playlist = servicePlaylist;
                        Audio427219.this.audioService.retryCount = 0;
                        Audio427219.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio427219.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio427219.this.audioService.setPlaylist(Audio427219.this.playlist);
                    Audio427219.this.audioService.retryCount = 0;
                    Audio427219.this.audioService.setAutoResume(false);
                }
                // A specific track from the intent takes priority over the plain autoplay flag.
                // Both are cleared here so that a later reconnect does not start playback again.
                if (Audio427219.this.autoPlayTrack >= 0) {
                    Audio427219.this.playTrack(Audio427219.this.autoPlayTrack);
                    Audio427219.this.autoPlayTrack = -1;
                    Audio427219.this.pendingAutoPlay = false;
                } else if (Audio427219.this.pendingAutoPlay) {
                    Audio427219.this.playTrack(0);
                    Audio427219.this.pendingAutoPlay = false;
                }
            }
            Audio427219.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            Audio427219.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. onStart binds it every time and onStop always unbinds it,
     * so binds and unbinds stay paired.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio427219.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio427219.this.cacheServiceBound = true;
            // Selects the shared cache file and then calls mergeAndDelete with this activity's own
            // cache file name, both before the reconcile task reads any track state.
            Audio427219.this.cacheService.switchToFile("audio_cache.dat");
            Audio427219.this.cacheService.mergeAndDelete("Audio427219_cache.dat");
            // Brings the tracks' cache states in line with the files and the player.
            Audio427219.this.cacheTask = new PlaylistCacheTask();
            // The task reads the playlist, cacheService and audioService through this reference.
            // cacheService is assigned above, so the task sees the bound instance. onStop cancels
            // the task.
            Audio427219.this.cacheTask.activity = Audio427219.this;
            Audio427219.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio427219.this.cacheServiceBound = false;
            Audio427219.this.audioCacheApi = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so ticks do nothing until setCurrentTime has found
            // it.
            if (Audio427219.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's space, so
                // the controls do not shift while it blinks.
                if (Audio427219.this.timeHidden) {
                    view = Audio427219.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio427219.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio427219.this.timeHidden = !Audio427219.this.timeHidden;
            }
        }
    });

    /**
     * Moves the seek bar and the time label forward once a second while the service plays. It
     * reposts itself through the seek bar and stops at the first tick where isPlaying returns
     * false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio427219.this.audioService != null) {
                if (Audio427219.this.seekBar != null) {
                    int position = Audio427219.this.audioService.getPosition();
                    // -1 means the service reports no position, so the label shows 0:00.
                    if (position != -1) {
                        Audio427219.this.seekBar.setProgress(position);
                        Audio427219.this.setCurrentTime(Audio427219.formatTime(position));
                    } else {
                        Audio427219.this.seekBar.setProgress(position);
                        Audio427219.this.setCurrentTime("0:00");
                    }
                    if (Audio427219.this.audioService.isPlaying()) {
                        Audio427219.this.seekBar.postDelayed(Audio427219.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Finds the label once and caches it. onStop does not drop this cached view.
     */
    private void setTotalTime(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share line for one track. Example: title T, artist A, no album and year Y give "T
     * (A, Y)"; album alone gives "T (B)". A remote item then gets a space and its URI appended.
     * With no title only the URI is used. The result is always wrapped in the listening_to string,
     * even when the text inside it is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    trackInfo = title + audioItem.uri;
                } else {
                    trackInfo = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackInfo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm. It and the track index are
     * stored first so that onRequestPermissionsResult or the dialog below can finish the job
     * later.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without write access to external storage, permission is requested and setRingtone runs
        // from the permission callback instead of here.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, this screen's own dialog explains
            // first, and only its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    // The stored pendingRequestCode is read below. Any button but the positive
                    // one, or a cancel, clears the pending pair.
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio427219.this.pendingRequestCode = -1;
                                Audio427219.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, 1 to 3, becomes the permission request code,
                                // which onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio427219.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427219.this.pendingRequestCode);
                                return;
                            default:
                                Audio427219.this.pendingRequestCode = -1;
                                Audio427219.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427219.this.pendingRequestCode = -1;
                        Audio427219.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system request is made directly. The pending pair
            // stays set until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to the ringtone types that getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The permission was already held, so the job ran here and nothing is left pending.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is passed as the manager's maximum age in milliseconds for the saved playlist
     * file. onCreate and onRestart pass 86400000 (24 hours); onCreate passes 0 when the track-info
     * dialog is being shown or restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The LOAD action selects the manager's load path. The file name must match the one used
        // by savePlaylistState and expandPlaylist so that all three reach the same saved list.
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427219.PlaylistManager.action.LOAD", null, this, Audio427219_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427219_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // info is compared by reference with the shared empty instance, so only a real metadata
        // result builds the stream section.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line breaks,
            // then "Tune". With an empty song title only the item title is kept.
            this.trackTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The stream section has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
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
            this.trackTitle = item.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // any info delivered through this method.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Forwards to the private instance method, so classes in the package that hold this activity
     * can deliver a lookup result.
     */
    static void showTrackInfo(Audio427219 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    // The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
    // pending item is saved.
    static void hideTrackInfoProgress(Audio427219 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackInfo = null;
    }

    // New info starts at the top of the info dialog.
    static void updateTrackInfoViews(Audio427219 audio) {
        audio.trackInfoScrollY = 0;
    }

    // The info dialog of an earlier track is dropped, so showDialog builds it afresh.
    static void refreshTrackInfoDisplay(Audio427219 audio) {
        audio.removeDialog(2);
    }

    /**
     * Clears the pending lookup at once. Then, on the UI thread, it replaces the progress dialog
     * with the info dialog: fill the fields, reset the scroll, and set showingTrackInfo before
     * showDialog, because onPrepareDialog only fills the views while that flag is true.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        hideTrackInfoProgress(this);
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio427219.this.removeDialog(3);
                    Audio427219.this.fillTrackInfo(audioItem, shoutcastInfo);
                    updateTrackInfoViews(Audio427219.this);
                    Audio427219.this.showingTrackInfo = true;
                    Audio427219.this.showDialog(2);
                    Audio427219.this.isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colours it active. SEQUENTIAL and any other mode
     * reset the drawable and colour it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, redraws the icon, and stores
     * the mode name under PLAYLIST_MODE, which getPlaylistMode reads back. A non-empty message is
     * shown as a toast; the menu callers pass null and get no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports that it is not already
            // in our list's order, or when this screen has no list.
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the next read
                // of the preferences.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and any other mode use the plain drawable in the
     * inactive colour. ALL_TRACKS ends with the plain drawable in the active colour, because the
     * final filter below replaces the primary colour set in its case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on our playlist, redraws the icon, and stores the name
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns false without a bound cache service or a file name. Otherwise it checks on disk for
     * the file at the service's cached path. PlaylistCacheTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = this.cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getCachedPath(fileName)).exists();
    }

    /**
     * True when the URI is present and differs from lastBadHtml. A null URI therefore never counts
     * as new.
     */
    private boolean isNewTrackHtml(String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * The progress tick, the seek listener and the position broadcast all format through here, so
     * every time label shares one format.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id selects the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 15 play, 16 pause, 17 stop, 18 rewind, and for downloadable tracks 11 download and
     * play, 12 download, 13 cancel download, 19 delete) and the item id carries the track index.
     * onContextItemSelected decodes both, so the two places must use the same numbers.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;
        // An invalid index gets no menu items at all. A null item gets a generic header and the
        // ringtone, share and playback entries, but no info entry and no cache entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as reported by hasPhone.
            if (this.ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Play, pause, stop and rewind are always listed. onContextItemSelected carries out
            // pause and stop only on the current track of the list being played.
            contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            // The cache entries appear only for tracks that can be downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427219_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prepares a freshly loaded or expanded list before it replaces the service's list, keeping
     * the service's current track selected. Example: the service plays item X at index 4; if index
     * 4 of its own list still holds X, index 4 is kept, otherwise X is looked up in the new list
     * by item and then by URI. If the service's list is neither equal to ours nor the same
     * playlist as the new one, the method returns and the service keeps its list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals ours, no index search is needed and only the
                // player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records whether the service is playing, paused or stopped.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached whenever the method did not return early, including when the service had no
            // list, so the service then holds newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * The list reaches the manager through its static holder, which is set before the service
     * starts, not through the intent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427219.PlaylistManager.action.SAVE", null, this, Audio427219_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427219" + "_playlist.json");
        Audio427219_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells the buttons apart by id. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and our playlist is the one the service
     * is playing; otherwise the play button is shown. In the second branch playing is always true,
     * so pause ends up visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = true;
        if (!playing || !isPlayingPlaylist()) {
            if (this.playButton == null) {
                this.playButton = (ImageButton) findViewById(R.id.play);
            }
            if (this.playButton != null) {
                this.playButton.setVisibility(View.VISIBLE);
            }
            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
                return;
            }
            return;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(View.GONE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            ImageButton imageButton = this.pauseButton;
            if (!playing) {
                showPause = false;
            }
            imageButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writing system settings cannot be requested through a runtime dialog. The positive button
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * with the stored pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio427219.this.pendingRequestCode = -1;
                        Audio427219.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package.
                        // onActivityResult checks for request code 50 on return.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
                        Audio427219.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio427219.this.pendingRequestCode = -1;
                        Audio427219.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio427219.this.pendingRequestCode = -1;
                Audio427219.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses a single Toast, so quick messages replace each other instead of queueing. Empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means there is no swatch colour, so the toolbar theme's text colour is used.
     * If that theme attribute is missing, activeColor keeps its previous value. The inactive
     * colour is the theme's secondary text colour, derived from the active one. The mode
     * indicators start inactive here, and updateShuffleIcon and updateRepeatIcon recolour them per
     * mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. Checks run in this order: external storage
     * mounted, playlist present, valid item, not a live stream, and a phone present for a
     * ringtone. Each failure shows its own long toast. The work itself is done by
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(externalStorageState)) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the ringtone type go to
                    // SetRingtoneService, whose result broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Selects the index in our list first. Playback starts only when the adapter has an item at
     * that index and a service reference exists. The play intent carries the index. If the
     * connection is down, the same intent rebinds, and onServiceConnected redraws the controls.
     * titleView is cleared so setTrackTitle finds the view again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindingService = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Builds "audio_event" from the lower-cased activity type.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, so callers must map request codes first.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Rebuilds the list from the resource arrays in the background. An empty playlist carrying
     * this screen's key, modes and owner is handed to the manager through its static holder, and
     * the intent names the file, title, description and type arrays. SAVE_AFTER_EXPANDING asks the
     * manager to write the result to the same JSON file that loads read. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427219_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key as the list onCreate builds directly from resources.
        builder.key = "Audio427219/playlist_856600_679314_427219";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio427219_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427219_track_files);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427219_track_titles);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427219_track_descriptions);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427219_track_types);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427219_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * statusText keeps the last title for the bundle and for the no_track comparisons in the
     * receivers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row savePreferences stored. A pending autoplay starts only when the service is stopped,
     * or is paused on a different playlist. If the service is playing anything, or is paused on
     * our list, the request is dropped.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio427219));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent's request acts only once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Playlist and repeat modes live in this named file. The list position uses getPreferences,
     * which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins. Enum valueOf throws IllegalArgumentException if the stored string is
     * not a RepeatMode name. Without preferences, the playlist's mode is used, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name first, then the playlist's, then
     * the service's mode, then SEQUENTIAL. A stored string that is not a PlaylistMode name makes
     * valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible. Nothing is
     * written without a layout manager.
     */
    private void savePreferences() {
        int listIndex = 0;
        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The player state and current index are stored next to the scroll
                        // position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as ours. The
     * receivers, the seek listener and prev/next all rely on this check.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no separate grant, so the method reports
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as a phone. Only phone type 0,
        // TelephonyManager.PHONE_TYPE_NONE, means there is no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has found refreshItem, the request is remembered in
        // startProgressWhenReady.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Finds the seek bar again on every call, because onStop drops it. When our list is not
        // the one playing, everything is reset to zero with the no_track title. Otherwise, once
        // the service is prepared, the maximum and labels come from its duration and position, and
        // the one-second tick is scheduled while it plays. An unprepared service leaves the bar at
        // 0.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int progress;
            String a;
            int duration;
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopCurrentTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no
                // title was set, or the no_track text is showing, so a title set by a broadcast is
                // kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                progress = this.audioService.getPosition();
                a = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                if (this.seekBar != null) {
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                }
                setCurrentTime(a);
                duration = this.audioService.getDuration();
                a = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(a);
                if (this.audioService.isPlaying() && this.seekBar != null) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is attached again on every call. A user drag seeks only while our list
            // is playing, but the label follows the thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio427219.this.audioService != null) {
                        if (Audio427219.this.isPlayingPlaylist()) {
                            Audio427219.this.audioService.seekTo(progress);
                        }
                        Audio427219.this.setCurrentTime(Audio427219.formatTime(progress));
                    }
                }
            });
            // Pause shows only while the service is playing our list.
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void startCurrentTimeBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private void stopCurrentTimeBlink() {
        // Forces the label visible, so a stop during the hidden half of a blink does not leave it
        // hidden.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen opened by requestWriteSettings. If the grant now
        // holds, the stored job moves on to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service and starts it at our current index, or 0 without
            // a list, with player type 0. Without a service the tap does nothing.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // When another list or none is playing, prev and next only move our list's cursor
                // and redraw the rows; nothing starts playing.
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Each tap toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                    // new state.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and
                    // back to OFF, with a toast for the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes to the superclass.
        // A break out of the inner switch reaches the analytics calls, while break groups skips
        // them and returns true at the end.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled at the end. All other groups go through the labelled
            // switch.
            if (groupId != 6) {
                Intent intent = null;
                groups:
                switch (groupId) {
                    case 1:
                        // For ringtone, notification and alarm, the system-settings grant is
                        // checked first. The storage permission is then handled inside
                        // setRingtoneWithPermission. With the entry disabled, nothing happens.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            int messageId;
                            // Share sends the row's formatNowPlaying text as plain text through
                            // ACTION_SEND. A missing list or item shows an error toast instead.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlaying = formatNowPlaying(audioItem);
                                    String text = nowPlaying.length() == 0
                                            ? getString(R.string.listening_to, AppColors.getLabel(this, this.appColor))
                                            : nowPlaying;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play builds a PendingIntent for AudioService's PLAY
                            // action that carries the track index, playlist id, manager prefix,
                            // title and a PendingIntent that reloads the saved playlist. It goes
                            // to the bound cache service's download call, or, when that service is
                            // not bound, into a DOWNLOAD intent with AUTOPLAY true.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // IdGenerator.next gives each PendingIntent its own
                                        // request code. With flags 0, a second PendingIntent with
                                        // the same action and request code would reuse the first
                                        // one and its extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio427219_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio427219_PlaylistManager.createLoadIntent(this,
                                                "Audio427219_playlist.json");
                                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Download only: the bound cache service queues the track, or else a
                            // DOWNLOAD intent is sent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound cache service. Without it the call
                                // still returns true but does nothing.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only on the current track of the list the
                                // service is playing, and they reset the retry counter and
                                // auto-resume first.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Rewind: on the playing track the service seeks to 0 and the
                                // cache progress is set to 0. On any other track only the cache
                                // progress is set to 0, which needs the cache service. Rows are
                                // redrawn only when something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.retryCount = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Delete goes to the bound cache service, or through a DELETE
                                // intent when it is not bound.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Track info stores the item as pending and shows progress dialog 3.
                // onPrepareDialog then starts the lookup for that item.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order of steps matters here. The controls are inflated from the stub before their
     * buttons get this listener. The RecyclerView and layout manager exist before refreshAdapter
     * can run. Saved state is read before deciding how to get the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427219_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = AppColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // An open info dialog or a pending lookup both count as restoring track info. Either
            // one makes the saved playlist load with max age 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for that index to start as soon as the playlist and the service
            // are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from its saved file, and a plain
        // list is built from the resource arrays right away. When the manager is busy, its
        // broadcast will deliver the list, so only the flags and the animation are restored here.
        if (!Audio427219_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427219_track_types,
                    R.array.Audio427219_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A plain list is built synchronously from the four resource arrays with the
                // stored modes, so it is ready before the service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio427219/playlist_856600_679314_427219";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio427219_track_files,
                        R.array.Audio427219_track_titles,
                        R.array.Audio427219_track_descriptions,
                        R.array.Audio427219_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A fresh start while the manager is busy still needs the expandable flag. After
            // rotation the flag already came from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio427219_track_types, R.array.Audio427219_track_files);
            }
            if (Audio427219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // a colour.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is kept for onPrepareDialog and onSaveInstanceState. Both OK and
                // cancel clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio427219.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427219.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup with interruption and
                        // removes the dialog, so the next request builds it again.
                        if (Audio427219.this.trackInfoTask != null) {
                            Audio427219.this.trackInfoTask.cancel(true);
                            Audio427219.this.trackInfoTask = null;
                            Audio427219.this.pendingTrackInfo = null;
                            Audio427219.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. An animation requested earlier
        // starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no result is
        // delivered to the destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when there is a playlist; otherwise handled stays
                // false and the superclass gets the item.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, the text comes from its now-playing text, plus the URI
                // for a remote item. Otherwise it comes from our current track. Empty text falls
                // back to the listening_to string with the label from AppColors.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getLabel(this, this.appColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so after the mode changes the item is
                // also passed to the superclass.
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current index on every pause.
        savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track fields every time it is shown. Each of artist, album,
        // year, stream info and description shows its heading, divider and text only when that
        // text is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to track_has_no_title.
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out its text.
                            // ScrollView clamps scrollTo to the content height, which is zero
                            // before layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio427219.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackInfo. Live streams fetch stream metadata
            // unless their URI equals lastBadHtml, in which case empty info is shown. Asset tracks
            // are read through an AssetFileDescriptor under the playlist folder. Any other track
            // goes to LocalInfoTask by URI. Each task reports through a callback that holds this
            // activity.
            final AudioItem item = this.pendingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        this.pendingTrackInfo = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Audio427219StreamInfoListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfo = item;
                TrackInfoCallback listener = new Audio427219TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens the URI as it is.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and a task
                        // for the item is posted to the handler.
                        e.printStackTrace();
                        hideTrackInfoProgress(this);
                        if (this.handler != null) {
                            this.handler.post(new Audio427219ShowTrackTask(this, item));
                        }
                        return;
                    }
                }
                LocalInfoTask urlTask = new LocalInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, for example after a cancel, the progress dialog is closed
            // with the error toast.
            if (this.handler != null) {
                this.handler.post(new Audio427219TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu items that match the stored modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes come from setRingtoneWithPermission. Codes 1 and 2 equal
        // RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, and code 3 maps to 4, TYPE_ALARM. A
        // grant result of 0 is PackageManager.PERMISSION_GRANTED. The pending pair is cleared
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable list is refreshed. An EXPANDED status
        // expands it again, and a SAVED status reloads the file if it is under 24 hours old.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio427219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Set while a configuration change retains state; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The keys must match the ones onCreate reads. The description's scroll position is read
        // from the live dialog, so after rotation it reopens at the same place.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds AudioService with a START action and player type 0 unless it is already bound or
        // binding. The cache service is bound on every start. Each receiver is registered on the
        // local broadcast manager only if it is not already held. refreshPlaybackUi draws from
        // whatever service reference is held until the connection arrives.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list only while the manager is neither loading nor expanding it.
        if (this.playlistExpandable && !Audio427219_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylistState();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        // Always unbound, matching the unconditional bind in onStart.
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        this.cacheService = null;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The lazily found views are dropped here, so they are looked up again after the next
        // start.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A backgroundColor of -1 leaves the controls' background alone. foregroundColor goes to
        // applyThemeColors, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither one changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. For LOADED and EXPANDED, updateService is decided
     * against the old list before it is replaced: it stays true only when a service exists whose
     * list is missing or is the same playlist as ours. audioService is therefore non-null wherever
     * updateService is used. The new list takes the stored repeat and shuffle modes, is synced
     * with the service, shown, and its icons redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio427219.this.audioService == null
                        || Audio427219.this.audioService.getPlaylist() != null
                        && !Audio427219.this.audioService.getPlaylist().isSamePlaylist(Audio427219.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio427219.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio427219.this.getPlaylistMode();
                // The manager hands the list over through its static holder, not through the
                // intent.
                Playlist loaded = Audio427219_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio427219.this.playlist = loaded;
                    Audio427219.this.playlist.repeatMode = repeatMode;
                    Audio427219.this.playlist.shuffleMode = playlistMode;
                    // this.playlist already is the loaded list at this point, so
                    // syncPlaylistWithService compares the service's list with it.
                    Audio427219.this.syncPlaylistWithService(Audio427219.this.playlist);
                    Audio427219.this.refreshAdapter();
                    Audio427219.this.updateModeIcons();
                    // A loaded list is saved again here. An expanded list is saved by the manager,
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    Audio427219.this.savePlaylistState();
                    if (updateService) {
                        Audio427219.this.audioService.setPlaylist(Audio427219.this.playlist);
                        Audio427219.this.audioService.retryCount = 0;
                    }
                    Audio427219.this.refreshPlaybackUi();
                    if (Audio427219.this.audioService != null && Audio427219.this.isPlayingPlaylist()
                            && Audio427219.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio427219.this.startCurrentTimeBlink();
                    }
                }
                return;
            }
            // When no list was loaded, the list is rebuilt from the resource arrays.
            if ("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio427219.this.expandPlaylist();
                return;
            }
            if ("com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio427219.this.audioService == null
                        || Audio427219.this.audioService.getPlaylist() != null
                        && !Audio427219.this.audioService.getPlaylist().isSamePlaylist(Audio427219.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio427219.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio427219.this.getPlaylistMode();
                Playlist expanded = Audio427219_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio427219.this.playlist = expanded;
                    Audio427219.this.playlist.repeatMode = repeatMode;
                    Audio427219.this.playlist.shuffleMode = playlistMode;
                    Audio427219.this.syncPlaylistWithService(Audio427219.this.playlist);
                    Audio427219.this.refreshAdapter();
                    Audio427219.this.updateModeIcons();
                    if (updateService) {
                        Audio427219.this.audioService.setPlaylist(Audio427219.this.playlist);
                        Audio427219.this.audioService.retryCount = 0;
                    }
                }
                Audio427219.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus,
            // and only ERROR_EXPANDING stops the refresh animation. valueOf throws on a name that
            // is not a PlaylistStatus.
            if (!"com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.aldaria.lapoenya.Audio427219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio427219.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts are ignored unless our list is the one being played, so playback
            // of another list never changes these controls.
            if (!Audio427219.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on anything else.
                // Preparing shows the new title and zeroes the time, Stopped clears both, Playing
                // redraws from the service, and Paused starts the blinking time. Every state then
                // redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio427219.this.audioService != null) {
                            Audio427219.this.setTrackTitle(Audio427219.this.audioService.getNowPlayingText());
                        }
                        Audio427219.this.updatePlayButtons(true);
                        Audio427219.this.stopCurrentTimeBlink();
                        if (Audio427219.this.seekBar != null) {
                            Audio427219.this.seekBar.setProgress(0);
                        }
                        Audio427219.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio427219.this.resetProgress();
                        Audio427219.this.updatePlayButtons(false);
                        Audio427219.this.stopCurrentTimeBlink();
                        if (Audio427219.this.statusText != null
                                && !Audio427219.this.statusText.equals(Audio427219.this.getString(R.string.no_track))) {
                            Audio427219.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio427219.this.refreshPlaybackUi();
                        Audio427219.this.updatePlayButtons(true);
                        Audio427219.this.stopCurrentTimeBlink();
                        break;
                    case Paused:
                        Audio427219.this.updatePlayButtons(false);
                        Audio427219.this.startCurrentTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio427219.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and label follow a seek reported by the service.
                if (Audio427219.this.seekBar != null) {
                    int position = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
                    Audio427219.this.seekBar.setProgress(position);
                    Audio427219.this.setCurrentTime(Audio427219.formatTime(position));
                }
                return;
            }
            if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives after the service stopped, while a
                // real title is showing, blanks the title instead.
                if (text != null && text.length() != 0) {
                    if (Audio427219.this.audioService != null
                            && Audio427219.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio427219.this.statusText != null
                            && !Audio427219.this.statusText.equals(Audio427219.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio427219.this.getString(R.string.no_track);
                }
                Audio427219.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here. For ERROR, the service's message replaces the
            // title line.
            if (!"com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)
                    && "com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio427219.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Works off the UI thread to bring the cache service's record of each track in line with the
     * files on disk, the caching settings and what the service is playing. It reads the activity's
     * fields directly. Its Boolean result tells onPostExecute whether any row needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio427219 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.cacheService;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean precachingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Every current-track update below also requires playingPlaylist, so tracks of
                    // a list that is not playing are never marked as playing.
                    boolean playingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is on and its
                                // file exists. A downloaded but unpinned entry is pinned when both
                                // hold, and otherwise drops back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, queued tracks that are cacheable and
                                // not live streams are queued again with the cache service. A
                                // PLAYING or STREAMING mark on anything but the current track of
                                // the playing list becomes STOPPED.
                                if (precachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the service. When the service is neither playing nor
                            // paused, its entry is left as it is.
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pinned and downloaded states are
                    // reconciled. continue skips entries that already match, so changed is set
                    // only for real edits.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Redraws only when the task finished without being cancelled and changed at least one
            // entry.
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
