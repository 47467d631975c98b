/*
 * Runs a screen that lists one fixed set of audio tracks and drives their playback, downloads,
 * sharing and use as ringtone, notification or alarm sound. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Audio427218_PlaylistManager, which answers
 * through local broadcasts that PlaylistManagerReceiver turns into the playlist field and hands to
 * AudioService. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop saves, unbinds and unregisters, so most uses of audioService, cacheService and the
 * receivers check them for null. Player changes come back through AudioServiceReceiver and the
 * once-a-second progressUpdater, while shuffle and repeat modes live in shared preferences and are
 * copied onto the activity's and the service's playlist. Context menu actions carry the track
 * index as item id and the action as group id, and track info runs through a progress dialog, a
 * background metadata task and a second dialog.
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
 * The activity is itself the click listener for the transport buttons and the row click and
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistView, so user input arrives in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio427218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Ids for the showDialog mechanism: the fetching dialog is opened from the context menu,
     * onPrepareDialog starts the lookup for it, and showTrackInfo removes it and opens the info
     * dialog in its place.
     */
    private final static int   DIALOG_FETCHING_METADATA  = 3;
    private final static int   DIALOG_TRACK_INFO         = 2;

    static private boolean logEnabled     = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the color as not yet known; onCreate fills it from AppColors, and the share actions
     * pass it to AppColors.getLabel for the fallback text.
     */
    int accentColor   = -1;
    /**
     * Request code of a ringtone save waiting on a permission: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 for none. It and pendingTrack are set together before any dialog opens,
     * because onRequestPermissionsResult and onActivityResult read them later, and every cancel or
     * finish puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrack          = -1;
    // Player type from the podcast preferences, read in onStart.
    private PlayerType streamType     = PlayerType.STREAM;
    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int        toolbarColor;
    /**
     * Color for active controls; applyThemeColors replaces the starting value from the toolbar
     * theme or swatch.
     */
    private int        iconColor      = -536870913;
    /**
     * Dimmer color for inactive shuffle and repeat indicators, derived in applyThemeColors as the
     * toolbar theme's secondary text color.
     */
    private int        iconTintColor  = -536870913;
    /**
     * Set when the player connection succeeds and cleared in onDestroy; onServiceDisconnected
     * leaves it holding its last value.
     */
    private AudioService    audioService;
    /**
     * serviceBound is true while connected; serviceBinding is set when bindService is called and
     * cleared in onStop, so onStart does not bind a second time while a bind is still pending.
     */
    private boolean         serviceBound   = false;
    private boolean         serviceBinding = false;
    /**
     * Bound cache service, present only between its connection and onStop; download, cancel and
     * delete actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean         cacheBound;
    /**
     * Feature switches for the context menu entries and the share action; onContextItemSelected
     * checks them again before acting.
     */
    private boolean         ringtoneEnabled      = true;
    private boolean         notificationEnabled  = true;
    private boolean         alarmEnabled         = true;
    private boolean         shareEnabled         = true;
    private boolean         shareMenuVisible     = true;
    // Whether the blinking current time is visible on the next toggle.
    private boolean         blinkVisible         = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean         retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    // Handler used for all UI interaction in this activity.
    private final Handler handler               = new Handler();
    /**
     * Started once the cache service connects, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSyncTask cacheTask;
    /**
     * Refresh entry of the options menu, kept only when needsRefresh; expanding its action view is
     * the refresh animation, and it stays null until onCreateOptionsMenu has run.
     */
    private MenuItem      refreshItem;
    // Whether the refresh animation must start once the refresh action is available.
    private boolean progressPending;
    // Whether the refresh icon must be shown on the action bar.
    private boolean needsRefresh;
    // Rotation as of activity creation.
    private int rotation = -1;
    // Whether we're showing the track info dialog.
    boolean showingTrackInfo;
    // This is the playlist object holding all playlist info for this activity.
    private Playlist       playlist;
    /**
     * Mirror of the title line, kept even when the view is missing; refreshControls and the
     * Stopped state compare it with the no_track text, and it is saved across restarts.
     */
    private String statusText;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service starts it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    // An item whose metadata we are getting.
    AudioItem pendingItem;
    /**
     * Background lookup for the track info dialog; cancelled by cancelling the progress dialog or
     * by onDestroy, and cleared by hideTrackInfoProgress when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Saved and restored under "LastBad7Html" and compared with a live item's uri by
     * isDifferentHtml; volatile so a value written on another thread is seen here.
     */
    volatile String lastHtml;
    /**
     * Content view of the info dialog, inflated in onCreateDialog, filled in onPrepareDialog and
     * read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, filled by showTrackInfo, written into the state bundle and
     * restored in onCreate so a rotated dialog shows the same text; a null or empty field hides
     * its section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource track list needs the playlist manager; then the list is loaded or
     * expanded through it, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and a connected service exist; each place
     * that acts on it resets it to false.
     */
    private boolean playFirstOnLoad;

    /**
     * Views looked up lazily on first use; onStop nulls titleView and seekBar so they are found
     * again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar  seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Used for showing little toast messages when toggling shuffle and repeat.
    private Toast              toast            = null;

    /**
     * Connection to the player service; it gets the service, hands over or adopts a playlist,
     * starts any requested track and syncs the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            // The binder carries a reference to the service; get() may give null, which the later
            // checks allow for.
            audioService  = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound  = true;

            // Runs before the playlist handover, so the controls show what the service was doing
            // when the connection came up.
            refreshControls();

            if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            // Hand our playlist to the service unless it already holds one.
            if ( playlist != null && audioService != null ) {
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList != null && serviceList.size() != 0 ) {
                    // The service has a playlist. Use it if it's the same as ours.
                    if ( playlist.isSamePlaylist(serviceList) ) {
                        // Adopting the service's object means the activity and the service share
                        // one playlist, so later index and mode changes made here reach the player
                        // at once; the adapter is switched to the same object.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // recyclerView is set in onCreate, before onStart can bind, so it is
                        // present here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes this activity's
                    // playlist; a list of another playlist is left in place.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Start the requested track, or the first one if asked to.
                if ( autoPlayTrack >= 0 ){
                    playTrack(autoPlayTrack);
                    autoPlayTrack  = -1;
                    playFirstOnLoad = false;
                } else if ( playFirstOnLoad ){
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Now see if we need to reset the icons.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag changes; audioService and serviceBinding stay as they were until
            // onStop or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; on connect it points the service at the shared
     * cache file and runs one CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Use the shared cache file, and merge in what was in this activity's own file.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio427218_cache.dat");

            // Brings the tracks' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground reads the playlist and
            // services through it.
            cacheSyncTask.activity = Audio427218.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // cacheService itself is left set here; onStop clears it.
            cacheBound = false;
            cacheTask  = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; startBlinking uses it
     * while paused, and stopBlinking stops it and forces the view visible again.
     */
    private BlinkController    blinkTimer       = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the player position and reposts itself every 1000 ms
     * while the service plays; once playback stops, or onStop nulls seekBar, it stops reposting.
     */
    private Runnable           progressUpdater  = new Runnable () {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; the text then shows 0:00 instead of
                    // a formatted time.
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With a title, the parts present are added in parentheses, separated by ", ". Title "Song",
     * artist "Band", no album and year "1999" give "Song (Band, 1999)". A remote item then gets a
     * space and item.uri. Without a title, item.uri is used alone if not empty. A null item
     * formats the string with "".
     */
    private String describeItem( AudioItem item ) {
        String text = "";

        if ( item != null ) {
            String  title       = item.title;
            if ( title != null && title.length() > 0 ) {
                String  artist      = item.artist;
                String  album       = item.album;
                String  year        = item.year;

                boolean hasArtist   = artist != null && artist.length() > 0;
                boolean hasAlbum    = album != null && album.length() > 0;
                boolean hasYear     = year != null && year.length() > 0;

                if ( hasArtist || hasAlbum || hasYear ) {
                    // Only the parts present are joined, so no stray comma appears: artist "Band"
                    // with album "Live" gives "(Band, Live)", album alone gives "(Live)".
                    title += " (";

                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) {
                            title += ", " + album;
                        }
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        title += album;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasYear ) {
                        title += year;
                    }

                    title += ")";
                }

                if ( item.isRemote() ) {
                    // title is not empty in this branch, so a remote item always gets the
                    // separating space before its uri.
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                // No title: the uri alone is used, and an empty or null uri leaves text as "".
                String  url         = item.uri;
                if ( url != null && url.length() > 0 ) {
                    text = item.uri;
                }
            }
        }

        // The result is the listening_to format string filled with the text, so the returned
        // string also carries that resource's own words.
        String statement = getString(R.string.listening_to, text);
        return statement;
    }

    /**
     * Saves a track as ringtone, notification or alarm sound once external storage writing is
     * allowed. Codes 1, 2 and 3 match the switch below and onRequestPermissionsResult; the code
     * and track are stored first because the answer to a permission request arrives in another
     * callback.
     */
    private void startSaveWithPermission(final int requestCode, final int track ) {
        permissionRequestCode = requestCode;
        pendingTrack          = track;

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // Explain why the permission is needed before asking for it again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrack          = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored field, which still holds requestCode unless
                                // another request began while the dialog was open.
                                ActivityCompat.requestPermissions(Audio427218.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrack          = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrack          = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch ( requestCode ) {
                // Already granted: save at once and clear the pending state, since no callback
                // will do it.
                case (1): {
                    saveRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case (2): {
                    saveRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case (3): {
                    saveRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrack          = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; maxAge in milliseconds tells
     * it how old a saved list may be. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the list from
     * resources instead.
     */
    private void loadPlaylist( long maxAge ) {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427218.PlaylistManager.action.LOAD", null,
                this, Audio427218_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427218_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Task and pending item are cleared first, so a state save after this point does not store the
     * item for another fetch. The dialog work is posted to handler so it runs on the thread that
     * created the activity.
     */
    // The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
    // pending item is saved.
    static void hideTrackInfoProgress( Audio427218 activity ) {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    // New info starts at the top of the info dialog.
    static void updateTrackInfoViews( Audio427218 activity ) {
        activity.trackInfoScrollY = 0;
    }

    // The info dialog of an earlier track is dropped, so showDialog builds it afresh.
    static void refreshTrackInfoDisplay( Audio427218 activity ) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Puts fetched details into the info dialog: clears the running lookup at once, then on the
     * handler's thread swaps the progress dialog for the info dialog. info may be null or
     * ShoutcastInfo.empty() for a track without stream data.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastInfo info ) {
        hideTrackInfoProgress(this);

        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing drops the dialog, so it is not reshown after
                    // a rotation.
                    removeDialog(DIALOG_FETCHING_METADATA);

                    // Now initialize what we'll be showing in the dialog.
                    String  shoutcastInfo;

                    // Compared by identity with the shared empty instance, so only that object
                    // counts as empty here.
                    if ( info != null && info != ShoutcastInfo.empty() ) {
                        String CRLF     = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 ) {
                            // With title "Radio" and song "Tune" this gives "Radio", two line
                            // breaks, then "Tune".
                            trackInfoTitle = item.title + CRLF + CRLF + info.getSongTitle();
                        } else {
                            trackInfoTitle  = item.title;
                        }

                        int     statusResource;
                        // A status of 0 means offline; any other value is shown as online.
                        if ( info.status == 0 ) {
                            statusResource = R.string.metadata_status_offline;
                        } else {
                            statusResource = R.string.metadata_status_online;
                        }
                        // Builds five lines: status, current and unique listeners, peak, maximum
                        // and bitrate, each filled into its format string.
                        shoutcastInfo  = getString(statusResource) + CRLF;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CRLF;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No shoutcast data, only the title.
                        trackInfoTitle   = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast     = shoutcastInfo;
                    // Stream and file info both reach this path without artist, album or year, so
                    // those sections are blanked and onPrepareDialog hides them.
                    trackInfoArtist        = "";
                    trackInfoAlbum         = "";
                    trackInfoYear          = "";
                    trackInfoDescription   = item.description;

                    // showDialog calls onPrepareDialog, which reads these fields, so they and
                    // showingTrackInfo must be set before it.
                    updateTrackInfoViews(Audio427218.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it with iconTintColor; SHUFFLE keeps the
     * drawable and uses the full iconColor.
     */
    private void updateShuffleIcon( Playlist.PlaylistMode mode ) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            int color;
            switch ( mode ) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle on the activity's list and on the service's list, updates the icon, saves the
     * choice and shows message if given. When both fields hold the same object, the first shuffle
     * already reorders it, so hasSameOrder is true and the list is not shuffled again.
     */
    private void setPlaylistMode( Playlist.PlaylistMode mode, String message ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.PlaylistMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if ( audioService != null ) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if ( serviceList != null ) {
            serviceList.shuffleMode = mode;
            // A different service list is reshuffled only when its order differs from this list's;
            // with no activity list it is always reshuffled.
            if ( mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? ! serviceList.hasSameOrder(playlist) : true) ) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSettings();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                // The mode is stored by enum name and read back with Playlist.PlaylistMode.valueOf.
                // Renaming a constant makes an already stored value throw IllegalArgumentException
                // on the next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the dim tint; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both in iconColor after the last setColorFilter.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeat ) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if ( image != null ) {
            int color;
            switch ( repeat ) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its own setter and the activity's list directly; the
     * value is saved under "REPEAT_MODE" by enum name with the same read-back rule as
     * "PLAYLIST_MODE".
     */
    private void setRepeatMode( Playlist.RepeatMode repeat, String message ) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeat);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences preferences = getSettings();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers switch on which; the back key or touching
     * outside reaches onCancel instead.
     */
    private void showConfirmDialog( String message, final DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * activity's playlist, play in every other case.
     */
    private void updatePlayButtons( boolean playing ) {
        boolean showPause = playing && isPlayingPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Whether the file cached under this path still exists.
    private boolean isCachedFileAvailable( String path ) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getCachedPath(path)).exists();
    }

    /**
     * True only for a non-null html that differs from lastHtml; a null html gives false, and a
     * non-null html with lastHtml null gives true.
     */
    private boolean isDifferentHtml( String html ) {
        return html != null && ! html.equals(lastHtml);
    }

    /**
     * From Android M on, writing system settings needs the user's grant on a system screen, so
     * this asks first and opens that screen with request code 50. onActivityResult then continues
     * into startSaveWithPermission with the stored code and track.
     */
    private void startSettingsWithPermission(final int requestCode, final int track ) {
        permissionRequestCode = requestCode;
        pendingTrack          = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrack          = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app instead of a
                        // list.
                        intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrack          = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                permissionRequestCode = -1;
                pendingTrack          = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping its current track and state.
    private void syncServicePlaylist( Playlist item ) {
        if ( audioService != null && item != null ) {
            Playlist serviceList  = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.ensureInitialized();
                // When the service list differs from this.playlist, only a list that isSamePlaylist item
                // is carried over. Any other playlist in the service returns early, and the
                // service keeps it. Whenever the service has a list, its player state is copied
                // into item.
                if ( ! serviceList.isEqualTo(this.playlist) ) {
                    if ( ! serviceList.isSamePlaylist(item) ) {
                        return;
                    }
                    int index  = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first as an item and then by item.uri. An index that fails
                    // isValidIndex leaves item's current index as it was.
                    if ( index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem serviceItem  = audioService.getCurrentItem();
                        if ( serviceItem != null ) {
                            index       = item.indexOf(serviceItem);
                            if ( index == -1 ) {
                                // Try a URL match as well.
                                index  = item.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index       = -1;
                        }
                    }
                    if ( item.isValidIndex(index) ) {
                        item.setCurrentIndex(index);
                    }
                }
                // Synchronize the play state to whatever is current.
                item.playerState  = audioService.getState();
            }
            // Reached when the service list is absent, equal to this.playlist or the same playlist
            // as item; the service then holds the new object.
            audioService.setPlaylist(item);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick shuffle and repeat taps replace the text instead of queueing
     * messages.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast      = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * toolbarColor is the foreground color from the toolbar swatch, or -1 when there is none; then
     * the text color of the toolbar theme is used, and if no theme resolves iconColor keeps its
     * value. iconTintColor becomes the theme's secondary text color, used for the inactive
     * indicators.
     */
    private void applyThemeColors( int toolbarColor ) {
        if ( toolbarColor == -1 ) {
            // No color from the toolbar, so take the one from the toolbar theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( themeId != 0 ) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                iconColor = toolbarColor;
            }
        } else {
            iconColor = toolbarColor;
        }

        iconTintColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( themeId != 0 ) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }

        ImageView image;

        // Play button
        image  = (ImageView) findViewById(R.id.play);
        if ( image != null ) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image  = (ImageView) findViewById(R.id.pause);
        if ( image != null ) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Title text
        TextView    textView;

        textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(iconColor);
        }

        image    = (ImageView) findViewById(R.id.prev);
        if ( image != null ) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image    = (ImageView) findViewById(R.id.next);
        if ( image != null ) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and Repeat controls
        image    = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( image != null ) {
            image.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        image    = (ImageView) findViewById(R.id.indicator_repeat);
        if ( image != null ) {
            image.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Total Time
        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and item exist, that the
     * item is not a live stream, and that a ringtone is only set on a device with telephony; any
     * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type, and reports back by broadcast.
     */
    private void saveRingtone( int index, int type ) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem item;
                if ( playlist.isValidIndex(index) ) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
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
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime( String text ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's list, then, if the adapter has that row and the
     * service is present, hands the list to the service and sends a play intent with the index.
     * Without a service only the index moves.
     */
    private void playTrack( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem       item     = null;
        if ( adapter != null ) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ( item != null && audioService != null ) {
            // Start playing whatever item was selected.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent  = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes setTrackTitle look it up again.
            titleView   = null;

            // First play before a connection: the bind's onServiceConnected refreshes the
            // controls, otherwise they are refreshed here.
            if ( ! serviceBound ) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setCurrentTime( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    protected static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type ) {
        int resource;
        if ( type != RingtoneManager.TYPE_ALARM ) {
            switch ( type ) {
                case RingtoneManager.TYPE_RINGTONE:
                    resource = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resource = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resource = R.string.alarm_sound;
        }
        return getString(resource);
    }

    /**
     * statusText is updated even when the view is missing, so a later refresh and the saved state
     * see the newest text.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file. The manager starts from the empty list set here, which carries the same key as
     * the resource list built in onCreate plus the saved modes and this class name.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh animation started at the
     * end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio427218_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio427218/playlist_856600_679314_427218";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio427218_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427218_track_files);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427218_track_titles);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427218_track_descriptions);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427218_track_types);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427218_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps the playlist into it, then scrolls to the
     * row saved by savePlaybackState. With a service present it also handles autoPlayTrack or
     * playFirstOnLoad.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427218));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if ( preferences != null ) {
            int listIndex = preferences.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: a stopped player always starts the track, a paused one
                // only if it holds another playlist, and a playing one never.
                if ( audioService.isStopped() || audioService.isPaused() && ! sameList ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if ( ! playFirstOnLoad ) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && ! sameList ) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; getPreferences, used for list
     * position, is a separate per-activity file.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSettings();
        Playlist.RepeatMode repeat;
        if ( preferences != null ) {
            // A missing key reads as OFF; a stored name that is no longer a constant makes valueOf
            // throw IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeat = null;
        }
        if ( repeat == null ) {
            if ( playlist != null ) {
                return playlist.repeatMode;
            }
            if ( audioService != null ) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences preferences = getSettings();
        Playlist.PlaylistMode mode;
        if ( preferences != null ) {
            // Same rules as getRepeatMode: a missing key reads as SEQUENTIAL, an unknown name
            // throws.
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                return playlist.shuffleMode;
            }
            if ( audioService != null ) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshPlaylistView to scroll
     * back to, plus the list's player state name and current index.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 ) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", position);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and holds the same playlist as this activity, by
     * isSamePlaylist rather than by object.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M apps may write settings without asking, so true.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start it once the options menu gives us the refresh item.
            pending = true;
        }
        // onCreateOptionsMenu reads this flag to start the animation once the menu exists.
        progressPending = pending;
    }

    /**
     * Puts the bar at 0 and the time at 0:00, used when the player stops.
     */
    private void resetSeekBar() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Re-reads the seek bar and shows either the live state of the player for this activity's
     * playlist or an idle state. With a prepared player it sets max, position, both times and,
     * while playing, starts progressUpdater; the listener lets the user seek.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( this.seekBar != null ) {
            if ( audioService != null && isPlayingPlaylist() ) {
                this.seekBar.setEnabled(true);
                if ( audioService.isPrepared() ) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or the
                    // title is still the no_track text, so an error or custom line stays.
                    if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if ( position != -1 ) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if ( audioService.isPlaying() ) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                        // Only drags by the user seek; fromUser is false for setProgress calls
                        // from this class, so those do not feed back into the player.
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar ) {}

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar ) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state: bar disabled at 0, play shown, both times 0:00, no_track title and no
            // blinking; the list is redrawn so row states catch up.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves the list set here as its current playlist, so that must be set before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427218.PlaylistManager.action.SAVE", null,
                this, Audio427218_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427218_playlist.json");
        Audio427218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if ( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up, so blinking may continue until
        // then.
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if ( position < 0 ) {
            return;
        }

        // We were clicked, time to play.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids tell the actions apart: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 15
     * play, 16 pause, 17 stop, 18 rewind, and for downloadable tracks 11 download and play, 12
     * download, 13 cancel download, 19 delete. The item id carries the track index. onContextItemSelected reads both, so the two methods must
     * keep the same numbers.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu aMenu, int trackIndex ) {
        if ( this.playlist != null && this.playlist.isValidIndex(trackIndex) ) {
            AudioItem item  = this.playlist.getItem(trackIndex);

            if ( item != null ) {
                aMenu.setHeaderTitle(item.title);
                aMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in saveRingtone.
            if ( ringtoneEnabled && hasTelephony() ) {
                aMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                aMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                aMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                aMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Play, pause, stop and rewind are always offered; pause, stop and rewind act in
            // onContextItemSelected only when their conditions hold there.
            aMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
            aMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            aMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            aMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);

            // The cache entries appear only for tracks that can be downloaded.
            if ( item != null && item.isCacheable() && ! item.type.isLiveStream() ) {
                aMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                aMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                aMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                aMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427218_activity_title);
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
        // Passes "material" to the shared checker to decide whether the parent activity can be
        // reached.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by startSettingsWithPermission;
     * if the grant was given, the stored save continues into the storage permission step,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case (50): {
                // Returning from the system's write settings screen.
                if ( canWriteSettings() ) {
                    if ( permissionRequestCode != -1 && pendingTrack != -1 ) {
                        startSaveWithPermission(permissionRequestCode, pendingTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrack          = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play sends the current index, or 0 without a
     * playlist, to the service; pause and stop send their actions. Previous and next go to the
     * service when it plays this playlist, otherwise they only move the local index and redraw the
     * list.
     */
    @Override
    public void onClick( View view ) {
        if ( view != null ) {
            int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // The service gets this playlist before the play intent, so the index refers
                    // to the rows shown here.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if ( id == R.id.prev ) {
                if ( isPlayingPlaylist() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if ( id == R.id.next ) {
                if ( isPlayingPlaylist() ) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if ( id == R.id.indicator_shuffle ) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE as read from the preferences.
                if ( getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if ( id == R.id.indicator_repeat ) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch ( getRepeatMode() ) {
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
     * Reads the track index from the item id and the action from the group id set in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass. Every
     * handled group returns true even when its conditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected( MenuItem aItem ) {
        int        trackIndex     = aItem.getItemId();
        if ( trackIndex == -1 ) {
            return super.onContextItemSelected(aItem);
        }

        int groupId    = aItem.getGroupId();
        switch ( groupId ) {
            // Track info
            case (6): {
                if ( this.playlist != null ) {
                    AudioItem item  = this.playlist.getItem(trackIndex);
                    if ( item != null ) {
                        item.type.isLiveStream();

                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup.
                        this.pendingItem  = item;
                        showDialog(DIALOG_FETCHING_METADATA);
                    }
                }
                return true;
            }

            // Set Ringtone
            case (1): {
                if ( ringtoneEnabled ) {
                    // Where settings may already be written, only the storage permission is
                    // needed; otherwise the write-settings screen comes first.
                    if ( canWriteSettings() ) {
                        startSaveWithPermission(1, trackIndex);
                    } else {
                        startSettingsWithPermission(1, trackIndex);
                    }
                }
                return true;
            }

            // Set Notification
            case (2): {
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        startSaveWithPermission(2, trackIndex);
                    } else {
                        startSettingsWithPermission(2, trackIndex);
                    }
                }
                return true;
            }

            // Set Alarm
            case (3): {
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        startSaveWithPermission(3, trackIndex);
                    } else {
                        startSettingsWithPermission(3, trackIndex);
                    }
                }
                return true;
            }

            // Share
            case (4): {
                if ( shareEnabled ) {
                    Intent  intent  = null;

                    if ( playlist != null ) {
                        AudioItem item   = playlist.getItem(trackIndex);
                        if ( item != null ) {
                            // describeItem fills in title, artist, album, year and, for remote
                            // items, the uri.
                            String  text    = describeItem(item);

                            if ( text.length() == 0 ) {
                                text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( intent != null ) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Download and play
            case (11): {
                if ( this.playlist != null ) {
                    AudioItem item  = this.playlist.getItem(trackIndex);
                    if ( item != null && item.isCacheable() && ! item.type.isLiveStream() ) {
                        // Fresh request codes keep the PendingIntents apart, since PendingIntents
                        // with the same code and an equal intent would be the same one.
                        int     autoPlayRequestCode = IdGenerator.next();
                        Playlist playlist  = this.playlist;
                        String title          = item.title;

                        // The play intent names the playlist by id and the manager prefix, and
                        // carries a PendingIntent that loads the saved JSON list, so it can be
                        // fired when the download finishes with no activity around.
                        Intent autoPlayIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                        if ( playlist != null ) {
                            autoPlayIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX", Audio427218_PlaylistManager.getActionPrefix());
                        if ( title != null && ! title.isEmpty() ) {
                            autoPlayIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
                        }

                        Intent  loadIntent         = Audio427218_PlaylistManager.createLoadIntent(this, "Audio427218_playlist.json");
                        autoPlayIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                        if ( autoPlayPendingIntent != null ) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY starts the service.
                            if ( cacheService != null ) {
                                cacheService.download(item.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent    = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", item.uri);
                                intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                                intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // PendingIntent.getService returned null, so the download is not started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Queue download
            case (12): {
                if ( this.playlist != null ) {
                    AudioItem item  = this.playlist.getItem(trackIndex);
                    if ( item != null && item.isCacheable() && ! item.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            // Queues the download; the fallback intent below asks for the same
                            // without autoplay.
                            cacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent intent   = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", item.uri);
                        intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Cancel download
            case (13): {
                if ( this.playlist != null && cacheService != null ) {
                    AudioItem item  = this.playlist.getItem(trackIndex);
                    if ( item != null ) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }

            // Play
            case (14):
            case (15): {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause
            case (16): {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; for any other row they do nothing.
                if ( audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex) ) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent  = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            // Stop
            case (17): {
                if ( audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex) ) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            // Reset position
            case (18): {
                // Rewinding the current track seeks the player to 0 and also zeroes the saved
                // cache progress; for any other track only the cache progress is zeroed, which
                // needs the cache service.
                if ( audioService != null && this.playlist != null ) {
                    boolean handled = false;

                    if ( this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if ( cacheService != null ) {
                            cacheService.setCacheProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        handled  = true;
                    } else if ( cacheService != null ) {
                        cacheService.setCacheProgress(this.playlist.getUri(trackIndex), 0);
                        handled      = true;
                    }

                    if ( handled ) {
                        RecyclerView.Adapter adapter  = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Delete cached file
            case (19): {
                if ( this.playlist != null ) {
                    AudioItem item  = this.playlist.getItem(trackIndex);
                    if ( item != null ) {
                        if ( cacheService != null ) {
                            // With no bound cache service a DELETE intent starts it instead.
                            cacheService.deleteFile(item.uri);
                            return true;
                        }
                        Intent intent   = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(aItem);
            }
        }
    }

    /**
     * Sets up views and listeners, restores the track info and menu state, reads the autoplay
     * track, then either starts a load through the playlist manager or builds the list from
     * resources. Theme colors come last, once the controls are inflated.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427218_activity_title);

        // Show the music controls under the playlist.
        ViewStub vsMusic  = (ViewStub) findViewById(R.id.music_controls);
        if ( vsMusic != null ) {
            vsMusic.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id instead of the stub's.
            vsMusic.setInflatedId(View.NO_ID);
            if ( vsMusic.inflate() == null ) {
                vsMusic.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton  = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( accentColor == -1 ) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        if ( savedInstanceState != null ) {
            // pendingItem is checked too: a lookup that was running when the state was saved also
            // counts as getting track info, which decides the max age of the load below.
            gettingTrackInfo   = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo   = gettingTrackInfo;
            lastHtml           = savedInstanceState.getString("LastBad7Html");
            // Restore the item that was fetching metadata prior to config change.
            pendingItem        = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null ) {
                gettingTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText           = savedInstanceState.getString("StatusText");
            // Restore any status line we were showing at time of state save.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressPending    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh       = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // Which track to auto-start when we're first showing.
            autoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // A load already running in the manager is not started again; its broadcast will deliver
        // the list.
        if ( ! Audio427218_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427218_track_types, R.array.Audio427218_track_files);
            if ( playlistExpandable ) {
                needsRefresh = true;
                // Let the playlist manager load the saved list; a list older than a day
                // is treated as expired unless track info is being restored.
                loadPlaylist(! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable, so build the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio427218/playlist_856600_679314_427218";
                // The resource arrays of files, titles, descriptions and types are read in
                // parallel to build the tracks; the key matches the one used by expandPlaylist.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio427218_track_files, R.array.Audio427218_track_titles, R.array.Audio427218_track_descriptions, R.array.Audio427218_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // It's loading or expanding.
            if ( savedInstanceState == null ) {
                // A fresh start while the manager works still needs the refresh action; after a
                // restart the restored flags are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427218_track_types, R.array.Audio427218_track_files);
            }
            if ( Audio427218_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Remember our current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady applies the swatch's colors when they
        // arrive.
        applyThemeColors(-1);
    }

    /**
     * Builds the info dialog around a freshly inflated view, and the indeterminate progress dialog
     * shown while the lookup runs. Closing the info dialog either way clears showingTrackInfo, so
     * it is not reopened after a restart.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which ) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_FETCHING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        // Cancel the running task, if any.
                        if ( metadataTask != null ) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_FETCHING_METADATA);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Adds the share action as an always-visible icon when shareMenuVisible, and keeps the refresh
     * entry only when needsRefresh. A refresh asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareMenuVisible ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if ( needsRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressPending ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload finishes the menu using the given inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels a running lookup and drops the service reference; the bindings themselves are
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if ( metadataTask != null ) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService  = null;

        super.onDestroy();
    }

    /**
     * Menu choices; items that set handled to false, including the shuffle items after they change
     * the mode, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the rebuild so refreshPlaylistView can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared player the share text names its now-playing text and, for a
                // remote item, its uri; otherwise it describes the list's current track.
                if ( audioService != null && audioService.isPrepared() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null && current.isRemote() ) {
                        if ( text.length() > 0 ) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // With no text the share falls back to listening_to with the app label for the
                // accent color.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppColors.getLabel(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if ( ! handled ) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position, player state and current index each time the activity leaves the
        // foreground.
        savePlaybackState();

        this.retainedInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows each of the
     * artist, album, year, stream and description sections only when its field is non-empty. For
     * the fetching dialog it starts the lookup for pendingItem: stream info for live items, an
     * asset lookup for assets, or a local file lookup.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);

        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView  textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( textView != null ) {
                    // An empty or null title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View      headerView;
                View      separatorView;
                // Artist
                headerView    = trackInfoView.findViewById(R.id.artist_heading);
                separatorView  = trackInfoView.findViewById(R.id.artist_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.GONE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headerView    = trackInfoView.findViewById(R.id.album_heading);
                separatorView  = trackInfoView.findViewById(R.id.album_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.GONE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headerView    = trackInfoView.findViewById(R.id.year_heading);
                separatorView  = trackInfoView.findViewById(R.id.year_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.GONE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headerView    = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView  = trackInfoView.findViewById(R.id.shoutcast_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.GONE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headerView    = trackInfoView.findViewById(R.id.description_heading);
                separatorView  = trackInfoView.findViewById(R.id.description_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the content is laid out.
                        final ScrollView  scroll     = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scroll != null ) {
                            scroll.post(new Runnable(){
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( headerView != null ) {
                        headerView.setVisibility(View.GONE);
                    }
                    if ( separatorView != null ) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( id == DIALOG_FETCHING_METADATA ) {
            final AudioItem item = this.pendingItem;
            if ( item != null ) {
                // For a live item, a fetch starts only when isDifferentHtml(item.uri) holds.
                // Otherwise the dialog opens at once with empty stream info.
                if ( item.type.isLiveStream() ) {
                    if ( isDifferentHtml(item.uri) ) {
                        this.pendingItem = item;

                        Audio427218StreamInfoListener callback = new Audio427218StreamInfoListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        // The task gets the stream uri and reports through the listener built for
                        // this item.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                this.pendingItem = item;
                Audio427218TrackInfoCallback callback = new Audio427218TrackInfoCallback(this, item);
                if ( item.isAsset() ) {
                    // Assets are read through a file descriptor.
                    AssetInfoTask  task   = new AssetInfoTask(callback);
                    this.metadataTask = task;
                    try {
                        String file            = item.uri;
                        String playlistFolder  = ( playlist != null ) ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3";
                        // with no folder or an empty one the uri is used as it is.
                        String checkFile       = playlistFolder != null && ! "".equals(playlistFolder) ? playlistFolder + "/" + file : file;
                        // AssetManager.openFd works only on assets stored uncompressed and throws
                        // for a compressed one. The catch below then reports the failure through
                        // Audio427218ShowTrackTask.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(checkFile)});
                        return;
                    } catch ( IOException e ) {
                        e.printStackTrace();

                        // The lookup ends at once, so the task field and pending item are cleared
                        // before the error task is posted.
                        hideTrackInfoProgress(this);
                        if ( this.handler != null ) {
                            this.handler.post(new Audio427218ShowTrackTask(this, item));
                        }
                        return;
                    }
                }
                // Neither live nor asset: the uri is passed to LocalInfoTask as it is.
                LocalInfoTask task   = new LocalInfoTask(callback);
                this.metadataTask  = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item, for example when it was cleared before the dialog was
            // prepared, Audio427218TrackInfoErrorTask reports it.
            if ( this.handler != null ) {
                this.handler.post(new Audio427218TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem   menuItem       = menu.findItem(R.id.shuffle_mode);
        SubMenu    subMenu;
        int        itemId;

        if ( menuItem != null ) {
            subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                itemId  = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if ( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if ( menuItem != null ) {
            subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode   repeat  = getRepeatMode();

                itemId = R.id.repeat_mode_off;
                switch ( repeat ) {
                    case ONE_TRACK:  {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                menuItem = subMenu.findItem(itemId);
                if ( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 save pendingTrack with the matching sound type when the first result is
     * granted; a denial does nothing. For every code the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch (requestCode) {
            case 1: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    saveRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    saveRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    saveRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrack          = -1;
    }

    /**
     * An expandable playlist is rebuilt if the manager last expanded it, or reloaded with a
     * one-day age limit if it last saved it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio427218_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                // Reload unless the saved list is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate; the scroll offset is saved only while the info
     * dialog is shown.
     */
    @Override
    public void onSaveInstanceState( Bundle bundle ) {
        super.onSaveInstanceState(bundle);
        if ( pendingItem != null ) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if ( scroll != null ) {
                trackInfoScrollY = scroll.getScrollY();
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
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player once, binds the cache service and registers the
     * three local receivers, then shows the current state. The controls are refreshed again when
     * the player connects, since the bind finishes later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if ( ! serviceBound && ! serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and unbound on every stop, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync, drops
     * both bindings and receivers and forgets cached views. The cache service is unbound
     * unconditionally because onStart always binds it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable && ! Audio427218_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the foreground, or -1, goes to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor ) {
        if ( backgroundColor != -1 ) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null ) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it
     * reads the action and takes no other step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context aContext, Intent aIntent ) {
            String  action    = aIntent.getAction();

            if ( ! "com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles updating playlist in adapter assigned to list. Updates the UI too.
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive( Context aContext, Intent aIntent ) {
            String  action    = aIntent.getAction();
            boolean updateService = true;

            if ( "com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // updateService is false when there is no service or it holds another playlist, so
                // a loaded list only goes to a service already playing this one; when true,
                // audioService is known to be present below.
                if ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist) ) {
                    updateService = false;
                }

                // Keep the modes of the current playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();

                // The manager puts the loaded list in its static current playlist before
                // broadcasting.
                Playlist loadedList = Audio427218_PlaylistManager.getCurrentPlaylist();
                if ( loadedList != null ) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving straight after a load writes the list back with the modes just
                    // applied.
                    savePlaylist();

                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshControls();
                    if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved list could be used, so it is rebuilt from the resource arrays.
            if ( "com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
                return;
            }
            if ( "com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                if ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist) ) {
                    updateService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();

                Playlist loadedList = Audio427218_PlaylistManager.getCurrentPlaylist();
                if ( loadedList != null ) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped even when no list came back, so the animation ends.
                stopRefreshAnimation();
                return;
            }
            if ( ! "com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.aldaria.lapoenya.Audio427218.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING stops the refresh
                // animation, and an unknown name makes valueOf throw.
                String  status = aIntent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");
                if ( status != null ) {
                    PlaylistStatus playlistStatus  = PlaylistStatus.valueOf(status);
                    switch ( playlistStatus ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context aContext, Intent aIntent ) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context aContext, Intent aIntent ) {
            String    action    = aIntent.getAction();
            if ( ! isPlayingPlaylist() ) {
                return;
            }

            if ( "com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action) ) {
                // Get information about the new state.
                String valueString  = aIntent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                aIntent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw.
                switch ( AudioService.PlaybackState.valueOf(valueString) ) {
                    case Preparing: {
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause and clears the time, before playback
                        // begins.
                        updatePlayButtons(true);
                        stopBlinking();

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // Clear the status text unless it shows the no-track text.
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so their play markers follow.
                RecyclerView.Adapter adapter  = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    // A missing extra reads as 0.
                    int seekPosition  = aIntent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ( "com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String  nowPlayingText  = aIntent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; with the player stopped any other text is blanked
                // unless the title already shows no_track.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText  = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                    // Blank the text once the player has stopped.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ( ! "com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)
                    && "com.aldaria.lapoenya.broadcast.ERROR".equals(action) ) {
                // Error messages replace the title line; TRACK_CHANGED takes no step here.
                String  errorMessage  = aIntent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that makes the cache records agree with the files on disk
     * and the player. A pinned record whose file is gone is unpinned, a DOWNLOADED record is
     * pinned if its file exists and set to NONE if not, and a PLAYING or STREAMING record that is
     * not the player's current item becomes STOPPED. The player's current item is then marked
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427218 activity;

        @Override
        protected final Object doInBackground( Object[] aArgs ) {
            // Brings the cache states of the playlist items in line with the files and the player.
            boolean    updated   = false;
            // Read once, since onStop may clear the activity's field while this runs.
            AudioCacheService cacheService = activity.cacheService;

            if ( activity.playlist != null && cacheService != null ) {
                boolean isDownloadEnabled = CacheSettings.isEnabled();
                boolean isDownloadEnqueued  = CacheSettings.isAutoDownloadEnabled();
                boolean isSameAsService    = false;

                // An empty item as default, so no row counts as current unless the service plays
                // this playlist.
                AudioItem current  = AudioItem.empty();
                if ( activity.audioService != null ) {
                    isSameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if ( isSameAsService ) {
                        current  = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();
                    for ( int i = 0; i < count; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem item     = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        String url  = item.uri;
                        boolean same;
                        boolean exists;

                        same = item.isSameAs(current) && isSameAsService;

                        // Item is cached?
                        if ( cacheService.containsItem(url) ) {
                            CacheItem cacheItem    = cacheService.getItem(url);

                            // Unpin items whose file is gone.
                            if ( cacheItem.pinned ) {
                                exists = false;
                                // With downloads disabled, exists stays false, so every pinned
                                // record is unpinned whether its file is there or not.
                                if ( isDownloadEnabled && cacheService != null ) {
                                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                        File liveFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                        if ( liveFile.exists() ) {
                                            exists = true;
                                        }
                                    }
                                }

                                if ( ! exists ) {
                                    cacheService.setItemPinned(url, false);
                                    updated = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                exists = false;
                                if ( isDownloadEnabled && cacheService != null ) {
                                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                        File liveFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                        if ( liveFile.exists() ) {
                                            exists = true;
                                        }
                                    }
                                }

                                if ( exists ) {
                                    cacheService.setItemPinned(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated  = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, records left QUEUED are handed to the
                            // download queue again, live streams and non-cacheable items excepted.
                            if ( isDownloadEnqueued && state == CacheItem.CacheState.QUEUED ) {
                                if ( item.isCacheable() && ! item.type.isLiveStream() ) {
                                    cacheService.enqueueDownload(item.uri);
                                }
                            } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                if ( ! isSameAsService || ! same ) {
                                    // Marked as playing but not what the player is playing.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Only the row the player reports as current, in this playlist, gets a
                        // live state; a stopped player changes nothing.
                        if ( isSameAsService && same ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if ( activity.audioService.isPaused() ) {
                                cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No player; only check the cached files.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem item  = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        String url  = item.uri;
                        boolean exists;

                        if ( cacheService.containsItem(url) ) {
                            CacheItem cacheItem    = cacheService.getItem(url);

                            if ( cacheItem.pinned ) {
                                exists = false;
                                if ( isDownloadEnabled && cacheService != null ) {
                                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                        File liveFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                        if ( liveFile.exists() ) {
                                            exists = true;
                                        }
                                    }
                                }

                                if ( ! exists ) {
                                    cacheService.setItemPinned(url, false);
                                    updated = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                exists = false;
                                if ( isDownloadEnabled && cacheService != null ) {
                                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                        File liveFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                        if ( liveFile.exists() ) {
                                            exists = true;
                                        }
                                    }
                                }

                                if ( exists ) {
                                    cacheService.setItemPinned(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated  = true;
                            }
                        }
                    }
                }
            } else {
                if ( activity.playlist != null ) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The flag reaches onPostExecute, which redraws only when a record changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object aResult ) {
            Boolean   updated     = (Boolean) aResult;
            // A cancelled task, or one whose activity has lost its list view, does not redraw.
            if ( ! isCancelled() && updated && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
