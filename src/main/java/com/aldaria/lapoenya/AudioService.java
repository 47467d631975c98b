/*
 * Plays one Playlist at a time through a single MediaPlayer that is rebuilt for every track,
 * moving through Preparing, Playing, Paused and Stopped. Screens and the notification send
 * commands as start intents. A PLAY for a playlist the service does not hold fires the request's
 * load intent and waits; the static onPlaylistLoaded and onPlaylistExpanded hooks then finish that
 * PLAY on the main thread through the static instance. Every state change goes through setState,
 * which broadcasts it and keeps the foreground notification in step. Errors retry the track, and
 * completion follows the playlist's repeat mode.
 */
package com.aldaria.lapoenya;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: its actions play (a TRACK_INDEX), pause, stop, go to the
 * previous or next track. It tells the screens by local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows a notification with
 * the same controls while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.aldaria.lapoenya.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.aldaria.lapoenya.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.aldaria.lapoenya.audio.action.STOP";
    private static final String ACTION_NEXT = "com.aldaria.lapoenya.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.aldaria.lapoenya.audio.action.PREVIOUS";
    private static final String EXTRA = "com.aldaria.lapoenya.extra.";
    private static final String BROADCAST = "com.aldaria.lapoenya.broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** Times a track that fails is tried again before playback stops. */
    private static final int MAX_RETRIES = 2;

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static AudioService instance;

    /** Retries of the current track after errors; clients reset it when they hand over a playlist. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release. The position, duration, seek and resume
     * paths check it before touching player, which is null after release.
     */
    private boolean prepared;
    /** Whether playback paused by a passing loss of audio focus resumes when the focus is back. */
    private boolean autoResume;
    private String nowPlayingText = "";
    /** A PLAY for a playlist that this service does not hold waits for the playlist's manager. */
    private String pendingPlaylistId;
    /**
     * The track index the waiting PLAY asked for. It can be -1, which play resolves to the
     * playlist's current track.
     */
    private int pendingTrackIndex;

    /** A playlist manager has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** A playlist manager has expanded a playlist into the given one. */
    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /** A PLAY waiting for this playlist plays it, on the main thread. */
    private static void offer(final Playlist playlist) {
        // Posted to the main looper even when a loader thread calls in, so pendingPlaylistId and
        // the player are only touched on the main thread. An empty playlist, or one with another
        // id, leaves the waiting PLAY in place.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.size() > 0
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before playing, so a second offer of the same playlist does not
                    // restart it.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy; offer checks it for null, so a playlist offered after
        // the service is gone is ignored.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Notification channels exist from API 26 on. IMPORTANCE_LOW keeps the playback
        // notification from making a sound.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which no branch below matches.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The default of -1 means the playlist's current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads only when the request names a playlist and a load intent, and the service
            // holds no playlist or a different one. Otherwise the held playlist plays at once;
            // with no playlist at all, play returns without doing anything.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later offer of that playlist
                    // does not start playback.
                    pendingPlaylistId = null;
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT and PREVIOUS are ignored until a playlist is set. Both move the playlist's
            // index first and then play whatever index it now reports.
            playlist.next(Playlist.AdvanceMode.MANUAL);
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    /** Plays the track at the index, or the current one for -1; the paused track resumes. */
    void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Resume path: the item at that index is the same object as currentItem and the player is
        // still prepared, so start is enough and no new MediaPlayer is built. The reference
        // comparison means an equal but different item reloads.
        if (state == PlaybackState.Paused && prepared && playlist.getItem(index) == currentItem) {
            start();
            return;
        }
        // The index is stored before the item is fetched. When getCurrentItem returns null, play
        // returns here, leaving the old player and state as they were.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            return;
        }
        // Falls back to the uri when the title is null or empty. This text feeds the notification
        // title, the NOW_PLAYING_TEXT broadcast and the error message.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        // The previous player is released first so that only one MediaPlayer is alive; this also
        // clears prepared.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // An asset is handed over as an offset and length inside the app package's file.
                // Closing the descriptor after setDataSource is allowed by MediaPlayer.
                AssetFileDescriptor asset = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError carries the flow on later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Failures while opening or setting the source take the same retry path as playback
            // errors. The return skips the Preparing state and the track broadcasts below.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    private void start() {
        // Focus is requested on every start, resumes included, so this service receives focus
        // changes while it plays.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    void pause() {
        // A pause in any state but Playing does nothing, so a pause during Preparing does not stop
        // the track from starting once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        // Releases the player and gives up audio focus; the Stopped state then removes the
        // notification through setState. The playlist and currentItem stay, so a later PLAY with
        // -1 starts the same track again.
        release();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A successful prepare resets the retry budget, so later errors on this track get the full
        // retries again.
        retryCount = 0;
        start();
    }

    /** The next track follows the repeat mode: the same one, or the next one, from the first again after the last only with ALL_TRACKS. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // With ONE_TRACK, next is never called and the same index plays again. Otherwise next
        // always moves the playlist first, and when it returns false playback stops unless the
        // mode is ALL_TRACKS.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.next(Playlist.AdvanceMode.MANUAL) || repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Post-increment: a retryCount of 0 or 1 retries and 2 stops, so a failing track is tried
        // three times in all before ERROR is broadcast.
        if (retryCount++ < MAX_RETRIES) {
            prepared = false;
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
            send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.error_playing_track, nowPlayingText)));
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses and marks the pause for resuming. A permanent loss pauses
        // without that mark. A gain resumes only a pause that a transient loss caused.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing) {
            pause();
            autoResume = true;
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume && state == PlaybackState.Paused) {
            start();
        }
        // Every other change, a ducking loss included, clears the mark, so a later gain never
        // resumes a pause the user made.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            autoResume = false;
        }
    }

    /**
     * Every change broadcasts STATE_CHANGED with the state's name and PLAYER_TYPE 0. Stopped
     * removes the foreground notification; any other state rebuilds it, so its title and play or
     * pause button stay current.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private NotificationCompat.Builder control(NotificationCompat.Builder builder, int icon, int title, String action) {
        // Each button starts this service with its action, and the action's hash is the request
        // code. The PLAY button carries no TRACK_INDEX or PLAYLIST_ID, so onStartCommand calls
        // play(-1) and the current track plays.
        return builder.addAction(icon, getString(title), PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true);
        control(builder, android.R.drawable.ic_media_previous, R.string.button_prev, ACTION_PREVIOUS);
        // The pause button shows only while Playing; every other state, Preparing included, shows
        // play.
        if (state == PlaybackState.Playing) {
            control(builder, android.R.drawable.ic_media_pause, R.string.button_pause, ACTION_PAUSE);
        }
        else {
            control(builder, android.R.drawable.ic_media_play, R.string.button_play, ACTION_PLAY);
        }
        control(builder, android.R.drawable.ic_menu_close_clear_cancel, R.string.menu_stop, ACTION_STOP);
        control(builder, android.R.drawable.ic_media_next, R.string.button_next, ACTION_NEXT);
        return builder.build();
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 before it is prepared. */
    int getPosition() {
        // Checking prepared keeps this and getDuration from touching player while it is null or
        // not yet ready.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 before it is prepared. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // A seek before prepare is dropped, and POSITION_CHANGED carries the requested position.
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes from the net. */
    boolean isStreaming() {
        // Any non-asset track counts here, a file as well as a stream.
        return currentItem != null && currentItem.isRemote();
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Screens read these action strings to build the intents that onStartCommand handles.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
