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
 * Acts as the click listener for the transport buttons and as both item listeners of the
 * PlaylistAdapter; refreshList passes this same instance for all three roles when it creates the
 * adapter.
 */
public class Audio427224 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    // アプリの設定名
    private static final String APP_NAME = "com.aldaria.lapoenya.AudioActivity";
    /**
     * File name the playlist manager reads and writes for this screen; loadPlaylist, savePlaylist,
     * expandPlaylist and the reload intent built for download-and-play all pass it.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio427224_playlist.json";
    /**
     * Key given to every playlist this class builds: both the empty one handed to the manager
     * before expanding and the one built directly from resource arrays in onCreate.
     */
    private static final String PLAYLIST_KEY = "Audio427224/playlist_856600_679314_427224";

    // プレイリストの有効期間 (1日)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Starting value of primaryColor and secondaryColor. applyToolbarColors, called at the end of
     * onCreate, overwrites secondaryColor on every call, and primaryColor unless actionColor is -1
     * and the toolbar theme attribute does not resolve.
     */
    private static final int UNSET_COLOR = -536870913;

    /**
     * Request codes for the three sound types; they go to requestPermissions, wait in
     * permissionRequestCode while the write-settings screen is open, and are matched again in
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending sound request.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS_RESULT = 50;

    /**
     * Sound type values sent to SetRingtoneService as the RINGTONE_TYPE extra; getSoundTypeName
     * accepts only these three and throws for any other value.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog; removing
     * a dialog makes the next showDialog build it again from scratch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // コンテキストメニューのグループ
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    /**
     * A context menu entry's group id selects the action while its item id carries the track
     * position, so onContextItemSelected recovers both from one MenuItem.
     */
    private static final int MENU_ITEM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_GROUP_ALARM_SOUND = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    /**
     * Track info is checked before the switch in onContextItemSelected and always consumes the
     * selection, even when no playlist is present.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds the groups from here down, the download ones only for tracks
     * that can be downloaded and play alt not at all; onContextItemSelected handles them all.
     */
    private static final int MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_PLAY = 14;
    private static final int MENU_ITEM_GROUP_PLAY_ALT = 15;
    private static final int MENU_ITEM_GROUP_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_STOP = 17;
    private static final int MENU_ITEM_GROUP_REWIND = 18;
    private static final int MENU_ITEM_GROUP_DELETE_CACHE = 19;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the theme name
     * "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppColors; the share actions pass it to
     * AppColors.getLabel when no track name is available.
     */
    int accentColor = -1;

    /**
     * Together with pendingTrackIndex, remembers which sound request is in progress across the
     * confirm dialog, the settings screen and the permission callback; each exit path resets both
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    // このアプリで再生する音声の種類
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vibrant toolbar color last reported by onToolbarSwatchReady, also painted onto the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * One Toast reused by showMessage, so quick repeated mode changes replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int primaryColor = UNSET_COLOR;
    private int secondaryColor = UNSET_COLOR;

    /**
     * Last text passed to setTrackTitle, saved across recreation; code compares it with the
     * no_track string to decide whether a real title is on screen.
     */
    private String statusText;

    /**
     * onStart binds the player only when neither flag is set, so a second onStart before
     * onServiceConnected does not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Created in onCreate; the layout manager also gives saveListPosition the first fully visible
     * row and lets refreshList scroll back to it.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // プレイリスト
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only clears serviceBound and leaves this reference as it was.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheService is set on connection and nulled in onStop; the download and delete actions fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheLoader;
    /**
     * Created on each cache connection and cancelled in onStop, so a sync pass does not outlive
     * the binding that started it.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All three receivers are registered with this manager, so they only receive broadcasts sent
     * within the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while it is shown and posted back to the scroll view
     * in onPrepareDialog; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The info fields below are filled by showTrackInfo and saved and restored with the instance
     * state; a null or empty field hides its whole section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; when restored as non-null, onCreate treats a fetch as in
     * progress and onPrepareDialog starts a new task for it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; the progress dialog's cancel handler and onDestroy cancel it, and
     * hideTrackInfoProgress clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's uri; a match skips the metadata fetch and
     * shows empty stream info. Saved and restored under the key "LastBad7Html", and volatile so a
     * read on another thread sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the manager to expand them; it decides whether onCreate,
     * onRestart and onStop go through the manager and, through needRefreshAction, whether the
     * refresh item exists.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or refreshList to start the first track; each clears it
     * once consulted.
     */
    private boolean pendingPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    // UI要素
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item in the options menu; set when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be filled; cleared by the dialog's OK and cancel
     * handlers and restored after recreation.
     */
    boolean showingTrackInfo;

    /**
     * These views are looked up lazily; onStop clears seekBar and trackTitleView so they are found
     * again in the next layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // 着信音・通知音・アラーム音・共有の有効フラグ
    private boolean ringtoneEnabled = true;
    /**
     * Each flag starts as true; onCreateItemContextMenu adds an option only while its flag is set,
     * and the ringtone option also needs telephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkState = false;

    // メッセージハンドラー
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // 再生するトラックへ自動的にジャンプするためのインデックス
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; on connect it adopts or hands over the playlist and may
     * start a track that was requested while unbound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks that follow guard
            // against get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so it reflects whether the service already held this
            // playlist when the bind completed.
            updatePlaybackUi();

            // 一時停止中なら点滅させる
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // プレイリストの同期
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // プレイリストが一致しているので
                        // このActivityの playlist を更新する
                        playlist = audioPlaylist;
                        // Wherever this class gives the service a playlist, it also resets
                        // retryCount to 0 and, in most places, clears the auto-resume.
                        // Keep these two steps together here as well.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // アダプターを再接続
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // audio service にプレイリストを設定する
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // 再生を開始する
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            // Icons are refreshed after the sync because getShuffleMode and getRepeatMode may fall
            // back on the playlist or the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connect starts a CacheSyncTask that reconciles cache
     * states for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own file name is passed to
            // mergeAndDelete, and the sync task starts only after both calls.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio427224_cache.dat");

            // Brings the tracks' cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, since doInBackground reaches the playlist and both
            // services through it.
            cacheTask.owner = Audio427224.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped on disconnect, while cacheService itself is only nulled in
            // onStop.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // 一時停止中に経過時間を点滅させる
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run applies blinkState and then flips it; it starts false, so the first run
            // hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    // UI 更新用ランナブル
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports playing, so the loop ends by
        // itself after a pause or stop.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 still goes to setProgress, which keeps progress within the
                    // bar's range, and the label shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // UI更新は1秒毎に行う
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427224_activity_title);
    }

    /**
     * Parent activity class names come from a shared resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no vibrant color was found, and the controls bar then keeps its layout background;
     * applyToolbarColors runs either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int actionColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(actionColor);
    }

    /**
     * Derives the two control colors: primary for play, pause, previous, next, title and both
     * times, secondary for the shuffle and repeat indicators. Example: with actionColor -1 and a
     * resolvable toolbar_theme, primary becomes that theme's text color and secondary its
     * secondary text color, so inactive modes look dimmer; the icon updaters switch an indicator
     * to primary when its mode is on.
     */
    private void applyToolbarColors(int actionColor) {
        // ボタン類の色付け
        if (actionColor == -1) {
            int actionColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (actionColorTheme != 0) {
                actionColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, actionColorTheme));
                primaryColor = actionColor;
            }
        } else {
            primaryColor = actionColor;
        }

        // Without a toolbar theme the secondary color simply equals the primary one.
        secondaryColor = primaryColor;

        // 要素の色設定
        int secondaryColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryColorTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, secondaryColorTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * The preferences file named after APP_NAME holds the shuffle and repeat modes; list position
     * uses getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(APP_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as its default; valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // まず共通設定を探す - これが最も優先する
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode retval = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(modeName);
        }

        if (retval == null) {
            // 共通設定が無い場合はプレイリストから取得する
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                // 最後の手段としてデフォルト値を使う
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
     * primary, ALL_TRACKS the plain icon in primary; the call after the switch applies the chosen
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int color;

            switch (repeat) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and shared preferences,
     * in that order, and shows modeText only when it is non-empty, so menu choices that pass null
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((modeText != null) && (modeText.length() > 0)) {
            showMessage(modeText);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        // まず共通設定を試みる
        SharedPreferences prefs = getAppPreferences();
        Playlist.PlaylistMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }

        if (mode == null) {
            // 共通設定が無い場合はプレイリストから取得する
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                // 最後の手段としてデフォルト値を使う
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The SHUFFLE branch keeps whatever drawable is already set and only changes the tint to
     * primary.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only when hasSameOrder says
     * it differs from the local one, or when there is no local list, so one shared list is not
     * reordered twice.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String modeText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to SEQUENTIAL only records the mode; it does not restore the order from
            // before an earlier shuffle.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((modeText != null) && (modeText.length() > 0)) {
            showMessage(modeText);
        }
    }

    /**
     * Reads both modes through their getters, so the icons follow shared preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the write-settings step is
     * skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A null TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE hides and
     * refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three sound constants to their labels; any other value raises
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RINGTONE:
                return getString(R.string.ringtone);

            case NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);

            case ALARM_SOUND:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones telephony present; each failure shows its own long toast. Example:
     * index 7 in a five-track list yields a null item and the could-not-get-item toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        String msg;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RINGTONE)) {
                        msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service is connected and isSamePlaylist matches its list against this
     * screen's; receivers and buttons use it to ignore playback of some other playlist.
     */
    private boolean isPlaylistActive() {
        if (audioService != null) {
            return (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Called from CacheSyncTask's background thread, so it copies cacheService once; it needs a
     * bound service, a non-empty name and an existing file at the service's cached path.
     */
    private boolean isCachedFile(String fileName) {
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getCachedPath(fileName)).exists();
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, then appends the uri for
     * remote items. Example: title "Intro", artist "Band", album "Live" and no year give "Intro
     * (Band, Live)". With no title the uri alone is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasDate = ((date != null) && (date.length() > 0));

                if (hasArtist || hasAlbum || hasDate) {
                    trackName = title + " (";

                    if (hasArtist) {
                        trackName += artist;

                        if (hasAlbum) {
                            trackName += ", " + album;
                        }

                        if (hasDate) {
                            trackName += ", " + date;
                        }
                    } else if (hasAlbum) {
                        trackName += album;

                        if (hasDate) {
                            trackName += ", " + date;
                        }
                    } else if (hasDate) {
                        trackName += date;
                    }

                    trackName += ")";
                } else {
                    trackName = title;
                }

                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; a back
     * press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then either acts at once when storage permission is held or asks for it,
     * first through a confirm dialog when the system says a rationale is due. A later grant
     * reaches onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(int permissionCode, int trackIndex) {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // ユーザーが拒否したことがあるので説明を表示する
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 確認ダイアログを表示する
                String text = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK - パーミッションを要求
                                        ActivityCompat.requestPermissions(
                                                Audio427224.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // パーミッションを要求
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // パーミッションに問題無いのでアクションを進める
            switch (permissionCode) {
                case RINGTONE_PERMISSION_CODE:
                    setTrackAsSound(trackIndex, RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_CODE:
                    setTrackAsSound(trackIndex, NOTIFICATION_SOUND);
                    break;

                case ALARM_PERMISSION_CODE:
                    setTrackAsSound(trackIndex, ALARM_SOUND);
                    break;

                default:
                    break;
            }

            // Reset here because no callback follows the immediate path.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need in a confirm dialog, then opens the system write-settings page for this
     * package; onActivityResult continues with requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // 確認ダイアログを表示する
        String text = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_RESULT);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Resumes the pending sound request after the settings page closes, or drops it if writing is
     * still not allowed. Example: a ringtone request for track 2 keeps code 1 and index 2, so
     * requestStoragePermission(1, 2) runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                // An index of -1 means the dialog path already cleared the request.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks the current mode in the shuffle and repeat submenus each time the menu opens, since
     * the indicator buttons can change modes in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smi = menu.findItem(R.id.shuffle_mode);

        if (smi != null) {
            SubMenu subMenu = smi.getSubMenu();

            if (subMenu != null) {
                int selectedId;

                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }

                MenuItem mi = subMenu.findItem(selectedId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem rmi = menu.findItem(R.id.repeat_mode);

        if (rmi != null) {
            SubMenu subMenu = rmi.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId;

                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        // デフォルト値
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem mi = subMenu.findItem(selectedId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, pins the share action with its icon when enabled, and keeps the refresh
     * item only when needRefreshAction is set; a refresh animation requested earlier starts once
     * the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem smi = menu.findItem(R.id.share);
            if (smi != null) {
                smi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (smi != null) {
                    smi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    smi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // メニュー項目がまだ無い場合は、項目が用意できた時点で開始する
    private void startRefreshAnimation() {
        // The running refresh is shown by expanding the item's action view; stopRefreshAnimation
        // collapses it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the request even without a menu item, so a later onCreateOptionsMenu does not restart
     * a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Share text comes first from the service's now-playing text when a track is prepared,
     * skipping the no_track placeholder and adding the uri of remote items; next from the local
     * current item; and failing both from the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String trackName = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();

                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, name);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }

                        trackName += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackName = buildListeningText(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise the item goes on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first, then asks the manager to rebuild the playlist;
            // PlaylistManagerReceiver applies the result and stops the animation.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Returns true when the item was handled here or by the superclass.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Re-reads the seek bar and, while this playlist is active, sets its range to the track
     * duration, shows position and duration (0:00 for -1), restarts the one-second progress loop
     * if playing and installs the seek listener. Otherwise it resets the controls to the no-track
     * state and redraws list rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown yet or the placeholder is
                    // showing, so a title set by a broadcast is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String posText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    String durText;

                    if (duration != -1) {
                        durText = TimeFormatter.format(duration);
                    } else {
                        durText = "0:00";
                    }

                    setTotalTimeText(durText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; a drag while another playlist plays moves the label
                        // but not playback.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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

                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * These setters look their views up on first use and skip silently when the layout lacks them.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so saved state still carries the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Play counts as active only for this playlist, and exactly one of play and pause is visible.
     * Example: while the service plays another playlist, play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isPlaylistActive();

        // 再生ボタンを更新する
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // 一時停止ボタンを更新する
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Requires a known time label, and leaves it visible so blinking never ends on the hidden
     * phase.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the manager an empty playlist carrying this screen's key, owner and current modes,
     * then asks it to expand the four resource arrays and save the result; PLAYLIST_EXPANDED later
     * delivers the filled playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427224.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio427224_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Set before startService so the playlist is in place when the expand request arrives.
        Audio427224_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427224_track_files);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427224_track_titles);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427224_track_descriptions);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427224_track_types);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the allowed age:
     * PLAYLIST_MAX_AGE_MILLISECS is 86400000 ms, 24 × 60 × 60 × 1000, while onCreate passes 0 when
     * a track info dialog is involved. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long expirationIntervalMillisecs) {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427224.PlaylistManager.action.LOAD",
                null,
                Audio427224.this,
                Audio427224_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationIntervalMillisecs);
        startService(intent);
    }

    /**
     * Publishes the current playlist to the manager before the save request so the request has it
     * to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427224.PlaylistManager.action.SAVE",
                null,
                Audio427224.this,
                Audio427224_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio427224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // 読み込んだプレイリストを再生中のプレイリストの状態に合わせて audio service に設定する
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service's position when a new playlist replaces the one it plays. If the
        // service list differs from this.playlist but is the same playlist, the service's current
        // item is looked up in newPlaylist, first as an item and then by uri. Example: item X at
        // index 3 of the old list and index 5 of the new one gives newPlaylist current index 5. A
        // different playlist returns early and the service keeps its own.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none) plus player state and current track in this
     * activity's private preferences; refreshList scrolls back to listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * Always yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control bar buttons. Play hands the playlist to the service and starts its
     * current index, or 0 without a playlist. Previous and next drive the service when this
     * playlist is active; otherwise they only move the local current index and redraw rows, so
     * nothing plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    String modeText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, modeText);
                } else {
                    String modeText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, modeText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                String modeText;
                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat) {
                    case OFF:
                        modeText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, modeText);
                        break;

                    case ONE_TRACK:
                        modeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, modeText);
                        break;

                    case ALL_TRACKS:
                        modeText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, modeText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then needs both an adapter item at that index and a
     * service. The play intent goes out either way; if the player is not bound the same intent is
     * used to bind, and onServiceConnected updates the UI later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem target = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((target != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Each entry's item id is the row position and its group the action, so onContextItemSelected
     * can recover both; track info appears only for a non-null item, and the four cache entries
     * only for cacheable tracks that are not live streams.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // 着信音・通知音・アラーム音にするオプション
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_ITEM_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ITEM_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            menu.add(MENU_ITEM_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            menu.add(MENU_ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);

            // The cache entries appear only for tracks that can be downloaded.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_ITEM_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_ITEM_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * True for any non-null url different from lastBadHtml, so with lastBadHtml null every live
     * stream url counts as new.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) &&
                !url.equals(lastBadHtml));
    }

    /**
     * Static entry used by the fetch callbacks, which hold the activity.
     */
    static void showTrackInfo(Audio427224 activity, AudioItem target, ShoutcastInfo info) {
        activity.showTrackInfo(target, info);
    }

    // The fetch is over: a later cancel of the progress dialog finds no task, and no pending item
    // is saved.
    static void hideTrackInfoProgress(Audio427224 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    // New info starts at the top of the info dialog.
    static void updateTrackInfoViews(Audio427224 activity) {
        activity.trackInfoScrollY = 0;
    }

    // The info dialog of an earlier track is dropped, so showDialog builds it afresh.
    static void refreshTrackInfoDisplay(Audio427224 activity) {
        activity.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Clears the fetch state at once, then on the main thread drops the progress dialog, fills the
     * info fields and shows the info dialog, which onPrepareDialog fills from those fields.
     * Artist, album and year are emptied here, so only title, stream stats and description can
     * appear.
     */
    private void showTrackInfo(final AudioItem target, final ShoutcastInfo info) {
        hideTrackInfoProgress(this);

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String stats;

                    // Identity check against the empty info object: only real info adds the song
                    // title under the track title, after two line breaks, and five stat lines:
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String cr = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = target.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = target.title;
                        }

                        stats = new StringBuilder()
                                .append(getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)).append(cr)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners))).append(cr)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(cr)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))).append(cr)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate))).toString();
                    } else {
                        trackInfoTitle = target.title;
                        stats = "";
                    }

                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = target.description;

                    updateTrackInfoViews(Audio427224.this);
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(target.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showMessage(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and later only swaps
     * its playlist; then restores the saved scroll row. A pending auto-play starts only when the
     * service is stopped, or paused on a different playlist, so a paused session of this playlist
     * is left alone.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio427224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // 自動再生の指定があれば再生する
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!pendingPlayFirst) {
                    return;
                }

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }

            pendingPlayFirst = false;
        }
    }

    /**
     * Builds the two dialogs on first showDialog; OK and cancel on the info dialog both clear
     * showingTrackInfo, and cancelling the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int code) {
        switch (code) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return dlg;

            default:
                return super.onCreateDialog(code);
        }
    }

    /**
     * The info dialog is refilled on every show, each section showing its heading, divider and
     * text only when its field is non-empty; the progress dialog case starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int code, Dialog dialog) {
        super.onPrepareDialog(code, dialog);

        switch (code) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        String title;

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        tv.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // 保存されていたスクロール位置に戻す
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch by track kind: live streams use MetadataTask unless the uri
            // matches lastBadHtml, assets use AssetInfoTask on an opened descriptor, other tracks
            // LocalInfoTask on the uri. Without a pending item an error task is posted instead.
            case GETTING_TRACK_INFO_DIALOG:
                AudioItem target = pendingItem;

                if (target != null) {
                    if (target.type.isLiveStream()) {
                        if (isNewHtml(target.uri)) {
                            pendingItem = target;
                            Audio427224StreamInfoListener listener = new Audio427224StreamInfoListener(Audio427224.this, target);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{target.uri});
                        } else {
                            showTrackInfo(target, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = target;

                        Audio427224TrackInfoCallback listener = new Audio427224TrackInfoCallback(Audio427224.this, target);

                        if (target.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then ends the fetch and shows the info without
                            // one.
                            try {
                                String uri = target.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String fileName = (folder != null) && !"".equals(folder) ?
                                        folder + '/' + uri :
                                        uri;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                hideTrackInfoProgress(this);

                                // The info dialog then shows only the playlist's title and
                                // description.
                                if (handler != null) {
                                    handler.post(new Audio427224ShowTrackTask(this, target));
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{target.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio427224TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets up views and listeners, restores saved dialog and title state, reads AutoPlayTrack,
     * then obtains the playlist: with the manager idle, an expandable list is loaded through it
     * and any other list is built from resources at once; while the manager is busy, only the
     * flags and animation are restored and the receiver supplies the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427224_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean gettingTrackInfo;

        // gettingTrackInfo starts from the saved showing flag and turns true if a fetch was
        // pending, which makes loadPlaylist below use a max age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFirst = false;

        if (!Audio427224_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427224_track_types, R.array.Audio427224_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Tracks that need no expansion skip the manager: the playlist is built here from
                // the four resource arrays and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio427224_track_files,
                        R.array.Audio427224_track_titles,
                        R.array.Audio427224_track_descriptions,
                        R.array.Audio427224_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed from the arrays;
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio427224_track_types, R.array.Audio427224_track_files);
            }

            if (Audio427224_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager winMan = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winMan.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors first; onToolbarSwatchReady may later repaint with swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * The item id is the track position set by onCreateItemContextMenu; -1 means the item came
     * from elsewhere and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == MENU_ITEM_TRACK_INFO) {
            if (playlist != null) {
                AudioItem target = playlist.getItem(trackIndex);

                if (target != null) {
                    target.type.isLiveStream();
                    pendingItem = target;  // トラック情報の取得中を示すために保存しておく
                    // The fetch itself starts in onPrepareDialog, which reads pendingItem.
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }

            return true;
        }

        switch (groupId) {
            case MENU_ITEM_GROUP_RINGTONE:  // 着信音にするオプション
                // Write access to system settings comes first, then storage permission; both paths
                // end in setTrackAsSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_ITEM_GROUP_NOTIFICATION_SOUND:  // 通知音にするオプション
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_PERMISSION_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_ITEM_GROUP_ALARM_SOUND:  // アラーム音にするオプション
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_PERMISSION_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_ITEM_GROUP_SHARE:
                // Builds the share text from the chosen row rather than the playing track; a
                // missing playlist or item shows a toast and falls through.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null) {
                            String trackName = buildListeningText(item2);

                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download, then play: the PLAY PendingIntent targets AudioService with the track
            // index, playlist id, manager action prefix, optional title and a nested PendingIntent
            // that reloads this screen's playlist file.
            case MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem target = playlist.getItem(trackIndex);

                    if ((target != null) && target.isCacheable() && !target.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as the same one, so each
                        // gets a fresh request code from IdGenerator.next to keep its own extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = target.title;

                        // ダウンロード完了後に再生を始めるためのインテント
                        Intent playIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427224_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio427224_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent starts the service with the same uri and autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(target.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", target.uri);
                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a plain download, directly when bound or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_ITEM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem target = playlist.getItem(trackIndex);

                    if ((target != null) && target.isCacheable() && !target.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(target.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", target.uri);
                        downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it the selection still returns true
                // after the switch.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem target = playlist.getItem(trackIndex);

                    if (target != null) {
                        cacheService.cancelDownload(target.uri);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_PLAY:
            case MENU_ITEM_GROUP_PLAY_ALT:
                // Plays the chosen track, handing this playlist to the service first.
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case MENU_ITEM_GROUP_PAUSE:
                // Pause and stop act only on the current track of the active playlist; for any
                // other row nothing happens, yet the final return still consumes the selection.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case MENU_ITEM_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // On the active current track this seeks to 0 and resets cache progress; on other rows
            // only the cache progress resets, which needs the bound service. Rows redraw only if
            // something changed.
            case MENU_ITEM_GROUP_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_ITEM_GROUP_DELETE_CACHE:
                // Deletes the track's cached file through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem target = playlist.getItem(trackIndex);

                    if (target != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(target.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", target.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled in the switch ends here as consumed, including cases whose
        // conditions failed.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes playerType, binds the player once, binds the cache service on every start,
     * registers the three receivers if absent, then updates the controls with whatever service
     * state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The START action intent is used here only for binding.
            Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on each onStart and unbound on each onStop, keeping the pair balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it after any return.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads; the scroll offset is captured only while the info dialog is
     * shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A grant runs the stored sound request with pendingTrackIndex, a denial does nothing, and
     * both pending fields are cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // パーミッションに問題無いのでアクションを進める
                    setTrackAsSound(pendingTrackIndex, RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // パーミッションに問題無いのでアクションを進める
                    setTrackAsSound(pendingTrackIndex, NOTIFICATION_SOUND);
                }
                break;

            case ALARM_PERMISSION_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // パーミッションに問題無いのでアクションを進める
                    setTrackAsSound(pendingTrackIndex, ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists, repeats the manager step that last finished: EXPANDED rebuilds the
     * list, SAVED reloads it subject to the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio427224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, and unregisters and nulls the receivers so onStart can register fresh
     * ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio427224_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only while bound, since unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next lookup finds them in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels the fetch and drops references before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Registered in onStart for the success and error results of SetRingtoneService.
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
     * Applies manager replies: loaded and expanded playlists replace the local one, a missing
     * saved file leads to expansion, and errors stop the refresh animation only when expanding
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service's list
                // with the old one: true when the service is connected and has no list or this
                // screen's list.
                boolean sameAsService =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio427224_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded list is saved again through the manager.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // 一時停止中なら点滅させる
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio427224_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save here; the expand request already asked the manager to save
                    // afterwards.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.aldaria.lapoenya.Audio427224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf; only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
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

    /**
     * Mirrors playback broadcasts into the controls, but only while this playlist is active.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlaylistActive()) {
                // プレイリストがアクティブでないので無視する
                return;
            }

            if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

                // 実際の状態に合わせてトグルを更新する
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and a zeroed position before audio starts.
                    case Preparing:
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

                    // Stopped blanks a real title but leaves the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the list shows the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes the placeholder; while stopped with a real title showing, the
                // title is blanked instead.
                String text = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");

                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.aldaria.lapoenya.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the track title when one is given.
                String error = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // プレイリストの各トラックのキャッシュ状態を実際のファイルと再生状態に合わせて更新する
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; all playlist and service access goes through it.
         */
        Audio427224 owner;

        /**
         * Reads the owner's cache and audio service once, then walks the playlist. Pinned entries
         * stay pinned only while caching is enabled and the file exists; unpinned DOWNLOADED
         * entries are pinned under the same test or reset to NONE. With a player service, QUEUED
         * entries are re-queued when auto download is on, PLAYING or STREAMING entries of other
         * tracks become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            AudioCacheService cache = owner.cacheService;
            AudioService audioService = owner.audioService;
            boolean updated = false;

            if ((ownerPlaylist != null) && (cache != null)) {
                boolean keepCached = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean hasCurrent = owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = hasCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(keepCached && owner.isCachedFile(cacheItem.fileName))) {
                                        cache.setItemPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemPinned(uri, true);
                                    } else {
                                        // 見つからない場合はステータスを戻す
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.enqueueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!hasCurrent || !isCurrent)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            if (hasCurrent && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin and downloaded states are reconciled.
                    int size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);

                            if (cacheItem.pinned) {
                                if (keepCached && owner.isCachedFile(cacheItem.fileName)) {
                                    // すでにピンされているので何もしない
                                    continue;
                                }

                                cache.setItemPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (keepCached && owner.isCachedFile(cacheItem.fileName)) {
                                    cache.setItemPinned(uri, true);
                                } else {
                                    // 見つからない場合はステータスを戻す
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when the pass finished uncancelled, changed something and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() &&
                    updated &&
                    (owner.recycler != null)) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
