/*
 * Background worker that loads, expands and saves one shared playlist on request. onHandleIntent
 * takes LOAD, EXPAND and SAVE intents one at a time on its worker thread. LOAD reads a file into
 * the static current playlist, EXPAND rebuilds that playlist with tracks from string-array
 * resources, and SAVE writes it to a file. Each step stores its status in shared preferences,
 * which the static query methods read for other components, and reports its outcome by broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, through volatile fields that the worker
 * checks.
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

public class Audio173628_PlaylistManager extends IntentService
{
	/**
	 * Shared across threads and instances: set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE, so those need a playlist put here first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStorage loader;
	/**
	 * In-memory copy of the last status; broadcastError sends it, so setStatus must be called
	 * before each broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio173628_PlaylistManager()
	{
		super("Audio173628_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file loads cleanly and is fresh. A cancelled loader
	 * returns null and leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not add to
				// the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load sets no status here; onHandleIntent then reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTime - loader.timestamp;
					// A maxAgeMillis of zero or less disables the check. Otherwise a file older
					// than the limit, or stamped in the future so the age is negative, is STALE
					// and gives null: with the one-day default, a file saved 25 hours ago is
					// stale.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist (Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name falls straight through to ERROR_SAVING
		// below, as does an IOException from save.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, fileName);
				// Success returns early, so only failures reach the error status and broadcast
				// after the if.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.privinor.ostnaruto.Audio173628.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// PlaylistStatus constant.
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.privinor.ostnaruto.Audio173628.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError (String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// The status extra tells receivers which failure occurred; the file name and playlist id
		// are added only when known.
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is not marked cancelled, so a save in progress is left to
		// finish; a pending or running load, and a pending or running expansion, are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
			loader.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;

		String action = intent.getAction();
		if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 hours, the age limit used when the extra is absent.
			long maxAgeMillis = intent.getLongExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A null or empty file name gives ERROR_LOADING and an error broadcast without
			// touching storage.
			if ((fileName != null) && (!"".equals(fileName)))
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after loading because CANCEL can arrive from the main thread meanwhile;
				// any cancel turns the result into CANCELLED_LOADING, even when a playlist was
				// read.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, as
						// the reason.
						notLoadedIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			// Without a current playlist EXPAND fails with ERROR_EXPANDING and no id.
			if (playlist != null)
			{
				String playlistId = playlist.id;
				// All four ids must name string-array resources: the default 0 makes
				// getStringArray throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Saving needs the flag and a non-empty name; a null name passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(fileName)
						&& intent.getBooleanExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					saveAfterExpanding = true;
				}
				Playlist expandedPlaylist;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder is kept in a field so onStartCommand and onDestroy can
						// cancel it while addTracks runs; id, name and the copied metadata carry
						// over from the current playlist.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.description = playlist.description;
							builder.link = playlist.link;
							builder.author = playlist.author;
							builder.imageUrl = playlist.imageUrl;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}

				// A cancel during building wins over any built result and reports
				// CANCELLED_EXPANDING with the old id.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist becomes current before the broadcast and before
						// the optional save, which writes this new playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
			// missing playlist or name.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here, before the intent is queued, because onHandleIntent would reach CANCEL
			// only after the running job ends; the volatile flag and the cancel calls reach the
			// worker at once, and stopSelf ends the service. super still queues the intent, which
			// onHandleIntent ignores.
			if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
