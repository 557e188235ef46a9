/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept in a volatile status field and also
 * committed to private SharedPreferences, so other components can query it through the static
 * getStatus helpers without binding. The playlist itself lives in a static field: a load or
 * setCurrentPlaylist must fill it before ACTION_EXPAND, which uses it as the source and then
 * replaces it, and ACTION_SAVE writes whatever it holds. Cancellation arrives in onStartCommand on
 * the main thread and sets flags that the worker checks.
 */
package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173633_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that mirrors the status; the value under STATUS is a
	 * PlaylistStatus constant name written by setStatus.
	 */
	public static final String SHARED_PREFERENCES_PATH = "com.privinor.ostnaruto.Audio173633.PlaylistManager";
	
	public static final String SHARED_PREFERENCES_STATUS = "STATUS";
	
	/* Service actions */
	
	public static final String ACTION_CANCEL = "com.privinor.ostnaruto.Audio173633.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.privinor.ostnaruto.Audio173633.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.privinor.ostnaruto.Audio173633.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.privinor.ostnaruto.Audio173633.PlaylistManager.action.SAVE";
	
	/* Service broadcasts */
	
	/** Signals to all interested components that the current Playlist has been loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Signals to all interested components that the current Playlist has not been loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Signals to all interested components that the new Playlist was successfully created. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Signals to all interested components that the new playlist has been saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Signals to all interested components that an error has occurred
	 * during a load, expanding or save operation. */
	public static final String BROADCAST_ERROR = 
			"com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.ERROR";
	
	/* Extras */
	
	public static final String EXTRA_FILE_PATH = "com.privinor.ostnaruto.PlaylistManager.extra.FILENAME";
	/**
	 * Ids of string array resources that ACTION_EXPAND reads in parallel; a missing extra reads as
	 * 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Used by ACTION_LOAD; when absent the one-day default applies, and zero or less turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the save path is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.privinor.ostnaruto.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Default maximum age of the playlist, must be less than this to be considered valid:
	 * 1 day, in milliseconds. */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reused for both loading and saving; volatile because the worker thread writes it while
	 * onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistStorage reader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so every intent handled later by the same instance also sees the
	 * cancel.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the committed copy rather than the instance field, so it works from any component;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_PATH, android.content.Context.MODE_PRIVATE);
		
		if(settings != null && settings.contains(SHARED_PREFERENCES_STATUS))
		{
			status = PlaylistStatus.valueOf(
					settings.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio173633_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING, as is isSaving, because expansion may end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio173633_PlaylistManager.getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio173633_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Replaces the playlist held by the service.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio173633_PlaylistManager()
	{
		// The name passed to IntentService is used for its worker thread.
		super("Audio173633_PlaylistManager");
	}
	
	/**
	 * Loads saved playlist synchronously.
	 * 
	 * @param path file to read the playlist from
	 * @param maxAgeMillis maximum accepted age; zero or less accepts any age
	 * @return the loaded playlist, or null if it could not be used
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Stored in the field so a cancel in onStartCommand can flag this read while it runs.
		reader = new Playlist.PlaylistStorage();
		
		if (reader != null)
		{
			try
			{
				// Time is taken before the read, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				
				reader.load(this, path);
				
				/*	
				 * If reading was neither cancelled nor failed, use the playlist
				 * unless it is older than maxAgeMillis or dated in the future.
				 * A maxAgeMillis of zero or less disables the age check.
				 */
				if (!reader.isCancelled() && !reader.hasFailed())
				{
					// With the default one-day limit, a file stamped 25 hours before now gives an
					// age of 90,000,000 ms, above 86,400,000, so it is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					final long age = now - reader.timestamp;
					
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = reader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (reader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException handler because FileNotFoundException is a
				// subclass; a missing file maps to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when the read was cancelled, failed, stale or missing. A cancel that does not throw
		// leaves the status unchanged.
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String path)
	{
		// Rejects the request before any storage object is made, reporting ERROR_SAVING with
		// whatever path was given.
		if (playlist == null || path == null || "".equals(path))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
		else
		{
			// Also reached after expansion, where it replaces EXPANDED; while SAVING, onDestroy
			// leaves the reader alone.
			setStatus(PlaylistStatus.SAVING);			
			reader = new Playlist.PlaylistStorage(playlist);
			
			if (reader == null) return;
			
			try
			{
				reader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILE_PATH, path);
				// Sent only after the write returned without an exception.
				sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}
	
	
	/**
	 * The field is set first and commit() writes synchronously, so getStatus in another component
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences settings = getSharedPreferences(
				SHARED_PREFERENCES_PATH, android.content.Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) intent.putExtra(EXTRA_FILE_PATH, filePath);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before the path is checked, so a missing path moves straight from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				
				if (filePath == null || "".equals(filePath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
				else
				{
					// Afterwards the result is dropped as cancelled if the cancel flag, the reader
					// or a builder left by an earlier expand in this instance reports
					// cancellation.
					playlist = loadPlaylist(filePath, maxAge);
					
					/* If commanded, stop loading by checking the cancel flag,
					 * which is set in onStartCommand().
					 */
					if (cancelled || (reader != null && reader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else
					{
						/* Notify the main activity it can retrieve the playlist. */
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								notifyIntent.putExtra(EXTRA_FILE_PATH, filePath);
								
								sendBroadcast(notifyIntent);
							}
						}
						else
						{
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
							// apart.
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILE_PATH, filePath);
							sendBroadcast(notifyIntent);
						}
					}
				}
			}
			/* Constructs a single Playlist object from the given array parameters. */
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Snapshot of the static field, so a setCurrentPlaylist during expansion does not
				// change the source halfway.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{				
					playlistId = sourcePlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePath = intent.getStringExtra(EXTRA_FILE_PATH);
					// An empty path disables saving; a null path with the flag set still reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean shouldSave = "".equals(savePath)
							? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resources are read; returns at once with the source id in
					// the error.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							// The builder takes the source id and name, so the expanded playlist
							// keeps the same id, and author, description, link and image are
							// copied below.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.link = sourcePlaylist.link;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					/* Bail if expansion was stopped. */
					if (expander != null && expander.isCancelled())
					{
						// Checked after build because a cancel in onStartCommand can arrive while
						// tracks are being added.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						/* Notify the main activity it can retrieve the playlist. */
						if (playlist != null)
						{
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the source playlist before receivers are told.
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(notifyIntent);
						}
						
						// Runs after the EXPANDED broadcast, so status then moves to SAVING and on
						// to SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist(playlist, savePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a source playlist the error carries neither path nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before the path check; savePlaylist sets SAVING again or switches to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String path = intent.getStringExtra(EXTRA_FILE_PATH);
				savePlaylist(currentPlaylist, path);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* Cancellation is handled in onStartCommand(). */
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the reader is not flagged cancelled, so a write is left to finish; a
		// running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (reader != null && (reader.isPending() || reader.isRunning()))
				reader.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread while the worker may be inside onHandleIntent, which
				// reads this flag.
				this.cancelled = true;
				
				if (reader != null) reader.state
						= Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// Asks the system to stop the service, which leads to onDestroy cancelling any
				// builder still pending or running.
				stopSelf();
			}
		}
		
		// Hands the intent to IntentService to queue for onHandleIntent, where ACTION_CANCEL does
		// nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
