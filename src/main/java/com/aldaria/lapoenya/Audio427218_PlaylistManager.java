/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reports each outcome
 * through local broadcasts, and keeps the last status in a private SharedPreferences entry that
 * the static helpers read from other components. onHandleIntent chooses the work by action. LOAD
 * reads a file through PlaylistFile and checks its age. EXPAND rebuilds the current playlist with
 * tracks from four string-array resources and can then save it. SAVE writes the current playlist.
 * The loaded or expanded playlist is held in a static field shared across service instances, and
 * CANCEL is acted on in onStartCommand on the main thread through volatile fields that the worker
 * thread checks.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427218_PlaylistManager extends IntentService {
  

  /**
   * Shared by the action names and the broadcast names, and exposed by getActionPrefix; extra keys
   * use their own prefix instead.
   */
  static private final String PREFIX = "com.aldaria.lapoenya.Audio427218.PlaylistManager.";
  static private final String ACTION_LOAD = PREFIX + "action.LOAD";
  static private final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  static private final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  static private final String ACTION_SAVE = PREFIX + "action.SAVE";
  
  static private final String EXTRA_PREFIX = "com.aldaria.lapoenya.PlaylistManager.extra.";
  static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  /**
   * SharedPreferences file holding the last status, so the status outlives this service instance
   * and getStatus can read it from any ContextWrapper.
   */
  static private final String STATUS_DATAFILE_NAME = "com.aldaria.lapoenya.Audio427218.PlaylistManager";
  static private final String PREF_STATUS = "STATUS";
  
  static private final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";  
  
  /**
   * Static, so a playlist set by LOAD, EXPAND or setCurrentPlaylist stays available to later
   * EXPAND and SAVE intents after an IntentService instance stops.
   */
  static private Playlist currentPlaylist;
  /**
   * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast report it,
   * so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private LocalBroadcastManager broadcastManager;
  
  public Audio427218_PlaylistManager() {
    super("Audio427218_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
   * timestamp; without this extra, onHandleIntent would use one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio427218_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }   
  
  /**
   * Returns null when the read is cancelled, fails, is stale, is missing or throws, with the
   * status set to say which; on cancellation it leaves the status alone and the caller sets it.
   * Example: with a one-day limit (86400000 ms), a file stamped 25 hours ago has an age of
   * 90000000 ms, so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before the read, so the age is measured from the start of loading; a timestamp
        // later than this gives a negative age, which also counts as stale.
        long time = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          long age = time - playlistFile.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }        
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored. The stored string is always written by setStatus
   * from name(), so valueOf maps it back to the same constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_DATAFILE_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static public String getActionPrefix() {
    return PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast. A
   * successful save ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * Updates the field and the stored value together. commit writes synchronously, so getStatus in
   * other components sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(STATUS_DATAFILE_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }  
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * isLoading and isSaving below both also return true during EXPANDING, so callers treat an
   * expansion as both loading and saving.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager; the service lifecycle calls onCreate before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // An in-flight read or write is marked cancelled, except while SAVING, so that a save already
    // under way is not interrupted; the builder is cancelled only if it is running or pending.
    if (status != PlaylistStatus.SAVING && playlistFile != null) {
      if (playlistFile.isReading() || playlistFile.isWriting()) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }          
    }
    if (playlistBuilder != null) {
      if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
        playlistBuilder.cancel();
      }          
    }
    super.onDestroy();
  }
 
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so it is reported as CANCELLED_LOADING even
          // if a playlist came back.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before sending, so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);          
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // The four resource ids default to 0 when absent, so a caller must supply all of them as
        // string-array resources.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);          
          Playlist expandedPlaylist;
          // Checked once, before any resources are read; a cancel that arrives later is caught
          // through the builder's own cancelled state.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);                      
            return;
          }
          else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (playlistBuilder != null) {
                  String[] files, titles, descriptions, trackTypes;
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  trackTypes = resources.getStringArray(trackTypesResId);
                  // Only the metadata comes from the current playlist; the tracks come from the
                  // four arrays, which addTracks takes together.
                  playlistBuilder.author = playlist.author;
                  playlistBuilder.description = playlist.description;
                  playlistBuilder.artwork = playlist.artwork;
                  expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else {
                  expandedPlaylist = null;
                }            
              }
              else {
                expandedPlaylist = null;
              }          
            }
            else {
              expandedPlaylist = null;
            }
          }
          
          // Cancelling the builder takes precedence over any playlist it may still have built.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);                    
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast for the same reason as in LOAD; the optional save
              // below uses expandedPlaylist directly.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);            
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again; a null current playlist or a null or empty filename ends
        // in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches the work already
   * running on the worker thread. It raises the flag, marks any file read or write cancelled,
   * cancels the builder and stops the service, which leads to onDestroy. The intent still goes to
   * super, so it is also queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;          
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
