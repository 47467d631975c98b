/*
 * Runs an audio screen that lists a playlist in a RecyclerView and, from a row's context menu,
 * opens a dialog with that track's info. The playlist comes from Audio427213_PlaylistManager, a
 * service driven by intents: onCreate either asks it to load the saved file or builds the list in
 * memory. The manager's broadcasts, received between onStart and onStop, swap the list into the
 * adapter, trigger a rebuild by expanding and stop the refresh spinner. Track info is fetched when
 * the progress dialog is prepared, by a stream, asset or URL task, and static helpers let other
 * classes end the lookup and show the result. The info fields, the pending track and the dialog
 * flag are saved in onSaveInstanceState and read back in onCreate.
 */
package com.aldaria.lapoenya;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen that lists its playlist and shows a track's info from the row's context menu;
 * it has no player.
 */
public class 
Audio427213 

extends AndromoActivity 

implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	/**
	 * Holds no state of its own, so one shared object serves every instance's check.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() { 
		// The base class tries these names in order, and the first that loads becomes the up
		// target.
		return this.getResources().getStringArray(R.array.activity_000_classes); 
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio427213_activity_title); }
	
	/**
	 * Name of the file the manager loads from and saves to; every load, save and expand intent
	 * carries it under FILENAME.
	 */
	private static final String PLAYLIST_FILE = "Audio427213_playlist.json";
	
	/**
	 * Null until the manager delivers a list or onCreate builds one, which is why the menu
	 * handlers and the asset lookup check it first.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;

	/**
	 * Copied from playlistExpandable in onCreate; only then does the options menu get the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;

	/**
	 * Ids passed to showDialog: onCreateDialog builds each dialog by these numbers, and
	 * onPrepareDialog fills it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_PROGRESS = 3;
	
	/**
	 * True while the info dialog is open. onPrepareDialog fills that dialog only when this is set,
	 * and it is saved so the content survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text. It is reset to 0 for each new track and read from
	 * the view in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the info dialog's sections. A null or empty value hides its section, and an empty
	 * title shows track_has_no_title instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running lookup, kept so that cancelling the progress dialog, or onDestroy, can stop it;
	 * null when none runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URL for which stream info is not fetched again; isNewHtml reads it and it is saved under
	 * LastBad7Html. volatile makes a write on any thread visible to reads on the main thread.
	 */
	volatile 
	String lastBadHtml;
	/**
	 * Track whose info is being fetched; saved across recreation under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;

    // Context menu group of the track list
    private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Non-null exactly while registered, so onStart registers it once and onStop unregisters it
	 * once.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	private 
	void startRefreshSpinner() {
		// The refresh menu item may not exist yet. The flag makes onCreateOptionsMenu start the
		// spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// The spin is now shown, so a later menu rebuild does not start it again.
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * Always clears the queued flag, so a stop that comes before the menu exists also cancels a
	 * start that was waiting for it.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshSpinning = false;
	}	
	
	/**
	 * Asks the manager to build the playlist again from the resource arrays named in the extras,
	 * then to save it to PLAYLIST_FILE.
	 */
	private 
	void expandPlaylist() {
		
		Intent serviceIntent = 
			new Intent(
				Audio427213_PlaylistManager.ACTION_EXPAND, 
				null,
				getApplicationContext(), 
				Audio427213_PlaylistManager.class
			);
		
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		// Same key as the list that onCreate builds in memory for a playlist that cannot be
		// expanded.
		playlistExpander.key = "Audio427213/playlist_856600_679314_427213";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.ownerClassName = getClass().getName();
		// The built list goes into the manager's static slot before the service starts; the
		// receiver reads the result back with getCurrentPlaylist.
		Audio427213_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		serviceIntent.putExtra(Audio427213_PlaylistManager.FILES_RES_ID, R.array.Audio427213_track_files);
		serviceIntent.putExtra(Audio427213_PlaylistManager.TITLES_RES_ID, R.array.Audio427213_track_titles);
		serviceIntent.putExtra(Audio427213_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.Audio427213_track_descriptions);
		serviceIntent.putExtra(Audio427213_PlaylistManager.TRACK_TYPES_RES_ID, R.array.Audio427213_track_types);
		serviceIntent.putExtra(Audio427213_PlaylistManager.FILENAME, PLAYLIST_FILE);
		serviceIntent.putExtra(Audio427213_PlaylistManager.SAVE_AFTER_EXPANDING, true);
		
		startService(serviceIntent);
		
		// Stopped when the EXPANDED or ERROR_EXPANDING broadcast arrives.
		startRefreshSpinner();
	}
	
	/**
	 * maxAgeMilliseconds goes to the manager as MAX_AGE_MILLISECS. Callers pass 0 or 86400000,
	 * which is 24 h × 60 min × 60 s × 1000 ms.
	 */
	void loadPlaylist(long maxAgeMilliseconds) {
		// The manager answers with a LOADED or NOT_LOADED broadcast, which PlaylistManagerReceiver
		// handles; NOT_LOADED starts an expansion.
		Intent intent = new Intent(
			Audio427213_PlaylistManager.ACTION_LOAD,
			null,
			this,
			Audio427213_PlaylistManager.class
		);
		intent.putExtra(Audio427213_PlaylistManager.FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio427213_PlaylistManager.MAX_AGE_MILLISECS, maxAgeMilliseconds);
		
		startService(intent);
	}
	
	/**
	 * The manager's SAVED broadcast matches the receiver's filter but has no branch there, so a
	 * finished save changes nothing on screen.
	 */
	private void savePlaylist() {
		Intent serviceIntent = 
			new Intent(
				Audio427213_PlaylistManager.ACTION_SAVE, 
				null,
				this, 
				Audio427213_PlaylistManager.class
			);
		serviceIntent.putExtra(Audio427213_PlaylistManager.FILENAME, PLAYLIST_FILE);
		
		// The SAVE intent carries only the file name; the playlist itself goes through the
		// manager's static slot.
		Audio427213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * LocalBroadcastManager delivers on the main thread, so this receiver changes the activity's
	 * fields and views directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver { 
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED.equals(action)) {
            	// The list travels through the manager's static slot rather than the intent; null
            	// leaves the list already shown in place.
            	Playlist newPlaylist = Audio427213_PlaylistManager.getCurrentPlaylist();
            	
            	if (newPlaylist != null) {
	            	playlist = newPlaylist;
	            	refreshPlaylistView();
	            	// Only a loaded list is saved here; expandPlaylist sets SAVE_AFTER_EXPANDING
	            	// instead.
	            	savePlaylist();
            	}
			}
			else if (Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if (Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            	Playlist newPlaylist = Audio427213_PlaylistManager.getCurrentPlaylist();
            	
            	if (newPlaylist != null) {
	            	playlist = newPlaylist;
	            	refreshPlaylistView();
            	}
				
    			// Runs even when no playlist came back, so the spinner cannot keep spinning.
    			stopRefreshSpinner();
			}
			else if (Audio427213_PlaylistManager.ACTION_BROADCAST_ERROR.equals(action)) {
				// The status arrives as the name of a PlaylistStatus constant and is turned back
				// into one with valueOf.
				String error = intent.getStringExtra(Audio427213_PlaylistManager.STATUS);

				// Only an expanding error ends the spinner; load and save errors change nothing
				// here.
				if (error != null && PlaylistStatus.valueOf(error) == PlaylistStatus.ERROR_EXPANDING) {
					stopRefreshSpinner();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The screen's only menu item is the refresh action, whose action view spins while the
		// playlist is expanded.
		if (needRefreshAction) {
			refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshMenuItem.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
			);
			// Replays a spinner start that came before the menu existed.
			if (refreshSpinning) 
				startRefreshSpinner();
		}
		
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh always rebuilds the list from the resource arrays; it does not reload the saved
		// file.
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// showDialog calls this every time a dialog opens, so dialog 3 starts a fresh lookup each
		// time it is shown.
		switch (id) {
	        case DIALOG_TRACK_PROGRESS: {
	        	// Set by the context menu before showDialog, or restored from saved state.
	        	final AudioItem track = pendingTrackItem;
	        	
	        	if (track != null) {
	        		if (track.type.isLiveStream()) {
	        			// Stream info is fetched only for a URL other than lastBadHtml; otherwise the
	        			// dialog opens with an empty result.
	        			if (isNewHtml(track.uri)) {
	        				// Kept in trackInfoTask so that cancelling the progress dialog, or
	        				// onDestroy, can cancel it.
	        				MetadataTask streamTask = new MetadataTask(new Audio427213StreamInfoListener(this, track));
	        				trackInfoTask = streamTask;
	        				streamTask.execute(new String[]{track.uri});
	        				return;
	        			}
	        			
	        			showTrackInfo(track, ShoutcastInfo.empty());
	        			return;
	        		}
	        		
	        		TrackInfoCallback fileListener = new Audio427213TrackInfoCallback(this, track);
	        		
	        		if (track.isAsset()) {
	        			AssetInfoTask assetTask = new AssetInfoTask(fileListener);
	        			trackInfoTask = assetTask;
	        			
	        			try {
	        				// Without a playlist, the item works out its asset path with a null
	        				// folder.
	        				String path = track.assetPath(playlist != null ? playlist.folder : null);
	        				// openFd throws IOException when the path cannot be opened as a
	        				// descriptor, and that case goes to the catch below.
	        				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	        				return;
	        			}
	        			catch (IOException e) {
	        				// If the asset cannot be opened, the progress dialog is removed and the
	        				// info dialog shows only the playlist's title and description.
	        				e.printStackTrace();
	        				
	        				hideTrackInfoProgress(this);
	        				// Posted, so that removing dialog 3 and opening the info dialog happen
	        				// after this prepare call returns.
	        				handler.post(new Audio427213ShowTrackTask(this, track));
	        				return;
	        			}
	        		}
	        		
	        		// Anything that is neither live nor an asset is read from its URL.
	        		LocalInfoTask urlTask = new LocalInfoTask(fileListener);
	        		trackInfoTask = urlTask;
	        		urlTask.execute(new String[]{track.uri});
	        		return;
	        	}
	        	
	        	// No pending track, so the progress dialog is closed with the error toast.
	        	handler.post(new Audio427213TrackInfoErrorTask(this));
	        	break;
	        }
	        case DIALOG_TRACK_INFO: {
	        	// The fields are filled only while showingTrackInfo. Each section with an empty
	        	// value hides its heading, line and text.
	        	if (showingTrackInfo && trackInfoView != null) {
	        		// The title is always shown, falling back to a fixed string, while the other
	        		// sections may be hidden.
	        		TextView item = (TextView)trackInfoView.findViewById(R.id.title_text);
	        		item.setText(
	        			trackInfoTitle != null && trackInfoTitle.length() > 0 
	        				? trackInfoTitle 
	        				: getString(R.string.track_has_no_title));
	        		
	        		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
	        		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
	        		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
	        		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
	        		
	        		if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
	        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			// Posted so the scroll runs after layout, once the text has a height to
	        			// scroll in.
	        			scrollView.post(new Runnable() {
	        				public void run() {
	        					scrollView.scrollTo(0, trackInfoScrollY);
	        				}
	        			});
	        		}
	        	}
	        	
	        	break;
	        }
		}
	}
	
	/** Shows a section of the info dialog with its text, or hides it when the text is empty. */
	private boolean showSection(int headingId, int lineId, int textId, String text) {
		boolean hasText = text != null && text.length() > 0;
		int visibility = hasText ? View.VISIBLE : View.GONE;
		
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView item = (TextView)trackInfoView.findViewById(textId);
		// The text is set even when the section is hidden, so no text from an earlier track stays
		// in the view.
		item.setText(text);
		item.setVisibility(visibility);
		return hasText;
	}
	
	/**
	 * Runs once per id until removeDialog drops the cached dialog; the helpers call removeDialog
	 * so that each track gets a freshly built info dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
	        case DIALOG_TRACK_PROGRESS: {
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				// Cancelling stops the lookup and forgets the pending track, so it is not
	    				// saved for recreation.
	    				if (trackInfoTask != null) {
	    					trackInfoTask.cancel(true);
	    					trackInfoTask = null;
	    					
	    					pendingTrackItem = null;
	    					
	    					removeDialog(DIALOG_TRACK_PROGRESS);
	    				}
	    			}
	            });
	            
	            return progressDialog;
	        }
	        case DIALOG_TRACK_INFO: {
	        	// Kept for onPrepareDialog and for saving the scroll position.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	
	            return new AlertDialog.Builder(this)
	            	.setTitle(R.string.audio_context_menu_track_info)
	            	.setView(trackInfoView)
	            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear showingTrackInfo, so it is saved as false.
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
	        default: {
	        	return super.onCreateDialog(id);
	        }
		}
	}
	
	// Fills the track info fields from the stream's status data
	private void fillStreamInfo(AudioItem track, ShoutcastInfo result) {
		String metadataString;
		
		// ShoutcastInfo.empty() is compared by reference; any other non-null result is read as
		// stream data.
		if (result != null && result != ShoutcastInfo.empty()) {
			// The platform line separator joins both the title lines and the status lines.
			String line = System.getProperty("line.separator");
			
    		// With a song title the result is the track title, two line breaks, then the song
    		// title.
    		trackInfoTitle = result.getSongTitle().length() > 0 ? 
        		track.title + line + line + result.getSongTitle()
				: 
				track.title;
				
    		// For example, status 1 with 5 current, 4 unique, 9 peak and 50 max listeners gives
    		// five lines: the online text, then the listener and bitrate strings filled with those
    		// numbers. Status 0 gives the offline text instead.
    		metadataString = 
        		getString(result.status != 0 ? 
        			R.string.metadata_status_online
        			: 
        			R.string.metadata_status_offline)
        		+ line
        	    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
       	   		+ line
       	   		+ getString(R.string.metadata_peak_listeners, result.peakListeners)
       	   		+ line
       	   		+ getString(R.string.metadata_max_listeners, result.maxListeners)
       	   		+ line
       	   		+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
    		trackInfoTitle = track.title;
    		metadataString = "";
		}
		
		// Stream info has no artist, album or year, so those sections are hidden.
		trackInfoShoutcast = metadataString;
		// Cleared even for an empty result, so the dialog shows no tags left from a file track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	/**
	 * Lets classes outside the activity reach the instance method by passing the activity in.
	 */
	static void showTrackInfo(Audio427213 audio, AudioItem track, ShoutcastInfo result) {
		audio.showTrackInfo(track, result);
	}
	
	// The lookup is over: a later cancel of the progress dialog finds no task to cancel, and no
	// pending track is saved.
	static void hideTrackInfoProgress(Audio427213 audio) {
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
	}
	
	// New info starts at the top of the info dialog.
	static void updateTrackInfoViews(Audio427213 audio) {
		audio.trackInfoScrollY = 0;
	}
	
	// The info dialog of an earlier track is dropped, so showDialog builds it afresh.
	static void refreshTrackInfoDisplay(Audio427213 audio) {
		audio.removeDialog(DIALOG_TRACK_INFO);
	}
	
	/**
	 * Whatever thread calls this, only the lookup fields are cleared directly; the dialog work
	 * runs on the handler's main thread.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo result) {
		
		// Cleared at once, so a later cancel of the progress dialog finds no task to cancel.
		hideTrackInfoProgress(this);
		
		handler.post(
			new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes first, and showingTrackInfo is set before
					// showDialog, because onPrepareDialog fills dialog 2 only while that flag is
					// true.
					removeDialog(DIALOG_TRACK_PROGRESS);
					
					fillStreamInfo(track, result);
					
					updateTrackInfoViews(Audio427213.this);
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			}
		);
	}
	
	/**
	 * Example: while lastBadHtml is null, every non-null URL counts as new, so a stream lookup
	 * starts.
	 */
	boolean isNewHtml(String url) {
		// null is never new; any other URL is new when it differs from lastBadHtml.
		return url != null &&
			!url.equals(
				lastBadHtml
			);
	}

	@Override
	public final void onItemClick(int position) {
		// A tap plays nothing: this screen has no player. The row's context menu has the track
		// info.
	}
    
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Only a position that the playlist accepts gets a menu item, with the title as the menu
		// header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
    		menu.setHeaderTitle(
    			item.title
            );
	    	// The position goes in as the item id, and onContextItemSelected reads it back.
	    	menu.add(
		    	MENU_GROUP_TRACK_INFO, 
		    	position, 
		    	Menu.NONE, 
		    	R.string.audio_context_menu_track_info
		    );
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu stores each track's list position as the item id, and the
		// group id picks the action.
		if (item.getGroupId() == MENU_GROUP_TRACK_INFO && playlist != null) {
			// The item id is the row position stored when the menu was built.
			AudioItem track = playlist.getItem(item.getItemId());
			
			if (track != null) {
		    	// Stored before showDialog because onPrepareDialog reads it to choose the lookup,
		    	// and onSaveInstanceState keeps it if the screen is recreated meanwhile.
		    	pendingTrackItem = track;
		    	showDialog(DIALOG_TRACK_PROGRESS);
			}
			// The group is consumed even when no track comes back for that position.
			return true;
		}
		
        return super.onContextItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a lookup in progress saves a track; onCreate treats its presence as a lookup under
		// way.
		if (pendingTrackItem != null) 
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is open; onCreate defaults it to
		// 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Read from the live view, because the field holds only the offset from the last
			// restore or reset.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        
        // Registered once per start and unregistered in onStop.
        if (playlistManagerReceiver == null) {
	        IntentFilter playlistManagerIntentFilter = 
	            new IntentFilter(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
	        playlistManagerIntentFilter.addAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	        playlistManagerIntentFilter.addAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
	        playlistManagerIntentFilter.addAction(Audio427213_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        playlistManagerIntentFilter.addAction(Audio427213_PlaylistManager.ACTION_BROADCAST_ERROR);
	        playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(
				playlistManagerReceiver, 
				playlistManagerIntentFilter
			);
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
		// Also clears refreshSpinning, so a restarted screen does not replay an old spin; only
		// onCreate starts it again, and only while the manager is still expanding.
		stopRefreshSpinner();
	}
	
	@Override 
	protected void onDestroy() {
		// Cancels a running track info lookup so its listener does not act on this activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Cleared after the cancel, so no track stays pending once the screen is gone.
		pendingTrackItem = null;
		
		super.onDestroy();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout here, so the findViewById below finds the recycler.
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart registers the receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(
        	this
        );
        
		setToolbarTitle(R.string.Audio427213_activity_title);
		
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Stays false on a fresh start, which leads to the 24 h limit below unless the info dialog
		// was showing.
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means a lookup was under way.
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when the key is absent, which happens whenever the info dialog was
			// closed at save time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}
	    
	    // When the manager is idle, expandable playlists are loaded from file with a 24 h limit,
	    // or 0 while track info is shown or being fetched. Other playlists are built in memory
	    // from the resource arrays.
		playlistExpandable = 
			Playlist.isExpandable(
				this, 
				R.array.Audio427213_track_types, 
				R.array.Audio427213_track_files
			);
		needRefreshAction = playlistExpandable;
		
	    // While the manager is already loading, no new request is sent; the receiver registered in
	    // onStart picks up its result.
	    if (!Audio427213_PlaylistManager.isLoading(this)) {
			if (playlistExpandable) {
				loadPlaylist(
					!showingTrackInfo && 
					!gettingTrackInfo ? 
		    			86400000L : 0L
		    	);
			}
			else {
	            Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
	            
	            playlistExpander.key = "Audio427213/playlist_856600_679314_427213";
				playlistExpander.ownerClassName = getClass().getName();
				// Built at once and shown at once; this list is never sent to the manager, and
				// without a refresh item it has no expand path.
				playlist = playlistExpander.addTracks(
					this, 
					R.array.Audio427213_track_files, 
					R.array.Audio427213_track_titles, 
					R.array.Audio427213_track_descriptions, 
					R.array.Audio427213_track_types
				).build();
				
                refreshPlaylistView();
	        }
		}
	    // A running expansion keeps the spinner going across recreation.
	    else if (Audio427213_PlaylistManager.isExpanding(this)) {
			startRefreshSpinner();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void refreshPlaylistView() {
        // The adapter is made once; later lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both listeners, which is why it implements
            // both PlaylistAdapter interfaces.
            recyclerView.setAdapter(
            	new PlaylistAdapter(
                	this, 
                	this,
            		this,
            		playlist,
                	R.layout.audio_list_row_audio427213
            	)
            );
        }
        else {
        	((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
	}
}
