/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, writing each
 * step's outcome to SharedPreferences and reporting results through broadcasts. LOAD reads a
 * stored playlist through PlaylistStorage and accepts it only if its timestamp is recent enough.
 * EXPAND builds a new playlist from the current one plus tracks taken from resource string arrays
 * through PlaylistBuilder, and can then save it. SAVE writes the current playlist to a file. The
 * current playlist lives in a static field shared with other callers, and a CANCEL intent handled
 * on the main thread sets a flag and cancels the storage and builder objects that the worker
 * checks after each step.
 */
package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173642_PlaylistManager extends IntentService {
	
	// The status of the playlist manager is always stored in the SharedPreferences.
	// Other classes should use the static methods that read that value instead of
	// the private 'status' field.
	private volatile boolean             cancelRequested;
	/**
	 * Static, so it is shared by every instance of the service and by the static getter and
	 * setter; it is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	private static   Playlist            currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so it must be set before either is sent.
	 */
	private          volatile PlaylistStatus    status          = PlaylistStatus.UNKNOWN;
	/**
	 * The builder and storage fields are volatile because onStartCommand and onDestroy run on the
	 * main thread and cancel them while the worker thread is still using them.
	 */
	private          volatile Playlist.PlaylistBuilder   builder;
	private          volatile Playlist.PlaylistStorage   storage;

	public Audio173642_PlaylistManager() {
		super("Audio173642_PlaylistManager");  // Used to name the worker thread
	}
  @Override
  public void onCreate() { super.onCreate(); }

  
  @Override
  public void onDestroy() {
	  
	// A storage in progress is marked cancelled unless a save is running, so destroying the
	// service does not stop a save, while a load is cut short.
	if (this.status != PlaylistStatus.SAVING && this.storage != null &&
			(this.storage.isPending() || this.storage.isRunning())) {
			this.storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
	}
	if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
		this.builder.cancel();
	}
	super.onDestroy();
  }
  

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
    	String action = intent.getAction();
    	// CANCEL is handled here, on the main thread, because IntentService queues intents for
    	// onHandleIntent, where it would only be seen after the current job finished. Unlike
    	// onDestroy, this path cancels a running save too.
    	if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.CANCEL".equals(action)) {
    		this.cancelRequested = true;
    		if (this.storage != null) {
    			this.storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
    		}
    		if (this.builder != null) {
    			this.builder.cancel();
    		}
    		stopSelf();
    	}
    }
	// The CANCEL intent is still passed on and queued; onHandleIntent later ignores it.
	return super.onStartCommand(intent, flags, startId);
  }

  
  
  /**
   * Returns the stored playlist only when it loads without failure or cancellation and is fresh
   * enough; a maxAgeMillis of 0 or less turns the age check off. With the default one-day limit
   * (86400000 ms), a file saved two hours earlier gives a delta of 7200000 and is FRESH. A
   * timestamp in the future gives a negative delta and is STALE. In every other case null is
   * returned and status tells why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	  Playlist playlist = null;
      long currentTimeMillis, deltaMillis;
      
      // Stored in the field before load is called so that a CANCEL arriving mid-load can reach it.
      this.storage = new Playlist.PlaylistStorage();
      if (this.storage != null) {
		try {
			// The time is read before loading, so the time spent loading does not count toward the
			// file's age.
			currentTimeMillis = System.currentTimeMillis();
			this.storage.load(this, filename);
			// If the load was cancelled without an exception, status stays LOADING and null is
			// returned; a failure without one sets ERROR_LOADING.
			if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
				deltaMillis = (currentTimeMillis - this.storage.timestamp);
				if (maxAgeMillis <= 0 || (deltaMillis >= 0 && deltaMillis <= maxAgeMillis)) {
					playlist = this.storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (this.storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of IOException because it is a subclass; a
			// missing file becomes NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
      }
      return (playlist);
  }
  
  /*
   *  Static methods
   */

  static Playlist getCurrentPlaylist() {
	  return (Audio173642_PlaylistManager.currentPlaylist);
  }
  
  /**
   * Reads the status that setStatus persisted, so any component with a context can query it, even
   * without a reference to the service. It returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getSavedStatus(ContextWrapper c) {
	  SharedPreferences prefs;
      PlaylistStatus    status = PlaylistStatus.UNKNOWN;
      
      prefs = c.getSharedPreferences("com.privinor.ostnaruto.Audio173642.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
    	  if (prefs.contains("STATUS")) {
    		  status = PlaylistStatus.valueOf(
    				  		prefs.getString("STATUS",
    				  				        PlaylistStatus.UNKNOWN.name()));
    	  }
      }
      return (status);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
	  Audio173642_PlaylistManager.currentPlaylist = playlist;
	  return;
  }
  
  /*
   *  Helper instance methods
   */
  
  private void savePlaylist(Playlist playlist, String filename) {
      Intent i = null;
      // A null playlist or a null or empty filename skips the save and goes straight to
      // ERROR_SAVING and an error broadcast below.
      if (playlist != null && filename != null && !"".equals(filename)) {
    	  setStatus(PlaylistStatus.SAVING);
    	  // A new storage wraps the playlist and replaces the field, so CANCEL targets this save.
    	  this.storage = new Playlist.PlaylistStorage(playlist);
    	  if (this.storage != null) {
    		  try {
    			  this.storage.save(this, filename);
    			  setStatus(PlaylistStatus.SAVED);
    			  i = new Intent();
    			  i.setAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			  i.addCategory(Intent.CATEGORY_DEFAULT);
    			  i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename);
    			  sendBroadcast(i);
    			  // Returning here means the error path below runs only for rejected input or an
    			  // IOException from save.
    			  return;
    		  } catch (IOException e) {
    			  e.printStackTrace();
    		  }
    	  } else {
    		  return;
    	  }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	// The field is updated first and then written with commit, which writes synchronously, so
	// getSavedStatus sees the new value as soon as this returns.
	this.status = status;
	prefs = getSharedPreferences("com.privinor.ostnaruto.Audio173642.PlaylistManager", MODE_PRIVATE);
	if (prefs != null) {
		editor = prefs.edit();
		if (editor != null) {
			editor.putString("STATUS",
							 status.name());
			editor.commit();
		}
	}
  }
  

  /**
   * The STATUS extra comes from the status field, so every caller sets the status just before
   * calling this. The filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
	  Intent i;
	  
	  i = new Intent();
	  i.setAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.ERROR");
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name());
	  if (filename != null) {
		  i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename);
	  }
	  if (playlistId != null) {
		  i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	  }
	  sendBroadcast(i);
  }
  
  static boolean isExpanding(ContextWrapper c) {
	  
	// These helpers read the persisted status, so they report what the last running instance
	// wrote, even after that instance has stopped.
	return (getSavedStatus(c) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
	  PlaylistStatus status;
	  
	status = getSavedStatus(c);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper c) {
	  PlaylistStatus status;
	  
	status = getSavedStatus(c);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  

  
  /*
   *  Main worker thread
   */
  
  @Override
  protected void onHandleIntent(Intent intent) {
      String action,
      sourcePlaylistFilename,
      outputPlaylistFilename,
      playlistId;
      int filesId, titlesId, descriptionsId, trackTypesId;
      long maxAgeMillis;
      Playlist playlist,
               oldPlaylist;
      Intent i;
      boolean saveAfterExpanding;
      
      // Intents here are handled one at a time on the worker thread. A null intent is ignored.
      if (intent != null) {
    	action = intent.getAction();
        if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.LOAD".equals(action)) {
        	/*
        	 *  Check if a playlist has already been saved (within an optional grace period)
        	 */
        	 setStatus(PlaylistStatus.LOADING);
        	 sourcePlaylistFilename = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
        	 // Default maximum age is one day in milliseconds.
        	 maxAgeMillis = intent.getLongExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
				 					            86400000L);
        	 // With no filename, nothing is loaded and the result is ERROR_LOADING.
        	 if (sourcePlaylistFilename != null && !"".equals(sourcePlaylistFilename)) {
	    		playlist = loadPlaylist(sourcePlaylistFilename, maxAgeMillis);
	    		// Cancellation is checked three ways: the flag set by CANCEL, the storage just
	    		// used, and any builder left by an earlier EXPAND on this instance. A cancelled
	    		// load is reported as CANCELLED_LOADING even when a playlist was read.
	    		if (!this.cancelRequested &&
	    			(this.storage == null || !this.storage.isCancelled()) &&
	    			(this.builder == null || !this.builder.isCancelled())) {
		    		if (playlist != null) {
		    			// Broadcast LOADED event only if PlaylistManager was not canceled in the meantime
		    			if (playlist != null) {
		    				i = new Intent();
		    				i.setAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				i.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The current playlist is replaced only on a successful, uncancelled
		    				// load.
		    				Audio173642_PlaylistManager.setCurrentPlaylist(playlist);
		    				i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", sourcePlaylistFilename);
		    				sendBroadcast(i);
		    			}
		    		} else {
		    			i = new Intent();
		    			i.setAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Carries STALE, NOT_FOUND or ERROR_LOADING.
		    			i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS", this.status.name());
		    			i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", sourcePlaylistFilename);
		    			sendBroadcast(i);
		    		}
	    		} else {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(sourcePlaylistFilename, null);
	    		}
        	 } else {
        		 setStatus(PlaylistStatus.ERROR_LOADING);
        		 broadcastError(sourcePlaylistFilename, null);
        	 }
        } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.EXPAND".equals(action)) { 
        	 /*
        	  *  Expands the current playlist with the tracks from the given resource arrays
        	  */
        	 setStatus(PlaylistStatus.EXPANDING);
        	 // Expanding needs a current playlist; without one the status becomes ERROR_EXPANDING
        	 // and the error broadcast has no filename or id.
        	 oldPlaylist = Audio173642_PlaylistManager.getCurrentPlaylist();
        	 if (oldPlaylist != null) {
        		 playlistId = oldPlaylist.id;
        		 filesId           = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID",
        				                      0);
        		 titlesId          = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID",
                                      0);
        		 descriptionsId    = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                      0);
        		 trackTypesId      = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                      0);
        		 outputPlaylistFilename  = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
        		 // Saving afterwards needs the boolean extra set to true and a filename other than
        		 // the empty string.
        		 saveAfterExpanding = (!"".equals(outputPlaylistFilename)
        				 				&& intent.getBooleanExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        					 						 			   false));
        		 // The flag is checked only once before building; a cancel that comes during the
        		 // build is detected through builder.isCancelled below.
        		 if (this.cancelRequested) {
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, oldPlaylist.id);
    	        		return;
        		 } else {
        	        if (oldPlaylist != null) {
        	        	Resources resources = getResources();
                		if (resources != null) {
    	        			// The builder is stored in the field before addTracks runs, so a
    	        			// CANCEL or onDestroy during the build can cancel it.
    	        			this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
    	        			if (this.builder != null) {
    	                		String[] files        = resources.getStringArray(filesId);
    	                		String[] titles       = resources.getStringArray(titlesId);
    	                		String[] descriptions = resources.getStringArray(descriptionsId);
    	                		String[] trackTypes   = resources.getStringArray(trackTypesId);
    	        				// The expanded playlist keeps the old id, name, description, link,
    	        				// author and image URL; only the tracks are added.
    	        				this.builder.description = oldPlaylist.description;
    	        				this.builder.link = oldPlaylist.link;
    	        				this.builder.author = oldPlaylist.author;
    	        				this.builder.imageUrl = oldPlaylist.imageUrl;
    	        				playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
    	        			} else {
    	        				playlist = null;
    	        			}
    	        		} else {
    	        			playlist = null;
    	        		}
        	        } else {
        	        	playlist = null;
        	        }
        		 }
        		 // Cancellation is checked before success, so a build that was cancelled is not
        		 // published even if build returned a playlist.
        		 if (this.builder != null && this.builder.isCancelled()) {
        			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			 broadcastError(null, playlistId);
        		 } else if (playlist != null) {
        			 setStatus(PlaylistStatus.EXPANDED);
        			 if (playlist != null) {
        				 i = new Intent();
        				 i.setAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        				 i.addCategory(Intent.CATEGORY_DEFAULT);
        				 // The shared playlist is replaced before the broadcast is sent, so
        				 // receivers that call getCurrentPlaylist get the expanded one.
        				 Audio173642_PlaylistManager.setCurrentPlaylist(playlist);
        				 i.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        				 sendBroadcast(i);
        			 }
        			 // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
        			 // ERROR_SAVING.
        			 if (saveAfterExpanding) {
        				 savePlaylist(playlist, outputPlaylistFilename);
        			 }
        		 } else {
        			 setStatus(PlaylistStatus.ERROR_EXPANDING);
        			 broadcastError(null, playlistId);
        		 }
        	 } else {
        		 setStatus(PlaylistStatus.ERROR_EXPANDING);
        		 broadcastError(null, null);
        	 }
         } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.SAVE".equals(action)) {
        	 /*
        	  *  Saves the current playlist
        	  */
        	 setStatus(PlaylistStatus.SAVING);
        	 // A null current playlist or a missing filename ends in ERROR_SAVING inside
        	 // savePlaylist, which also sets SAVING again before it writes.
        	 savePlaylist(Audio173642_PlaylistManager.getCurrentPlaylist(),
        			   	  intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME"));
         } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.CANCEL".equals(action)) {
        	 // Handled in onStartCommand
         }
      }
  }
  
}
