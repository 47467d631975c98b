/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * driven by intents whose action names and extras are the constants below. Each job records its
 * progress as a status held both in a field and in private SharedPreferences, so the static query
 * methods can report it from any component. Results and failures go out as local broadcasts
 * carrying the status, the filename or the playlist id. A successful load or expand replaces the
 * static current playlist, which a later expand or save then works from, so a playlist must be
 * loaded or set before either runs. Cancel requests bypass the queue in onStartCommand and flag
 * the active loader or expander, which the worker checks once its load or build returns.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427219_PlaylistManager extends IntentService
{
  static final String ACTION_PREFIX =
    "com.aldaria.lapoenya.Audio427219.PlaylistManager.";
  static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String ACTION_CANCEL =    ACTION_PREFIX + "action.CANCEL";
  static final String ACTION_LOAD =      ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND =    ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE =      ACTION_PREFIX + "action.SAVE";
  static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  static final String PLAYLIST_EXPANDED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  static final String PLAYLIST_NOT_LOADED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_SAVED =   BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  static final String ERROR =            BROADCAST_ACTION_PREFIX + "ERROR";
  static final String EXTRA_PREFIX = "com.aldaria.lapoenya.PlaylistManager.extra.";
  static final String EXTRA_FILENAME =   EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS =     EXTRA_PREFIX + "STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static private final String PREFERENCE_KEY =
    "com.aldaria.lapoenya.Audio427219.PlaylistManager";
  static private final String STATUS_KEY = "STATUS";
  /**
   * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0,
   * which turns the age check off.
   */
  static private final long DEFAULT_MAX_AGE_MILLISECS =
    24 /*hours*/ * DateUtils.HOUR_IN_MILLIS; // 1 day
  /**
   * Shared by every instance and by callers of the static accessors; it is the base for expand and
   * the source for save.
   */
  static private Playlist currentPlaylist = null;

  /**
   * Holds the file job in progress, a load or a save; volatile because onStartCommand and
   * onDestroy on the main thread mark it cancelled while the worker thread uses it.
   */
  private volatile Playlist.PlaylistFile loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent and never cleared in this class, so it stays true for the rest of
   * this instance's life.
   */
  private volatile boolean cancelled = false; // if user has cancelled.
  /**
   * Mirrors the persisted status for this instance; the broadcasts read it from here rather than
   * from preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio427219_PlaylistManager()
  {
    super("Audio427219_PlaylistManager");
  }

  /**
   * Uses a max age of 0, so loadPlaylist accepts the file however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent result =
      new Intent(Audio427219_PlaylistManager.ACTION_LOAD, null,
                 context, Audio427219_PlaylistManager.class);
    result.putExtra(Audio427219_PlaylistManager.EXTRA_FILENAME, filename);
    result.putExtra(Audio427219_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return result;
  }

  /**
   * Sends the status currently in the field, so callers must set the failure status first;
   * filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String id)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);

    if (id != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, id);

    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so it reflects the last setStatus of any instance even after the
   * service has stopped; with no stored value it is UNKNOWN. valueOf throws on a string that is
   * not a constant name, but setStatus only ever writes name().
   */
  static PlaylistStatus getStatus(ContextWrapper ref)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ref.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(STATUS_KEY))
    {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
        PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  static boolean isExpanding(ContextWrapper ref) {
    return getStatus(ref) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ref)
  {
    PlaylistStatus status = getStatus(ref);

    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ref)
  {
    PlaylistStatus status = getStatus(ref);

    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null if the file is missing, unreadable, too old, cancelled or in error. For a cancel
   * reported by open, the status is left as the caller set it (LOADING).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;

    loader = new Playlist.PlaylistFile();
    if (loader != null)
    {
      try
      {
        // Taken before reading, so the time spent loading does not add to the file's age.
        long nowMillis = System.currentTimeMillis();

        loader.load(this, filename);
        // A failure only sets the status here; the check below then skips building, and the null
        // result makes the caller send the not-loaded broadcast.
        if (loader.isFailed())
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!loader.isCancelled() &&
            !loader.isFailed())
        {
					boolean tooOld = false;
					long ageMillis = nowMillis - loader.timestamp;

					// A max age of zero or less disables the check. With the one-day default of
					// 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000 and is stale;
					// a timestamp in the future gives a negative age and is stale too.
					if (maxAgeMillis > 0)
					{
						if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
							tooOld = true;
					}

					if (!tooOld)
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for a
        // missing file to report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }

    return result;
  } // end loadPlaylist

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the file job is left running; otherwise a loader still reading or
    // writing is marked cancelled, the same flag onStartCommand sets.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) &&
          (loader.isReading() || loader.isWriting()))
      {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }

    // Only an expansion that is running or pending is cancelled; a finished one is left as it is.
    if (expander != null)
    {
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        Playlist playlist;
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day are treated as stale.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);

        if ((filename != null) && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation wins over the result: a cancel flag on the service, on the loader, or on
          // an expander left from an earlier expand reports CANCELLED_LOADING even if a playlist
          // was built.
          if (cancelled ||
              ((loader != null) && loader.isCancelled()) // Cancelled loading already.
              || ((expander != null) && expander.isCancelled()) // expansion cancelled already.
              )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null)
          {
            // Carries the status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING, so
            // receivers can tell why nothing was loaded.
            Intent i = new Intent();
            i.setAction(PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
          else // Playlist loaded.
          {
						if (playlist != null)
						{
	            Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the shared playlist; the status is
							// already FRESH from loadPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
	           }
          }
        }
        else
        {
          // A null or empty filename fails at once without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion starts from the shared playlist, so a load or setCurrentPlaylist must have run
        // first; otherwise ERROR_EXPANDING is broadcast with no id.
        Playlist basePlaylist = currentPlaylist;

        if (basePlaylist != null)
        {
          String id = basePlaylist.id;
          // The four ids name string arrays that are passed together to addTracks; a missing extra
          // gives 0.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving is skipped only for an empty filename; a null filename still reaches
          // savePlaylist when the flag is set, which then reports ERROR_SAVING.
          boolean save = ("".equals(filename) ? false :
				  	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // A cancel that arrived before this point stops the job before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] tracktypes = resources.getStringArray(trackTypesId);

                // The built playlist keeps the base playlist's id, name and these metadata fields;
                // only the tracks come from resources.
                expander.description = basePlaylist.description;
                expander.author = basePlaylist.author;
                expander.category = basePlaylist.category;
                expander.version = basePlaylist.version;
                playlist = expander.addTracks(files, titles, descriptions, tracktypes).build();
              }
            }

          }

          // Cancellation is checked only after build returns and takes precedence over a built
          // playlist.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else
          {
            if (playlist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the shared playlist makes later saves and expands work from the expanded
              // one.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);

              // Saving after the broadcast moves the status on to SAVING, then SAVED or
              // ERROR_SAVING, so EXPANDED is not the final status in that case.
              if (save)
                savePlaylist(playlist, filename);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, id);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } // end Action expand.
      else if (ACTION_SAVE.equals(action))
      {
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saves whatever playlist is shared at this moment; if there is none, savePlaylist
          // reports ERROR_SAVING.
          savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID)
  {
    // Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
    // takes effect while the worker is still busy with an earlier job.
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued by super and later reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startID);
  }

  private void savePlaylist(Playlist list, String filename)
  {
    // Starts as an error and is cleared only once both a playlist and a non-empty filename are
    // present; an IOException sets it again.
    boolean error = true;

    if (list != null)
    {
      if ((filename != null) &&  !"".equals(filename))
      {
    setStatus(PlaylistStatus.SAVING);
        error = false;
        // Reuses the loader field, so a cancel or onDestroy reaches this save through the same
        // field as a load.
        loader = new Playlist.PlaylistFile(list);
        if (loader != null)
        {
          try
          {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

          // Tells UI.
        Intent intent = new Intent();
        // Sent only after save returns without an IOException, so receivers see it only for a
        // completed write.
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }
    catch (IOException e)
    {
      e.printStackTrace();
      error = true;
      }
        }
      }
     }
      if (error)
      {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
     }
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated first so a broadcast built right after this call carries the new
    // status.
    status = newStatus;

    SharedPreferences prefs =
      getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
          editor.putString(STATUS_KEY, newStatus.name());
        // commit writes before returning, so getStatus called after a broadcast returns the same
        // status the broadcast carried.
        editor.commit();
      }
    }
  }

} // end class Audio427219_PlaylistManager
