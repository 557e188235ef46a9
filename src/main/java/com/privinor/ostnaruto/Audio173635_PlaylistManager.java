package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist operations in a
 * service on a separate handler thread.
 */

public class Audio173635_PlaylistManager extends IntentService {

	/** Intent actions, extras and broadcasts used by the service. */
	private static final class PlaylistManagerParam {
		
		/**
		 * onHandleIntent and onStartCommand compare actions with equals, so senders must use
		 * exactly these strings.
		 */
		private static final String ACTION_LOAD = "com.privinor.ostnaruto.Audio173635.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.privinor.ostnaruto.Audio173635.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE = "com.privinor.ostnaruto.Audio173635.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.privinor.ostnaruto.Audio173635.PlaylistManager.action.CANCEL";
		
		private static final String EXTRA_FILENAME = "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME"; 
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		private static final String EXTRA_FILES_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID";		
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		private static final String EXTRA_STATUS = "com.privinor.ostnaruto.PlaylistManager.extra.STATUS";
		
		private static final String EXTRA_PLAYLIST_ID = "com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * All broadcasts carry CATEGORY_DEFAULT, so receivers must accept that category.
		 */
		private static final String BROADCAST_PLAYLIST_LOADED = "com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = "com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_PLAYLIST_SAVED = "com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_ERROR = "com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.ERROR";
		
		private PlaylistManagerParam() {            
		}		
	}
	
	/** User playlist that can be seen from different activities/threads. */
	private static Playlist currentPlaylist = null;
	
	/** Current status. May be shared among threads, so make it volatile. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** True when cancel has been called and playlist manager has been stopped. */
	private volatile boolean cancelled; 

	/** The shared storage object. */
	private volatile Playlist.PlaylistStorage storage = null;
	/** The shared builder object. */
	private volatile Playlist.PlaylistBuilder builder = null;
	
	/** Constant of the name for the SharedPreferences where the current playlist status is saved. */
	private static final String SHARED_PREFERENCE_ID = "com.privinor.ostnaruto.Audio173635.PlaylistManager";
	
	/** Default constructor. */
	public Audio173635_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio173635_PlaylistManager.class.getSimpleName());
		
	}

	/**
	 * Static, so it outlives any one service instance. It stays null until a load or expand
	 * succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Loads the playlist, given the file name. It is returned only if the file is not older
	 * than maxAgeMilliSecs (no limit when zero or less); a stale playlist gives null.
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs The max age for the playlist, in milliseconds  	
	 * @return The Playlist object, or null if it is stale, missing, cancelled or cannot be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {		
		Playlist pl = null;
		// Kept in the field so onStartCommand and onDestroy can cancel this load from another
		// thread.
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {		
			try {				
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long nowDateMillis = System.currentTimeMillis();
				storage.load(this, filename);
				
				// Go on only if loading was neither cancelled nor failed
				if (!storage.isCancelled() && !storage.hasFailed()) {					
					// Example: with maxAge 86400000 and a file saved 90000000 ms ago, the
					// difference exceeds the limit, giving STALE and null. A negative difference,
					// a saved time in the future, is also STALE unless maxAge is zero or less.
					long diffFileAge = (nowDateMillis - storage.timestamp); // nowDate minus saved date of the storage					
					if (maxAgeMilliSecs <= 0 || (diffFileAge >= 0 && diffFileAge <= maxAgeMilliSecs)) {
						pl = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}											
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException notFoundEx) {
				// FileNotFoundException extends IOException, so this clause must stay first or a
				// missing file would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {			
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}		
		// After a cancelled load no status is set here, so it stays as the caller left it.
		return pl;
	}

	/** Saves the given playlist, given the file name. 
	 * 
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty filename skips saving and falls through to ERROR_SAVING with an error
		// broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {		
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so a cancel reaches this save rather than an earlier load.
			storage = new Playlist.PlaylistStorage(pl);
			if (storage != null) {
				try {								
					storage.save(this, filename);			
					setStatus(PlaylistStatus.SAVED);	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PlaylistManagerParam.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);					
					// Only the success path returns here; every other path ends in ERROR_SAVING
					// below.
					return;					
				}
				catch (IOException e) {			
					e.printStackTrace();
				}										
			}			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/** Set the current status and store it in the SharedPreferences. */
	private void setStatus(PlaylistStatus statusParam) {
		// broadcastError and the NOT_LOADED broadcast read this field, so set it before
		// broadcasting.
		this.status = statusParam;

		SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {  
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a receiver calling readStatus after a broadcast
				// sees the new value.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Sends the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the current status as an error to other components
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistManagerParam.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_FILENAME, filename);		
		if (playlistId != null)
			broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_PLAYLIST_ID, playlistId);				
		sendBroadcast(broadcastIntent);
	}
	
	/** Read current status from the SharedPreferences. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned while nothing has been stored yet.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE);
		if (pref != null) {
			// valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
			// constant, so stored constant names must stay stable.
			if (pref.contains("STATUS"))
				stat = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return stat;
	}

	/** Tells if PlaylistManager is expanding playlist from source. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, which onDestroy does not change, so a stopped service can
		// still read as EXPANDING.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Tells if PlaylistManager is loading or expanding playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	/** Tells if PlaylistManager is saving or expanding playlist. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/** Static method to set the current Playlist. */  
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		// Stop and interrupt a running load, unless saving
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {				
			storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {	
			builder.cancel();
		}
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManagerParam.ACTION_LOAD.equals(action)) {
			
			    // Set before the filename check, so an empty filename still ends with a status of
			    // its own.
			    setStatus(PlaylistStatus.LOADING);

			    String filename = intent.getStringExtra(PlaylistManagerParam.EXTRA_FILENAME);
				// Zero or less disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(PlaylistManagerParam.EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default

				if (filename != null && !"".equals(filename)) {   				
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Report a cancellation if the service or one of its workers was cancelled
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else if (playlist == null) {				
						Intent broadcastIntent = new Intent();					
						broadcastIntent.setAction(PlaylistManagerParam.BROADCAST_PLAYLIST_NOT_LOADED);					
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_FILENAME, filename);					
						sendBroadcast(broadcastIntent);					
					} else {	
						if (playlist != null) {
							Intent broadcastIntent = new Intent();					
							broadcastIntent.setAction(PlaylistManagerParam.BROADCAST_PLAYLIST_LOADED);					
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
						    broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);	
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PlaylistManagerParam.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, as the shared playlist may be replaced meanwhile
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {				
					// Captured now so cancel and error broadcasts carry an id even when building
					// yields nothing.
					String newPlaylistId = sourcePlaylist.id;
					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(PlaylistManagerParam.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PlaylistManagerParam.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PlaylistManagerParam.EXTRA_DESCRIPTIONS_RES_ID, 0);	
					final int tracksResId = intent.getIntExtra(PlaylistManagerParam.EXTRA_TRACK_TYPES_RES_ID, 0);
	
					String filename = intent.getStringExtra(PlaylistManagerParam.EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManagerParam.EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist newPlaylist = null;
					if (cancelled) {   				
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(tracksResId);
								Playlist.PlaylistBuilder playlistBuilder = builder;
								// Copied from the source so the expanded playlist keeps its
								// header fields.
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.link = sourcePlaylist.link;
								playlistBuilder.author = sourcePlaylist.author;
								playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after building because a cancel from onStartCommand can arrive while
					// the worker thread builds.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);						
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();					
							broadcastIntent.setAction(PlaylistManagerParam.BROADCAST_PLAYLIST_EXPANDED);					
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Set before broadcasting so receivers see the expanded playlist.
							currentPlaylist = newPlaylist;
						    broadcastIntent.putExtra(PlaylistManagerParam.EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);	
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}	
					} else { 		
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PlaylistManagerParam.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PlaylistManagerParam.EXTRA_FILENAME);  			
				// A null current playlist leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (PlaylistManagerParam.ACTION_CANCEL.equals(action)) {		
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy.
			if (PlaylistManagerParam.ACTION_CANCEL.equals(action)) {
				// Only set here and never cleared, so any intent this instance still handles is
				// treated as cancelled.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED; 
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}		
		// super queues the intent as well, so CANCEL also reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
    }	
}
