/*
 * Runs a music screen for one fixed playlist: it lists the tracks in a RecyclerView, drives
 * playback through a bound AudioService and manages per-track downloads through a bound
 * AudioCacheService. The playlist is built straight from resource arrays in onCreate, or, when it
 * is expandable, Audio427220_PlaylistManager is asked to load or expand it and
 * PlaylistManagerReceiver picks the result up from the manager's static current playlist. Playback
 * state flows back through AudioServiceReceiver, which updates the seek bar, times, title and
 * play/pause buttons, but only while the service plays this same playlist. Shuffle and repeat
 * modes live in a named preferences file and are pushed to both the activity's and the service's
 * playlist. Services and receivers are bound and registered in onStart and released in onStop, and
 * the ringtone actions of the row context menu first pass through the write-settings and storage
 * permission requests.
 */
package com.aldaria.lapoenya;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Implements its own button clicks plus the row-click and row-context-menu callbacks of
 * PlaylistAdapter; refreshPlaylistView hands this activity to the adapter for all of them.
 */
public class Audio427220 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio427220_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        AndromoActivity self = this;
        return parentChecker.isReachable(self, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, repaints
     * the shuffle button, persists the choice under PLAYLIST_MODE and shows message as a toast
     * when it is non-empty. The options menu passes null to skip the toast; the shuffle button in
     * onClick passes a confirmation string. Switching to SEQUENTIAL only changes the mode field;
     * no earlier list order is restored here.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode,
                                String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // The reorder is done as soon as SHUFFLE is chosen, not at the next track change.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service can hold a different Playlist object than the activity, so it gets the mode
        // too; audioPlaylist stays null while no service is bound.
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports that its
                    // order differs from this.playlist; with no activity playlist it is shuffled
                    // unconditionally.
                    if (!audioPlaylist.hasSameOrder(this.playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and getShuffleMode reads it back with valueOf, so
                // renaming a PlaylistMode constant makes an old stored value throw there. commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Colors the shuffle button to show the mode: iconColor means shuffle is on, tintColor, the
     * secondary color from applyThemeColors, means it is off. Any other mode gets the off icon and
     * color and returns early. The button is looked up on every call, so a layout without it makes
     * the call a no-op.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator =
            (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                    this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleColor = this.tintColor;
                break;

            case SHUFFLE:
                shuffleColor = this.iconColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(
                    this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat icon and color: OFF shows the plain repeat icon in tintColor, ONE_TRACK the
     * repeat-one icon in iconColor and ALL_TRACKS the plain icon in iconColor. The setColorFilter
     * after the switch uses SRC_IN, so the icon keeps its own alpha shape and its pixels take the
     * chosen color. Unknown modes get the OFF look and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;

            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                    this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatColor = this.tintColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                    this.getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatColor = this.iconColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                    this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatColor = this.iconColor;
                repeatIndicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;

            default:
                repeatIndicator.setImageDrawable(
                    this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, repaints the repeat
     * button and stores the enum name under REPEAT_MODE for getRepeatMode. Unlike setShuffleMode,
     * the service side goes through audioService.setRepeatMode rather than a field write on its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel alert. Both buttons report to the same onClick listener, which tells them
     * apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing by back or an
     * outside touch goes to onCancel instead. Both callers use it to clear the pending permission
     * fields on anything but OK.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        Context context = this;
        AlertDialog.Builder builder =
            (new AlertDialog.Builder(context))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Shows one of the play and pause buttons: pause while playing, play otherwise. The argument
     * alone is not enough, playback must also come from this playlist, so with refreshPlaybackUi
     * passing isPlaying() true while the service holds another playlist, playing is false and play
     * stays visible. Both buttons are found lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean refreshNowPlaying) {
        boolean playing;
        if (refreshNowPlaying && this.isPlayingPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when html is non-null and differs from lastBadHtml. onPrepareDialog passes a
     * live stream's uri, and a false result skips the metadata request. Example: lastBadHtml "x"
     * and html "y" give true; html "x" or null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null) {
            if (!html.equals(this.lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request type waiting on a permission step, 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on a permission step, -1 when none; it is set and
     * cleared together with permissionRequestCode on cancel, refusal or completion.
     */
    private int permissionTrackIndex = -1;

    /**
     * First step of the ringtone flow when canWriteSettings is false: records the request, then
     * asks the user with a dialog. OK opens the system page for granting WRITE_SETTINGS; its
     * return arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which resumes with
     * applySoundWithPermission using the stored fields. Cancel, back or any other button clears
     * the stored request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener doNothingOnClick =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The package: URI makes the settings screen open on this app's own
                            // entry instead of the general list.
                            Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.aldaria.lapoenya"));
                            Audio427220.this.startActivityForResult(
                                intent, WRITE_SETTINGS_REQUEST_CODE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio427220.this.permissionRequestCode = -1;
                            Audio427220.this.permissionTrackIndex = -1;
                        }
                        break;

                    default:
                        {
                            Audio427220.this.permissionRequestCode = -1;
                            Audio427220.this.permissionTrackIndex = -1;
                        }
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener doNothingOnCancel =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio427220.this.permissionRequestCode = -1;
                    Audio427220.this.permissionTrackIndex = -1;
                }
            };

        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            doNothingOnClick, doNothingOnCancel);
    }

    /**
     * One Toast is reused for all mode messages, so repeated taps change its text instead of
     * creating a new toast per tap.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Accent color for the share fallback label; -1 means unset, and onCreate fills it from
     * AppColors.getAccentColor.
     */
    int defaultColor = -1;
    /**
     * Color of active controls, times and title; replaced in applyThemeColors.
     */
    private int iconColor = -536870913;
    /**
     * Color of inactive indicators; applyThemeColors derives it from iconColor.
     */
    private int tintColor = -536870913;

    /**
     * Derives the two control colors and paints the music controls. When primaryColor is -1 and
     * the toolbar theme attribute is missing, iconColor keeps its current value. tintColor starts
     * as iconColor and, when a toolbar theme exists, becomes that theme's secondary text color
     * computed from iconColor. Play, pause, prev, next, title and both times get iconColor.
     * onCreate calls it with -1, and onToolbarSwatchReady again with the swatch's primary color.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means no color was given, so take it from the toolbar theme.
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = this;
                Context themedContext = ThemeUtils.createThemedContext(context, theme);
                primaryColor = ThemeUtils.getTextColor(themedContext);
                this.iconColor = primaryColor;
            }
        }
        else {
            this.iconColor = primaryColor;
        }

        this.tintColor = this.iconColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = this;
            Context themedContext = ThemeUtils.createThemedContext(context, theme);

            this.tintColor = ThemeUtils.getSecondaryTextColor(themedContext, this.iconColor);
        }

        ImageView playImg = (ImageView) this.findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView) this.findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.iconColor);
        }

        TextView currTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currTimeText != null) {
            currTimeText.setTextColor(this.iconColor);
        }

        ImageView prevImg = (ImageView) this.findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView) this.findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start in tintColor here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them once the modes are known, as in onServiceConnected.
        ImageView repeatImg = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (repeatImg != null) {
            repeatImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImg = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }

    /**
     * Final step of the ringtone flow, reached once both permissions are in place; type is a sound
     * type, 1 ringtone, 2 notification or 4 alarm, the values getSoundTypeName accepts. A long
     * toast refuses the request when storage is not mounted, there is no playlist, the index is
     * invalid, the track is a live stream, or a ringtone is asked for on a device without phone
     * service. Otherwise SetRingtoneService gets the item, the playlist's folder and the type, and
     * its result broadcasts go to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        // Make sure external storage is mounted.
        String workingPath = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(workingPath)) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                // An invalid index leaves audioItem null and lands in the could-not-get-item toast
                // below.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Context context = this;
                        String message = context.getString(
                            R.string.unable_to_set_live_stream,
                            this.getSoundTypeName(type));
                        int toastLength = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, toastLength).show();
                    }
                    else if (!this.hasPhoneService() && type == 1) {
                        int errorStringId = R.string.unable_to_set_ringtone_on_wifi;
                        int toastLength = Toast.LENGTH_LONG;
                        Toast.makeText(this, errorStringId, toastLength).show();
                    }
                    else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                            "com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                        intent.putExtra(
                            "com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    int toastLength = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, toastLength).show();
                }
            }
            else {
                int toastLength = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, toastLength).show();
            }
        }
        else {
            String message =
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up once and caches it; without that view the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index of this playlist. The index is set on the playlist first so the
     * adapter and service agree on the current track; the item is then read from the adapter, and
     * nothing more happens if the adapter has no item there or no service is bound. The service
     * gets this playlist, a zero retry count and auto-resume off before the play intent carrying
     * TRACK_INDEX is sent.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, so this relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);

                Intent intent =
                    new Intent(
                        this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra(
                    "com.aldaria.lapoenya.extra.TRACK_INDEX",
                    index);
                this.startService(intent);

                // Clearing the cached title view makes setTrackTitle look it up again on its next
                // call.
                this.titleView = null;

                // Without a bound service, binding with the same intent lets onServiceConnected
                // refresh the UI later; serviceBinding is set so onStart does not bind a second
                // time. When already bound the UI is refreshed right away.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Lazily caches the current-time view; this is also the view the blinker toggles, and the
     * blinker does nothing until this lookup has filled currentTimeView.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name for toasts: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so callers must pass the converted
     * sound type, not the 1 to 3 request code; request code 3, for example, must arrive here as 4.
     */
    private String getSoundTypeName(int soundType) {
        int nameStringId;
        switch (soundType) {
            case 4:
                nameStringId = R.string.alarm_sound;
                break;

            case 2:
                nameStringId = R.string.notification_sound;
                break;

            case 1:
                nameStringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(nameStringId);
    }

    /**
     * Last text given to setTrackTitle. It survives rotation through onSaveInstanceState and is
     * compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    /**
     * Stores and shows the title; the view is looked up lazily because playTrackAt and onStop null
     * titleView.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView =
                (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Builds the share text for an item: the title, then the non-empty album, artist and year in
     * that order inside parentheses separated by ", ", then the uri for remote items, all passed
     * through the listening_to format string. Example: title "Song", album "A", empty artist and
     * year "2001" on a local item give "Song (A, 2001)" inside listening_to. A missing title falls
     * back to the uri; with neither, and for a null item, the format receives an empty string.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String nowPlaying = "";

        if (nowPlayingItem != null) {
            String trackTitle = nowPlayingItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String composers = nowPlayingItem.album;
                String performers = nowPlayingItem.artist;
                String arrangers = nowPlayingItem.year;

                boolean hasComposers;
                if (composers != null && composers.length() > 0) {
                    hasComposers = true;
                } else {
                    hasComposers = false;
                }

                boolean hasPerformers;
                if (performers != null && performers.length() > 0) {
                    hasPerformers = true;
                } else {
                    hasPerformers = false;
                }

                boolean hasArrangers;
                if (arrangers != null && arrangers.length() > 0) {
                    hasArrangers = true;
                } else {
                    hasArrangers = false;
                }

                if (hasComposers || hasPerformers || hasArrangers) {
                    String separator = ", ";
                    String trackInfo = trackTitle + " (";

                    if (hasComposers) {
                        trackInfo += composers;
                        if (hasPerformers) {
                            trackInfo += separator + performers;
                        }
                        if (hasArrangers) {
                            trackInfo += separator + arrangers;
                        }
                    } else if (hasPerformers) {
                        trackInfo += performers;
                        if (hasArrangers) {
                            trackInfo += separator + arrangers;
                        }
                    } else if (hasArrangers) {
                        trackInfo += arrangers;
                    }

                    trackInfo += ")";
                    trackTitle = trackInfo;
                }

                // For internet sounds, append the URI.
                boolean isInternetSound = nowPlayingItem.isRemote();

                if (isInternetSound) {
                    String separator = " ";

                    if (trackTitle.length() > 0) {
                        trackTitle += separator;
                    }

                    trackTitle += nowPlayingItem.uri;
                }

                nowPlaying = trackTitle;
            }
            else if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0) {
                // Without a title, fall back to the URI.
                nowPlaying = nowPlayingItem.uri;
            }
        }

        // Every path, including a null item, meets here, so each return value has been through
        // listening_to.
        nowPlaying =
            this.getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Second step of the ringtone flow: stores the request, then checks WRITE_EXTERNAL_STORAGE.
     * Without it the user sees either a rationale dialog whose OK triggers the system request, or
     * the system request directly; both use type, 1 to 3, as the request code, and
     * onRequestPermissionsResult finishes the job. With the permission already granted it converts
     * type to a sound type and starts SetRingtoneService at once.
     */
    private void applySoundWithPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;

        // Android 6.0 requires us to prompt for permission to access external storage.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener doNothingOnClick =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio427220.this,
                                    new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio427220.this.permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio427220.this.permissionRequestCode = -1;
                                Audio427220.this.permissionTrackIndex = -1;
                                break;

                            default:
                                Audio427220.this.permissionRequestCode = -1;
                                Audio427220.this.permissionTrackIndex = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener doNothingOnCancel =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio427220.this.permissionRequestCode = -1;
                            Audio427220.this.permissionTrackIndex = -1;
                        }
                    };

                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    doNothingOnClick, doNothingOnCancel);
            } else {
                // The stored fields stay set so onRequestPermissionsResult can read
                // permissionTrackIndex when the answer arrives.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (type) {
            case 1:
                this.startSetRingtoneService(trackIndex, 1);
                break;

            case 2:
                this.startSetRingtoneService(trackIndex, 2);
                break;

            case 3:
                this.startSetRingtoneService(trackIndex, 4);
                break;

            default:
                break;
            }

            // The service was started synchronously above, so the pending request is finished and
            // cleared here.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Receives the storage permission answer under the code chosen in applySoundWithPermission. A
     * grant for code 1, 2 or 3 starts the service for the stored track with sound type 1, 2 or 4;
     * a refusal or an empty result array, as when the request is interrupted, does nothing. Other
     * codes go to the superclass, and the pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int trackIndex = this.permissionTrackIndex;
                        this.startSetRingtoneService(trackIndex, 1);
                    }
                }
                break;

            case 2:
                {
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int trackIndex = this.permissionTrackIndex;
                        this.startSetRingtoneService(trackIndex, 2);
                    }
                }
                break;

            case 3:
                {
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int trackIndex = this.permissionTrackIndex;
                        this.startSetRingtoneService(trackIndex, 4);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks Audio427220_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save it to FILENAME after expanding. An empty Playlist carrying this screen's key, stored
     * modes and owner class is installed as the manager's current playlist before the service
     * starts. The refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.aldaria.lapoenya.Audio427220.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio427220_PlaylistManager.class);

        // The key must match the one in onCreate so that isSamePlaylist() treats the rebuilt list as
        // the same playlist. The modes come from preferences so they survive the rebuild.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.key = "Audio427220/playlist_856600_679314_427220";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio427220_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not the arrays themselves, go in the intent; onCreate reads the same four
        // arrays directly for a non-expandable playlist.
        intent.putExtra(
            "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio427220_track_files);
        intent.putExtra(
            "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio427220_track_titles);
        intent.putExtra(
            "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio427220_track_descriptions);
        intent.putExtra(
            "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio427220_track_types);
        intent.putExtra(
            "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra(
            "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Binds this.playlist to the list, restores the saved scroll position and carries out a
     * pending auto-play. The adapter is created once with the row layout and this activity as its
     * callbacks; later calls only swap the playlist. Auto-play needs a bound service and plays
     * only if the service is stopped or paused on another playlist, so a running or paused session
     * of this list is not interrupted; without a service the request stays for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio427220));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex lives in the activity's own getPreferences file, written by savePlaybackState,
        // unlike the mode keys in getPrefs.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean inAudioPlaylist =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Example: autoPlayTrack 3 with the service paused on this same list clears
                    // the request without playing; with the service stopped, track 3 starts.
                    if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !inAudioPlaylist)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayFirst = false;
                }
                else if (this.autoPlayFirst) {
                    boolean inAudioPlaylist =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !inAudioPlaylist)) {
                        this.playTrackAt(0);
                    }

                    this.autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Named preferences file for PLAYLIST_MODE and REPEAT_MODE; the scroll and player keys go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
            "com.aldaria.lapoenya.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. The fallback chain of playlist,
     * then service, then OFF runs only if getPrefs returns null, since getString otherwise
     * supplies OFF's name as the default. A stored name that matches no RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored. As in getRepeatMode, the
     * fallback to the playlist, the service and then SEQUENTIAL runs only when getPrefs returns
     * null, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String enumName =
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(enumName);
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Records the first completely visible row as listIndex, read back by refreshPlaylistView,
     * plus the playlist's player state name and current index. Nothing is written until the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0; // If unknown, use top of list.
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist accepts the
     * service's playlist. The receivers and controls use it so events about another playlist leave
     * this screen alone.
     */
    private boolean isPlayingPlaylist() {
        if ((this.audioService != null) &&
            (this.playlist != null) &&
            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS needs no runtime grant, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Activity activity = this;
            return android.provider.Settings.System.canWrite(activity);
        }

        return true;
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
     * one, so the ringtone options stay available; PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        Object phoneObj = this.getSystemService(TELEPHONY_SERVICE);
        TelephonyManager phoneManager = (TelephonyManager)phoneObj;

        boolean hasPhoneService = true;
        if (phoneManager != null) {
            hasPhoneService = phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * Resumes the ringtone flow after the system write-settings screen returns. The result code is
     * not used; canWriteSettings is checked again instead, and if the grant is now present and a
     * request was stored, the flow continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
        case Audio427220.WRITE_SETTINGS_REQUEST_CODE:
        {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 &&
                    this.permissionTrackIndex != -1) {
                    this.applySoundWithPermission(
                        this.permissionRequestCode,
                        this.permissionTrackIndex);
                }
            }
            else {
                // We don't have permission after the user has checked the app - do nothing.
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves scroll and player state whenever the screen leaves the foreground, and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Shows the refresh item's expanded action view as a progress indicator. With no menu item
     * yet, progressPending stays true; the flag is also saved across rotation.
     */
    private void startRefreshAnimation() {
        boolean waitForResume = true;

        if (this.refreshItem != null) {
            waitForResume = false;

            MenuItemCompat.expandActionView(this.refreshItem);
        }

        // Without a menu item yet, start once the options menu is created.
        this.progressPending = waitForResume;
    }

    /**
     * Collapses the refresh view and drops any deferred start, so a menu built later does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to what the
     * manager last recorded: EXPANDED triggers a new expansion, SAVED reloads the saved file with
     * a maximum age of 86400000 ms, that is 24 hours. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                Audio427220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Saves what onCreate needs after rotation: the pending lookup item, the info-dialog texts and
     * scroll offset, the refresh flags, whether the playlist is expandable and the title text.
     * TrackInfoScrollY is written only while the info dialog is showing and its scroll view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is captured so the recreated dialog can return to it.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        // The refresh flags let the recreated activity rebuild the refresh item and resume its
        // animation.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects to everything the screen listens to. The audio service is bound with a START action
     * unless a bind is bound or in flight, the cache service is bound on each start, and three
     * LocalBroadcastManager receivers are registered for playback, ringtone and playlist-manager
     * broadcasts. Each receiver is created only while its field is null, and onStop unregisters
     * and nulls it, so each start holds one registration. refreshPlaybackUi then runs with
     * whatever service is known, none on a first start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, asking it to start.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent =
                new Intent(
                    "com.aldaria.lapoenya.audio.action.START",
                    null, this, AudioService.class);
            // The player type sent here is 0, the same value onClick and the download-and-play
            // intent send.
            intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound without an action; its connection callback starts the cache
        // sync.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // LocalBroadcastManager delivers these in-process broadcasts on the main thread, so the
        // receivers may touch views directly.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels a
     * running cache sync, unbinds both services and unregisters the receivers. The audio service
     * is unbound only if bound; the cache service is unbound unconditionally. The refresh
     * animation is stopped at the end.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio427220_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // cancel(true) may interrupt the background thread; the task's loops also end at their
        // next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again; with seekBar null the
        // progressUpdater chain stops at its next run.
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Builds the options menu. The share item is shown in the action bar or removed according to
     * showShareAction. The refresh item is kept only when refreshPending is set, which onCreate
     * does for expandable playlists, and is stored in refreshItem so a deferred animation
     * (progressPending) can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu opens:
     * shuffle_mode_off for SEQUENTIAL, shuffle_mode_on for any other mode, and one of the three
     * repeat entries. Because the modes come from preferences, the checks match what
     * setShuffleMode and setRepeatMode last saved.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode =
                    this.getShuffleMode();
                int menuId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.PlaylistMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Cases that set handled stop here; everything else, including items
     * this switch does not know, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                {
                    Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved before the rebuild so refreshPlaylistView can
                    // restore it when the expanded list arrives.
                    this.savePlaybackState();
                    this.expandPlaylist();
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                {
                    // Repeat choices are left to the superclass when no playlist is loaded yet.
                    if (this.playlist != null) {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                {
                    if (this.playlist != null) {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_single:
                {
                    if (this.playlist != null) {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                }
                break;

            case R.id.share:
                {
                    // Builds the share text. With a prepared service it is the service's
                    // now-playing text inside listening_to, unless that text is empty or equals
                    // no_track, plus the uri of a remote current item after a space. Without a
                    // prepared service the playlist's current item is formatted by
                    // buildNowPlayingText. If both give nothing, the label from AppColors.getLabel
                    // is used, and the text goes out as a plain-text ACTION_SEND.
                    String nowPlaying = "";
                    if (this.audioService != null && this.audioService.isPrepared()) {
                        String trackTitle = this.audioService.getNowPlayingText();
                        if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            !trackTitle.equals(
                                this.getString(R.string.no_track))) {
                            nowPlaying =
                                this.getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem nowPlayingItem =
                            this.audioService.getCurrentItem();
                        if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }

                            nowPlaying += nowPlayingItem.uri;
                        }
                    }
                    else if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            AudioItem nowPlayingItem =
                                this.playlist.getCurrentItem();
                            nowPlaying =
                                this.buildNowPlayingText(nowPlayingItem);
                        }
                    }
                    // Fallback when neither the service nor the playlist produced text.
                    if (nowPlaying.length() == 0) {
                        nowPlaying = this.getString(
                            R.string.listening_to,
                            AppColors.getLabel(this, this.defaultColor));

                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    this.startActivity(i);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    // handled stays false, so after the mode changes the item is also passed to
                    // super.onOptionsItemSelected.
                    this.setShuffleMode(
                        Playlist.PlaylistMode.SEQUENTIAL, null);
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    this.setShuffleMode(
                        Playlist.PlaylistMode.SHUFFLE, null);
                    handled = false;
                }
                break;

            // Sends the stop action to the service class whatever playlist it is playing.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent =
                        new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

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
    protected void onUserLeaveHint() {
    }

    /**
     * swatchColor -1 means no swatch color, which leaves the controls' background alone;
     * primaryColor goes on to applyThemeColors, which treats -1 as no color too.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int primaryColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls =
                (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    /**
     * The superclass's delayed ad load is followed by loading the content ad into its layout;
     * onCreate makes the first such call.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the row context menu built in onCreateItemContextMenu: the item id carries the
     * row's playlist index and the group id the action. An item id of -1 and unknown groups go to
     * the superclass. Every handled group returns true, even when its action was skipped for lack
     * of a playlist or service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: // Track info
                // Shows the progress dialog; onPrepareDialog reads pendingItem and starts the
                // lookup, and showTrackInfo later swaps the progress dialog for the info dialog.
                if (this.playlist != null) {
                    AudioItem itemInfo = this.playlist.getItem(trackIndex);
                    if (itemInfo != null) {
                        itemInfo.type.isLiveStream();
                        this.pendingItem = itemInfo;

                        this.showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Ringtone, notification and alarm share one path: write-settings permission first if
            // needed, then storage permission, then SetRingtoneService. The group number goes on
            // as the request code.
            case 1: // Ringtone
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(1, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // Notification sound
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(2, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // Alarm sound
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(3, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares the chosen row's text rather than the playing track's; a missing playlist or
            // item ends in a toast and no intent.
            case 4: // Share
                if (this.showShareMenu) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String nowPlaying =
                                buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(
                                    R.string.listening_to,
                                    AppColors.getLabel(this, this.defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Downloads the track into the cache and has the cache service play it when done. The
            // play intent names the track index, this playlist's id, the manager's action prefix
            // and any title, and carries a second PendingIntent that loads FILENAME through the
            // manager.
            case 11: // Download, then play when done
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(trackIndex);

                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // two PendingIntents whose intents differ only in extras and share a
                        // request code would be treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playItem.title;

                        Intent playIntent = new Intent(
                            "com.aldaria.lapoenya.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio427220_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", title);
                        }

                        // Lets the service reload this playlist before playing.
                        Intent loadIntent =
                            Audio427220_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                        // as AUTOPLAY_INTENT.
                        if (this.cacheService != null) {
                            this.cacheService.download(
                                playItem.uri, false,
                                true,
                                pendingIntent);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                            intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", pendingIntent);

                            this.startService(intent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;

            // Add to download queue
            case 12:
                // Queues the download without playing, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.aldaria.lapoenya.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", false);

                            this.startService(intent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; without one the request is dropped.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Plays the row's track through playTrackAt, the same path as a row tap.
            case 14:
            case 15:
                this.playTrackAt(trackIndex);

                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; on any other row they do nothing. Both reset the retry count and
            // turn auto-resume off before sending their action.
            case 16: // Pause
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);

                    Intent intent = new Intent(
                        this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            case 17: // Stop
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);

                    Intent intent = new Intent(
                        this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            // Rewind sets the row's cached progress back to 0. When the row is the track now
            // playing from this playlist, the player also seeks to 0; otherwise only the stored
            // progress is reset, and only if the cache service is bound. The list is redrawn after
            // either change.
            case 18: // Rewind to the start
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setCacheProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setCacheProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or with a DELETE intent to the
            // cache service when it is not bound.
            case 19: // Delete download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.aldaria.lapoenya.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);

                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Bound playback service, null until onServiceConnected; most controls check it and do nothing
     * while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Handles the audio service binding. On connect it stores the service, refreshes the UI and
     * starts the blink for a paused session of this list. It then reconciles playlists: a
     * non-empty service list that isSamePlaylist accepts replaces this.playlist and the adapter's
     * list, and an empty or missing one is replaced by this.playlist. Pending auto-play then
     * starts, and the mode indicators are redrawn.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder's serviceRef supplies the running service instance.
                AudioService audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio427220.this.audioService = audioService;
                Audio427220.this.serviceBound = true;

                Audio427220.this.refreshPlaybackUi();

                // Start blinking the time if this playlist is paused.
                if ((Audio427220.this.audioService != null) &&
                    Audio427220.this.isPlayingPlaylist() &&
                    (Audio427220.this.audioService.getState() ==
                     AudioService.PlaybackState.Paused)) {
                    if (Audio427220.this.blinker != null) {
                        Audio427220.this.blinker.start();
                    }
                }

                if ((Audio427220.this.playlist != null) &&
                    (Audio427220.this.audioService != null)) {
                    Playlist audioPlaylist =
                        Audio427220.this.audioService
                        .getPlaylist();

                    // Use the service's playlist if it is playing out of
                    // this same playlist, otherwise hand it ours.
                    if ((audioPlaylist != null) &&
                        (audioPlaylist.size() != 0)) {
                        // The service's list wins when it is the same playlist, so the screen
                        // shows the service's current index and order.
                        if (Audio427220.this.playlist.isSamePlaylist(
                                audioPlaylist)) {
                            Audio427220.this.playlist =
                                audioPlaylist;
                            Audio427220.this.audioService.retryCount = 0;
                            Audio427220.this.audioService.setAutoResume(false);

                            // Update the playlist in the view
                            PlaylistAdapter adapter =
                                (PlaylistAdapter) Audio427220.this
                                .recyclerView
                                .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    else {
                        // An empty or missing service list is replaced by this one so play, next
                        // and previous act on it.
                        Audio427220.this.audioService.setPlaylist(Audio427220.this
                                                              .playlist);
                        Audio427220.this.audioService.retryCount = 0;
                        Audio427220.this.audioService.setAutoResume(false);
                    }

                    // Start playback as needed.
                    if (Audio427220.this.autoPlayTrack >= 0) {
                        // Auto-play from the launch intent starts here unless refreshPlaylistView
                        // already consumed it; the flags are cleared so it runs once.
                        Audio427220.this.playTrackAt(Audio427220.this.autoPlayTrack);
                        Audio427220.this.autoPlayTrack = -1;
                        Audio427220.this.autoPlayFirst = false;
                    }
                    else if (Audio427220.this.autoPlayFirst) {
                        Audio427220.this.playTrackAt(0);
                        Audio427220.this.autoPlayFirst = false;
                    }
                }

                // The indicators are redrawn from the stored modes once the service is known.
                Audio427220.this.updateShuffleIndicator(
                    Audio427220.this.getShuffleMode());
                Audio427220.this.updateRepeatIndicator(
                    Audio427220.this.getRepeatMode());
            }

            // Called when the service's process goes away; an unbindService call in onStop does
            // not trigger it.
            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio427220.this.serviceBound = false;
            }
        };
    /**
     * Playback broadcast receiver, non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Bound cache service, nulled in onStop; the context-menu cache actions fall back to start
     * intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Handles the cache service binding: on connect it points the service at the shared
     * audio_cache.dat file, folds in the per-screen "Audio427220_cache.dat", and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                AudioCacheService cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio427220.this.cacheService = cacheService;
                Audio427220.this.cacheBound = true;

                // Let the cache service know that we're here.
                Audio427220.this.cacheService.switchToFile("audio_cache.dat");
                Audio427220.this.cacheService.mergeAndDelete("Audio427220" + "_cache.dat");

                // Brings the tracks' cache states in line with the files and the player.
                Audio427220.this.cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's fields from its background thread, so it is handed
                // the activity itself.
                Audio427220.this.cacheSyncTask.activity = Audio427220.this;
                Audio427220.this.cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio427220.this.cacheBound = false;
                Audio427220.this.bindingHolder = null;
            }
        };
    private CacheHelper bindingHolder;

    /**
     * Flashes the current-time text while paused: each run flips currentTimeView between VISIBLE
     * and INVISIBLE. The timing lives in BlinkController; start is called on pause, and
     * stopTitleBlink ends it with the text visible.
     */
    private BlinkController blinker =
        new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (Audio427220.this.currentTimeView != null) {
                        if (Audio427220.this.blinkVisible) {
                            Audio427220.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            Audio427220.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        // The flag flips after each run, so successive runs alternate visible and
                        // invisible.
                        Audio427220.this.blinkVisible = !Audio427220.this.blinkVisible;
                    }
                }
            });

    /**
     * Stops the blink and leaves the time visible; does nothing until currentTimeView has been
     * looked up.
     */
    private void stopTitleBlink() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-syncs the playback controls with the service. When this playlist is playing, the seek bar
     * is enabled, gets the duration, position and time texts once the service is prepared, and a
     * 1000 ms progressUpdater run is posted while playing; a seek listener is attached too. When
     * anything else or nothing is playing, the controls reset to 0:00, no_track and the play
     * button, the blink stops and the list is redrawn. Without a seek bar view nothing happens.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop drops the cached seek bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean playingPlaylist = false;
            if ((this.audioService != null) &&
                this.isPlayingPlaylist()) {
                playingPlaylist = true;
            }

            if (playingPlaylist) {
                this.seekBar.setEnabled(true);

                // Sync seekbar with audio service state.
                if (this.audioService.isPrepared()) {
                    {
                        // The seek bar's scale is the service's duration, the same units
                        // getPosition returns and seekTo takes.
                        int duration =
                            this.audioService.getDuration();
                        this.seekBar.setMax(duration);
                    }

                    {
                        // The service's title is taken only when no title view is cached or the
                        // shown title is unset or no_track, so a title set by an error broadcast
                        // stays.
                        if ((this.titleView == null) ||
                            (this.statusText == null) ||
                            (this.statusText.equals(
                                this.getString(R.string.no_track)))) {
                            String nowPlaying =
                                this.audioService.getNowPlayingText();
                            this.setTrackTitle(nowPlaying);
                        }

                        {
                            int position =
                                this.audioService.getPosition();
                            // -1 from the service is shown as 0 and 0:00 rather than as a negative
                            // position.
                            if (position != -1) {
                                this.seekBar.setProgress(position);

                                String progressText = TimeFormatter.format(position);
                                this.setCurrentTimeText(progressText);
                            }
                            else {
                                this.seekBar.setProgress(0);
                                this.setCurrentTimeText("0:00");
                            }
                        }

                        int duration =
                            this.audioService.getDuration();
                        if (duration != -1) {
                            String durationText = TimeFormatter.format(duration);
                            this.setTotalTimeText(durationText);
                        }
                        else {
                            this.setTotalTimeText("0:00");
                        }

                        boolean isPlaying =
                            this.audioService.isPlaying();
                        if (isPlaying) {
                            this.seekBar.postDelayed(this.progressUpdater, 1000);
                        }
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int position,
                                                      boolean fromUser) {
                            // Only user drags seek; progress set by code, from progressUpdater or
                            // the broadcasts, arrives with fromUser false, so updates never feed
                            // back into seeks. The time text follows the drag even when the
                            // service plays another playlist.
                            if (fromUser) {
                                if (Audio427220.this.audioService != null) {
                                    if (Audio427220.this.isPlayingPlaylist()) {
                                        Audio427220.this.audioService.seekTo(
                                            position);
                                    }

                                    String progressText = TimeFormatter.format(position);
                                    Audio427220.this.setCurrentTimeText(progressText);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // The play/pause state follows isPlaying, so a paused session shows the play
                // button.
                this.updatePlayPauseButtons(
                    this.audioService.isPlaying());
            }
            else {
                // Nothing from this playlist is playing: reset the controls.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();

                RecyclerView.Adapter adapter =
                    this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts; each one is dropped unless the service is
     * playing this playlist, so broadcasts about another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio427220.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name. A missing or unknown value makes
                // valueOf throw inside onReceive.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                // Playing does a full refresh, restarting the seek bar, texts and progress chain,
                // then forces the pause button and a steady time.
                case Playing:
                    {
                        Audio427220.this.refreshPlaybackUi();
                        Audio427220.this.updatePlayPauseButtons(true);
                        Audio427220.this.stopTitleBlink();
                    }
                    break;

                // Paused shows the play button and starts the time-text blink.
                case Paused:
                    Audio427220.this.updatePlayPauseButtons(false);
                    if (Audio427220.this.blinker != null) {
                        Audio427220.this.blinker.start();
                    }
                    break;

                case Stopped:
                    {
                        // Reset progress.
                        if (Audio427220.this.seekBar == null) {
                            Audio427220.this.seekBar = (SeekBar)Audio427220.this
                                .findViewById(R.id.seekbar);
                        }
                        if (Audio427220.this.seekBar != null) {
                            Audio427220.this.seekBar.setProgress(0);
                        }
                        Audio427220.this.setCurrentTimeText("0:00");
                        Audio427220.this.updatePlayPauseButtons(false);
                        Audio427220.this.stopTitleBlink();
                        // A stopped track clears a real title to empty, but a title showing
                        // no_track stays.
                        if ((Audio427220.this.statusText != null) &&
                            !Audio427220.this.statusText.equals(
                                Audio427220.this.getString(R.string.no_track))) {
                            String title = "";
                            Audio427220.this.setTrackTitle(title);
                        }
                    }
                    break;

                // Preparing shows the coming title and the pause button already, with the time
                // reset to 0:00.
                case Preparing:
                    {
                        if (Audio427220.this.audioService != null) {
                            String nowPlaying =
                                Audio427220.this.audioService.getNowPlayingText();
                            Audio427220.this.setTrackTitle(nowPlaying);
                        }
                        Audio427220.this.updatePlayPauseButtons(true);
                        Audio427220.this.stopTitleBlink();
                        if (Audio427220.this.seekBar != null) {
                            Audio427220.this.seekBar.setProgress(0);
                        }
                        Audio427220.this.setCurrentTimeText("0:00");
                    }
                    break;

                default:
                    break;
                }

                // Every state change, including unknown states, redraws the list.
                RecyclerView.Adapter adapter =
                    Audio427220.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached; the extra defaults to 0
                // when missing.
                if (Audio427220.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.aldaria.lapoenya.extra.SEEK_POSITION", 0);
                    Audio427220.this.seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    Audio427220.this.setCurrentTimeText(timeText);
                }
            }
            else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text that arrives while the
                // service is stopped is blanked unless the title already shows no_track, matching
                // how the Stopped state clears titles.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio427220.this.getString(R.string.no_track);
                }
                else if (Audio427220.this.audioService != null) {
                    if ((Audio427220.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Audio427220.this.statusText != null) &&
                        !Audio427220.this.statusText.equals(
                            Audio427220.this.getString(R.string.no_track))) {
                        // Force blank if stopped.
                        nowPlayingText = "";
                    }
                }
                Audio427220.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.aldaria.lapoenya.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");
                // An error replaces the title with its message; a broadcast without one leaves the
                // title alone.
                if (errorMessage != null) {
                    Audio427220.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handler on the creating, main thread; onPrepareDialog and showTrackInfo post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and current time from the service once a second while playing:
     * refreshPlaybackUi posts the first run, and each run reposts itself only while isPlaying is
     * true, so the chain ends by itself on pause or stop. It also ends once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                        Audio427220.this.audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String progressText = TimeFormatter.format(position);
                        Audio427220.this.setCurrentTimeText(progressText);
                    }
                    else {
                        seekBar.setProgress(position);

                        String progressText = "0:00";
                        Audio427220.this.setCurrentTimeText(progressText);
                    }

                    boolean isPlaying =
                        Audio427220.this.audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the music-control buttons. Play hands this playlist to the service and plays its
     * current index, 0 without a playlist; pause and stop only send their actions. Prev and next
     * go through the service when it plays this playlist, otherwise they move the local current
     * index and redraw the list without playing. The shuffle button toggles SEQUENTIAL and
     * SHUFFLE, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist first so the TRACK_INDEX below refers to it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    Intent intent =
                        new Intent(
                            this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    intent.putExtra(
                        "com.aldaria.lapoenya.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.aldaria.lapoenya.extra.PLAYER_TYPE",
                        0);
                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (v.getId() == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent =
                        new Intent(
                            this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (v.getId() == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent =
                        new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (v.getId() == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null before the service intent
                // is built.
                if (this.isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(
                            this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    // Without a session of this list, prev only moves the current index; a later
                    // play press starts from it through getCurrentIndex.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter =
                        Audio427220.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (v.getId() == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(
                            this.audioService.getNextAction(), null,
                            this,this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    // The playlist's next is told this is a MANUAL advance, a user press.
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                        Audio427220.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (v.getId() == R.id.indicator_shuffle) {
                // The current mode comes from preferences, so the toggle flips what was last saved
                // rather than asking the service.
                Playlist.PlaylistMode mode =
                    this.getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    String message =
                        this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(
                        Playlist.PlaylistMode.SHUFFLE, message);
                }
                else {
                    String message =
                        this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(
                        Playlist.PlaylistMode.SEQUENTIAL, message);
                }
            }
            else if (v.getId() == R.id.indicator_repeat) {
                // Example: a stored OFF becomes ONE_TRACK with the repeating-current-song toast; a
                // second tap gives ALL_TRACKS, a third OFF again.
                Playlist.RepeatMode mode =
                    this.getRepeatMode();
                switch (mode) {
                case OFF:
                    {
                        String message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    }
                    break;

                case ONE_TRACK:
                    {
                        String message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    }
                    break;

                case ALL_TRACKS:
                    {
                        String message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets up the screen and starts getting the playlist. It inflates the music controls into
     * their stub, wires the buttons, creates the RecyclerView, restores the state saved by
     * onSaveInstanceState and reads an AutoPlayTrack index from the launch intent. If the manager
     * is not already loading, an expandable playlist is requested from it and a fixed one is built
     * from the resource arrays and shown; if it is loading, only the refresh flags are set. It
     * ends by routing volume keys, loading the ad and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        this.broadcastManager =
            LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio427220_activity_title);

        // The controls come from a ViewStub; if inflation yields no view the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields shared with updatePlayPauseButtons; the other
        // buttons only need their listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
            (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
            (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Marks a restore that has the info dialog or a track-info lookup to bring back.
        boolean handlingInstance;

        this.recyclerView =
            (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size, so
        // updates skip a full layout pass of the list view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(
            this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppColors.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            handlingInstance =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = handlingInstance;
            this.lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem counts as a lookup in progress; onPrepareDialog starts a new
            // task for it whenever the progress dialog is prepared again.
            if (this.pendingItem != null) {
                handlingInstance = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending =
                savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            handlingInstance = false;
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // -1, the default, means no auto-play; refreshPlaylistView or onServiceConnected
            // consumes a real index.
            this.autoPlayTrack =
                startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // While the manager reports a load in flight, no second load is started; its broadcast
        // delivers the list.
        boolean alreadyExists = Audio427220_PlaylistManager.isLoading(this);
        if (!alreadyExists) {
            // Decided from the track types and files arrays; an expandable playlist goes through
            // the manager instead of being built here.
            this.playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio427220_track_types,
                    R.array.Audio427220_track_files);
            if (this.playlistExpandable) {
                // refreshPending makes onCreateOptionsMenu keep the refresh item.
                this.refreshPending = true;

                // A saved instance or an open track info dialog loads the
                // saved playlist regardless of its age.
                long maxAge = (handlingInstance || this.showingTrackInfo) ? 0L : 86400000L;
                // Example: a fresh launch passes 86400000 ms, 24 hours, as the maximum age, while
                // a restore with the info dialog passes 0. A PLAYLIST_NOT_LOADED answer then leads
                // to expandPlaylist.
                this.loadPlaylist(maxAge);
            }
            else {
                // The key must match the one used in expandPlaylist so that isSamePlaylist() treats
                // both builds as the same playlist.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.key = "Audio427220/playlist_856600_679314_427220";
                Playlist.PlaylistBuilder trackBuilder =
                    builder.addTracks(
                        this,
                        R.array.Audio427220_track_files,
                        R.array.Audio427220_track_titles,
                        R.array.Audio427220_track_descriptions,
                        R.array.Audio427220_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                // Besides the key, the source, stored modes and owner class match what
                // expandPlaylist sets.
                this.playlist = trackBuilder.build();

                // Shown at once, since no manager load is requested for a fixed list.
                this.refreshPlaylistView();
            }
        }
        else {
            // After a rotation these flags come from the saved state, so they are computed here
            // only for a fresh launch.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio427220_track_types,
                    R.array.Audio427220_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            // If the running job is an expansion, the refresh animation is resumed for it.
            if (Audio427220_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream even when nothing plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager manager =
            (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded; the field stays -1 if no display is returned.
            this.rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs, each built once until removeDialog. GET_TRACK_INFO is an
     * indeterminate progress dialog whose cancel stops the running lookup, forgets the pending
     * item and removes the dialog; a cancel with no task does nothing. TRACK_INFO inflates the
     * info layout into trackInfoView, which onPrepareDialog fills before each show; OK or cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case Audio427220.GET_TRACK_INFO_DIALOG_ID:
            {
                {
                    ProgressDialog progressDialog =
                        (new ProgressDialog(this));
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (Audio427220.this.pendingTask != null) {
                                    Audio427220.this.pendingTask.cancel(true);
                                    Audio427220.this.pendingTask = null;
                                    Audio427220.this.pendingItem = null;

                                    Audio427220.this.removeDialog(
                                        Audio427220.GET_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        });
                    dialog = progressDialog;
                }
            }
            break;

        case Audio427220.TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                // trackInfoView belongs to this dialog instance; refreshTrackInfoDisplay's
                // removeDialog makes the next show inflate a new one.
                this.trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    (new AlertDialog.Builder(this))
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio427220.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio427220.this.showingTrackInfo = false;
                            }
                        })
                    .create();
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills or starts the dialogs each time they are shown. For TRACK_INFO, the artist, album,
     * year, station and description sections each show with heading and divider only when their
     * text is non-empty, and the title falls back to track_has_no_title. For GET_TRACK_INFO it
     * starts the lookup task that fits the item and keeps it in pendingTask so the dialog's cancel
     * can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Audio427220.TRACK_INFO_DIALOG_ID:
                // The views are filled only while showingTrackInfo is set.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView titleView =
                            (TextView)this.trackInfoView
                            .findViewById(R.id.title_text);
                        if (titleView != null) {
                            // Example: a null or empty trackTitle shows the track_has_no_title
                            // string.
                            boolean hasTitle =
                                (this.trackTitle != null) &&
                                (this.trackTitle.length() > 0);

                            String tagTitle =
                                hasTitle ? this.trackTitle
                                         : this.getString(R.string.track_has_no_title);
                            titleView.setText(tagTitle);
                        }

                        // Each section is toggled as a unit of heading, divider line and text, so
                        // an empty field leaves no bare heading behind.
                        if (this.trackArtist != null &&
                            this.trackArtist.length() > 0) {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.artist_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.artist_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            TextView artistText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.artist_text);
                            if (artistText != null) {
                                artistText.setText(this.trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.artist_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.artist_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            TextView artistText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.artist_text);
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        if (this.trackAlbum != null &&
                            this.trackAlbum.length() > 0) {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.album_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.album_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            TextView albumText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.album_text);
                            if (albumText != null) {
                                albumText.setText(this.trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.album_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.album_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            TextView albumText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.album_text);
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        if (this.trackYear != null &&
                            this.trackYear.length() > 0) {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.year_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.year_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            TextView yearText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.year_text);
                            if (yearText != null) {
                                yearText.setText(this.trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.year_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.year_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            TextView yearText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.year_text);
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        if (this.trackShoutcast != null &&
                            this.trackShoutcast.length() > 0) {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.shoutcast_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            TextView shoutcastText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.shoutcast_text);
                            if (shoutcastText != null) {
                                shoutcastText.setText(this.trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.shoutcast_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            TextView shoutcastText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.shoutcast_text);
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        if (this.trackDescription != null &&
                            this.trackDescription.length() > 0) {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.description_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.description_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            TextView descriptionText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.description_text);
                            if (descriptionText != null) {
                                descriptionText.setText(this.trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                    (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the scroll position once laid out.
                                    scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(
                                                    0, Audio427220.this.trackInfoScrollY);
                                            }
                                        });
                                }
                            }
                        }
                        else {
                            View heading =
                                this.trackInfoView
                                .findViewById(R.id.description_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = this.trackInfoView
                                .findViewById(R.id.description_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            TextView descriptionText =
                                (TextView)this.trackInfoView
                                .findViewById(R.id.description_text);
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // A live stream is queried for station metadata. A local item is read for its tags,
            // from assets or a file. With no pending item the progress dialog is closed with the
            // error toast.
            case Audio427220.GET_TRACK_INFO_DIALOG_ID:
                if (this.pendingItem != null) {
                    final AudioItem audioItem = this.pendingItem;
                    boolean isLiveStream = audioItem.type.isLiveStream();

                    if (isLiveStream) {
                        // A stream address equal to lastBadHtml skips the network query and shows
                        // the item's own fields with ShoutcastInfo.empty().
                        boolean isNewHtml = this.isNewHtml(audioItem.uri);
                        if (isNewHtml) {
                            this.pendingItem = audioItem;
                            MetadataTask task =
                                new MetadataTask(new Audio427220StreamInfoListener(this, audioItem));
                            this.pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            ShoutcastInfo info = ShoutcastInfo.empty();
                            this.showTrackInfo(audioItem, info);
                        }
                    }
                    else {
                        this.pendingItem = audioItem;

                        // The same callback serves both local task kinds and carries the item for
                        // the result.
                        TrackInfoCallback listener = new Audio427220TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task =
                                new AssetInfoTask(listener);
                            this.pendingTask = task;
                            try {
                                String relativeUri = audioItem.uri;

                                String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
                                // Asset paths are relative to the playlist's folder when one is
                                // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3";
                                // an empty or null folder opens "a.mp3".
                                String audioPath =
                                    (audioFolder != null && !"".equals(audioFolder)) ?
                                    audioFolder + "/" + relativeUri :
                                    relativeUri;

                                // openFd works only on assets stored uncompressed in the package
                                // and throws an IOException otherwise, which lands in the catch
                                // below.
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(audioPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On failure the pending state is cleared and
                                // Audio427220ShowTrackTask is posted with the item instead of a
                                // task result.
                                this.pendingTask = null;
                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Audio427220ShowTrackTask(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Other local items are read by their uri with LocalInfoTask.
                            LocalInfoTask task =
                                new LocalInfoTask(listener);
                            this.pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Audio427220TrackInfoErrorTask(this));
                }
                break;
        }
    }

    // The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
    // pending track is saved.
    void hideTrackInfoProgress() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    // New info starts at the top of the info dialog.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // The info dialog of an earlier track is dropped, so showDialog builds it afresh.
    void refreshTrackInfoDisplay() {
        this.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Replaces the progress dialog with the info dialog for an item, posted to the main thread.
     * The pending task and item are cleared first, so a late cancel finds nothing. Station info
     * adds the song title two lines below the item title and builds a station block; artist, album
     * and year are blanked, the description comes from the item and the scroll offset restarts at
     * 0.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        String tagTitle;
                        String trackShoutcast;

                        // The progress dialog is removed, not only dismissed, so the next lookup
                        // builds it anew.
                        Audio427220.this.removeDialog(Audio427220.GET_TRACK_INFO_DIALOG_ID);

                        // Don't identify playlist page as shoutcast station.
                        if ((trackInfo != null) &&
                            (trackInfo != ShoutcastInfo.empty())) {
                            // The check against ShoutcastInfo.empty() is by reference, so only
                            // that exact object counts as no station info.
                            final String newLine =
                                System.getProperty("line.separator");

                            tagTitle = audioItem.title;
                            if (trackInfo.getSongTitle().length() > 0) {
                                tagTitle += newLine + newLine + trackInfo.getSongTitle();
                            }

                            // Example: a non-zero status gives the online string, followed by the
                            // current and unique listeners, peak, maximum and bitrate lines,
                            // joined by the platform line separator; status 0 gives the offline
                            // string first instead.
                            trackShoutcast =
                                Audio427220.this.getString(
                                    trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newLine +
                                Audio427220.this.getString(
                                    R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners) +
                                newLine +
                                Audio427220.this.getString(
                                    R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) +
                                newLine +
                                Audio427220.this.getString(
                                    R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) +
                                newLine +
                                Audio427220.this.getString(
                                    R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                        }
                        else {
                            tagTitle = audioItem.title;
                            trackShoutcast = "";
                        }

                        // Artist, album and year are blanked, so onPrepareDialog shows only title,
                        // station and description sections.
                        Audio427220.this.trackTitle = tagTitle;
                        Audio427220.this.trackArtist = "";
                        Audio427220.this.trackAlbum = "";
                        Audio427220.this.trackYear = "";
                        Audio427220.this.trackShoutcast = trackShoutcast;
                        Audio427220.this.trackDescription = audioItem.description;
                        Audio427220.this.trackInfoScrollY = 0;

                        // showingTrackInfo must be true before showDialog, because onPrepareDialog
                        // fills the views only while it is set.
                        Audio427220.this.showingTrackInfo = true;
                        Audio427220.this.showDialog(Audio427220.TRACK_INFO_DIALOG_ID);
                        Audio427220.this.isNewHtml(audioItem.uri);
                    }
                });
        }
    }

    /**
     * A row tap plays that row's track; negative positions are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, only for a valid index. Each entry uses its action as the group
     * id and the row index as the item id, which onContextItemSelected reads back: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 15 play, 16 pause, 17 stop, 18 rewind, and 11,
     * 12, 13, 19 for download-and-play, download, cancel and delete. Ringtone also needs phone
     * service, and the sound and share entries follow their show flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the item exists.
                menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with a phone.
            if (this.showRingtoneMenu && this.hasPhoneService()) {
                menu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }

            // The playback entries are added for every valid row; pause and stop act only on the
            // current one.
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);

            // The cache entries appear only for tracks that can be downloaded.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Background color of the music controls from the last toolbar swatch.
     */
    private int toolbarColor;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Playlist file name "Audio427220_playlist.json", used by load, save, expand and the reload
     * intent of download-and-play.
     */
    private static final String FILENAME =
        "Audio427220" + "_playlist.json";
    private static boolean sRetainState = true;

    /**
     * Request code of the write-settings screen, distinct from the 1 to 3 codes of the storage
     * permission request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Switches for the context-menu and share entries; all start true and nothing in this class
     * changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Whether the playlist is built by the manager; it decides loading in onCreate, reloading in
     * onRestart and saving in onStop, and survives rotation.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open; saved with instance state and read by
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The list shown and normally played; it is replaced by the service's list on connect when
     * that is the same playlist, and by the manager's list on a load or expansion.
     */
    private Playlist playlist;
    private int rotation = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean retainingInstance;
    /**
     * Asks for track 0 once the service is ready; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;
    /**
     * Refresh menu item, null until the menu is built with refreshPending set.
     */
    private MenuItem refreshItem;
    /**
     * The refresh animation should run as soon as the menu item exists.
     */
    private boolean progressPending;
    /**
     * The options menu should contain a refresh item.
     */
    private boolean refreshPending;

    /**
     * Texts of the info dialog, set by showTrackInfo, read by onPrepareDialog and saved across
     * rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, restored after layout when a description is shown.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * Stream address compared in isNewHtml; volatile makes a write from another thread visible to
     * the next read.
     */
    volatile String lastBadHtml;
    /**
     * Running track-info task, kept so the progress dialog's cancel can stop it; null when no
     * lookup runs.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;

    /**
     * Asks the manager to load FILENAME, passing maxAge as the MAX_AGE_MILLISECS extra;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
            new Intent(
                "com.aldaria.lapoenya.Audio427220.PlaylistManager.action.LOAD",
                null,
                this, Audio427220_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Hands this.playlist to the manager through its static current playlist, then starts the SAVE
     * action for FILENAME; the handoff is made before the service is started.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.aldaria.lapoenya.Audio427220.PlaylistManager.action.SAVE",
                null,
                this, Audio427220_PlaylistManager.class);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", FILENAME);

        Audio427220_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Running cache sync, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Local broadcast manager, created in onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True only with a bound cache service and a non-empty name whose cached path exists as a
     * file; it is called from the sync task's background thread.
     */
    private boolean hasCachedFile(String fileName) {
        AudioCacheService service = this.cacheService;
        return service != null && fileName != null && fileName.length() > 0 &&
            new File(service.getCachedPath(fileName)).exists();
    }

    /**
     * Aligns each track's cache record with disk and the player in the background, then redraws
     * the list if anything changed. A pinned record is unpinned when internal caching is off or
     * its file is gone; a DOWNLOADED one is pinned if the file exists and caching is on, else
     * reset to NONE. With a bound audio service, QUEUED records are queued again when
     * auto-download is on, PLAYING or STREAMING records that are not current go to STOPPED, and
     * the current track is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427220 activity;

        @Override
        protected final Object doInBackground(Object[] paramsObjects) {
            boolean changed = false;
            // The activity's fields are read from the background thread here.
            AudioCacheService cacheService = activity.cacheService;

            if ((activity.playlist != null) &&
                (cacheService != null)) {
                // Read and cache preferences for duration of this reset.
                boolean useInternal = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;

                    // For another playlist, every item is compared with AudioItem.empty() instead
                    // of the service's current item.
                    if (playingList) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }

                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            boolean isCurrentItem =
                                audioItem.isSameAs(playingItem);

                            if (cacheService.containsItem(filePath)) {
                                CacheItem cacheItem =
                                    cacheService.getItem(filePath);

                                // cacheItem is read once, so the later state checks use the state
                                // from before this step's changes: a DOWNLOADED item just reset to
                                // NONE is still tested against QUEUED and PLAYING as DOWNLOADED.
                                if (cacheItem.pinned) {
                                    if (!(useInternal && activity.hasCachedFile(cacheItem.fileName))) {
                                        cacheService.setItemPinned(
                                            filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    if (useInternal && activity.hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemPinned(
                                            filePath, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Only cacheable tracks that are not live streams are queued
                                // again.
                                if (autoDownload &&
                                    (cacheItem.state ==
                                        CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() &&
                                        !audioItem.type.isLiveStream()) {
                                        cacheService.enqueueDownload(
                                            audioItem.uri);
                                    }
                                }
                                else if ((cacheItem.state ==
                                           CacheItem.CacheState.PLAYING) ||
                                          (cacheItem.state ==
                                           CacheItem.CacheState.STREAMING)) {
                                    if (!playingList ||
                                        !isCurrentItem) {
                                        cacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the player; a player neither
                            // playing nor paused leaves it unchanged.
                            if (playingList &&
                                isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(
                                        filePath,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached files are checked.
                    int len = activity.playlist.size();

                    for (int i = 0; (i < len) && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            if (cacheService.containsItem(filePath)) {
                                CacheItem cacheItem =
                                    cacheService.getItem(filePath);

                                if (cacheItem.pinned) {
                                    if (!(useInternal && activity.hasCachedFile(cacheItem.fileName))) {
                                        cacheService.setItemPinned(
                                            filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    if (useInternal && activity.hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemPinned(
                                            filePath, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result travels to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        /**
         * Cancellation needs no cleanup; AsyncTask skips onPostExecute for a cancelled task, so
         * the list is not redrawn.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object args) {
            boolean changed = ((Boolean)args).booleanValue();

            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Makes the service play listToKeep without losing its place. When the service's list differs
     * from this.playlist, a list from another playlist makes it return without touching the
     * service; otherwise the index is the service list's current index if that slot still holds
     * the playing item, else the playing item looked up in listToKeep first as an object and then
     * by uri. Example: slot 5 holds another track and the playing one sits at index 7 of
     * listToKeep, so 7 becomes current. The player state is copied and the service gets
     * listToKeep.
     */
    private void syncServicePlaylist(Playlist listToKeep) {
        if ((this.audioService != null) &&
            (listToKeep != null)) {
            Playlist audioList =
                this.audioService.getPlaylist();
            if (audioList != null) {
                Playlist.ensureInitialized();

                if (!audioList.isEqualTo(this.playlist)) {
                    // Leave the service alone if it plays another playlist.
                    if (!audioList.isSamePlaylist(listToKeep)) {
                        return;
                    }

                    int index = audioList.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(
                            audioList.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem =
                            this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = listToKeep.indexOf(
                                currentAudioItem);
                            if (index == -1) {
                                index = listToKeep.indexOfUri(
                                    currentAudioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (listToKeep.isValidIndex(index)) {
                        listToKeep.setCurrentIndex(index);
                    }
                }

                // Make sure we pick up the playing/paused
                // state in case we're not autostarting.
                listToKeep.playerState = this.audioService.getState();
            }

            // Update the service.
            this.audioService.setPlaylist(listToKeep);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, align the service through syncServicePlaylist, redraw the
     * list and indicators, and give the list to the service when autoStart allows. LOADED also
     * saves the list and refreshes the playback controls, EXPANDED stops the refresh animation,
     * NOT_LOADED starts an expansion, SAVED does nothing and ERROR stops the animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStart;
                // autoStart is decided before this.playlist is replaced: false without a service
                // or when the service holds another non-null playlist, true when the service has
                // no playlist or this same one.
                if ((Audio427220.this.audioService == null) ||
                    (Audio427220.this.audioService.getPlaylist() != null &&
                     !Audio427220.this.audioService.getPlaylist().isSamePlaylist(
                        Audio427220.this.playlist))) {
                    autoStart = false;
                }
                else {
                    autoStart = true;
                }

                // Use repeat status as set by user.
                Playlist.RepeatMode repeatMode =
                    Audio427220.this.getRepeatMode();

                // Use shuffle mode as set by user.
                Playlist.PlaylistMode shuffleMode =
                    Audio427220.this.getShuffleMode();

                // The list comes from the manager's static field, not from the intent.
                Playlist audioPlaylist =
                    Audio427220_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    Audio427220.this.playlist = audioPlaylist;

                    // Make sure we update the repeat/shuffle modes and audio
                    // service/adapter views.
                    Audio427220.this.playlist.repeatMode = repeatMode;
                    Audio427220.this.playlist.shuffleMode = shuffleMode;

                    // Sync with audio service.
                    Audio427220.this.syncServicePlaylist(Audio427220.this.playlist);

                    Audio427220.this.refreshPlaylistView();

                    Audio427220.this.updateShuffleIndicator(Audio427220.this.getShuffleMode());
                    Audio427220.this.updateRepeatIndicator(Audio427220.this.getRepeatMode());

                    // Save expanded playlist.
                    Audio427220.this.savePlaylist();

                    if (autoStart) {
                        Audio427220.this.audioService
                            .setPlaylist(Audio427220.this.playlist);
                        Audio427220.this.audioService.retryCount = 0;
                    }

                    Audio427220.this.refreshPlaybackUi();

                    // Start blinking the time if this playlist is paused.
                    if ((Audio427220.this.audioService != null) &&
                        Audio427220.this.isPlayingPlaylist() &&
                        (Audio427220.this.audioService.getState() ==
                         AudioService.PlaybackState.Paused)) {
                        if (Audio427220.this.blinker != null) {
                            Audio427220.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded file the list is rebuilt from the resource arrays.
                Audio427220.this.expandPlaylist();
            }
            else if ("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart;
                if ((Audio427220.this.audioService == null) ||
                    (Audio427220.this.audioService.getPlaylist() != null &&
                     !Audio427220.this.audioService.getPlaylist().isSamePlaylist(
                        Audio427220.this.playlist))) {
                    autoStart = false;
                }
                else {
                    autoStart = true;
                }

                // Use repeat status as set by user.
                Playlist.RepeatMode repeatMode =
                    Audio427220.this.getRepeatMode();

                // Use shuffle mode as set by user.
                Playlist.PlaylistMode shuffleMode =
                    Audio427220.this.getShuffleMode();

                Playlist audioPlaylist =
                    Audio427220_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    Audio427220.this.playlist = audioPlaylist;

                    // Make sure we update the repeat/shuffle modes and audio
                    // service/adapter views.
                    Audio427220.this.playlist.repeatMode = repeatMode;
                    Audio427220.this.playlist.shuffleMode = shuffleMode;

                    // Sync with audio service.
                    Audio427220.this.syncServicePlaylist(Audio427220.this.playlist);

                    Audio427220.this.refreshPlaylistView();

                    Audio427220.this.updateShuffleIndicator(Audio427220.this.getShuffleMode());
                    Audio427220.this.updateRepeatIndicator(Audio427220.this.getRepeatMode());

                    if (autoStart) {
                        Audio427220.this.audioService
                            .setPlaylist(Audio427220.this.playlist);
                        Audio427220.this.audioService.retryCount = 0;
                    }
                }

                Audio427220.this.stopRefreshAnimation();
            }
            else if ("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.aldaria.lapoenya.Audio427220.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors are ignored, except to turn off the refresh animation.
                String statusName =
                    intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");

                // STATUS must name a PlaylistStatus constant; an unknown name makes valueOf throw
                // inside onReceive.
                if (statusName != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // ERROR_EXPANDING falls through to the shared break; loading and saving
                        // errors change nothing.
                        case ERROR_EXPANDING:
                            Audio427220.this.stopRefreshAnimation();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set when a bind to the audio service is requested, so onStart does not request another;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;

    /**
     * Seek bar cached by refreshPlaybackUi and the receivers; onStop nulls it, which also ends the
     * progressUpdater chain.
     */
    private SeekBar seekBar;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The results are not shown to the user.
            if (!"com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
