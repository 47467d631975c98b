/*
 * Shows one fixed audio playlist as a scrolling list with a player bar, while playback runs in a
 * bound AudioService and downloads run in a bound AudioCacheService. On create the playlist is
 * either built at once from resource arrays or requested from the Audio427215_PlaylistManager
 * service, which replies with local broadcasts and hands the list over through its static
 * current-playlist holder. onStart binds both services and registers the receivers, onStop saves,
 * unbinds and unregisters them, and the service's broadcasts drive the seek bar, times, title and
 * play/pause buttons. The controls follow the service only while its playlist is the same playlist
 * as the activity's playlist field, and shuffle and repeat modes persist in private preferences. A
 * per-row context menu adds track info lookups, set-as-ringtone with permission prompts, sharing
 * and cache downloads.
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
 * The activity is its own click listener for the player bar buttons and for both PlaylistAdapter
 * callbacks, so the adapter built in refreshList reports row taps to onItemClick and long presses
 * to onCreateItemContextMenu.
 */
public class Audio427215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
        private static boolean readyFlag = true;
        /**
         * One checker is shared by every instance of this activity; isParentReachable passes it
         * the activity and a style name to decide whether the parent screen can be reached.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        // Broadcast Receivers
        public class AudioServiceReceiver extends BroadcastReceiver {
                /**
                 * Every action is dropped unless the service's playlist is the same playlist as
                 * this activity's, so when another playlist is loaded in the service these
                 * controls are left as they are.
                 */
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        boolean active = isCurrentPlaylistPlaying();

                        if (!active) {
                                return;
                        }

                        if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
                                String stateString = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                                intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                                // The state extra must hold the exact name of a PlaybackState
                                // constant, because Enum.valueOf throws on null or unknown text.
                                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                                switch (state) {
                                        // A new track is about to start: the title comes from the
                                        // service, the pause button shows, any blinking stops, and
                                        // the seek bar and elapsed time go back to zero.
                                        case Preparing: {
                                                if (audioService != null) {
                                                        setTrackTitle(audioService.getNowPlayingText());
                                                }

                                                setPlayPauseVisible(true);
                                                resetBlink();

                                                if (seekBar != null) {
                                                        seekBar.setProgress(0);
                                                }

                                                setCurrentTime("0:00");
                                                break;
                                        }

                                        // The seek bar is looked up again here because onStop sets
                                        // the field to null.
                                        case Stopped: {
                                                if (seekBar == null) {
                                                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                                                }

                                                if (seekBar != null) {
                                                        seekBar.setProgress(0);
                                                }

                                                setCurrentTime("0:00");
                                                setPlayPauseVisible(false);
                                                resetBlink();

                                                // The title is blanked unless it currently shows the
                                                // "no track" placeholder, so a stopped player leaves
                                                // either an empty line or the placeholder, never the
                                                // old track name.
                                                if (statusText != null) {
                                                        if (!statusText.equals(getString(R.string.no_track))) {
                                                                setTrackTitle("");
                                                        }
                                                }

                                                break;
                                        }

                                        // updatePlaybackUi reads the duration and position from
                                        // the service and starts the one-second progress updates,
                                        // which the Preparing case does not do.
                                        case Playing: {
                                                updatePlaybackUi();
                                                setPlayPauseVisible(true);
                                                resetBlink();
                                                break;
                                        }

                                        // While paused, the play button shows and blinkController
                                        // flashes the elapsed time. resetBlink in the other states
                                        // stops the flashing and makes the time visible again.
                                        case Paused: {
                                                setPlayPauseVisible(false);

                                                if (blinkController != null) {
                                                        blinkController.start();
                                                }

                                                break;
                                        }

                                        default: {
                                                break;
                                        }
                                }

                                // After any state change every row is redrawn so the list can show
                                // which track is active; recyclerView is set in onCreate before
                                // receivers are registered in onStart.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        } else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
                                // The position extra is in the same units as the seek bar's
                                // maximum, which updatePlaybackUi sets from getDuration, and
                                // TimeFormatter turns it into the elapsed-time label.
                                if (seekBar != null) {
                                        int currentPosition = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
                                        seekBar.setProgress(currentPosition);
                                        setCurrentTime(TimeFormatter.format(currentPosition));
                                }
                        } else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                String nowPlayingText = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
                                String trackTitle;

                                // Missing or empty text becomes the "no track" placeholder. When
                                // the service is Stopped and the title is not the placeholder, the
                                // title is blanked, matching the Stopped case above.
                                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                                        trackTitle = nowPlayingText;

                                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                                                if (statusText != null) {
                                                        if (!statusText.equals(getString(R.string.no_track))) {
                                                                trackTitle = "";
                                                        }
                                                }
                                        }
                                } else {
                                        trackTitle = getString(R.string.no_track);
                                }

                                setTrackTitle(trackTitle);
                        } else if ("com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)) {

                        } else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");

                                // An error message replaces the title; a broadcast without one
                                // leaves the title unchanged.
                                if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                }
                        }
                }
        }

        /**
         * Reacts to results from Audio427215_PlaylistManager. The broadcasts only say which step
         * finished, and the playlist itself is fetched from the manager's static
         * getCurrentPlaylist.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                                // Computed before the playlist field is replaced below: true when
                                // a service is bound and it either has no playlist or holds the
                                // same playlist as the one shown so far.
                                boolean active = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                                // Modes come from preferences, so the loaded list takes the user's
                                // current shuffle and repeat choice, not whatever was stored with
                                // the list.
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                                Playlist expandedPlaylist = Audio427215_PlaylistManager.getCurrentPlaylist();

                                if (null != expandedPlaylist) {
                                        playlist = expandedPlaylist;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = shuffleMode;

                                        // Sync the service's playlist with the loaded one
                                        do {
                                                // The do/while(false) is a block that break can
                                                // leave; breaking skips handing the list to the
                                                // service, either because none is bound or because
                                                // the service plays a different playlist.
                                                if ((audioService == null) || (expandedPlaylist == null)) {
                                                        break;
                                                }

                                                Playlist audioPlaylist = audioService.getPlaylist();

                                                if (null != audioPlaylist) {
                                                        Playlist.ensureInitialized();

                                                        // When the service's list is the same playlist but
                                                        // its content differs, the current track is carried
                                                        // over. The service list's own index is kept if its
                                                        // item matches the service's current item; otherwise
                                                        // the current item is searched in the new list,
                                                        // first as an object and then by uri.
                                                        if (!audioPlaylist.isEqualTo(playlist)) {
                                                                if (audioPlaylist.isSamePlaylist(expandedPlaylist)) {
                                                                        int audioIndex = audioPlaylist.getCurrentIndex();

                                                                        if ((audioIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem()))) {
                                                                                AudioItem item = audioService.getCurrentItem();

                                                                                if (null != item) {
                                                                                        // Example: the service is playing an item whose uri
                                                                                        // sits at index 5 of the loaded list; indexOf or,
                                                                                        // failing that, indexOfUri returns 5 and the loaded
                                                                                        // list's current index becomes 5.
                                                                                        audioIndex = expandedPlaylist.indexOf(item);

                                                                                        if (audioIndex == -1) {
                                                                                                audioIndex = expandedPlaylist.indexOfUri(item.uri);
                                                                                        }
                                                                                } else {
                                                                                        audioIndex = -1;
                                                                                }
                                                                        }

                                                                        // An index of -1 or one past the end of the loaded
                                                                        // list is not applied, so the loaded list keeps its
                                                                        // own current index.
                                                                        if (expandedPlaylist.isValidIndex(audioIndex)) {
                                                                                expandedPlaylist.setCurrentIndex(audioIndex);
                                                                        }
                                                                } else {
                                                                        // A different playlist is playing in the service, so
                                                                        // the block ends and the service keeps its own list.
                                                                        break;
                                                                }
                                                        }

                                                        // Reached also when the two lists are equal; the
                                                        // loaded list takes the service's current playback
                                                        // state, which saveListPosition later stores under
                                                        // playerState.
                                                        expandedPlaylist.playerState = audioService.getState();
                                                }

                                                // Also runs when the service had no playlist at all,
                                                // and the retry count starts over for the new list.
                                                audioService.setPlaylist(expandedPlaylist);
                                                audioService.retryCount = 0;
                                        } while (false);

                                        // The adapter gets the new list, the indicators follow the
                                        // stored modes, and the list is written back to disk
                                        // through the manager's SAVE action.
                                        refreshList();
                                        setShuffleIcon(getShuffleMode());
                                        setRepeatIcon(getRepeatMode());
                                        savePlaylistToDisk();

                                        // active was judged against the list shown before the
                                        // swap, so a service that held that list gets the new one
                                        // even when the block above broke out because
                                        // isSamePlaylist did not match the loaded list.
                                        if (active) {
                                                audioService.setPlaylist(playlist);
                                                audioService.retryCount = 0;
                                        }

                                        // updatePlaybackUi does not start the blink, so a service
                                        // paused on this playlist has it restarted here.
                                        updatePlaybackUi();

                                        if (audioService != null) {
                                                if (isCurrentPlaylistPlaying()) {
                                                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                                                if (blinkController != null) {
                                                                        blinkController.start();
                                                                }
                                                        }
                                                }
                                        }
                                }
                        } else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                                // No usable saved list was reported, so a full expand is
                                // requested; expandPlaylist also starts the refresh spinner that
                                // the EXPANDED or ERROR broadcast stops.
                                expandPlaylist();
                        } else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                                // Same steps as for a loaded list, except that no save is
                                // requested, since expandPlaylist asks the manager to save after
                                // expanding, and the playback UI is not refreshed.
                                boolean active = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                                Playlist expandedPlaylist = Audio427215_PlaylistManager.getCurrentPlaylist();

                                if (null != expandedPlaylist) {
                                        playlist = expandedPlaylist;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = shuffleMode;

                                        // Sync the service's playlist with the expanded one
                                        do {
                                                if ((audioService == null) || (expandedPlaylist == null)) {
                                                        break;
                                                }

                                                Playlist audioPlaylist = audioService.getPlaylist();

                                                if (null != audioPlaylist) {
                                                        Playlist.ensureInitialized();

                                                        if (!audioPlaylist.isEqualTo(playlist)) {
                                                                if (audioPlaylist.isSamePlaylist(expandedPlaylist)) {
                                                                        int audioIndex = audioPlaylist.getCurrentIndex();

                                                                        if ((audioIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem()))) {
                                                                                AudioItem item = audioService.getCurrentItem();

                                                                                if (null != item) {
                                                                                        audioIndex = expandedPlaylist.indexOf(item);

                                                                                        if (audioIndex == -1) {
                                                                                                audioIndex = expandedPlaylist.indexOfUri(item.uri);
                                                                                        }
                                                                                } else {
                                                                                        audioIndex = -1;
                                                                                }
                                                                        }

                                                                        if (expandedPlaylist.isValidIndex(audioIndex)) {
                                                                                expandedPlaylist.setCurrentIndex(audioIndex);
                                                                        }
                                                                } else {
                                                                        break;
                                                                }
                                                        }

                                                        expandedPlaylist.playerState = audioService.getState();
                                                }

                                                audioService.setPlaylist(expandedPlaylist);
                                                audioService.retryCount = 0;
                                        } while (false);

                                        refreshList();
                                        setShuffleIcon(getShuffleMode());
                                        setRepeatIcon(getRepeatMode());

                                        if (active) {
                                                audioService.setPlaylist(playlist);
                                                audioService.retryCount = 0;
                                        }
                                }

                                // Runs even when the manager returned no playlist, so the spinner
                                // never keeps turning after an expand reply.
                                stopRefreshSpin();
                        } else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else if ("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");

                                if (statusString != null) {
                                        // The status text must name a PlaylistStatus constant
                                        // exactly. Only an expand error changes the screen, by
                                        // stopping the spinner that expandPlaylist started; save
                                        // and load errors leave it as it is.
                                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                                        switch (status) {
                                                case ERROR_SAVING:
                                                case ERROR_LOADING: {
                                                        break;
                                                }

                                                case ERROR_EXPANDING: {
                                                        stopRefreshSpin();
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

        /**
         * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        if ("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                        } else if ("com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action)) {
                        }
                }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
        }

        /**
         * Private file holding the REPEAT_MODE and PLAYLIST_MODE keys; the list scroll position
         * goes to getPreferences instead, a different file.
         */
        private SharedPreferences appPreferences() {
                return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", Context.MODE_PRIVATE);
        }

        /**
         * Builds share text for one item and wraps it in the listening_to string. Example: title
         * "Song", album empty, artist "B", year "1999" gives "Song (B, 1999)", and a remote item
         * then gets a space and its uri appended. A null item gives an empty text inside the
         * wrapper.
         */
        private String nowPlayingText(AudioItem item) {
                String result = "";

                do {
                        if (item == null) {
                                break;
                        }

                        // Start with title
                        String text = item.title;

                        // Without a title the uri is used on its own, local or not, and no
                        // metadata is added; with no uri either the text stays empty.
                        if ((text == null) || (text.length() <= 0)) {
                                String uri = item.uri;

                                if ((uri != null) && (uri.length() > 0)) {
                                        result = item.uri;
                                }

                                break;
                        }

                        // Get metadata fields to include
                        String album = item.album;
                        boolean includeAlbum = ((album != null) && (album.length() > 0));

                        String artist = item.artist;
                        boolean includeArtist = ((artist != null) && (artist.length() > 0));

                        String year = item.year;
                        boolean includeYear = ((year != null) && (year.length() > 0));

                        // Only non-empty fields are joined, with ", " between them and in the
                        // order album, artist, year, so no empty parentheses or stray commas
                        // appear.
                        if (includeAlbum || includeArtist || includeYear) {
                                text += " (";

                                if (includeAlbum) {
                                        text += album;

                                        if (includeArtist) {
                                                text += ", " + artist;
                                        }

                                        if (includeYear) {
                                                text += ", " + year;
                                        }
                                } else {
                                        if (includeArtist) {
                                                text += artist;

                                                if (includeYear) {
                                                        text += ", " + year;
                                                }
                                        } else {
                                                if (includeYear) {
                                                        text += year;
                                                }
                                        }
                                }

                                text += ")";
                        }

                        // Append the item's URI
                        if (item.isRemote()) {
                                if (text.length() > 0) {
                                        text += " ";
                                }

                                text += item.uri;
                        }

                        result = text;

                        break;
                } while (false);

                return this.getString(R.string.listening_to, result);
        }

        private void setTrackTitle(String trackTitle) {
                // statusText mirrors what the title shows; updatePlaybackUi and the Stopped
                // handling compare it with the "no track" string to decide whether they may
                // overwrite it.
                this.statusText = trackTitle;

                // The view is looked up lazily because onStop and playTrack set titleView to null;
                // when the layout has no such view the text is only stored in statusText.
                if (titleView == null) {
                        titleView = (TextView) findViewById(R.id.track_title);
                }

                if (titleView != null) {
                        titleView.setText(trackTitle);
                }
        }

        private void setCurrentTime(String currentTime) {
                // Looked up on first use and kept; a layout without this view makes the call do
                // nothing.
                if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                        currentTimeView.setText(currentTime);
                }
        }

        private void setTotalTime(String totalTime) {
                // Same lazy lookup as for the current time; the total time is set only by
                // updatePlaybackUi.
                if (totalTimeView == null) {
                        totalTimeView = (TextView) findViewById(R.id.time_total);
                }

                if (totalTimeView != null) {
                        totalTimeView.setText(totalTime);
                }
        }

        private void setPlayPauseVisible(boolean playing) {
                // The pause button shows only when the caller says playing and the service holds
                // this playlist; in every other case the play button shows. When both views exist
                // exactly one of them is visible.
                boolean showPause = (playing && isCurrentPlaylistPlaying());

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
                        } else {
                                pauseButton.setVisibility(View.GONE);
                        }
                }
        }

        /**
         * -1 means not yet read; onCreate fills it with the accent colour, which the share actions
         * pass to AppColors.getLabel for their fallback text.
         */
        int defaultColor = -1;

        private String statusText;
        /**
         * The inflated content of the info dialog; onSaveInstanceState reads its scroll position
         * while the dialog is showing.
         */
        private View trackInfoView;
        /**
         * Saved in onSaveInstanceState and read back in onCreate, together with the trackInfo
         * strings below, so the info dialog content outlives recreation of the activity.
         */
        boolean showingTrackInfo;
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Item whose info is being looked up. A value restored in onCreate makes the playlist load
         * pass a maximum age of 0.
         */
        AudioItem pendingItem;
        /**
         * The running lookup; cancelling the progress dialog or destroying the activity cancels
         * it.
         */
        TrackInfoTask trackInfoTask;
        /**
         * A uri equal to this value makes differsFromLastBad return false, so the stream metadata
         * request is skipped and the info dialog opens with empty server info.
         */
        volatile String lastBadHtml;
        /**
         * True when the track resource arrays need expanding by the manager; it decides whether
         * the refresh item exists, whether onStop saves, and whether onRestart reloads.
         */
        private boolean playlistExpandable;
        /**
         * When true and no AutoPlayTrack was given, the first track is played once both the
         * service and the playlist are available; onCreate resets it to false.
         */
        private boolean pendingResume;
        /**
         * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
         */
        private boolean configChanging;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        /**
         * Null until onCreateOptionsMenu runs or when the refresh item was removed;
         * startRefreshSpin then records the request in progressWhenReady.
         */
        private MenuItem refreshItem;
        /**
         * Spinner request made before the menu existed; onCreateOptionsMenu honours it and it is
         * kept across recreation in the saved state.
         */
        private boolean progressWhenReady;
        /**
         * Keeps the refresh menu item; true for expandable playlists.
         */
        private boolean needsRefresh;
        /**
         * The list shown by the adapter. onServiceConnected may replace it with the service's own
         * object, after which index changes and shuffles here also change the service's list.
         */
        private Playlist playlist;

        private AudioCacheService cacheService;
        private CacheSyncTask cacheSyncTask;

        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView titleView;
        private ImageButton playButton;
        private ImageButton pauseButton;

        private int swatchColor;

        /**
         * A set-as request waiting on a permission step, with -1 meaning none. The type is a menu
         * group id, which also serves as the permission request code.
         */
        private int pendingType = -1;
        private int pendingPosition = -1;
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * Reused so a new message replaces the one on screen instead of queuing another toast.
         */
        private Toast toast = null;

        /**
         * Defaults until applyToolbarColors derives both colours from the toolbar theme or the
         * swatch text colour.
         */
        private int primaryColor = 0xDFFFFFFF;
        private int secondaryColor = 0xDFFFFFFF;

        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private LocalBroadcastManager broadcastManager;
        private AudioService audioService;
        private AudioServiceReceiver audioReceiver;
        /**
         * audioBinding is set when bindService is called and audioBound when the connection
         * arrives; onStart binds only when both are false, so a bind in flight is not repeated.
         */
        private boolean audioBound = false;
        private boolean audioBinding = false;
        /**
         * These flags decide which set-as and share entries the context menu offers and whether
         * selecting them does anything.
         */
        private boolean ringtoneEnabled = true;
        private boolean notificationEnabled = true;
        private boolean alarmEnabled = true;
        private boolean shareEnabled = true;
        private boolean showShare = true;
        /**
         * Current phase of the blink; each run of the blink runnable shows or hides the elapsed
         * time and flips it.
         */
        private boolean blinkOn = false;
        /**
         * Created with the activity on the main thread, so posted runnables such as the info
         * dialog tasks run there.
         */
        private final Handler handler = new Handler();

        @Override
        protected void onToolbarSwatchReady(int swatch, int textColor) {
                // -1 means no swatch colour was found; the controls bar then keeps its layout
                // background, while the text colour is still applied.
                if (swatch != -1) {
                        swatchColor = swatch;

                        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

                        if (controlsLayout != null) {
                                controlsLayout.setBackgroundColor(swatchColor);
                        }
                }

                applyToolbarColors(textColor);
        }

        private void applyToolbarColors(int textColor) {
                // -1 means no text colour was supplied, so the primary colour is read from the
                // toolbar theme, if that attribute resolves, and otherwise keeps its current
                // value.
                if (textColor == -1) {
                        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

                        if (toolbarStyle != 0) {
                                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
                        }
                } else {
                        primaryColor = textColor;
                }

                // The secondary colour starts equal to the primary one and is derived from it only
                // when the toolbar theme resolves.
                secondaryColor = primaryColor;

                int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

                if (toolbarStyle != 0) {
                        secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle), primaryColor);
                }

                // Play, pause, previous, next, title and both times take the primary colour; the
                // shuffle and repeat indicators take the secondary one until setShuffleIcon and
                // setRepeatIcon colour an active mode.
                ImageView img = (ImageView)findViewById(R.id.play);

                if (img != null) {
                        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }

                img = (ImageView)findViewById(R.id.pause);

                if (img != null) {
                        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }

                TextView tv = (TextView)findViewById(R.id.track_title);

                if (tv != null) {
                        tv.setTextColor(primaryColor);
                }

                tv = (TextView)findViewById(R.id.time_current);

                if (tv != null) {
                        tv.setTextColor(primaryColor);
                }

                img = (ImageView)findViewById(R.id.prev);

                if (img != null) {
                        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }

                img = (ImageView)findViewById(R.id.next);

                if (img != null) {
                        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }

                img = (ImageView)findViewById(R.id.indicator_shuffle);

                if (img != null) {
                        img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }

                img = (ImageView)findViewById(R.id.indicator_repeat);

                if (img != null) {
                        img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }

                tv = (TextView)findViewById(R.id.time_total);

                if (tv != null) {
                        tv.setTextColor(primaryColor);
                }
        }

        /**
         * A stored name wins. Since getString supplies OFF when the key is missing, the fallback
         * chain below runs only if appPreferences() returns null. A stored name that is no
         * RepeatMode constant makes valueOf throw.
         */
        private Playlist.RepeatMode getRepeatMode() {
                Playlist.RepeatMode result = null;
                SharedPreferences appPreferences = appPreferences();

                if (null != appPreferences) {
                        result = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                }

                if (null == result) {
                        if (playlist != null) {
                                result = playlist.repeatMode;
                        } else {
                                if (audioService != null) {
                                        result = audioService.getRepeatMode();
                                } else {
                                        result = Playlist.RepeatMode.OFF;
                                }
                        }
                }

                return result;
        }

        /**
         * Applies the mode to the service, the local list, the icon and preferences, in that
         * order; commit writes synchronously. A null or empty message shows no toast.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String message) {
                if (audioService != null) {
                        audioService.setRepeatMode(mode);
                }

                if (playlist != null) {
                        playlist.repeatMode = mode;
                }

                setRepeatIcon(mode);

                SharedPreferences appPreferences = appPreferences();

                if (null != appPreferences) {
                        SharedPreferences.Editor editor = appPreferences.edit();

                        if (null != editor) {
                                editor.putString("REPEAT_MODE", mode.name());
                                editor.commit();
                        }
                }

                if ((message != null) && (message.length() > 0)) {
                        showToast(message);
                }
        }

        /**
         * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon
         * and ALL_TRACKS the plain icon, both in the primary colour applied at the end. Any other
         * constant returns early with the secondary colour.
         */
        private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
                ImageView img = (ImageView)findViewById(R.id.indicator_repeat);

                if (img != null) {
                        int color = secondaryColor;

                        switch (repeatMode) {
                                case OFF: {
                                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        color = secondaryColor;
                                        break;
                                }

                                case ONE_TRACK: {
                                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                        color = primaryColor;
                                        break;
                                }

                                case ALL_TRACKS: {
                                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                                        color = primaryColor;
                                        break;
                                }

                                default: {
                                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                                        return;
                                }
                        }

                        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
        }

        /**
         * Mirrors getRepeatMode: the stored PLAYLIST_MODE name wins, and SEQUENTIAL is the default
         * when the key is missing.
         */
        private Playlist.PlaylistMode getShuffleMode() {
                Playlist.PlaylistMode result = null;
                SharedPreferences appPreferences = appPreferences();

                if (null != appPreferences) {
                        result = Playlist.PlaylistMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
                }

                if (null == result) {
                        if (playlist != null) {
                                result = playlist.shuffleMode;
                        } else {
                                if (audioService != null) {
                                        result = audioService.getPlaylistMode();
                                } else {
                                        result = Playlist.PlaylistMode.SEQUENTIAL;
                                }
                        }
                }

                return result;
        }

        private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
                // The local list is reshuffled every time SHUFFLE is chosen, even if it was
                // already shuffled.
                if (playlist != null) {
                        playlist.shuffleMode = mode;

                        if (mode == Playlist.PlaylistMode.SHUFFLE) {
                                playlist.shuffle();
                        }
                }

                // This local variable hides the field, so this.playlist is used below for the
                // activity's list.
                Playlist playlist = null;

                if (audioService != null) {
                        playlist = audioService.getPlaylist();
                }

                if (playlist != null) {
                        playlist.shuffleMode = mode;

                        boolean modified = false;

                        if (mode == Playlist.PlaylistMode.SHUFFLE) {
                                // When the service holds the same object as this.playlist, as
                                // after onServiceConnected, the orders already match after the
                                // shuffle above and no second shuffle happens; a separate copy is
                                // shuffled on its own.
                                modified = (this.playlist == null) || !playlist.hasSameOrder(this.playlist);

                                if (modified) {
                                        playlist.shuffle();
                                }
                        }
                }

                setShuffleIcon(mode);

                SharedPreferences appPreferences = appPreferences();

                if (null != appPreferences) {
                        SharedPreferences.Editor editor = appPreferences.edit();

                        if (null != editor) {
                                editor.putString("PLAYLIST_MODE", mode.name());
                                editor.commit();
                        }
                }

                if ((message != null) && (message.length() > 0)) {
                        showToast(message);
                }
        }

        /**
         * SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE keeps the current
         * drawable in the primary colour; any other constant resets to the icon in the secondary
         * colour.
         */
        private void setShuffleIcon(Playlist.PlaylistMode shuffleMode) {
                ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

                if (imageButton != null) {
                        int color = secondaryColor;

                        switch (shuffleMode) {
                                case SEQUENTIAL: {
                                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        color = secondaryColor;
                                        break;
                                }

                                case SHUFFLE: {
                                        color = primaryColor;
                                        break;
                                }

                                default: {
                                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                                        return;
                                }
                        }

                        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
        }

        private void savePlaylistToDisk() {
                // The SAVE intent carries only the file name; the list itself is placed in the
                // manager's static holder before the service is started.
                Intent loadIntent = new Intent("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.SAVE", null, this, Audio427215_PlaylistManager.class);
                loadIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427215_playlist.json");
                Audio427215_PlaylistManager.setCurrentPlaylist(playlist);

                startService(loadIntent);
        }

        /**
         * maxAgeMillis goes to the manager unchanged; onCreate passes 0 when the info dialog was
         * open or a lookup was pending, otherwise the day-long value.
         */
        private void loadPlaylistService(long maxAgeMillis) {
                Intent loadIntent = new Intent("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.LOAD", null, this, Audio427215_PlaylistManager.class);
                loadIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427215_playlist.json");
                loadIntent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

                startService(loadIntent);
        }

        /**
         * Before API 23 (M) writing system settings is granted at install time, so the check
         * applies only from M onward.
         */
        private boolean canWriteSettings() {
                boolean result = false;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        result = android.provider.Settings.System.canWrite(this);
                } else {
                        result = true;
                }

                return result;
        }

        /**
         * Stores the request, then asks the user. OK opens the system write-settings screen for
         * this package, and the answer comes back through onActivityResult with
         * REQUEST_CODE_WRITE_SETTINGS_AN; Cancel, back or any other button clears the pending
         * request.
         */
        private void beginWriteSettings(int type, int position) {
                pendingType = type;
                pendingPosition = position;

                showConfirm(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                                case DialogInterface.BUTTON_NEGATIVE: {
                                                        pendingType = -1;
                                                        pendingPosition = -1;
                                                        break;
                                                }

                                                case DialogInterface.BUTTON_POSITIVE: {
                                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                        intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
                                                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_AN);
                                                        break;
                                                }

                                                default: {
                                                        pendingType = -1;
                                                        pendingPosition = -1;
                                                        break;
                                                }
                                        }
                                }
                        },
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                }
                        });
        }

        private boolean hasPhone() {
                // A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes
                // this false, which hides and refuses the ringtone option.
                TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        /**
         * type here is a RingtoneManager TYPE_ constant, not a menu group. Checks run in order and
         * each failure shows a toast and returns: no mounted storage, no playlist, bad position,
         * live stream, ringtone on a device without a phone.
         */
        private void setAs(int position, int type) {
                String state = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                }

                if (null == playlist) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                }

                AudioItem item = null;

                // Example: position 9 in a list of 5 fails isValidIndex, item stays null and the
                // "could not get selected item" toast appears.
                if (playlist.isValidIndex(position)) {
                        item = playlist.getItem(position);
                }

                if (item == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return;
                }

                if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                }

                if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                }

                // The item, the playlist's folder and the type go to SetRingtoneService; its
                // results arrive as broadcasts on SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
        }

        /**
         * type here is a menu group id, which doubles as the permission request code so
         * onRequestPermissionsResult can map the answer back to a RingtoneManager type. The
         * rationale dialog path passes pendingType, which holds the same value.
         */
        private void beginSetAs(int type, int position) {
                pendingType = type;
                pendingPosition = position;

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showConfirm(getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                                case DialogInterface.BUTTON_NEGATIVE: {
                                                                        pendingType = -1;
                                                                        pendingPosition = -1;
                                                                        break;
                                                                }

                                                                case DialogInterface.BUTTON_POSITIVE: {
                                                                        ActivityCompat.requestPermissions(Audio427215.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                                                        break;
                                                                }

                                                                default: {
                                                                        pendingType = -1;
                                                                        pendingPosition = -1;
                                                                        break;
                                                                }
                                                        }
                                                }
                                        },
                                        new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                        pendingType = -1;
                                                        pendingPosition = -1;
                                                }
                                        });
                        } else {
                                ActivityCompat.requestPermissions(Audio427215.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                        }
                } else {
                        // With the storage permission already held, the group is mapped to its
                        // RingtoneManager type and the pending request is cleared at once; an
                        // unknown group does nothing.
                        switch (type) {
                                case MENU_GROUP_RINGTONE: {
                                        setAs(position, RingtoneManager.TYPE_RINGTONE);
                                        break;
                                }

                                case MENU_GROUP_NOTIFICATION: {
                                        setAs(position, RingtoneManager.TYPE_NOTIFICATION);
                                        break;
                                }

                                case MENU_GROUP_ALARM: {
                                        setAs(position, RingtoneManager.TYPE_ALARM);
                                        break;
                                }

                                default: {
                                        break;
                                }
                        }

                        pendingType = -1;
                        pendingPosition = -1;
                }
        }

        /**
         * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
         * other value, so callers must not pass menu group ids.
         */
        private String getSetAsLabel(int type) {
                int resId;

                switch (type) {
                        case RingtoneManager.TYPE_RINGTONE:
                                resId = R.string.ringtone;
                                break;

                        case RingtoneManager.TYPE_NOTIFICATION:
                                resId = R.string.notification_sound;
                                break;

                        case RingtoneManager.TYPE_ALARM:
                                resId = R.string.alarm_sound;
                                break;

                        default:
                                throw new IllegalArgumentException("Invalid type: " + type);
                }

                return getString(resId);
        }

        /**
         * Both buttons share okListener, which tells them apart by the which argument; back or a
         * touch outside reaches the cancel listener instead.
         */
        private void showConfirm(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
        }

        /**
         * A null or empty message shows nothing. The single toast is created once and its text
         * replaced, so repeated taps update one toast.
         */
        private void showToast(String message) {
                if ((message != null) && (message.length() > 0)) {
                        if (null == toast) {
                                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }

                        if (null != toast) {
                                toast.setText(message);
                                toast.show();
                        }
                }
        }

        /**
         * Expands the refresh item's action view; before the menu exists, progressWhenReady defers
         * that to onCreateOptionsMenu.
         */
        private void startRefreshSpin() {
                if (refreshItem != null) {
                        MenuItemCompat.expandActionView(refreshItem);
                        progressWhenReady = false;
                } else {
                        progressWhenReady = true;
                }
        }

        /**
         * Clears the deferred request as well, so a later menu build does not start the spinner.
         */
        private void stopRefreshSpin() {
                if (refreshItem != null) {
                        MenuItemCompat.collapseActionView(refreshItem);
                }

                progressWhenReady = false;
        }

        private ServiceConnection audioConnection = new ServiceConnection() {
                // The binder's reference may yield null, which is checked below. After the UI
                // refresh the playlists are reconciled: a non-empty service list of the same
                // playlist replaces the local object so both share one index, while an empty or
                // missing one receives the local list. A different non-empty list is left alone.
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                        ServiceBinder binder = (ServiceBinder)service;
                        audioService = (AudioService)binder.serviceRef.get();
                        audioBound = true;

                        updatePlaybackUi();

                        if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                                if (blinkController != null) {
                                                        blinkController.start();
                                                }
                                        }
                                }
                        }

                        do {
                                // If the playlist is still loading, this block is skipped and
                                // refreshList, called when the manager's broadcast arrives,
                                // consumes autoPlayTrack instead.
                                if ((playlist == null) || (audioService == null)) {
                                        break;
                                }

                                Playlist audioPlaylist = audioService.getPlaylist();

                                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                                        if (playlist.isSamePlaylist(audioPlaylist)) {
                                                playlist = audioPlaylist;

                                                audioService.retryCount = 0;
                                                audioService.setAutoResume(false);

                                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                                                if (adapter != null) {
                                                        adapter.setPlaylist(audioPlaylist);
                                                }
                                        }
                                } else {
                                        audioService.setPlaylist(playlist);
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                }

                                // A track number from the launching intent wins over
                                // pendingResume, and each is consumed here so it plays once.
                                if (autoPlayTrack >= 0) {
                                        playTrack(autoPlayTrack);
                                        autoPlayTrack = -1;
                                        pendingResume = false;
                                } else if (pendingResume) {
                                        playTrack(0);
                                        pendingResume = false;
                                }
                        } while (false);

                        setShuffleIcon(getShuffleMode());
                        setRepeatIcon(getRepeatMode());
                }

                // Only the flag changes; audioService keeps its reference until onDestroy sets it
                // to null.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                        audioBound = false;
                }
        };

        /**
         * True whenever the bound service holds the same playlist as the activity, whether it is
         * playing, paused or stopped; false when no service is bound or no playlist exists.
         */
        private boolean isCurrentPlaylistPlaying() {
                boolean result = false;

                do {
                        if (audioService == null) {
                                break;
                        }

                        if (playlist == null) {
                                break;
                        }

                        Playlist audioPlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(audioPlaylist)) {
                                result = true;
                        }

                        break;
                } while (false);

                return result;
        }

        private ServiceConnection cacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                        ServiceBinder binder = (ServiceBinder)service;
                        cacheService = (AudioCacheService)binder.serviceRef.get();
                        cacheBound = true;
                        cacheService.switchToFile(AUDIO_CAHCE_CACHE_INDEX_FILE);
                        cacheService.mergeAndDelete(ACTIVITY_CLASS_NAME + "_cache.dat");

                        // Brings the tracks' cache states in line with the files and the player.
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio427215.this;
                        cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                        cacheBound = false;
                        cacheApi = null;
                }
        };

        private boolean cacheBound;

        private AudioCacheApi cacheApi;

        /**
         * Stops the blink and forces the time visible, so it is not left hidden in the off phase;
         * nothing happens while the time view has not been looked up yet.
         */
        private void resetBlink() {
                if ((blinkController != null) && (currentTimeView != null)) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Each run flips the elapsed-time view between visible and invisible and records the phase
         * in blinkOn.
         */
        private BlinkController blinkController = new BlinkController(
                new Runnable() {
                        @Override
                        public void run() {
                                if (currentTimeView != null) {
                                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                                        blinkOn = !blinkOn;
                                }
                        }
                }
        );

        private void updatePlaybackUi() {
                // The seek bar is always looked up afresh, since onStop sets the field to null and
                // this runs again from onStart.
                seekBar = (SeekBar) findViewById(R.id.seekbar);

                if (seekBar != null) {
                        // The first branch runs only while the service holds this playlist;
                        // otherwise every control is reset to the "no track" state.
                        if ((audioService != null) && isCurrentPlaylistPlaying()) {
                                seekBar.setEnabled(true);

                                if (audioService.isPrepared()) {
                                        seekBar.setMax(audioService.getDuration());

                                        // Set title
                                        if (titleView != null) {
                                                // The title is replaced only when it is unset or
                                                // shows the placeholder, so an error message or
                                                // other status text survives a refresh.
                                                if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                                                        setTrackTitle(audioService.getNowPlayingText());
                                                }
                                        } else {
                                                setTrackTitle(audioService.getNowPlayingText());
                                        }

                                        String time = null;
                                        int current = audioService.getPosition();

                                        // A position of -1 means unknown and is shown as zero; the
                                        // duration is treated the same way.
                                        if (current != -1) {
                                                seekBar.setProgress(current);
                                                time = TimeFormatter.format(current);
                                        } else {
                                                seekBar.setProgress(0);
                                                time = "0:00";
                                        }

                                        setCurrentTime(time);

                                        time = null;
                                        int total = audioService.getDuration();

                                        if (total != -1) {
                                                time = TimeFormatter.format(total);
                                        } else {
                                                time = "0:00";
                                        }

                                        setTotalTime(time);

                                        // Starts the one-second update chain only while playing; a
                                        // paused or stopped player keeps the values just set.
                                        if (audioService.isPlaying()) {
                                                seekBar.postDelayed(progressRunnable, 1000);
                                        }
                                } else {
                                        seekBar.setProgress(0);
                                }

                                seekBar.setOnSeekBarChangeListener(
                                        new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                        // Only drags by the user seek; setProgress calls
                                                        // from the code arrive with fromUser false and do
                                                        // not feed back into seekTo. The time label follows
                                                        // the thumb even when another playlist is playing.
                                                        if ((fromUser) && (audioService != null)) {
                                                                if (isCurrentPlaylistPlaying()) { // Must be playing the current one
                                                                        audioService.seekTo(progress);
                                                                }

                                                                setCurrentTime(TimeFormatter.format(progress));
                                                        }
                                                }

                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {
                                                }

                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                }
                                        }
                                );

                                // audioService is known non-null here from the branch condition.
                                setPlayPauseVisible(audioService.isPlaying());
                        } else {
                                seekBar.setEnabled(false);
                                seekBar.setProgress(0);

                                setPlayPauseVisible(false);
                                setCurrentTime("0:00");
                                setTotalTime("0:00");
                                setTrackTitle(getString(R.string.no_track));
                                resetBlink();

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        }
                }
        }

        /**
         * Reschedules itself every 1000 ms while the service reports playing, so pausing or
         * stopping ends the chain; updatePlaybackUi starts it again on the next Playing state.
         */
        private Runnable progressRunnable = new Runnable() {
                @Override
                public void run() {
                        if (audioService != null) {
                                if (seekBar != null) {
                                        String time = null;
                                        int current = audioService.getPosition();

                                        if (current != -1) {
                                                seekBar.setProgress(current);
                                                time = TimeFormatter.format(current);
                                        } else {
                                                // -1 goes straight to setProgress, which clamps
                                                // values below 0 to 0.
                                                seekBar.setProgress(current);
                                                time = "0:00";
                                        }

                                        setCurrentTime(time);

                                        if (audioService.isPlaying()) {
                                                seekBar.postDelayed(progressRunnable, 1000);
                                        }
                                }
                        }
                }
        };

        /**
         * Brings each playlist item's cache record in line with the files on disk and the player
         * state on a background thread, returning a Boolean that says whether any record changed.
         * activity must be set before execute.
         */
        final class CacheSyncTask extends AsyncTask {
                Audio427215 activity;

                @Override
                protected final void onCancelled() {
                }

                @Override
                protected final Object doInBackground(Object[] objects) {
                        boolean result = false;
                        // Taken once, so the pass keeps working on the same service and list even
                        // when the activity's fields change on the main thread meanwhile.
                        AudioCacheService cacheService = activity.cacheService;
                        Playlist playlist = activity.playlist;
                        AudioService audioService = activity.audioService;

                        do {
                                if ((playlist == null) || (cacheService == null)) {
                                        break;
                                }

                                // Both settings are read once, so a change during the pass takes
                                // effect on the next one.
                                boolean keepCachedLocal = CacheSettings.isEnabled();
                                boolean autoDownloadLocal = CacheSettings.isAutoDownloadEnabled();

                                if (audioService != null) {
                                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                                        // When another playlist is playing, AudioItem.empty()
                                        // stands in as the current item, and isCurrentItem is also
                                        // guarded by playlistPlaying below.
                                        AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                                        int count = playlist.size();

                                        // The cancel check runs before each item, so the
                                        // cancel(true) from onStop ends the loop between items.
                                        for (int i = 0; (i < count) && !isCancelled(); i++) {
                                                AudioItem item = playlist.getItem(i);

                                                if (item != null) {
                                                        String id = item.uri;
                                                        boolean isCurrentItem = item.isSameAs(currentItem);

                                                        if (cacheService.containsItem(id)) {
                                                                CacheItem cacheItem = cacheService.getItem(id);

                                                                // A pinned entry whose file is gone is unpinned.
                                                                // Example: with caching disabled in settings,
                                                                // isCached stays false and every pinned entry in the
                                                                // playlist is unpinned.
                                                                if (cacheItem.pinned) {
                                                                        // Clear the cached flag when the cached file is missing
                                                                        boolean isCached = false;

                                                                        if (keepCachedLocal && (cacheService != null)) {
                                                                                isCached = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                                                        new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                                                        }

                                                                        if (!isCached) {
                                                                                cacheService.setItemPinned(id, false);
                                                                                result = true;
                                                                        }
                                                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                                        // Reset the state when the downloaded file is missing
                                                                        boolean isCached = false;

                                                                        if (keepCachedLocal && (cacheService != null)) {
                                                                                isCached = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                                                        new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                                                        }

                                                                        if (isCached) {
                                                                                cacheService.setItemPinned(id, true);
                                                                        } else {
                                                                                cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                                                        }

                                                                        result = true;
                                                                }

                                                                CacheItem.CacheState state = cacheItem.state;

                                                                // A queued entry is sent to the download queue only
                                                                // with auto-download on, and only for cacheable
                                                                // items that are not live streams.
                                                                if (autoDownloadLocal && (state == CacheItem.CacheState.QUEUED)) {
                                                                        if (item.isCacheable()) {
                                                                                if (!item.type.isLiveStream()) {
                                                                                        cacheService.enqueueDownload(item.uri);
                                                                                }
                                                                        }
                                                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                                                        if (!playlistPlaying || !isCurrentItem) {
                                                                                cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                                                                result = true;
                                                                        }
                                                                }
                                                        }

                                                        // The current track's state comes from the service
                                                        // even when it had no cache record yet: STREAMING or
                                                        // PLAYING while playing, PAUSED while paused, and no
                                                        // change when stopped.
                                                        if (playlistPlaying && isCurrentItem) {
                                                                if (audioService.isPlaying()) {
                                                                        if (audioService.isStreaming()) {
                                                                                cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                                                        } else {
                                                                                cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                                                        }

                                                                        result = true;
                                                                } else if (audioService.isPaused()) {
                                                                        cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                                                        result = true;
                                                                }
                                                        }
                                                }
                                        }
                                } else {
                                        // With no bound audio service only the file checks run;
                                        // playing states are neither set nor cleared.
                                        int count = playlist.size();

                                        for (int i = 0; (i < count) && !isCancelled(); i++) {
                                                AudioItem item = playlist.getItem(i);

                                                if (item != null) {
                                                        String id = item.uri;

                                                        if (cacheService.containsItem(id)) {
                                                                CacheItem cacheItem = cacheService.getItem(id);

                                                                if (cacheItem.pinned) {
                                                                        boolean isCached = false;

                                                                        if (keepCachedLocal && (cacheService != null)) {
                                                                                isCached = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                                                        new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                                                        }

                                                                        if (!isCached) {
                                                                                cacheService.setItemPinned(id, false);
                                                                                result = true;
                                                                        }
                                                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                                        boolean isCached = false;

                                                                        if (keepCachedLocal && (cacheService != null)) {
                                                                                isCached = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                                                        new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                                                        }

                                                                        if (isCached) {
                                                                                cacheService.setItemPinned(id, true);
                                                                        } else {
                                                                                cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                                                        }

                                                                        result = true;
                                                                }
                                                        }
                                                }
                                        }
                                }

                                break;
                        } while (false);

                        return new Boolean(result);
                }

                @Override
                protected final void onPostExecute(Object result) {
                        do {
                                boolean modified = (Boolean)result;

                                if (isCancelled() || !modified) {
                                        break;
                                }

                                if (activity.recyclerView != null) {
                                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }

                                break;
                        } while (false);
                }
        }

        // Activity lifetime
        @Override
        protected void setContentView() {
                // Inflates audio_main, which holds the controls stub, the recycler and the ad
                // layout that onCreate looks up.
                this.setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
                // Reachability is decided by the shared parentChecker for this activity and the
                // "material" style name.
                return parentChecker.isReachable(this, "material");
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
        protected boolean isToolbarEnabled() {
                return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
                return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
                return getString(R.string.Audio427215_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
                return "Audio";
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Back from the write-settings screen: if writing is now allowed, the pending
                // set-as request continues with the storage permission step; if not, it is
                // dropped.
                if (requestCode == REQUEST_CODE_WRITE_SETTINGS_AN) {
                        if (canWriteSettings()) {
                                if ((pendingType != -1) && (pendingPosition != -1)) {
                                        beginSetAs(pendingType, pendingPosition);
                                }
                        } else {
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                }

                super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed() {
                super.onBackPressed();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                // Controls are inflated before the buttons are looked up, since the buttons live
                // in the inflated layout; the playlist is then built or requested, and binding
                // waits for onStart.
                super.onCreate(savedInstanceState);

                broadcastManager = LocalBroadcastManager.getInstance(this);

                // Set the title
                setToolbarTitle(R.string.Audio427215_activity_title);

                // Setup player controls
                ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

                if (controlsStub != null) {
                        controlsStub.setLayoutResource(R.layout.music_controls);
                        // NO_ID leaves the inflated root with the id from its own layout.
                        controlsStub.setInflatedId(View.NO_ID);

                        if (null == controlsStub.inflate()) {
                                controlsStub.setVisibility(View.GONE);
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

                button = (ImageButton) findViewById(R.id.indicator_shuffle);

                if (button != null) {
                        button.setOnClickListener(this);
                }

                button = (ImageButton) findViewById(R.id.indicator_repeat);

                if (button != null) {
                        button.setOnClickListener(this);
                }

                // Assumed present: many methods call recyclerView.getAdapter() without a null
                // check.
                recyclerView  = (RecyclerView)findViewById(R.id.recycler);

                // Use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                recyclerView.setHasFixedSize(true);

                // Use a linear layout manager
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                if (defaultColor == -1) {
                        defaultColor = AppColors.getAccentColor(this);
                }

                // Set when a track info lookup was pending at the last save; it forces a maximum
                // age of 0 for the saved playlist.
                boolean needsLoadWhenReady = false;

                // Restore saved instance state
                if (savedInstanceState != null) {
                        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                        lastBadHtml = savedInstanceState.getString("LastBad7Html");
                        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                        needsLoadWhenReady = (pendingItem != null);
                        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                        statusText = savedInstanceState.getString("StatusText");

                        if (statusText != null) {
                                setTrackTitle(statusText);
                        }

                        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                        needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }

                Intent intent = getIntent();

                if (intent != null) {
                        // -1 means no track was requested; the value is consumed once in
                        // onServiceConnected or refreshList.
                        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                        intent.getBooleanExtra("fromNotification", false);
                }

                // Get the playlist
                pendingResume = false;

                // When the manager is idle, an expandable playlist is loaded from its saved file
                // and a plain one is built directly. When the manager is already busy, as after
                // recreation in the middle of a load, its pending broadcast will deliver the list.
                if (!Audio427215_PlaylistManager.isLoadingOrExpanding(this)) {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio427215_track_types, R.array.Audio427215_track_files);

                        if (playlistExpandable) {
                                long validCacheMillis = !showingTrackInfo && !needsLoadWhenReady
                                        ? 86400000L // 24 hours
                                        : 0L;
                                // Keeps the refresh item in the menu for expandable playlists.
                                needsRefresh = true;

                                loadPlaylistService(validCacheMillis);
                        } else {
                                // A non-expandable playlist is built here from the file, title,
                                // description and type arrays, taking the stored modes, and shown
                                // at once without the manager.
                                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                                builder.key = "Audio427215/playlist_856600_679314_427215";
                                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio427215_track_files, R.array.Audio427215_track_titles, R.array.Audio427215_track_descriptions, R.array.Audio427215_track_types);
                                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                                trackBuilder.shuffleMode = getShuffleMode();
                                trackBuilder.repeatMode = getRepeatMode();
                                trackBuilder.ownerClassName = getClass().getName();
                                playlist = trackBuilder.build();

                                refreshList();
                        }
                } else {
                        // On recreation the flags were restored from the saved state, so they are
                        // recomputed only on a fresh start.
                        if (savedInstanceState == null) {
                                playlistExpandable = Playlist.isExpandable(this, R.array.Audio427215_track_types, R.array.Audio427215_track_files);
                                needsRefresh = playlistExpandable;
                        }

                        if (Audio427215_PlaylistManager.isExpanding(this)) {
                                startRefreshSpin();
                        }
                }

                // Volume keys adjust the music stream while this screen is in front.
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Load ad
                LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
                AdHelper.loadContentAd(this, adLayout);

                // Remember the current display rotation
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                if (display != null) {
                        rotation = display.getRotation();
                }

                // Theme colours are used until onToolbarSwatchReady supplies a text colour.
                applyToolbarColors(-1);
        }

        @Override
        public void onDelayedAdLoad() {
                super.onDelayedAdLoad();

                LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
                AdHelper.loadContentAd(this, adLayout);
        }

        @Override
        protected void onDestroy() {
                // Any running lookup is cancelled before the references are dropped; unbinding
                // from the services has already happened in onStop.
                if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                }

                pendingItem = null;
                audioService = null;

                super.onDestroy();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the options menu from XML
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);

                // Share is pinned to the action bar with its icon; otherwise the item is removed
                // from the inflated menu.
                if (showShare) {
                        MenuItem item = menu.findItem(R.id.share);

                        if (item != null) {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }

                        if (item != null) {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                item.setIcon(R.drawable.ic_share_black_24dp);
                        }
                } else {
                        menu.removeItem(R.id.share);
                }

                // refreshItem is kept only for expandable playlists, and a spinner request made
                // before the menu existed starts now.
                if (needsRefresh) {
                        refreshItem = menu.findItem(R.id.refresh);

                        if (progressWhenReady) {
                                startRefreshSpin();
                        }
                } else {
                        refreshItem = null;
                        menu.removeItem(R.id.refresh);
                }

                return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
                // Runs each time the menu opens, so the radio items for shuffle and repeat always
                // match the stored modes.
                MenuItem item = menu.findItem(R.id.shuffle_mode);

                if (item != null) {
                        SubMenu sub = item.getSubMenu();

                        if (sub != null) {
                                Playlist.PlaylistMode mode = getShuffleMode();
                                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                                item = sub.findItem(id);

                                if (item != null) {
                                        item.setChecked(true);
                                }
                        }
                }

                item = menu.findItem(R.id.repeat_mode);

                if (item != null) {
                        SubMenu sub = item.getSubMenu();

                        if (sub != null) {
                                int id = R.id.repeat_mode_off;
                                Playlist.RepeatMode mode = getRepeatMode();

                                switch (mode) {
                                        case OFF: {
                                                id = R.id.repeat_mode_off;
                                                break;
                                        }

                                        case ONE_TRACK: {
                                                id = R.id.repeat_mode_single;
                                                break;
                                        }

                                        case ALL_TRACKS: {
                                                id = R.id.repeat_mode_all;
                                                break;
                                        }

                                        default: {
                                                break;
                                        }
                                }

                                item = sub.findItem(id);

                                if (item != null) {
                                        item.setChecked(true);
                                }
                        }
                }

                return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Handle item selection
                boolean handled = false;

                switch (item.getItemId()) {
                        case R.id.refresh: {
                                // The scroll position is saved first, so refreshList scrolls back
                                // to it when the expanded list arrives.
                                saveListPosition();
                                expandPlaylist();
                                analyticsEvent();
                                getActivityTitleForAnalytics();

                                handled = true;

                                break;
                        }

                        case R.id.goto_current_track: {
                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                                handled = true;

                                break;
                        }

                        // Repeat choices need a loaded playlist; without one the item is left to
                        // the superclass.
                        case R.id.repeat_mode_off: {
                                if (playlist != null) {
                                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                                        handled = true;
                                }

                                break;
                        }

                        case R.id.repeat_mode_all: {
                                if (playlist != null) {
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                        handled = true;
                                }

                                break;
                        }

                        case R.id.repeat_mode_single: {
                                if (playlist != null) {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                        handled = true;
                                }

                                break;
                        }

                        // handled stays false for both shuffle choices, so the superclass also
                        // sees the item after the mode is set.
                        case R.id.shuffle_mode_off: {
                                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                                handled = false;

                                break;
                        }

                        case R.id.shuffle_mode_on: {
                                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                                handled = false;

                                break;
                        }

                        case R.id.share: {
                                String text = "";

                                // With a prepared player the text comes from the service, skipping
                                // the placeholder, and a remote current item adds its uri.
                                // Otherwise the local list's current item is described by
                                // nowPlayingText.
                                if ((audioService != null) && audioService.isPrepared()) {
                                        String trackTitle = audioService.getNowPlayingText();

                                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                                                if (!trackTitle.equals(getString(R.string.no_track))) {
                                                        text = getString(R.string.listening_to, trackTitle);
                                                }
                                        }

                                        AudioItem item2 = audioService.getCurrentItem();

                                        if ((item2 != null) && item2.isRemote()) {
                                                if (text.length() > 0) {
                                                        text += " ";
                                                }

                                                text += item2.uri;
                                        }
                                } else {
                                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                                                text = nowPlayingText(playlist.getCurrentItem());
                                        }
                                }

                                // With nothing to describe, the fallback text uses the label
                                // AppColors.getLabel returns for defaultColor.
                                if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(intent);

                                handled = true;

                                break;
                        }

                        case R.id.stop: {
                                // The stop request goes to the service class as an intent; with no
                                // service bound nothing happens, though the item still counts as
                                // handled.
                                if (audioService != null) {
                                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                }

                                handled = true;

                                break;
                        }

                        default:
                                break;
                }

                if (!handled) {
                        if (super.onOptionsItemSelected(item)) {
                                handled = true;
                        }
                }

                return handled;
        }

        @Override
        protected void onPause() {
                super.onPause();

                // Runs every time the screen leaves the foreground, so the scroll position and
                // player state are stored before any stop or recreation.
                saveListPosition();
                configChanging = false;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // The request code is the menu group given by beginSetAs, mapped back to its
                // RingtoneManager type; a denial does nothing. The pending request is cleared for
                // every code, including ones passed to the superclass.
                switch (requestCode) {
                        case MENU_GROUP_RINGTONE: {
                                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                        setAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                                }

                                break;
                        }

                        case MENU_GROUP_NOTIFICATION: {
                                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                        setAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                                }

                                break;
                        }

                        case MENU_GROUP_ALARM: {
                                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                        setAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                                }

                                break;
                        }

                        default: {
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                                break;
                        }
                }

                pendingType = -1;
                pendingPosition = -1;
        }

        @Override
        protected void onRestart() {
                super.onRestart();

                // Only expandable playlists reload here: an EXPANDED status triggers a new expand,
                // a SAVED status a load with a maximum age of 24 hours, and any other status
                // nothing.
                if (playlistExpandable) {
                        AdHelper.refresh();

                        PlaylistStatus status = Audio427215_PlaylistManager.readStatus(this);

                        if (status == PlaylistStatus.EXPANDED) {
                                expandPlaylist();
                        } else if (status == PlaylistStatus.SAVED) {
                                loadPlaylistService(86400000L); // 24 hours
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
        public void onSaveInstanceState(Bundle outState) {
                // Keys must match the ones onCreate reads, including the spelling "LastBad7Html".
                // The scroll position is taken only while the info dialog is showing; otherwise
                // the stored value is kept.
                super.onSaveInstanceState(outState);

                if (pendingItem != null) {
                        outState.putParcelable("GettingTrackInfo", pendingItem);
                }

                outState.putString("LastBad7Html", lastBadHtml);
                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

                if ((showingTrackInfo) && (trackInfoView != null)) {
                        View sv = trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                                trackInfoScrollY = sv.getScrollY();
                                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                        }
                }

                outState.putString("TrackInfoTitle", trackInfoTitle);
                outState.putString("TrackInfoAlbum", trackInfoAlbum);
                outState.putString("TrackInfoArtist", trackInfoArtist);
                outState.putString("TrackInfoYear", trackInfoYear);
                outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
                outState.putString("TrackInfoDescription", trackInfoDescription);
                outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
                outState.putBoolean("NeedRefreshAction", needsRefresh);
                outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
                outState.putString("StatusText", statusText);
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
                // Marks that the activity is being recreated for a configuration change.
                configChanging = true;

                return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        protected void onStart() {
                super.onStart();

                // The player type is re-read from preferences on every start.
                playerType = PodcastPreferences.getPlayerType(this);

                // The audio service is bound only when neither bound nor binding; the extra
                // selects player type 0.
                if (!audioBound && !audioBinding) {
                        audioBinding = true;
                        Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
                        intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }

                // The cache service is bound on every start, matching the unconditional unbind in
                // onStop.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

                do {
                        // Each receiver is registered once and kept until onStop sets its field
                        // back to null.
                        if (audioReceiver != null) {
                                break;
                        }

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
                } while (false);

                do {
                        if (ringtoneReceiver != null) {
                                break;
                        }

                        IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
                        filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        ringtoneReceiver = new SetRingtoneReceiver();

                        if (ringtoneReceiver != null) {
                                broadcastManager.registerReceiver(ringtoneReceiver, filter);
                        }
                } while (false);

                do {
                        if (playlistReceiver != null) {
                                break;
                        }

                        IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        filter.addAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        filter.addAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        filter.addAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        filter.addAction("com.aldaria.lapoenya.Audio427215.PlaylistManager.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistReceiver = new PlaylistManagerReceiver();

                        if (playlistReceiver != null) {
                                broadcastManager.registerReceiver(playlistReceiver, filter);
                        }
                } while (false);

                // The service may not be connected yet; onServiceConnected refreshes the controls
                // again when it is.
                updatePlaybackUi();
        }

        @Override
        protected void onStop() {
                super.onStop();

                // Save the playlist
                if (playlistExpandable && !Audio427215_PlaylistManager.isSavingOrExpanding(this)) {
                        savePlaylistToDisk();
                }

                if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                        cacheSyncTask = null;
                }

                // Only a completed binding is released; both flags are reset so the next onStart
                // binds again.
                if (audioBound) {
                        unbindService(audioConnection);
                        audioBound = false;
                        audioBinding = false;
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

                // Cleared so the next uses look the views up again.
                titleView = null;
                seekBar = null;

                stopRefreshSpin();
        }

        @Override
        protected void onUserLeaveHint() {
        }

        /**
         * Creates the adapter on first use and swaps the list afterwards, then scrolls to the
         * saved row. A requested track plays only when the service is stopped, or paused on
         * another playlist; one paused on this playlist stays paused.
         */
        private void refreshList() {
                if (recyclerView == null) {
                        return;
                }

                if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(
                                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427215)
                        );
                } else {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                                adapter.setPlaylist(playlist);
                        }
                }

                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

                if (prefs != null) {
                        int index = prefs.getInt("listIndex", 0);

                        if (layoutManager != null) {
                                layoutManager.scrollToPosition(index);
                        }
                }

                do {
                        if (playlist == null) {
                                break;
                        }

                        if (audioService == null) {
                                break;
                        }

                        // Example: AutoPlayTrack 4 arrives while the service is paused on this
                        // playlist; nothing plays and autoPlayTrack still becomes -1, so the
                        // request is not retried.
                        if (autoPlayTrack >= 0) {
                                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                                if (audioService.isStopped()) {
                                        playTrack(autoPlayTrack);
                                } else if (audioService.isPaused()) {
                                        if (!active) {
                                                playTrack(autoPlayTrack);
                                        }
                                }

                                autoPlayTrack = -1;
                        } else if (pendingResume) {
                                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                                if (audioService.isStopped()) {
                                        playTrack(0);
                                } else if (audioService.isPaused()) {
                                        if (!active) {
                                                playTrack(0);
                                        }
                                }
                        } else {
                                break;
                        }

                        pendingResume = false;

                        break;
                } while (false);
        }

        private void saveListPosition() {
                if (layoutManager != null) {
                        // The first fully visible row is stored, and -1, when no row is fully
                        // visible, becomes 0 so refreshList scrolls to the top.
                        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

                        if (index == -1) {
                                index = 0;
                        }

                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

                        if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();

                                if (editor != null) {
                                        editor.putInt("listIndex", index);

                                        // The list's player state name and current index are
                                        // stored next to the scroll position.
                                        if (playlist != null) {
                                                editor.putString("playerState", playlist.playerState.name());
                                                editor.putInt("currentTrack", playlist.getCurrentIndex());
                                        }

                                        editor.commit();
                                }
                        }
                }
        }

        private void expandPlaylist() {
                // Hands the manager an empty list with the key and modes through its static
                // holder, plus the resource ids that describe the tracks; SAVE_AFTER_EXPANDING has
                // the result written to the playlist file.
                Intent intent = new Intent("com.aldaria.lapoenya.Audio427215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427215_PlaylistManager.class);
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio427215/playlist_856600_679314_427215";
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                Audio427215_PlaylistManager.setCurrentPlaylist(builder.build());

                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427215_track_files);
                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427215_track_titles);
                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427215_track_descriptions);
                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427215_track_types);
                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427215_playlist.json");
                intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

                startService(intent);

                startRefreshSpin();
        }

        /**
         * Index file the cache service switches to on connect.
         */
        final static String AUDIO_CAHCE_CACHE_INDEX_FILE = "audio_cache.dat";
        /**
         * Request code for the write-settings screen, matched in onActivityResult.
         */
        final static int REQUEST_CODE_WRITE_SETTINGS_AN = 50;
        final static String ACTIVITY_CLASS_NAME = "Audio427215";

        private int autoPlayTrack = -1;
        private int rotation = -1;

        /**
         * Moves the local index first, then takes the row's item from the adapter. With no item or
         * no service nothing else happens, though the local index has already moved.
         */
        private void playTrack(int position) {
                if (null != playlist) {
                        playlist.setCurrentIndex(position);
                }

                // Find the item to play
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

                do {
                        if ((item == null) || (audioService == null)) {
                                break;
                        }

                        // The service always gets this activity's list before the play intent, so
                        // tapping a row switches the service away from any other playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", position);
                        startService(intent);

                        // Cleared so setTrackTitle looks the view up again.
                        titleView = null;

                        // If the connection is not up yet, binding with the same intent lets
                        // onServiceConnected refresh the controls; otherwise they are refreshed
                        // now.
                        if (!audioBound) {
                                audioBinding = true;
                                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                        } else {
                                updatePlaybackUi();
                        }

                        return;
                } while (false);
        }

        @Override
        public void onClick(View v) {
                if (v == null) {
                        return;
                }

                int itemId = v.getId();

                if (itemId == R.id.play) {
                        if (null != audioService) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                                // Play resumes the local list's current index, and 0 when there is
                                // no list.
                                int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
                                intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                                startService(intent);

                                analyticsEvent();
                                getActivityTitleForAnalytics();
                        }
                }
                else if (itemId == R.id.pause) {
                        if (null != audioService) {
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                        }
                }
                else if (itemId == R.id.stop) {
                        if (null != audioService) {
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                        }
                }
                else if (itemId == R.id.next) {
                        // When the service holds this list it moves to the next track; otherwise
                        // only the local index moves, without playback, and the redraw shows the
                        // new current row.
                        if (isCurrentPlaylistPlaying()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                        } else {
                                if (null != playlist) {
                                        playlist.next(Playlist.AdvanceMode.MANUAL);

                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        }
                }
                else if (itemId == R.id.prev) {
                        if (isCurrentPlaylistPlaying()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                        } else {
                                if (null != playlist) {
                                        playlist.previous();

                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        }
                }
                else if (itemId == R.id.indicator_shuffle) {
                        // Shuffle toggles between the two modes, and each switch shows a toast.
                        Playlist.PlaylistMode mode = getShuffleMode();

                        if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                }
                else if (itemId == R.id.indicator_repeat) {
                        Playlist.RepeatMode mode = getRepeatMode();

                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                        // toast at each step.
                        switch (mode) {
                                case OFF: {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                        break;
                                }

                                case ONE_TRACK: {
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                        break;
                                }

                                case ALL_TRACKS: {
                                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                        break;
                                }

                                default: {
                                        break;
                                }
                        }
                }
        }

        // PlaylistAdapter.ItemClickListener members
        @Override
        public void onItemClick(int position) {
                // Negative positions, such as a row no longer in the adapter, are ignored.
                if (position < 0) {
                        return;
                }

                playTrack(position);

                analyticsEvent();
                getActivityTitleForAnalytics();
        }

        /**
         * Example: "Audio" lower-cased and suffixed gives "audio_event".
         */
        private static String analyticsEvent() {
                return ("Audio").toLowerCase() + "_event";
        }

        @Override
        protected Dialog onCreateDialog(int id) {
                // Dialogs are created once per id and reused until removeDialog; onPrepareDialog
                // fills them in on every showDialog.
                switch (id) {
                        case DIALOG_INFO: {
                                // The inflated view is kept so onPrepareDialog and
                                // onSaveInstanceState can reach its fields and scroll view.
                                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                                return new AlertDialog.Builder(this)
                                        .setTitle(R.string.audio_context_menu_track_info)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        // OK and cancel both clear the flag, so the dialog
                                                        // is not filled in again after recreation.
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
                        }

                        case DIALOG_GETTING_DESCRIPTION: {
                                ProgressDialog dlg = new ProgressDialog(this);

                                dlg.setMessage(getString(R.string.getting_track_info));
                                dlg.setIndeterminate(true);
                                dlg.setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                        // Cancelling stops the lookup, drops the pending
                                                        // item and removes the dialog so the next showDialog
                                                        // builds a new one.
                                                        if (trackInfoTask != null) {
                                                                trackInfoTask.cancel(true);
                                                                trackInfoTask = null;
                                                                pendingItem = null;
                                                                removeDialog(DIALOG_GETTING_DESCRIPTION);
                                                        }
                                                }
                                        }
                                );

                                return dlg;
                        }

                        default: {
                                break;
                        }
                }

                return super.onCreateDialog(id);
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
                super.onPrepareDialog(id, dialog);

                if (id == DIALOG_INFO) {
                        // Each section's heading, divider and text show only when the field is
                        // non-empty; a missing title shows the "no title" string instead.
                        if ((showingTrackInfo) && (trackInfoView != null)) {
                                // Title
                                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                                if (tv != null) {
                                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                                }

                                // Artist
                                View v = trackInfoView.findViewById(R.id.artist_heading);
                                View v2 = trackInfoView.findViewById(R.id.artist_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                                        if (v != null) {
                                                v.setVisibility(View.VISIBLE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.VISIBLE);
                                        }

                                        if (tv != null) {
                                                tv.setText(trackInfoArtist);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (v != null) {
                                                v.setVisibility(View.GONE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.GONE);
                                        }

                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }

                                // Album
                                v = trackInfoView.findViewById(R.id.album_heading);
                                v2 = trackInfoView.findViewById(R.id.album_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                                        if (v != null) {
                                                v.setVisibility(View.VISIBLE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.VISIBLE);
                                        }

                                        if (tv != null) {
                                                tv.setText(trackInfoAlbum);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (v != null) {
                                                v.setVisibility(View.GONE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.GONE);
                                        }

                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }

                                // Year
                                v = trackInfoView.findViewById(R.id.year_heading);
                                v2 = trackInfoView.findViewById(R.id.year_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                                        if (v != null) {
                                                v.setVisibility(View.VISIBLE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.VISIBLE);
                                        }

                                        if (tv != null) {
                                                tv.setText(trackInfoYear);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (v != null) {
                                                v.setVisibility(View.GONE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.GONE);
                                        }

                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }

                                // Shoutcast
                                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                                        if (v != null) {
                                                v.setVisibility(View.VISIBLE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.VISIBLE);
                                        }

                                        if (tv != null) {
                                                tv.setText(trackInfoShoutcast);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (v != null) {
                                                v.setVisibility(View.GONE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.GONE);
                                        }

                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }

                                // Description
                                v = trackInfoView.findViewById(R.id.description_heading);
                                v2 = trackInfoView.findViewById(R.id.description_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                                        if (v != null) {
                                                v.setVisibility(View.VISIBLE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.VISIBLE);
                                        }

                                        if (tv != null) {
                                                tv.setText(trackInfoDescription);
                                                tv.setVisibility(View.VISIBLE);

                                                // Scroll to correct position
                                                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                                // Posted so the scroll runs after the view has laid
                                                // out the new text; scrolling at once would have no
                                                // content to move through.
                                                if (sv != null) {
                                                        sv.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        sv.scrollTo(0, Audio427215.this.trackInfoScrollY);
                                                                }
                                                        });
                                                }
                                        }
                                } else {
                                        if (v != null) {
                                                v.setVisibility(View.GONE);
                                        }

                                        if (v2 != null) {
                                                v2.setVisibility(View.GONE);
                                        }

                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }
                        }
                } else if (id == DIALOG_GETTING_DESCRIPTION) {
                        // Showing the progress dialog starts the lookup for pendingItem. With no
                        // item an error task is posted, and the branches below start a task suited
                        // to the item's kind.
                        AudioItem item = pendingItem;

                        if (item == null) {
                                if (handler != null) {
                                        handler.post(new Audio427215TrackInfoErrorTask(this));
                                }

                                return;
                        }

                        // Live streams ask the server for metadata unless their uri equals
                        // lastBadHtml, in which case the info dialog opens at once with empty
                        // server info.
                        if (item.type.isLiveStream()) {
                                if (differsFromLastBad(item.uri)) {
                                        pendingItem = item;
                                        MetadataTask metaTask = new MetadataTask(new Audio427215StreamInfoListener(this, item));
                                        trackInfoTask = metaTask;
                                        metaTask.execute(item.uri);
                                } else {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                }

                                return;
                        }

                        this.pendingItem = item;
                        TrackInfoCallback callback = new Audio427215TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(callback);
                                trackInfoTask = assetTask;

                                try {
                                        String path = item.uri;
                                        String basePath = (playlist != null) ? playlist.folder : null;

                                        // Example: folder "audio" and uri "a.mp3" open the asset
                                        // "audio/a.mp3"; an empty or missing folder leaves the uri
                                        // unchanged.
                                        if ((basePath != null) && !"".equals(basePath)) {
                                                path = basePath + "/" + path;
                                        }

                                        AssetFileDescriptor afd = getAssets().openFd(path);

                                        assetTask.execute(afd);
                                } catch (IOException e) {
                                        e.printStackTrace();

                                        // A missing asset clears the pending fetch, and the info
                                        // dialog shows only the playlist's title and description.
                                        resetTrackInfo();
                                        if (handler != null) {
                                                handler.post(new Audio427215ShowTrackTask(this, item));
                                        }
                                }
                        } else {
                                // Items that are neither live streams nor assets are read through
                                // LocalInfoTask with their uri.
                                LocalInfoTask localTask = new LocalInfoTask(callback);
                                trackInfoTask = localTask;
                                localTask.execute(item.uri);
                        }
                }
        }

        /**
         * The lookup is over: a later cancel of the progress dialog finds no task to cancel, and
         * no pending item is saved.
         */
        void resetTrackInfo() {
                trackInfoTask = null;
                pendingItem = null;
        }

        /**
         * New info starts at the top of the info dialog.
         */
        void refreshTrackInfoView() {
                trackInfoScrollY = 0;
        }

        /**
         * The info dialog of an earlier track is dropped, so showDialog builds it afresh.
         */
        void prepareTrackInfoView() {
                removeDialog(DIALOG_INFO);
        }

        void showTrackInfo(final AudioItem item, final ShoutcastInfo serverInfo) {
                // The work is posted to handler, so the dialogs change on the main thread; no
                // handler means nothing is shown.
                resetTrackInfo();

                if (handler != null) {
                        handler.post(
                                new Runnable() {
                                        @Override
                                        public void run() {
                                                removeDialog(DIALOG_GETTING_DESCRIPTION);

                                                // Server info counts only when it is not null and
                                                // not the shared empty instance, which is compared
                                                // by identity.
                                                boolean gotInfo = (serverInfo != null) && (serverInfo != ShoutcastInfo.empty());
                                                String info = "";

                                                if (!gotInfo) {
                                                        trackInfoTitle = item.title;
                                                } else {
                                                        String sep = System.getProperty("line.separator");

                                                        if (serverInfo.getSongTitle().length() > 0) {
                                                                // Example: title "Radio" and song "Tune" give
                                                                // "Radio", two line separators, then "Tune".
                                                                trackInfoTitle = item.title + sep + sep + serverInfo.getSongTitle();
                                                        } else {
                                                                trackInfoTitle = item.title;
                                                        }

                                                        // Status, listeners, peak, maximum and bitrate go
                                                        // one per line; a status of 0 reads as offline, any
                                                        // other value as online.
                                                        info +=
                                                                getString(serverInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                                                        getString(R.string.metadata_current_listeners, serverInfo.currentListeners, serverInfo.uniqueListeners) + sep +
                                                                        getString(R.string.metadata_peak_listeners, serverInfo.peakListeners) + sep +
                                                                        getString(R.string.metadata_max_listeners, serverInfo.maxListeners) + sep +
                                                                        getString(R.string.metadata_bitrate, serverInfo.bitrate);
                                                }

                                                trackInfoShoutcast = info;
                                                // Stream info has no artist, album or year, so those
                                                // sections are hidden, and refreshTrackInfoView
                                                // sends the dialog back to the top.
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                refreshTrackInfoView();
                                                showingTrackInfo = true;

                                                showDialog(DIALOG_INFO);

                                                differsFromLastBad(item.uri);
                                        }
                                }
                        );
                }
        }

        boolean differsFromLastBad(final String uri) {
                // False for a null uri and for one equal to lastBadHtml.
                boolean result = ((uri != null) && !uri.equals(lastBadHtml));

                return result;
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // Every entry uses the action as its group and the row position as its id, so
                // onContextItemSelected reads the position back from getItemId.
                do {
                        if ((playlist == null) || !playlist.isValidIndex(position)) {
                                break;
                        }

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                                menu.setHeaderTitle(item.title);
                                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                        } else {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }

                        if (ringtoneEnabled) {
                                // The ringtone entry appears only on devices with a phone,
                                // matching the check in setAs.
                                if (hasPhone()) {
                                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                                }
                        }

                        if (notificationEnabled) {
                                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                        }

                        if (alarmEnabled) {
                                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                        }

                        if (shareEnabled) {
                                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                        }

                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_rewind);

                        // The cache entries appear only for tracks that can be downloaded.
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                                menu.add(MENU_GROUP_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                                menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
                        }

                        break;
                } while (false);
        }

        /**
         * Dispatches on the group; the item id is the row position set in onCreateItemContextMenu,
         * and -1 goes straight to the superclass.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
                int itemId = item.getItemId();

                if (itemId == -1) {
                        return super.onContextItemSelected(item);
                }

                boolean logEvent = false;

                switch (item.getGroupId()) {
                        case MENU_GROUP_INFO: {
                                if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);

                                        if (selectedItem != null) {
                                                selectedItem.type.isLiveStream();
                                                // The item is stored before showDialog, because
                                                // onPrepareDialog reads pendingItem to start the
                                                // lookup.
                                                pendingItem = selectedItem;

                                                showDialog(DIALOG_GETTING_DESCRIPTION);
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_RINGTONE: {
                                if (ringtoneEnabled) {
                                        // Without write-settings access the user is first sent to
                                        // the system screen; either way the storage permission is
                                        // checked next.
                                        if (canWriteSettings()) {
                                                beginSetAs(MENU_GROUP_RINGTONE, itemId);
                                        } else {
                                                beginWriteSettings(MENU_GROUP_RINGTONE, itemId);
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_NOTIFICATION: {
                                if (notificationEnabled) {
                                        if (canWriteSettings()) {
                                                beginSetAs(MENU_GROUP_NOTIFICATION, itemId);
                                        } else {
                                                beginWriteSettings(MENU_GROUP_NOTIFICATION, itemId);
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_ALARM: {
                                if (alarmEnabled) {
                                        if (canWriteSettings()) {
                                                beginSetAs(MENU_GROUP_ALARM, itemId);
                                        } else {
                                                beginWriteSettings(MENU_GROUP_ALARM, itemId);
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_SHARE: {
                                if (shareEnabled) {
                                        String text = null;
                                        Intent startIntent = null;

                                        if (playlist != null) {
                                                AudioItem selectedItem = playlist.getItem(itemId);

                                                if (selectedItem != null) {
                                                        text = nowPlayingText(selectedItem);

                                                        // Empty text is replaced by the label
                                                        // AppColors.getLabel returns for defaultColor.
                                                        if (text.length() == 0) {
                                                                text = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                                                        }

                                                        startIntent = new Intent(Intent.ACTION_SEND);
                                                        startIntent.setType("text/plain");
                                                        startIntent.putExtra(Intent.EXTRA_TEXT, text);
                                                } else {
                                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                        } else {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }

                                        if (null != startIntent) {
                                                startActivity(startIntent);
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_DOWNLOAD: {
                                if (playlist != null) {
                                        AudioItem aitem = playlist.getItem(itemId);

                                        if ((aitem != null) && aitem.isCacheable()) {
                                                boolean allowCache = !aitem.type.isLiveStream();

                                                if (allowCache) {
                                                        Intent dintent;

                                                        // With the cache service bound the uri is queued
                                                        // directly; otherwise AudioCacheService is started
                                                        // with a DOWNLOAD intent and autoplay off.
                                                        if (cacheService != null) {
                                                                cacheService.enqueueDownload(aitem.uri);
                                                        } else {
                                                                dintent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                                dintent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", aitem.uri);
                                                                dintent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                                                                startService(dintent);
                                                        }
                                                }
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_DOWNLOAD_PLAY: {
                                if (playlist != null) {
                                        AudioItem aitem = playlist.getItem(itemId);

                                        do {
                                                if ((aitem == null) || !aitem.isCacheable()) {
                                                        break;
                                                }

                                                boolean allowCache = !aitem.type.isLiveStream();

                                                if (!allowCache) {
                                                        break;
                                                }

                                                // A fresh request code per pending intent keeps
                                                // earlier ones from being matched and replaced,
                                                // since PendingIntent treats equal intents with the
                                                // same code as one.
                                                int requestCode = IdGenerator.next();
                                                Playlist playJobPlaylist = playlist;
                                                String title = aitem.title;

                                                // An intent that plays the selected track in the current playlist
                                                Intent playJobIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, this, AudioService.class);
                                                playJobIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", itemId);
                                                playJobIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

                                                if (playJobPlaylist != null) {
                                                        playJobIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", playJobPlaylist.id);
                                                }

                                                playJobIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX", Audio427215_PlaylistManager.getActionPrefix());

                                                if ((title != null) && !title.isEmpty()) {
                                                        playJobIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
                                                }

                                                // A pending intent that loads the playlist this activity saves
                                                Intent loadIntent2 = Audio427215_PlaylistManager.createLoadIntent(Audio427215.this, PLAYLIST_FILENAME);
                                                PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent2, 0);
                                                playJobIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                                                // A pending intent that plays the selected track once it is downloaded
                                                PendingIntent autoplayIntent = PendingIntent.getService(Audio427215.this, requestCode, playJobIntent, 0);

                                                // A bound cache service downloads directly with the
                                                // autoplay intent; otherwise the same request goes
                                                // to AudioCacheService as a DOWNLOAD intent with
                                                // autoplay on.
                                                if (autoplayIntent != null) {
                                                        if (cacheService != null) {
                                                                cacheService.download(aitem.uri, false, true, autoplayIntent);
                                                        } else {
                                                                Intent dintent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null, Audio427215.this.getApplicationContext(), AudioCacheService.class);

                                                                dintent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", aitem.uri);
                                                                dintent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                                                                dintent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                                Audio427215.this.startService(dintent);
                                                        }

                                                        logEvent = true;
                                                } else {
                                                        Toast.makeText(Audio427215.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                        return true;
                                                }
                                        } while (false);
                                }

                                break;
                        }

                        case MENU_GROUP_CANCEL_DOWNLOAD: {
                                // Cancelling needs a bound cache service; without one the choice
                                // does nothing.
                                if ((playlist != null) && (cacheService != null)) {
                                        AudioItem aitem = playlist.getItem(itemId);

                                        if (aitem != null) {
                                                cacheService.cancelDownload(aitem.uri);
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_DELETE_DOWNLOAD: {
                                if (playlist != null) {
                                        AudioItem aitem = playlist.getItem(itemId);

                                        // Deletes through the bound service, or by starting
                                        // AudioCacheService with a DELETE intent when not bound.
                                        if (aitem != null) {
                                                if (cacheService != null) {
                                                        cacheService.deleteFile(aitem.uri);
                                                } else {
                                                        Intent dintent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                                        dintent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", aitem.uri);
                                                        startService(dintent);
                                                }
                                        }
                                }

                                break;
                        }

                        case MENU_GROUP_PLAY_NOW:
                        case MENU_GROUP_PLAY: {
                                playTrack(itemId);

                                logEvent = true;

                                break;
                        }

                        case MENU_GROUP_PAUSE: {
                                // Pause and stop act only on the row that is the current index of
                                // the playlist the service holds; any other row is ignored.
                                boolean current = (audioService != null) &&
                                        (playlist != null) &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId);

                                if (current) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(intent);
                                }

                                break;
                        }

                        case MENU_GROUP_STOP: {
                                boolean current = (audioService != null) &&
                                        (playlist != null) &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId);

                                if (current) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                }

                                break;
                        }

                        case MENU_GROUP_CANCEL: {
                                // The current track seeks to zero and its cache progress is reset;
                                // any other row only has its progress reset when the cache service
                                // is bound. The list is redrawn whenever something changed.
                                if ((audioService != null) && (playlist != null)) {
                                        boolean changed = false;
                                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                playlist.isCurrentIndex(itemId);

                                        if (current) {
                                                audioService.retryCount = 0;
                                                audioService.setAutoResume(false);
                                                audioService.seekTo(0);

                                                if (cacheService != null) {
                                                        cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                                                }

                                                changed = true;
                                        } else if (cacheService != null) {
                                                cacheService.setCacheProgress(playlist.getUri(itemId), 0);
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

                        default: {
                                return super.onContextItemSelected(item);
                        }
                }

                // Marked for playing and download-then-play choices.
                if (logEvent) {
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                }

                return true;
        }

        /**
         * Ids for the dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
         */
        private final static int DIALOG_INFO = 2;
        private final static int DIALOG_GETTING_DESCRIPTION = 3;

        /**
         * Same file name that savePlaylistToDisk, loadPlaylistService and expandPlaylist give the
         * manager.
         */
        private static final String PLAYLIST_FILENAME = "Audio427215_playlist.json";

        // Context menu groups; the set-as groups double as permission request codes
        private final static int MENU_GROUP_RINGTONE = 1;
        private final static int MENU_GROUP_NOTIFICATION = 2;
        private final static int MENU_GROUP_ALARM = 3;
        private final static int MENU_GROUP_SHARE = 4;
        private final static int MENU_GROUP_INFO = 6;

        /**
         * Playback and cache groups start at 11; PLAY_NOW and PLAY share one case, and CANCEL is
         * the rewind entry.
         */
        private final static int MENU_GROUP_DOWNLOAD_PLAY = 11;
        private final static int MENU_GROUP_DOWNLOAD = 12;
        private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
        private final static int MENU_GROUP_PLAY_NOW = 14;
        private final static int MENU_GROUP_PLAY = 15;
        private final static int MENU_GROUP_PAUSE = 16;
        private final static int MENU_GROUP_STOP = 17;
        private final static int MENU_GROUP_CANCEL = 18;
        private final static int MENU_GROUP_DELETE_DOWNLOAD = 19;
}
