package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.aldaria.lapoenya.Playlist.PlaylistBuilder;
import com.aldaria.lapoenya.Playlist.PlaylistFile;
import com.aldaria.lapoenya.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * an IntentService running on a background thread
 * to build/expand, load or save Playlists.
 */
public class Audio427223_PlaylistManager extends IntentService
{
   //---------------------------------------------------
   // broadcasting app events
   //---------------------------------------------------
   private static String prefix = "com.aldaria.lapoenya.Audio427223.PlaylistManager.";

   /**
    * All events go out through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
    * register with the local manager, not the system one.
    */
   public static final String EVENT_LOADED  = prefix + "broadcast.PLAYLIST_LOADED";
   public static final String EVENT_SAVED   = prefix + "broadcast.PLAYLIST_SAVED";
   public static final String EVENT_EXPANDED= prefix + "broadcast.PLAYLIST_EXPANDED";
   public static final String EVENT_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String EVENT_ERROR   = prefix + "broadcast.ERROR";

   //---------------------------------------------------
   // receiving command intents
   //---------------------------------------------------
   private static final String ACTION_LOAD   = prefix + "action.LOAD";
   /**
    * These actions are private, so only this class can name them; loadIntent builds LOAD intents
    * for outside callers.
    */
   private static final String ACTION_EXPAND = prefix + "action.EXPAND";
   private static final String ACTION_SAVE   = prefix + "action.SAVE";
   private static final String ACTION_CANCEL = prefix + "action.CANCEL";

   //---------------------------------------------------
   // extras shared by all actions
   //---------------------------------------------------
   public static final String EXTRA_STATUS  = "com.aldaria.lapoenya.PlaylistManager.extra.STATUS";
   /**
    * On LOAD a null or empty name is an error; on EXPAND an empty name turns saving off; on SAVE a
    * null or empty name gives ERROR_SAVING.
    */
   public static final String EXTRA_FILENAME= "com.aldaria.lapoenya.PlaylistManager.extra.FILENAME";

   //---------------------------------------------------
   // Load extras
   //---------------------------------------------------
   public static final String EXTRA_MAX_AGE_MILLISECS  = "com.aldaria.lapoenya.PlaylistManager.extra.MAX_AGE_MILLISECS";

   //---------------------------------------------------
   // Expand extras
   //---------------------------------------------------
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldaria.lapoenya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * These must be string-array resource IDs; a missing extra reads as 0, which is not a valid
    * resource ID for getStringArray.
    */
   public static final String EXTRA_FILES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldaria.lapoenya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   //---------------------------------------------------
   // Loaded, Saved, Expanded extras
   //---------------------------------------------------
   public static final String EXTRA_PLAYLIST_ID = "com.aldaria.lapoenya.PlaylistManager.extra.PLAYLIST_ID";

   private LocalBroadcastManager broadcastManager;
   
   // holds onto these objects while we are being destroyed so
   // we can cancel their processing
   private volatile PlaylistFile playlistFile;
   private volatile PlaylistBuilder playlistBuilder;
   /**
    * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it is
    * never reset, so it holds for the rest of this instance's life.
    */
   volatile private boolean cancelled;
   
   /**
    * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, EXPAND
    * and SAVE read it.
    */
   private static Playlist currentPlaylist;

 
   public Audio427223_PlaylistManager() {
       super("Audio427223_PlaylistManager");
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      
      // to send broadcasts
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   //----------------------------------------------------------------
   // cancel the file and builder that are still working,
   // unless the file is being saved
   //----------------------------------------------------------------
   @Override
   public void onDestroy() {
      // don't cancel a playlist in the process of saving
      if (status != PlaylistStatus.SAVING) {
         // Only a read or write still in progress is flagged; a finished file is left as it is.
         if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
            playlistFile.state = FileState.CANCELLED;
      }
      
      if (playlistBuilder != null && (playlistBuilder.isPending()|| playlistBuilder.isRunning()))
         playlistBuilder.cancel();
      
      // super.onDestroy() quits the worker looper, so intents still queued are dropped.
      super.onDestroy();
   }

   /**
    * Builds an intent that loads the given playlist file
    * @param context
    * @param playlistFilename
    * @return
    */
   static Intent loadIntent(Context context, String playlistFilename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427223_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
      // A max age of 0 turns the staleness check off; without this extra onHandleIntent would use
      // one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }
   
   /**
    * creates a PlaylistFile for the given playlist file name
    * and reads its Playlist
    * @param fileName
    * @param maxMillisecs  if > 0 and file is older than this, file considered 'stale'
    * @return the given file's Playlist
    */
   private Playlist loadPlaylistFile(String fileName, long maxMillisecs) {
      Playlist playlist = null;
      playlistFile = new PlaylistFile();
      if (playlistFile != null) {
         try {
            // Time is taken before reading, so the read's own duration is not counted in the
            // file's age.
            final long now = System.currentTimeMillis();
            // After the read, a cancelled file returns null with status still LOADING, as the
            // caller set it, and a failed one with ERROR_LOADING.
            playlistFile.load(this, fileName);
            if (playlistFile.isFailed()) {
               pubStatus(PlaylistStatus.ERROR_LOADING);
            }
            // return null
            if (playlistFile.isCancelled() || playlistFile.isFailed())
               return null;
            // see if file is too old
            long age = now - playlistFile.timestamp;
            // Stale when older than the limit or stamped in the future: limit 1 000 ms, timestamp
            // 1 500 ms before now gives age 1 500, stale, and no playlist is built.
            if (maxMillisecs > 0 && (age < 0 || age > maxMillisecs))
               pubStatus(PlaylistStatus.STALE);
            else {
               playlist = playlistFile.toPlaylist(this);
               pubStatus(PlaylistStatus.FRESH);
               // AudioService hears of the playlist on the worker thread, before EVENT_LOADED is
               // broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException fnf)             {  pubStatus(PlaylistStatus.NOT_FOUND);     }
         catch (IOException und)                        {  
            // Reached for I/O errors other than FileNotFoundException, which the earlier catch
            // reports as NOT_FOUND.
            und.printStackTrace();
            pubStatus(PlaylistStatus.ERROR_LOADING);    
         }
      }
      return playlist;
   }


   /**
    * @return the PlaylistStatus stored in SharedPreferences
    */
   static PlaylistStatus getStatus(ContextWrapper ctx) {
      // UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant makes
      // valueOf throw IllegalArgumentException.
      PlaylistStatus val = PlaylistStatus.UNKNOWN;
      // Same preferences file and key as pubStatus; both must change together.
      final SharedPreferences sp = 
         ctx.getSharedPreferences("com.aldaria.lapoenya.Audio427223.PlaylistManager", 
                                  MODE_PRIVATE);
      if (sp != null) {
         if (sp.contains("STATUS"))
            val = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return val;
   }
   
   /**
    * @return com.aldaria.lapoenya.Audio427223.PlaylistManager.
    */
   public static String getPrefix() {  return prefix; }
   
   /**
    * @param ms    the playlist to hold as the current one
    */
   static void setCurrentPlaylist(Playlist ms) {  
      currentPlaylist = ms;
   }
   
   /**
    * save this playlist
    * and send broadcasts so others know what's happening
    * @param p
    * @param fileName
    */
   private void savePlaylist(Playlist p, String fileName) {
      // will be sent in broadcast if an error
      if (p != null && fileName != null && !"".equals(fileName)) {
         // SAVING is published first so onDestroy leaves the write running.
         pubStatus(PlaylistStatus.SAVING);
         playlistFile = new PlaylistFile(p);
         if (playlistFile == null)
            return;
         try {
            playlistFile.save(this, fileName);
            pubStatus(PlaylistStatus.SAVED);

            // and publish it!
            final Intent saveIntent = new Intent();
            saveIntent.setAction(EVENT_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(saveIntent);
            return;
         }
         catch (IOException e1) {
            e1.printStackTrace();
         }
      }
      // Reached for a null playlist, a null or empty name, or a failed write; status is set first
      // because broadcastError reads it.
      pubStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   //---------------------------------------------------
   // status
   //---------------------------------------------------
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * The field is set for quick reads in this process; commit() writes synchronously, so the
    * stored status is in place before any broadcast that follows.
    */
   private void pubStatus(PlaylistStatus status ) {
      // set local volatile field for quick access
      this.status = status;
      // and save in sPrefs
      final SharedPreferences sp = 
         getSharedPreferences("com.aldaria.lapoenya.Audio427223.PlaylistManager", MODE_PRIVATE);
      if (sp != null) {
         final SharedPreferences.Editor e = sp.edit();
         if (e != null) {
            e.putString("STATUS", status.name());
            e.commit();
         }
      }
   }
   
   //----------------------------------------------------------------
   // errors
   //----------------------------------------------------------------
   private void broadcastError(String fname, String confId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(EVENT_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Callers publish the status before calling, since it is read from the field here.
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (fname != null)
         errorIntent.putExtra(EXTRA_FILENAME, fname);
      if (confId != null)     errorIntent.putExtra(EXTRA_PLAYLIST_ID, confId);
      broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * @param ctx
    * @return true if the stored status is EXPANDING
    */
   static boolean isExpanding(ContextWrapper ctx) {  
      return getStatus(ctx) == PlaylistStatus.EXPANDING;  
   }
   /**
    * @param ctx
    * @return true if the stored status is LOADING or EXPANDING
    */
   static boolean isLoadingOrExpanding(ContextWrapper ctx) {             
      final PlaylistStatus s = getStatus(ctx);
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;   
   }
   
   static boolean isSavingOrExpanding(ContextWrapper ctx) {             
      final PlaylistStatus s = getStatus(ctx);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;   
   }
   
   static Playlist getCurrentPlaylist() {    return currentPlaylist;  }

   @Override
   protected void onHandleIntent(Intent intent) {
      Playlist p = null;
      if (intent == null)
         return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         // Published before validation so isLoadingOrExpanding reports true for the whole load.
         pubStatus(PlaylistStatus.LOADING);
         // get the filename and how long to wait before considering it stale
         final String fname = intent.getStringExtra(EXTRA_FILENAME);
         // 24*60*60*1000 = 86 400 000 ms, one day, used only when the extra is absent.
         long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
         if ((fname == null || "".equals(fname))) {
            pubStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fname, null);
            return;
         }
         // this can be cancelled
         p = loadPlaylistFile(fname, maxAgeMillisecs);
         // A cancel can arrive during the read; a builder left from an earlier EXPAND in this
         // instance is checked too.
         if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
                       ||  (playlistBuilder != null && playlistBuilder.isCancelled())) {
            pubStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fname, null);
            return;
         }
         // Null covers not found, stale, failed read and I/O error; EXTRA_STATUS tells receivers
         // which.
         if (p == null) {
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(EVENT_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fname);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
         }
         if (p != null) {
            final Intent okIntent = new Intent();
            okIntent.setAction(EVENT_LOADED);
            okIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load replaces the current playlist.
            currentPlaylist = p;
            okIntent.putExtra(EXTRA_FILENAME, fname);
            okIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(okIntent);
         }
      }
      else if (ACTION_EXPAND.equals(action)) {
         pubStatus(PlaylistStatus.EXPANDING);
         final Playlist sourcePlaylist = getCurrentPlaylist();
         // nothing loaded to expand
         if (sourcePlaylist == null) {
            pubStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         // Captured so error broadcasts carry the ID of the playlist being expanded.
         final String sourcePlaylistId = sourcePlaylist.id;
         // this can be cancelled
         p = null;
         // resource IDs
         int sFilesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int sTitlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int sDescrResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String fname = intent.getStringExtra(EXTRA_FILENAME);
         // An empty name turns saving off; a null name does not, and savePlaylist then reports
         // ERROR_SAVING.
         boolean saveIt = "".equals(fname) ? false 
                                           : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         if (cancelled) {
            pubStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
         }
         else if (sourcePlaylist != null) {
            final Resources r = getResources();
            if (r != null) {
               // Kept in the field so onDestroy and a CANCEL intent can stop the build.
               playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
               if (playlistBuilder == null)
                  return;
               
               // load the string arrays
               final String files[] = r.getStringArray(sFilesResId);
               final String titles[] = r.getStringArray(sTitlesResId);
               final String descrs[] = r.getStringArray(sDescrResId);
               final String types[] = r.getStringArray(trackTypesResId);
               // set some vars of builder
               playlistBuilder.description = sourcePlaylist.description;
               playlistBuilder.version = sourcePlaylist.version;
               playlistBuilder.author= sourcePlaylist.author;
               playlistBuilder.language=sourcePlaylist.language;
               // expand resources using the known
               // files, titles and descriptions 
               p = playlistBuilder.addTracks(files, titles, descrs, types).build();
            }
         }
         // can be cancelled
         if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            pubStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
         }
         // After EXPANDED, AudioService is told before the broadcast, and any save follows on this
         // same thread, moving status to SAVING, then SAVED or ERROR_SAVING.
         if (p != null) {
            pubStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(p);
            if (p != null) {
               // broadcast the expanded playlist
               final Intent okIntent = new Intent();
               okIntent.setAction(EVENT_EXPANDED);
               okIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The expanded playlist becomes current, so a later SAVE writes it.
               currentPlaylist = p;
               okIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
               broadcastManager.sendBroadcast(okIntent);
            }
            // save?
            if (saveIt)
               savePlaylist(p, fname);
            return;
         }
         pubStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, sourcePlaylistId);
      }
      else if(ACTION_SAVE.equals(action)) {
         // savePlaylist publishes SAVING again; a null current playlist ends in ERROR_SAVING.
         pubStatus(PlaylistStatus.SAVING);
         p = getCurrentPlaylist();
         final String fname = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(p, fname);
      }
   }
   
   /**
    * cancels loading and expanding when a CANCEL intent arrives
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // just flag that canceled
      if (intent != null && Audio427223_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
         // onStartCommand runs on the main thread while the worker may be busy, so cancellation is
         // only flagged here.
         cancelled = true;
         if (playlistFile != null)
            playlistFile.state = FileState.CANCELLED;
         if (playlistBuilder != null)
           playlistBuilder.cancel();
         // stopSelf() without a start ID stops the service even with intents still queued.
         stopSelf();
      }
      // super queues every intent, CANCEL included; onHandleIntent matches no action for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }
}
