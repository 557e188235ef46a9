/*
 * Runs playlist jobs sent as LOAD, EXPAND and SAVE intents, one at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. EXPAND works on the static
 * currentPlaylist, so LOAD or setCurrentPlaylist must have set it first. Every status change is
 * written to private SharedPreferences, so the static isExpanding-style helpers can answer from
 * any component without a service instance. CANCEL is handled in onStartCommand on the main
 * thread: it raises the cancelled flag and stops whatever loader or expander the worker is using.
 */
package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173636_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is replaced only by a successful LOAD or
	 * EXPAND or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the storage object for the current load or save, so the main thread can set it to
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared, so later jobs on the same instance also see it.
	 */
	private volatile boolean cancelled;
		
	public Audio173636_PlaylistManager() {
		super("Audio173636_PlaylistManager");
	}

	
	/**
	 * Reads the persisted status rather than the field, so it works even when no service instance
	 * is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
		
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}	
	
	
	/**
	 * The broadcast carries the current status name, so callers set the error status before
	 * calling this. Filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction( "com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );		
		i.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name() );
		
		if ( filename != null )
			i.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename );		
		
		if ( playlistID != null )
			i.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", playlistID );
		
	    sendBroadcast( i );		
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}		
	
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if ( intent != null ) {			
	        final String action = intent.getAction();
	        	        
	        if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.LOAD".equals( action )) {
	        	setStatus( PlaylistStatus.LOADING );
	        	
	    		final String filename = intent.getStringExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME" );
	    		// The default maximum age is 86400000 ms, which is 24 hours.
	    		long maxAge = intent.getLongExtra( "com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    				86400000L );
	    		
	    		if ( ( filename == null ) || "".equals( filename )) {
	    			setStatus( PlaylistStatus.ERROR_LOADING );
	    			broadcastError( filename, null );	    			
	    		} else {	    			
	    			// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			Playlist parsedPlaylist = loadPlaylist( filename, maxAge );
	    			
	    			// Cancellation is checked before the result, so a cancelled load never
	    			// replaces currentPlaylist even if parsing finished.
	    			if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled()) ) {
	    				setStatus( PlaylistStatus.CANCELLED_LOADING );
	    				broadcastError( filename, null );	    				
	    				
	    			} else if ( parsedPlaylist == null ) {		    			
		    			// A stale or missing file lands here, and the STATUS extra tells receivers
		    			// which case it was.
		    			Intent i = new Intent();
		    			i.setAction( "com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
		    			i.addCategory( Intent.CATEGORY_DEFAULT );		
		    			i.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name() );
		    			i.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename );
		    			
		    		    sendBroadcast( i );		    			
	    				
	    			} else if ( parsedPlaylist != null ) {
	    				// Notify the app when a playlist has been successfully loaded
	    				Intent j = new Intent();
	    				j.setAction( "com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_LOADED" );
	    				j.addCategory( Intent.CATEGORY_DEFAULT );
	    				// currentPlaylist is set before the broadcast, so receivers calling
	    				// getCurrentPlaylist see the new playlist. The status stays FRESH.
	    				currentPlaylist = parsedPlaylist;
	    				j.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename );
	    				
	    			    sendBroadcast( j );
	    			}
	    		}
	        	
	        } else if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus( PlaylistStatus.EXPANDING );
	        	
	        	Playlist parsedPlaylist = null;
	        	// A local copy is used, so a concurrent setCurrentPlaylist cannot swap the
	        	// playlist partway through the expansion.
	        	Playlist workingOn = currentPlaylist;
	        	
	        	if ( workingOn != null ) {
	        		final String playlistID = workingOn.id;
	        		// Each resource ID defaults to 0 when the extra is absent.
	        		final int filesResID = intent.getIntExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID", 0 );
	        		final int nameResID = intent.getIntExtra( "com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID", 0 );
	        		final int descriptionsResID = intent.getIntExtra( "com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
	        		final int trackTypeResID = intent.getIntExtra( "com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
	        		final String filename = intent.getStringExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME" );        	
	        		// A null filename passes the empty check, so save then equals the flag alone,
	        		// and savePlaylist rejects the null and reports ERROR_SAVING.
	        		final boolean save = ( ! "".equals( filename) ) && intent.getBooleanExtra( "com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
	        		
	        		if ( cancelled ) {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        			broadcastError( null, workingOn.id );		        				
	        			return;
	        			
	                	// Add the tracks listed in the resource arrays to the current playlist
	                } else if ( workingOn != null ) {
	                	Resources resources = getResources();
	                	
	                	if ( resources != null ) {
		                	// The new builder keeps the current playlist's ID and name, so the
		                	// expanded playlist replaces it under the same identity.
		                	expander = new Playlist.PlaylistBuilder( workingOn.id, workingOn.name );
		                	
		                	if ( expander != null ) {
			                	final String[] customFiles = resources.getStringArray( filesResID );
			                	final String[] customNames = resources.getStringArray( nameResID );
			                	final String[] customDescriptions = resources.getStringArray( descriptionsResID );       	                
			                	final String[] customTrackTypes = resources.getStringArray( trackTypeResID );		                	
			                	
			                	// Carry over the properties of the current playlist
			                	expander.description = workingOn.description;
			                	expander.link = workingOn.link;
			                	expander.author = workingOn.author;
			                	expander.imageUrl = workingOn.imageUrl;
			                	
			                 	// Tracks from the four parallel resource arrays are added, and a
			                 	// new playlist is built from the builder.
			                 	parsedPlaylist = expander.addTracks( customFiles, customNames, customDescriptions, customTrackTypes ).build();
		                	}
	                	}
	                }
	                
	                // Catches a CANCEL that arrived while addTracks was running. Here
	                // parsedPlaylist may be non-null, but it is discarded.
	                if ( ( expander != null ) && expander.isCancelled() ) {
	                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                	broadcastError( null, playlistID );
	                	
	        		} else if ( parsedPlaylist == null ) {
	        			setStatus( PlaylistStatus.ERROR_EXPANDING );
	        			broadcastError( null, playlistID );
	        			
	        		} else {
	        			// EXPANDED is set before the optional save, which then moves the status on
	        			// to SAVING and then SAVED or ERROR_SAVING.
	        			setStatus( PlaylistStatus.EXPANDED );
	        			
	        			// Notify the app when a playlist has been successfully expanded
	    				if ( parsedPlaylist != null ) {
	    					Intent j = new Intent();
	    					j.setAction( "com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
	    					j.addCategory( Intent.CATEGORY_DEFAULT );
	    					currentPlaylist = parsedPlaylist;
	    					j.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", parsedPlaylist.id );
	    					
	    				    sendBroadcast( j );
	    				}
	    				
	    				if ( save ) {	    					
	    					savePlaylist( parsedPlaylist, filename );
	    				}
	        		}
	        		
		        } else {
		        	// Reached when there is no current playlist to expand, so no playlist ID can
		        	// be reported.
		        	setStatus( PlaylistStatus.ERROR_EXPANDING );
		        	broadcastError( null, null );
		        }
	        	
	        } else if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus( PlaylistStatus.SAVING );
	        	
	    		final String filename = intent.getStringExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME" );
	    		
	    		// If currentPlaylist is null or the filename is missing or empty, savePlaylist
	    		// reports ERROR_SAVING.
	    		savePlaylist( currentPlaylist, filename );
	    		
	        } else if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.CANCEL".equals(action)) {
	        }
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( ( intent != null ) && "com.privinor.ostnaruto.Audio173636.PlaylistManager.action.CANCEL".equals( intent.getAction() )) {
			cancelled = true;
			
			if ( loader != null ) {
				loader.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
			}
			
			if ( expander != null ) {
				expander.cancel();
			}
			
			// The CANCEL intent is still passed to super afterwards and queued, where
			// onHandleIntent ignores it.
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if ( status != PlaylistStatus.SAVING ) {
			if ( ( loader != null ) && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
			}
		}
		
		if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Replaces the loader field, so a CANCEL or onDestroy reaches this load. If the load is
	 * cancelled, it returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

        loader = new Playlist.PlaylistStorage();
		
		if ( loader != null ) {
			try {
				// The time is taken before load, so a slow read does not add to the computed age.
				final long now = System.currentTimeMillis();
		        loader.load( this, filename );
		        
		        if ( ( ! loader.isCancelled() ) && ( ! loader.hasFailed() ) ) {		        	
		        	final long age = now - loader.timestamp;
		        	
		        	// Only use the stored playlist if it is not older than maxAge
		        	if ( ( maxAge <= 0 ) || ( ( age >= 0 ) && ( age <= maxAge ) ) ) {
		    	        result = loader.getPlaylist( this );
		    	        
		    	        setStatus( PlaylistStatus.FRESH );
		        	} else {	        		
		        		setStatus( PlaylistStatus.STALE );
		        	}
		        } else if ( loader.hasFailed() ) {
		        	setStatus( PlaylistStatus.ERROR_LOADING );
		        }
			}
			
			catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
				
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
				
		return result;
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final String RESULT = "STATUS";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pms = context.getSharedPreferences( "com.privinor.ostnaruto.Audio173636.PlaylistManager", Context.MODE_PRIVATE );
		
		if ( ( pms != null ) && pms.contains( RESULT ) ) {
			result = PlaylistStatus.valueOf( pms.getString( RESULT, PlaylistStatus.UNKNOWN.name() ) );
			
		}
		return result;		
	}
	
	
	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status  = newStatus;
		
		SharedPreferences pms = getSharedPreferences( "com.privinor.ostnaruto.Audio173636.PlaylistManager", Context.MODE_PRIVATE );
		final String RESULT = "STATUS";
		
		if ( pms != null ) {
			SharedPreferences.Editor editor = pms.edit();
			
			if ( editor != null ) {
				editor.putString( RESULT, newStatus.name() );
				editor.commit();
			}			
		}
	}	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * The storage object goes into the shared loader field, and onDestroy does not cancel it while
	 * the status is SAVING. ok becomes true only when save returns without an IOException; every
	 * other path ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist saving, String filename) {
		boolean ok = false;
		
		if ( ( saving != null ) && ( filename != null ) && ( ! "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.SAVING );
			
    		loader = new Playlist.PlaylistStorage( saving );
    		
    		// Just bomb out if we couldn't instantiate the loader
    		if ( loader == null ) {
    			return;
    		} else {    		
                try {
    				loader.save( this, filename );
    				ok = true;
    				
    				setStatus( PlaylistStatus.SAVED );
    				
    				// Notify the app the playlist has been saved
    				Intent i = new Intent();
    				i.setAction( "com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    				i.addCategory( Intent.CATEGORY_DEFAULT );
    				i.putExtra( "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", filename );
    				
    			    sendBroadcast( i );
    			    
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
		}
		
		if ( ! ok ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
}
