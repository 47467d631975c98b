/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService downloads, caches and deletes remote tracks. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio427216_PlaylistManager through started intents. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, and player events come back to AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the activity's playlist and the service's
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop.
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
 * Acts as the click listener for the player bar and, through PlaylistAdapter, receives row taps
 * and builds each row's context menu. Nearly all of its state lives in the instance fields
 * declared near the end, and several of them are shared with the receivers, the service
 * connections and CacheSyncTask.
 */
public class Audio427216 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio427216_activity_title);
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
        // The decision is delegated to the single static ParentChecker shared by every instance,
        // with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result of the system write-settings screen is handled here. canWriteSettings is
        // checked again instead of trusting resultCode, because the user changes the setting in
        // system settings and comes back. When it is granted and requestWriteSettingsPermission
        // left a pending pair, the ringtone flow resumes; that flow may still ask for the storage
        // permission.
        if (requestCode == REQ_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                // When the permission is still missing, the pending pair is cleared so that a
                // later, unrelated result cannot replay the old request.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Every result still reaches the base class, including the write-settings one, so the base
        // class sees the request codes it owns.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        // The player bar buttons are routed here by view id. Play, pause and stop reach the
        // service as started intents rather than direct calls. The prev and next buttons act
        // locally when the service is on a different playlist.
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (service != null)
            {
                // The activity's playlist is handed to the service first, so the index put in the
                // intent below refers to this list. retryCount is reset so that a fresh play does
                // not inherit earlier retries.
                service.setPlaylist(playlist);
                service.retryCount = 0;

                // With no playlist the index falls back to 0. The action string and the target
                // class both come from the bound service instance.
                int playlistIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

                intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, the service moves to the previous track
            // itself. Otherwise only the local playlist cursor moves and the list is redrawn so
            // the highlight follows it, and no playback starts. playlistSelected already
            // guarantees that service is non-null here.
            if (playlistSelected())
            {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (playlistSelected())
            {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // The local cursor advances as a manual step and the rows are redrawn. The toast
                // below covers the case where there is no playlist yet.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles. Any mode other than SEQUENTIAL counts as on, so a press
            // switches it back to SEQUENTIAL.
            Playlist.PlaylistMode mode = getShuffleMode();

            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
            // toast naming the new state.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat)
            {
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


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu adds every item with the track index as its item id and the
        // action as its group id, so both are read back here. For example, choosing "Download" on
        // row 5 arrives as group 12 with id 5.
        int index = item.getItemId();

        if (index != -1)
        {
            int groupId = item.getGroupId();

            // GROUP_TRACK_INFO (6) is handled by the else branch further down. Groups 1 to 4 are
            // the sound-type and share actions, and groups 11 to 19 are the playback and cache
            // actions in the nested switch.
            if (groupId != GROUP_TRACK_INFO)
            {
                Intent intent = null;

                // The label lets the nested cases leave both switches with "break menuGroups",
                // which skips the analytics calls at the end of the default block and goes
                // straight to "return true". A plain break inside the nested switch leaves only
                // that switch, so those calls run first.
                menuGroups:
                switch (groupId)
                {
                    // For groups 1 to 3, the second argument passed on is the track index. It
                    // travels through the parameter and field named ringtoneType and is later used
                    // as the index by setRingtoneFromItem.
                    case 1:
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                                setRingtoneWithPermission(1, index);
                            else
                                requestWriteSettingsPermission(1, index);

                            return true;
                        }

                        // When the feature is disabled, control leaves the outer switch and the
                        // method still returns true, without any action or message.
                        break;

                    case 2:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                                setRingtoneWithPermission(2, index);
                            else
                                requestWriteSettingsPermission(2, index);

                            return true;
                        }

                        break;

                    case 3:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                                setRingtoneWithPermission(3, index);
                            else
                                requestWriteSettingsPermission(3, index);

                            return true;
                        }

                        break;

                    case 4:
                        if (shareEnabled)
                        {
                            // The share text is built from the chosen row, not from the track
                            // currently playing, and is sent as a text/plain ACTION_SEND.
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);

                                if (audioItem != null)
                                {
                                    String text = describeNowPlaying(audioItem);

                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            // intent stays null when the playlist or the item is missing. In that
                            // case only the toast is shown, and control falls out of the switch to
                            // return true.
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }

                        break;

                    default:
                    {
                        switch (groupId)
                        {
                            // Stream the remote file through the cache, playing it once it is ready.
                            case 11:
                            {
                                // Only remote, non-live items can be downloaded. Other items leave
                                // through "break menuGroups" and do nothing.
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);

                                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        // A fresh request code for each PendingIntent keeps
                                        // getService from handing back an existing PendingIntent
                                        // for an equal intent with the old extras, since extras do
                                        // not count when PendingIntents are matched.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String customTitle = audioItem.title;
                                        // This intent is what the cache service fires once the
                                        // download is ready. It carries the row index, player type
                                        // 0, the playlist id, the manager's action prefix, the row
                                        // title when present, and a PendingIntent that loads the
                                        // playlist from the JSON file.
                                        Intent playIntent = new Intent("com.aldaria.lapoenya.audio.action.PLAY",
                                                                       null, this, AudioService.class);

                                        playIntent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null)
                                            playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_ID",
                                                                currentPlaylist.id);

                                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Audio427216_PlaylistManager.getActionPrefix());

                                        if ((customTitle != null) && !customTitle.isEmpty())
                                            playIntent.putExtra("com.aldaria.lapoenya.extra.TITLE", customTitle);

                                        Intent loadIntent = Audio427216_PlaylistManager.createLoadIntent(this,
                                                "Audio427216_playlist.json");

                                        playIntent.putExtra("com.aldaria.lapoenya.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        // The bound cache service is used directly when it is
                                        // available. Otherwise the same request is sent as a
                                        // started DOWNLOAD intent with AUTOPLAY set. Both paths
                                        // use a plain break, so the analytics calls run before
                                        // returning true.
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (autoPlayIntent != null)
                                        {
                                            if (cacheService != null)
                                            {
                                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD",
                                                                               null, getApplicationContext(), AudioCacheService.class);

                                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.aldaria.lapoenya.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        // This is reached only when getService returned null. The
                                        // method returns at once and skips the analytics calls.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            // Download the remote file into the cache.
                            case 12:
                            {
                                // This is the same as group 11 but without autoplay. The download
                                // is queued through the bound service when it is connected, or
                                // otherwise by a started intent with AUTOPLAY false.
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);

                                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.enqueueDownload(audioItem.uri);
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

                                break menuGroups;
                            }

                            case 13:
                            {
                                // Cancelling works only while the cache service is bound. Unlike
                                // groups 12 and 19, there is no started-intent path for it.
                                if ((playlist != null) && (cacheService != null))
                                {
                                    AudioItem audioItem = playlist.getItem(index);

                                    if (audioItem != null)
                                    {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            // Groups 14 and 15 both play the chosen row. The plain break leads to
                            // the analytics calls and then to return true.
                            case 14:
                            case 15:
                                playTrack(index);
                                break;

                            case 16:
                            {
                                // Pause applies only when the service is on this playlist and the
                                // chosen row is its current track. setAutoResume(false) is called
                                // before the pause intent is sent. For any other row nothing
                                // happens.
                                if ((service != null) && (playlist != null)
                                    && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index))
                                {
                                    service.retryCount = 0;
                                    service.setAutoResume(false);

                                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }

                                break menuGroups;
                            }

                            case 17:
                            {
                                // Stop uses the same guard as pause: same playlist and current
                                // row, with retries reset and auto-resume turned off.
                                if ((service != null) && (playlist != null)
                                    && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index))
                                {
                                    service.retryCount = 0;
                                    service.setAutoResume(false);

                                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                                    startService(stopIntent);
                                    return true;
                                }

                                break menuGroups;
                            }

                            // Rewind the track to its start.
                            case 18:
                            {
                                if ((service != null) && (playlist != null))
                                {
                                    boolean changed = false;

                                    // For the playing row the service seeks to 0 and the cache
                                    // progress is reset as well. For any other row only the cache
                                    // progress is reset, which needs the bound cache service.
                                    // Without it nothing changes.
                                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index))
                                    {
                                        service.retryCount = 0;
                                        service.setAutoResume(false);
                                        service.seekTo(0);

                                        if (cacheService != null)
                                            cacheService.setCacheProgress(playlist.getUri(index), 0);

                                        changed = true;
                                    }
                                    else if (cacheService != null)
                                    {
                                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                                        changed = true;
                                    }

                                    // The rows are redrawn only when something was reset and an
                                    // adapter exists. Otherwise control still reaches return true
                                    // through "break menuGroups".
                                    if (changed)
                                    {
                                        RecyclerView.Adapter adapter = trackList.getAdapter();

                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }

                                break menuGroups;
                            }

                            // Delete the cached file.
                            case 19:
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);

                                    if (audioItem != null)
                                    {
                                        // Deletion goes through the bound cache service when it is
                                        // connected, and otherwise through a started DELETE intent
                                        // with the item's uri.
                                        if (cacheService != null)
                                        {
                                            cacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.aldaria.lapoenya.AudioCache.action.DELETE",
                                                                         null, getApplicationContext(), AudioCacheService.class);

                                        deleteIntent.putExtra("com.aldaria.lapoenya.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            default:
                                // Groups that this activity did not add are left to the base
                                // class.
                                return super.onContextItemSelected(item);
                        }

                        // Only the plain breaks in groups 11, 14 and 15 reach these lines.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (playlist != null)
            {
                // For the track-info group, the item is stored and the progress dialog is shown.
                // onPrepareDialog reads trackInfoItem and starts the matching lookup task.
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup runs in a fixed order: views and listeners are wired first, then saved state is
        // restored, and only then is the playlist chosen, because loading depends on whether a
        // track-info dialog is being restored.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427216_activity_title);

        // Inflate the player controls into their placeholder.
        ViewStub loadedController = (ViewStub)findViewById(R.id.music_controls);

        if (loadedController != null)
        {
            loadedController.setLayoutResource(R.layout.music_controls);
            loadedController.setInflatedId(View.NO_ID);

            if (loadedController.inflate() == null)
                loadedController.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields. updatePlayPauseButtons looks them up
        // again when the fields are still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Enable controls for the shuffle indicator.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        // Enable controls for the repeat indicator.
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler is assumed to exist in audio_main. A null here would fail on the next line.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // accentColor -1 means unset. The value is used to pick the app label in the share
        // fallback text.
        if (accentColor == -1)
            accentColor = AppColors.getAccentColor(this);

        boolean restoringTrackInfo;

        // Restore the state of the activity, including any track info dialog that had been open.

        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when the info dialog was open or a lookup was
            // pending. It forces the stored playlist to be loaded whatever its age.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title or status line is restored and shown at once, before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags are restored here because onCreateOptionsMenu and the refresh
            // spinner rely on them before any playlist arrives.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is the index to start once both the service and the playlist are
            // ready, and -1 means none. It is consumed by refreshList or onServiceConnected,
            // whichever finds both ready first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading, for example after a rotation, no new request is
        // sent. playlist stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // arrives.
        if (!Audio427216_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio427216_track_types, R.array.Audio427216_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Load the stored playlist if it is less than a day old, or in any case
                // when the activity is coming back to show track info.

                long maxAge;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;

                loadPlaylist(maxAge);
            }
            else
            {
                // The key matches the one in expandPlaylist. The list is built synchronously from
                // the four resource arrays, with the stored modes applied.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio427216/playlist_856600_679314_427216";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio427216_track_files,
                                                                                 R.array.Audio427216_track_titles,
                                                                                 R.array.Audio427216_track_descriptions,
                                                                                 R.array.Audio427216_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Present the playlist to the UI.

                refreshList();
            }
        }
        else
        {
            // On a fresh start both flags are computed from the resource arrays. After recreation
            // the values restored from the bundle above are kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio427216_track_types, R.array.Audio427216_track_files);
            }

            // When the menu does not exist yet, startRefreshSpinner only sets refreshSpinning, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio427216_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take its colors from the toolbar theme.
        // onToolbarSwatchReady repaints later with real swatch colors.
        applyToolbarColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is built once and then reused by the activity until removeDialog is called.
        // Both ways of closing the info dialog clear showingTrackInfo, so onSaveInstanceState
        // stops recording it as open.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog interrupts the running lookup and removes
                        // the dialog, so the next showDialog builds a new one. When no task
                        // exists, the dialog is only dismissed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the toolbar with its icon.
        // Otherwise it is removed from the inflated menu.
        if (shareMenuEnabled)
        {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for refreshable playlists. Its reference is stored so that
        // the spinner methods can expand or collapse its action view.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // If the spinner needs to be started once the menu loads, then do
            // it now that we have a reference to the item.

            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base-class overload receives the inflater and the menu, and the method returns its
        // result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is reloaded into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);
    }


    @Override
    protected void onDestroy()
    {
        // The pending track-info lookup is cancelled and the item cleared. Unbinding has already
        // happened in onStop, so only the service reference is dropped here.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        service = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed stays true for items this method fully handles. false sends the item on to the
        // base class.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The three repeat items set the mode without a toast. With no playlist they are
            // passed to the base class instead.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                }
                else
                    processed = false;

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);
                }
                else
                    processed = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);
                }
                else
                    processed = false;

                break;

            case R.id.share:
            {
                String desc = "";

                // The text is built from the service's now-playing text when the service is
                // prepared, even if it plays another playlist. For remote items the uri is
                // appended after a space, for example a track titled "Song" yields the
                // listening_to text for "Song" followed by " " and its uri.
                if ((service != null) && service.isPrepared())
                {
                    String title = service.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        desc = getString(R.string.listening_to, title);

                    AudioItem audioItem = service.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (desc.length() > 0)
                            desc = desc + " ";

                        desc = desc + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    desc = describeNowPlaying(playlist.getCurrentItem());
                }

                if (desc.length() == 0)
                    desc = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);

                break;
            }

            // The shuffle items are also passed on to the base class.
            case R.id.shuffle_mode_off:
                // The shuffle items update the mode and then still go to the base class.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                processed = false;
                break;

            // Stop is sent as a started intent and needs no playlist check.
            case R.id.stop:
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

                    startService(intent);
                }

                break;

            default:
                processed = false;
                break;
        }

        if (!processed)
            return super.onOptionsItemSelected(item);

        return true;
    }


    @Override
    protected void onPause()
    {
        // The list position and the current track are saved on every pause. retained is reset here
        // as well.
        super.onPause();
        saveListPosition();
        retained = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The base class prepares the dialog first. After that, DIALOG_TRACK_INFO is filled from
        // the trackInfo fields, and DIALOG_GETTING_TRACK_INFO starts the lookup.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The info view is filled only while it is marked as showing and has been
                // inflated.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText;
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        String title;

                        // An empty or null title shows the "no title" string instead of a blank
                        // line.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                            title = getString(R.string.track_has_no_title);
                        else
                            title = trackInfoTitle;

                        titleText.setText(title);
                    }

                    View header;
                    View rule;
                    TextView text;

                    // Each section has a heading, a rule and a text. All three are shown together
                    // when the value is non-empty and hidden together otherwise. The same pattern
                    // repeats for album, year, Shoutcast status and description.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    rule = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (rule != null)
                            rule.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (rule != null)
                            rule.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (rule != null)
                            rule.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (rule != null)
                            rule.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll position,
                            // because it is the part that can grow long enough to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // Restore the previous scroll position once the dialog is laid out.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (rule != null)
                            rule.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is copied into a local because hidePopupProgressDialog and the cancel
                // listener can clear the field while this code runs.
                final AudioItem info = trackInfoItem;

                if (info != null)
                {
                    // Live streams are looked up by MetadataTask using the stream uri and
                    // Audio427216StreamInfoListener. All other items use
                    // Audio427216TrackInfoCallback with an asset or local task.
                    if (info.type.isLiveStream())
                    {
                        // Only query the stream's page again if it is not the one that failed before.
                        if (isDifferentHtml(info.uri))
                        {
                            trackInfoItem = info;

                            MetadataTask task = new MetadataTask(new Audio427216StreamInfoListener(this, info));

                            trackInfoTask = task;
                            task.execute(new String[]{info.uri});
                            return;
                        }

                        // With an empty ShoutcastInfo, fillShoutcastInfo shows only the item's
                        // title and description.
                        showShoutcastInfo(info, ShoutcastInfo.empty());
                        return;
                    }

                    trackInfoItem = info;

                    TrackInfoCallback listener = new Audio427216TrackInfoCallback(this, info);

                    // An asset's path is the playlist folder joined to the uri. For example,
                    // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                    // folder leaves "a.mp3".
                    if (info.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String fileName = info.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String fullFileName = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFileName)});
                            return;
                        }
                        catch (IOException ioex)
                        {
                            // The lookup state is cleared before the fallback runs, so the
                            // progress dialog's cancel listener finds no task.
                            ioex.printStackTrace();
                            hidePopupProgressDialog();

                            // The info dialog shows only the playlist's title and description.
                            if (handler != null)
                                handler.post(new Audio427216ShowTrackTask(this, info));

                            return;
                        }
                    }

                    // Non-asset items are read by LocalInfoTask from their uri.
                    LocalInfoTask task = new LocalInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{info.uri});
                    return;
                }

                // There is nothing to fetch, for example after recreation with no pending item, so
                // the progress dialog is removed right away with the error toast.
                if (handler != null)
                    handler.post(new Audio427216TrackInfoErrorTask(this));

                break;
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set up the shuffle mode options.

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        // The shuffle and repeat submenus get a checkmark on the item that matches the stored mode
        // each time the menu is shown.
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                int modeResId;

                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    modeResId = R.id.shuffle_mode_off;
                else
                    modeResId = R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleMenu.findItem(modeResId);

                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }


        // Set up the repeat mode options.

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown or OFF modes check the "off" item.
                int modeResId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(modeResId);

                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes 1, 2 and 3 are those that setRingtoneWithPermission passes to the
        // permission request, and they match ringtone, notification and alarm. pendingRingtoneType
        // holds the track index.
        switch (requestCode)
        {
            case 1:
            {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Update the playlist based on its current status: expand it again,
        // or reload the stored copy if it is older than a day.

        if (playlistExpandable)
        {
            // Only expandable playlists are refreshed. EXPANDED requests a fresh expansion, SAVED
            // reloads the stored copy when it is under a day old, and any other status leaves the
            // list as it is.
            AdHelper.refresh();

            PlaylistStatus status = Audio427216_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retained is set while the activity keeps a non-configuration instance across recreation,
        // and onPause resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a lookup is running. onCreate then treats the
        // dialog as being restored.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The scroll offset is read from the live view only while the dialog shows.
                // Otherwise the last stored value is saved.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The keys mirror those read in onCreate. A key misspelled on either side would silently
        // restore a default value.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        // The player service is bound at most once, guarded by serviceBound and bindPending. The
        // cache service is bound on every start, and the three local receivers are registered when
        // they are null. onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;

        if (!serviceBound && !bindPending)
        {
            // bindPending blocks a second bind before onServiceConnected runs. playTrack sets it
            // as well when it binds.
            bindPending = true;

            Intent intent = new Intent("com.aldaria.lapoenya.audio.action.START", null, this,
                                       AudioService.class);

            // Binding with the START action and player type 0 also creates the service if it is
            // not running.
            intent.putExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // This bind is paired with the unconditional unbindService(cacheConnection) in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


        // The null checks keep a repeated onStart from registering the same receiver twice, and
        // onStop sets each reference back to null.
        if (serviceReceiver == null)
        {
            filter = new IntentFilter("com.aldaria.lapoenya.broadcast.STATE_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldaria.lapoenya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
        }


        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldaria.lapoenya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Register broadcast intent receivers for the playlist
            // manager service.

            filter = new IntentFilter("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the player controls.

        refreshPlayerUi();
    }


    @Override
    protected void onStop()
    {
        // An expandable playlist is saved on every stop unless the manager is already saving.
        super.onStop();

        if (playlistExpandable && !Audio427216_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task is cancelled before unbinding, because its background loop uses the cache
        // service.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // The player connection is unbound only after onServiceConnected has run. Both flags
            // are reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (serviceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that later calls look them up again. A null seekBar also
        // ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    @Override
    protected void onToolbarSwatchReady(int tintColor, int darkColor)
    {
        // A tint of -1 means no swatch color was found, so the controls' background is left as it
        // was. applyToolbarColors with -1 falls back to the theme colors.
        if (tintColor != -1)
        {
            toolbarColor = tintColor;

            LinearLayout controlsLayout;
            controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(darkColor);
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


    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored. Any other tap plays the row through playTrack.
        if (index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each item's id is the row index and its group encodes the action, read back in
        // onContextItemSelected. Items are added only for a valid index. The track-info entry
        // needs a non-null item, and the ringtone entry needs telephony.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);

            menu.add(15, index, 0, R.string.audio_context_menu_play);
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);

            // The cache entries appear only for tracks that can be downloaded.
            if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }


    private static String getAnalyticsEventName()
    {
        // This returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    private String getSoundTypeName(int type)
    {
        // Maps RingtoneManager.TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their labels and
        // throws IllegalArgumentException for any other value. Callers pass only these three
        // types.
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }


    // =========================================================================

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called once the bind completes. The service is taken from the binder, the UI is
        // refreshed, and playlists are reconciled: when the service already holds this non-empty
        // playlist, the activity adopts the service's instance so both share one object, and when
        // the service holds none or an empty one, the activity's list is pushed to it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            service = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Attempt to update the player's UI elements.

            refreshPlayerUi();
            isDebugEnabled();

            // A paused service on this playlist starts the blinking time label, as if a Paused
            // broadcast had arrived.
            if ((service != null) && playlistSelected() && (service.getState() == AudioService.PlaybackState.Paused))
                startTitleBlink();

            // Make sure the service and this activity share the same playlist.

            if ((playlist != null) && (service != null))
            {
                Playlist servicePlaylist = service.getPlaylist();

                // When the service holds a different non-empty playlist, neither list is changed
                // here.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        service.retryCount = 0;
                        // isAutoPlayOnLoad is constant false, so auto-resume is always turned off
                        // in this path.
                        service.setAutoResume(isAutoPlayOnLoad());
                        isAutoPlayOnLoad();

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoResume(isAutoPlayOnLoad());
                }

                isAutoPlayOnLoad();

                // An AutoPlayTrack index from the launching intent takes priority over
                // autoPlayFirst. Both are cleared once used, so playback is not restarted on a
                // later reconnect.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. service keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service switches to the file named "audio_cache.dat", then merges in and
            // deletes this activity's own cache file. After that, CacheSyncTask is started, and
            // its activity field must be set before execute.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio427216_cache.dat");
            isAutoPlayOnLoad();

            // Brings the tracks' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio427216.this;
            cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is set to null only in onStop.
            cacheBound = false;
            cacheObserver = null;
            isAutoPlayOnLoad();
        }
    };


    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        // The pending pair is stored before the dialog opens. A positive answer opens the system
        // write-settings screen for this package, and onActivityResult resumes the flow from the
        // pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);

        showChoiceDialog(message, new
        DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, or the settings screen
                        // would show another app's switch.
                        intent.setData(Uri.parse("package:com.aldaria.lapoenya"));
                        startActivityForResult(intent, REQ_REQUEST_WRITE_SETTINGS);
                        break;

                    // Cancel, any other button and dismissing the dialog all clear the pending
                    // pair, so nothing resumes later.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }

        ,new
        DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }


    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        // OFF shows the plain repeat icon in the dimmer indicator color, ONE_TRACK shows the
        // repeat-one icon, and ALL_TRACKS shows the plain icon, both of the latter in the full
        // icon color. The tint at the end applies SRC_IN with colorId.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int colorId;

            switch (repeat)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = iconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = iconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }


    private void updateShuffleIndicator(Playlist.PlaylistMode shuffle)
    {
        // SEQUENTIAL resets the icon and uses the dim color, while SHUFFLE only changes the tint
        // to the full icon color and keeps the current drawable.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int colorId;

            switch (shuffle)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = indicatorColor;
                    break;

                case SHUFFLE:
                    colorId = iconColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }


    private void updateModeIndicators()
    {
        // Both indicators are drawn from the modes stored in preferences, not from the playlist
        // objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the manager to load the JSON file if it is younger than maxAgeMilliseconds. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
        // and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.LOAD",
                                   null, this, Audio427216_PlaylistManager.class);

        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427216_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    private void expandPlaylist()
    {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio427216_PlaylistManager.class);

        // An empty playlist with this list's key and current modes is handed to the manager
        // through the static setCurrentPlaylist, together with the four resource ids. The manager
        // saves the result after expanding it. The spinner stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio427216/playlist_856600_679314_427216";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio427216_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio427216_track_files);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio427216_track_titles);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio427216_track_descriptions);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio427216_track_types);
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427216_playlist.json");
        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }


    private void savePlaylist()
    {
        Intent intent = new Intent("com.aldaria.lapoenya.Audio427216.PlaylistManager.action.SAVE",
                                   null, this, Audio427216_PlaylistManager.class);

        intent.putExtra("com.aldaria.lapoenya.PlaylistManager.extra.FILENAME", "Audio427216_playlist.json");

        // The playlist reaches the manager through the static setCurrentPlaylist, not through the
        // intent, so it has to be set before the service runs.
        Audio427216_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    private void refreshList()
    {
        // The adapter is created on the first call, with this activity as context, click listener
        // and context-menu listener. Later calls only swap the playlist. The scroll position saved
        // by saveListPosition is then restored.
        if (trackList == null)
            return;


        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter
            (
                this, this, this, playlist, R.layout.audio_list_row_audio427216
            ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }


        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleIndex);
        }

        // Autoplay waits until both the playlist and the service are present. When service is
        // null, autoPlayTrack is kept for onServiceConnected.
        if ((playlist != null) && (service != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsSame = playlist.isSamePlaylist(service.getPlaylist());

                // The requested track starts only when the service is stopped, or is paused on a
                // different playlist, so a paused track of this list is not replaced.
                // autoPlayTrack is cleared either way.
                if (service.isStopped() || (service.isPaused() && !playlistIsSame))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request the method returns here. autoPlayFirst is already
                // false in that case.
                if (!autoPlayFirst)
                    return;

                boolean playlistIsSame = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() || (service.isPaused() && !playlistIsSame))
                   playTrack(0);
            }

            autoPlayFirst = false;
        }
    }


    private boolean playlistSelected()
    {
        // This is true only when the service is bound and holds the same playlist as the activity.
        // Most controls and every service broadcast depend on it.
        return (service != null) && (playlist != null) && playlist.isSamePlaylist(service.getPlaylist());
    }


    private void playTrack(int index)
    {
        // The local cursor moves even when the service is missing. Playback needs both an adapter
        // row and a bound service.
        if (playlist != null)
            playlist.setCurrentIndex(index);


        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if ((audioItem != null) && (service != null))
        {
            // Attach the updated playlist to the service, so the service
            // can advance through tracks independently.

            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoResume(false);


            // Start the service with a play request for the specified index.

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

            intent.putExtra("com.aldaria.lapoenya.extra.TRACK_INDEX", index);
            startService(intent);


            // trackTitleView is cleared so that refreshPlayerUi sees no title view and writes the
            // new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }


    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on each call, since onStop drops it. Without a seek bar
        // nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if ((service != null) && playlistSelected())
        {
            // Update the seekbar indicator.

            seekBar.setEnabled(true);

            if (service.isPrepared())
            {
                seekBar.setMax(service.getDuration());

                // The title is replaced only when no title view is cached, no status exists, or
                // the status is the "no track" text, so an error message shown earlier survives a
                // refresh.
                if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(service.getNowPlayingText());
                    }

                int position = service.getPosition();
                String text;

                // A position of -1 means unknown and shows 0:00 at position 0. The duration
                // handles -1 in the same way.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTimeText(text);
                int duration = service.getDuration();

                if (duration != -1)
                    text = TimeFormatter.format(duration);
                else
                    text = "0:00";

                setTotalTimeText(text);

                // While playing, progressUpdater is posted and then reposts itself each second
                // until playback stops or the seek bar is dropped.
                if (service.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);

            // The listener seeks only on user drags and only while this playlist is selected. The
            // time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && (service != null))
                    {
                        if (playlistSelected())
                            service.seekTo(progress);

                        setCurrentTimeText(formatTime(progress));
                    }
                }


                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }


                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });


            // Update the play and pause button based on the state of the media player.

            updatePlayPauseButtons(service.isPlaying());
        }
        else
        {
            // When the service is not on this playlist, the bar shows the idle state: disabled
            // seek bar, 0:00 labels, the "no track" title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter;
            adapter = trackList.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Update the visibility of the player buttons.

        boolean playState = isPlaying && playlistSelected();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playState)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playState)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    private void setTrackTitle(String statusText)
    {
        // statusText is kept even when the view is missing, because onSaveInstanceState and the
        // "no track" comparisons read it.
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }


    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }


    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }


    private void resetSeekBar()
    {
        // Only the seek bar and the current time are reset. The total time label keeps its value.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }


    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }


    private SharedPreferences getPrefs()
    {
        // Modes live in a named preferences file shared by name, while the list position uses
        // getPreferences, which is private to this activity.
        return getSharedPreferences("com.aldaria.lapoenya.AudioActivity", Context.MODE_PRIVATE);
    }


    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode;
        SharedPreferences prefs = getPrefs();

        // Enum valueOf never returns null and throws IllegalArgumentException for an unknown
        // stored name. The playlist, then the service, then SEQUENTIAL are used only when prefs is
        // null.
        if (prefs != null)
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                        Playlist.PlaylistMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;


        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (service != null)
                return service.getPlaylistMode();

            shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return shuffleMode;
    }


    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();

        // This works like getShuffleMode, with OFF as the default stored value and the last
        // fallback.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;


        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (service != null)
                return service.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }


    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, and -1 (no row fully visible, as in an empty
            // list) is stored as 0. The player state and current index are saved with it, and
            // commit writes them synchronously.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);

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


    private boolean isCachedFileAvailable(String fileName)
    {
        // The field is read once into a local, so the null check and the path lookup use the same
        // instance. CacheSyncTask calls this from its background thread.
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
               && new File(service.getCachedPath(fileName)).exists();
    }


    boolean isDifferentHtml(String rawHtml)
    {
        // A null uri gives false. Otherwise it is true unless the uri equals the stored
        // lastInfoHtml.
        return (rawHtml != null) && !rawHtml.equals(lastInfoHtml);
    }


    private void startRefreshSpinner()
    {
        boolean notReady;

        // Expanding the refresh item's action view shows the spinner.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            notReady = false;
        }
        else
            notReady = true;

        // Remember to start the spinner once the menu item exists.
        refreshSpinning = notReady;
    }


    private void stopRefreshSpinner()
    {
        // refreshSpinning is cleared even without a menu item, so a later onCreateOptionsMenu does
        // not restart the spinner.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshSpinning = false;
    }


    private void startTitleBlink()
    {
        // BlinkController runs the toggling Runnable declared with the fields.
        if (titleBlinker != null)
            titleBlinker.start();
    }


    private void stopTitleBlink()
    {
        // After stopping, the time label is forced visible so that it is not left hidden halfway
        // through a blink.
        if ((titleBlinker != null) && (currentTimeText != null))
        {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, and its which argument tells them apart.
        // Dismissing the dialog goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener).create().show();
    }


    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so quick mode toggles replace its text instead of queuing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastString)
    {
        // Apply the playlist mode change to the current playlist.
        if (playlist != null)
        {
            // The local playlist is shuffled when shuffle is turned on. Turning it off only
            // changes the mode field.
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }


        Playlist servicePlaylist = null;

        if (service != null)
            servicePlaylist = service.getPlaylist();

        // Also update the playlist attached to the service, reshuffling it
        // unless it is already in the same order as the current playlist.

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service's list is reshuffled unless it already has the same order as the
                // local one. With no local playlist it is always reshuffled.
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);


        // Store the new shuffle mode so it can be retrieved when the controller
        // is restored later.

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }


        if ((toastString != null) && (toastString.length() > 0))
            showToast(toastString);
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        // Apply the repeat mode change to the current playlist.

        if (service != null)
            service.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);


        // Store the new repeat mode so it can be retrieved when the controller
        // is restored later.

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }


        if ((toastString != null) && (toastString.length() > 0))
            showToast(toastString);
    }


    private void setRingtoneWithPermission(int code, int ringtoneType)
    {
        // code 1, 2 or 3 selects ringtone, notification or alarm, and ringtoneType carries the
        // track index. The storage permission is checked first, and when it is missing the request
        // uses the code as its request code.
        pendingRequestCode = code;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a dialog explains it first. The request then
            // uses pendingRequestCode, and onRequestPermissionsResult finishes the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showChoiceDialog(message, new
                DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427216.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }

                ,new
                DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (code)
            {
                case 1:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // With the permission already granted the work is done at once, so the pending pair is
            // cleared here.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }


    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        // index is the row and ringtoneType a RingtoneManager type. External storage must be
        // mounted, live streams are refused, and the ringtone type is refused on devices without
        // telephony. Otherwise SetRingtoneService receives the item, the folder and the type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String soundType = getSoundTypeName(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.aldaria.lapoenya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String soundType = getSoundTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType),
                           Toast.LENGTH_LONG).show();
        }
    }


    private boolean canWriteSettings()
    {
        // From Android 6.0 (M) writing system settings needs a per-app grant. Earlier versions
        // grant it with installation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }


    private boolean hasTelephony()
    {
        // Assume there is telephony if we cannot get the manager.

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE means no phone radio. A missing manager is treated as telephony present.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    // Fills the track info fields from the stream's Shoutcast status.
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;

        // The identity test against ShoutcastInfo.empty() picks the title-only path. For example,
        // a stream titled "Radio" playing "Tune" gets the title "Radio", two line breaks, then
        // "Tune", and any nonzero status shows "online".
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                             ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                             : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(info.currentListeners),
                                      Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                                      Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                                      Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                                      Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so that onPrepareDialog hides those sections for
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The handler was created with the activity, so the posted work runs on the main thread,
        // where dialogs may be changed. The progress dialog is removed before the info dialog is
        // filled and shown.
        hidePopupProgressDialog();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastInfo(item, info);
                    refreshPopupTrackDescription();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }


    // The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
    // pending track is saved.
    void hidePopupProgressDialog()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }


    // New info starts at the top of the info dialog.
    void refreshPopupTrackDescription()
    {
        trackInfoScrollY = 0;
    }


    // The info dialog of an earlier track is dropped, so showDialog builds it afresh.
    void showPopupProgressDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }


    // Makes the service use the given playlist, keeping the track it is on current.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((service != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // Comparisons are made against the playlist field, which callers have already set
                // to newPlaylist. When the service's list differs and is not the same playlist,
                // the method returns without handing newPlaylist to the service.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept if it points at the item being played. Otherwise
                    // the item is found in the new list by identity and then by uri. For example,
                    // a track at index 3 that moved to 5 sets index 5.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = service.getState();
            }

            service.setPlaylist(newPlaylist);
            service.retryCount = 0;
        }
    }


    String describeNowPlaying(AudioItem item)
    {
        // For example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A
        // remote item adds a space and its uri, an untitled item uses its uri alone, and the
        // result is wrapped in the listening_to string.
        String trackName = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                trackName = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName = trackName + " (";

                    if (hasAlbum)
                        trackName = trackName + album;

                    if (hasArtist)
                    {
                        if (hasAlbum)
                            trackName = trackName + ", " + artist;
                        else
                            trackName = trackName + artist;
                    }

                    if (hasYear)
                    {
                        if (hasAlbum || hasArtist)
                            trackName = trackName + ", " + year;
                        else
                            trackName = trackName + year;
                    }

                    trackName = trackName + ")";
                }

                if (item.isRemote())
                    trackName = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                trackName = item.uri;
            }
        }

        return getString(R.string.listening_to, trackName);
    }


    private void applyToolbarColors(int color)
    {
        // With -1 the icon color is taken from the toolbar theme's text color, and when no theme
        // is set the previous iconColor stays. The indicator color is the theme's secondary text
        // color derived from iconColor.
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                iconColor = color;
            }
        }
        else
            iconColor = color;

        indicatorColor = iconColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), iconColor);

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(iconColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(iconColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null)
            totalText.setTextColor(iconColor);
    }


    private static boolean isDebugEnabled()
    {
        return false;
    }


    private static boolean isStateTraceEnabled()
    {
        return true;
    }


    private static boolean isTextTraceEnabled()
    {
        return true;
    }


    /**
     * This returns false, so every setAutoResume(isAutoPlayOnLoad()) call passes false.
     */
    private static boolean isAutoPlayOnLoad()
    {
        return false;
    }


    /**
     * The dialog ids and GROUP_TRACK_INFO (6) must not collide with the context-menu groups 1–4
     * and 11–19, and REQ_REQUEST_WRITE_SETTINGS must differ from the permission request codes 1–3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int REQ_REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves it in
     * place.
     */
    AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Filled by the lookup callbacks and fillShoutcastInfo, read by onPrepareDialog, and kept
     * across recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending. hidePopupProgressDialog, the cancel listener and
     * onDestroy clear it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastInfoHtml;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retained;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be open. Both of its close listeners reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1;
    /**
     * -1 means no pending request. pendingRingtoneType holds a track index, not a RingtoneManager
     * type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so posted Runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no requested autoplay. The value is read from the launching intent.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // Each tick flips the time label between visible and invisible, and titleBlinkOn
                // records which state comes next.
                currentTimeText.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run copies the service position to the seek bar and label. It stops
            // rescheduling when playback stops, when service is null, or when onStop has dropped
            // the seek bar.
            if (service != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = service.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        // A position of -1 is passed to setProgress, which clamps it to the bar's
                        // minimum, and the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If the player is still playing, schedule a repeat for another second.

                    if (service.isPlaying())
                        seekBar.postDelayed(this, 1000L);

                    return;
                }

                isDebugEnabled();
            }
        }
    };


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone broadcasts are received, and neither one changes the UI.
            String action = intent.getAction();

            if (!"com.aldaria.lapoenya.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.aldaria.lapoenya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles loaded, not-loaded, expanded and error broadcasts. PLAYLIST_SAVED falls
            // through without action.
            String action = intent.getAction();
            boolean playlistLoaded = "com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_LOADED"
                                     .equals(action);
            boolean playlistIsActive = true;

            if ( playlistLoaded )
            {
                // Worked out before playlist is replaced: false when there is no service, or when
                // the service holds a different playlist. A service with no playlist counts as
                // active.
                if ((service == null)
                    || ((service.getPlaylist() != null) && !service.getPlaylist().isSamePlaylist(playlist)))
                    playlistIsActive = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist. The
                // repeat and shuffle modes read from preferences replace those stored with it.
                Playlist loadedPlaylist = Audio427216_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    // Attach the loaded playlist, keeping the last repeat and shuffle settings.

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Save the playlist again to update its modification time.

                    savePlaylist();

                    // Only an active service gets the new list again, and service is non-null
                    // whenever playlistIsActive is true.
                    if ( playlistIsActive )
                    {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }

                    isStateTraceEnabled();
                    refreshPlayerUi();
                    isDebugEnabled();

                    if ((service != null) && playlistSelected()
                        && (service.getState() == AudioService.PlaybackState.Paused))
                        startTitleBlink();

                    isAutoPlayOnLoad();
                }

                return;
            }

            if ("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No stored playlist was found, so expand it instead.

                expandPlaylist();
                return;
            }

            if ("com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Expansion follows the same steps as loading, except that it does not save again
                // and it stops the spinner whether or not a playlist arrived.
                if ((service == null)
                    || ((service.getPlaylist() != null) && !service.getPlaylist().isSamePlaylist(playlist)))
                    playlistIsActive = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio427216_PlaylistManager.getCurrentPlaylist();

                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if ( playlistIsActive )
                    {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }

                    isAutoPlayOnLoad();
                }

                stopRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts reach the switch, and only ERROR_EXPANDING changes the UI.
            // valueOf throws for an unknown status name.
            if (!"com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.aldaria.lapoenya.Audio427216.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.aldaria.lapoenya.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Stop the refresh animation if expanding failed.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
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
            // Cache broadcasts received here change no state.
            isAutoPlayOnLoad();
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is on another playlist, so events for
            // other lists leave this screen alone.
            if (!playlistSelected())
                return;


            if ("com.aldaria.lapoenya.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.aldaria.lapoenya.extra.STATE");
                intent.getIntExtra("com.aldaria.lapoenya.extra.PLAYER_TYPE", 0);

                // Preparing shows the pause button and resets progress, Stopped resets the bar and
                // blanks any real title, Playing refreshes everything, and Paused starts the
                // blinking label. The rows are redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        isStateTraceEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter;
                adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.aldaria.lapoenya.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position is applied only while the seek bar is attached.
                    int seekPosition = intent.getIntExtra("com.aldaria.lapoenya.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }

                isDebugEnabled();
            }
            else if ("com.aldaria.lapoenya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTextTraceEnabled();

                String nowPlaying = intent.getStringExtra("com.aldaria.lapoenya.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". If the service is stopped while a real title is
                // showing, the title is blanked instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((service != null) && (service.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            }
            else if (!"com.aldaria.lapoenya.broadcast.TRACK_CHANGED".equals(action)
                     && "com.aldaria.lapoenya.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast shows its message in the title line. TRACK_CHANGED is
                // received but changes nothing.
                String errorMessage = intent.getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. The background loop takes the activity's service and cache
         * service once, at its start, and reads its playlist directly.
         */
        Audio427216 activity;

        /**
         * The reconciliation runs off the main thread. Pinned entries are unpinned when caching is
         * off or the file is gone, downloaded entries are pinned or reset to NONE, and queued ones
         * are re-enqueued when auto-download is on. Stale PLAYING or STREAMING marks become
         * STOPPED, and the current track gets its live state.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService service = activity.service;
            boolean changed = false;

            if ((currentPlaylist != null) && (cacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (service != null)
                {
                    boolean currentIsPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and the currentIsPlaylist checks below keep it from matching any row.
                    AudioItem currentItem = currentIsPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    changed = false;

                    for (int trackIndex = 0; (trackIndex < size) && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean matchesCurrent = audioItem.isSameAs(currentItem);

                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        cacheService.setItemPinned(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (downloadEnabled && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        cacheService.enqueueDownload(audioItem.uri);
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                         && (!currentIsPlaylist || !matchesCurrent))
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (currentIsPlaylist && matchesCurrent)
                            {
                                CacheItem.CacheState newState;

                                // A playing service marks the row STREAMING or PLAYING, a paused
                                // one marks it PAUSED, and a stopped service leaves the row's
                                // state as it was.
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!service.isPaused())
                                        continue;

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only the pin and downloaded rules are applied.
                    // Every entry that reaches the end counts as changed.
                    int size = activity.playlist.size();

                    changed = false;

                    for (int trackIndex = 0; (trackIndex < size) && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    cacheService.setItemPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        cacheService.setItemPinned(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            // The flag is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread and redraws the list only when something changed, the task
            // was not cancelled and the list still exists.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
