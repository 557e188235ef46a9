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
 * Loads, saves and expands playlists asynchronously while tracking
 * status in the background.
 */
public class Audio173631_PlaylistManager extends IntentService {
	/**
	 * Static so that EXPAND and SAVE requests can find the playlist a previous LOAD or EXPAND
	 * produced. It is null until one of them succeeds or it is set directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status;			// most recent status update
	private volatile boolean cancelled;				// set to 'true' to abort
	private volatile Playlist.PlaylistStorage playlistStore;	// I/O handle used for the cache
	private volatile Playlist.PlaylistBuilder playlistExpander;	// handle used to expand an incomplete playlist
	
	/**
	 * Initializes a new instance.
	 */
	public Audio173631_PlaylistManager() {
		super("Audio173631_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Gets the most recently loaded/expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the most recent playlist reference.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Gets the last known status of the playlist manager, useful
	 * for checking whether the manager is in the middle of an
	 * expand or save operation, etc.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// Reads the persisted value so callers without a service instance can check progress. It
		// is UNKNOWN if no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(
			"com.privinor.ostnaruto.Audio173631.PlaylistManager",
			Context.MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Attempts to read a cached playlist, unless it is older than the
	 * given maximum age.
	 * 
	 * @param filename The playlist cache file name.
	 * @return Playlist object, as deserialized from the cache file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStorage();
		if(playlistStore != null) {
			try {
				// The time is taken before opening, so time spent opening does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed open returns null. A cancel leaves the status unchanged
				// (LOADING when called from onHandleIntent); a failure sets ERROR_LOADING.
				if(playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistStore.isCancelled() || playlistStore.hasFailed())
					return playlist;
				
				// Do not use the loaded playlist if it is older
				// than the max age desired.
				long lastModified = playlistStore.timestamp;
				long age = now - lastModified;
				// A maxAge of zero or less disables the check. A negative age (file time in the
				// future) counts as too old. Example: maxAge 86400000 with a file written two
				// hours ago gives age 7200000, so it is read.
				if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					// No max age, or playlist is "not too old"
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// Age of playlist exceeds max age desired.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Stores the given playlist in the given cache file.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if(currentPlaylist == null
		|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is persisted before the write, so isSavingOrExpanding reports true meanwhile and
		// onDestroy leaves the write running.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStorage(currentPlaylist);
		if(playlistStore == null)
			return;
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Notify any listening activities.
			Intent i = new Intent();
			i.setAction("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
			// Returns so the error tail below runs only when the write threw.
			return;
		} catch (IOException e) {
			// Error saving playlist
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status key of the playlist manager, and also persists it in shared
	 * preferences in case we go out of scope and need to check it later after
	 * asynchronously loading, saving or expanding a playlist.
	 * 
	 * @param status PlaylistStatus enum value.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
			"com.privinor.ostnaruto.Audio173631.PlaylistManager",
			Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		String action = "com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.ERROR";
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the status before calling this.
		i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * The checks below read the persisted status, so they work from any context while the service
	 * runs elsewhere.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Abort any work still in progress.
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			if(playlistStore.isPending() || playlistStore.isRunning())
				playlistStore.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED; // abort
		}
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();	// abort
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Cancel requests are handled here, so that work in progress
		// is aborted right away.
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL
			// here reaches work already running on the worker. The intent still goes to super, and
			// onHandleIntent ignores it.
			if("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistStore != null)
					playlistStore.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED; // abort
				if(playlistExpander != null)
					playlistExpander.cancel(); // abort
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Does the work of loading, expanding or saving the current playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent == null)
			return;
		
		// Parse the request.
		String action = intent.getAction();
		
		if("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.LOAD".equals(action)) {
			// Update status.
			setStatus(PlaylistStatus.LOADING);
			
			// Load the playlist, and store in memory for later retrieval.
			final String filename =
				intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, i.e. 24 hours.
			final long maxAgeMillisecs =
				intent.getLongExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if(filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load. A playlist read during a cancelled load
				// is dropped and not stored.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(playlist != null) {				
						// Send PLAYLIST_LOADED message.
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before broadcasting, so receivers can
							// fetch it with getCurrentPlaylist.
							Audio173631_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent i = new Intent();
						i.setAction("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.EXPAND".equals(action)) {
			// Update status.
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the most recent playlist from memory.
			Playlist incompletePlaylist = Audio173631_PlaylistManager.getCurrentPlaylist();
			if(incompletePlaylist != null) {
				String playlistId = incompletePlaylist.id;
				
				// All four resource ids must be supplied. With the default 0, getStringArray finds
				// no resource and throws.
				final int partialFileNamesResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String expandedPlaylistSaveFileName = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty test. savePlaylist then reports ERROR_SAVING.
				final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistSaveFileName) &&
					intent.getBooleanExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist fullPlaylist = null;
				if(cancelled) {
					// Expand playlist cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, incompletePlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if(res != null) {
						// Keep a handle here so that expanding can be aborted.
						playlistExpander = new Playlist.PlaylistBuilder(
							incompletePlaylist.id, incompletePlaylist.name);
						if(playlistExpander != null) {
							// Get resources.
							String[] files = res.getStringArray(partialFileNamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copy old playlist header info to guarantee consistency.
							playlistExpander.link = incompletePlaylist.link;
							playlistExpander.author = incompletePlaylist.author;
							playlistExpander.description = incompletePlaylist.description;
							playlistExpander.imageUrl = incompletePlaylist.imageUrl;
							
							fullPlaylist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// Cancellation takes precedence over a successfully built playlist.
				if((playlistExpander != null && playlistExpander.isCancelled())) {
					// Expand playlist cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(fullPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if(fullPlaylist != null) {				
						// Send PLAYLIST_EXPANDED message.
						Intent i = new Intent();
						i.setAction("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio173631_PlaylistManager.setCurrentPlaylist(fullPlaylist);
						i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
						sendBroadcast(i);
					}
					
					// Save playlist to file if indicated.
					if(saveExpandedPlaylist) {
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						savePlaylist(fullPlaylist, expandedPlaylistSaveFileName);
					}
				} else {
					// Error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.SAVE".equals(action)) {
			// Update status.
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE writes the in-memory playlist. If none was loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = Audio173631_PlaylistManager.getCurrentPlaylist();
			String filename =
				intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
			
			// Save the playlist.
			savePlaylist(playlist, filename);
		}
		// Cancel requests are handled in onStartCommand.
	}
}
