package com.privinor.ostnaruto;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the shared playlist in the background.
 *
 * Started with the play, pause, stop, previous and next actions; bound for direct calls. Every
 * change is broadcast with CATEGORY_DEFAULT: the playback state, the position while playing, the
 * now-playing text, the track change and errors. The playlist is shared by reference with the
 * screen that handed it over, so both see one cursor; its repeat mode decides what follows the end
 * of a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.privinor.ostnaruto.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.privinor.ostnaruto.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.privinor.ostnaruto.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.privinor.ostnaruto.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.privinor.ostnaruto.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.privinor.ostnaruto.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.privinor.ostnaruto.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.privinor.ostnaruto.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.privinor.ostnaruto.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.privinor.ostnaruto.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.privinor.ostnaruto.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.privinor.ostnaruto.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.privinor.ostnaruto.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.privinor.ostnaruto.extra.ERROR_MESSAGE";

	private static final long POSITION_INTERVAL_MS = 1000L;

	/**
	 * Written by the screens at every hand-over.
	 */
	public int playlistIndex;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Playlist playlist;
	private boolean autoPlay;
	private int playerType;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run ()
		{
			if (state == PlaybackState.Playing)
			{
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public IBinder onBind (Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
			play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				int before = playlist.getCurrentIndex();
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				if (playlist.getCurrentIndex() != before)
					playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy ()
	{
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		super.onDestroy();
	}

	public Playlist getPlaylist ()
	{
		return playlist;
	}

	/**
	 * Takes the list by reference. With auto-play on, a list handed over while nothing plays
	 * starts at its cursor.
	 */
	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
		if (autoPlay && (playlist != null) && (state == PlaybackState.Stopped))
			play(playlist.getCurrentIndex());
	}

	public void setAutoPlay (boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem ()
	{
		return currentItem;
	}

	/**
	 * Title of the current track (its address when it has no title), "" when there is none.
	 */
	public String getTrackTitle ()
	{
		if (currentItem == null)
			return "";
		if ((currentItem.title != null) && (currentItem.title.length() > 0))
			return currentItem.title;
		return (currentItem.uri != null) ? currentItem.uri : "";
	}

	public PlaybackState getPlaybackState ()
	{
		return state;
	}

	public boolean isPlaying ()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused ()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped ()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * Whether the current track comes from the network.
	 */
	public boolean isStreaming ()
	{
		return (state != PlaybackState.Stopped) && (currentItem != null) && !currentItem.isAsset();
	}

	/**
	 * Whether a track is prepared, so that its position and duration are known.
	 */
	public boolean hasTrack ()
	{
		return (player != null) && prepared;
	}

	public int getPosition ()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration ()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo (int ms)
	{
		if (hasTrack())
		{
			player.seekTo(ms);
			broadcastPosition(ms);
		}
	}

	public Playlist.RepeatMode getRepeatMode ()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode (Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode ()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction ()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction ()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction ()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction ()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction ()
	{
		return ACTION_NEXT;
	}

	/**
	 * Resumes the paused track when the index names it; otherwise starts the track at the index,
	 * or the first track when the index names none.
	 */
	private void play (int index)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			index = 0;
		if ((state == PlaybackState.Paused) && hasTrack() && AudioItem.areSame(playlist.getItem(index), currentItem))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
		}
		else if ((state == PlaybackState.Stopped) || !AudioItem.areSame(playlist.getItem(index), currentItem))
			playTrack(index);
	}

	/**
	 * Starts the track at the index from its beginning: the cursor moves there, the new track is
	 * announced and prepared, and it plays once prepared.
	 */
	private void playTrack (int index)
	{
		releasePlayer();
		if (!playlist.isPlayable(index))
		{
			currentItem = null;
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
		try
		{
			if (currentItem.isAsset())
			{
				String path = currentItem.uri;
				if ((playlist.folder != null) && !"".equals(playlist.folder))
					path = playlist.folder + "/" + path;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
				player.setDataSource(currentItem.uri);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	private void pause ()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlaybackState.Paused);
		}
	}

	private void stop ()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	@Override
	public void onPrepared (MediaPlayer mp)
	{
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
		handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
	}

	/**
	 * At the end of a track the list moves on by its repeat mode: the same track again, the next
	 * one, the first after the last, or nothing after the last.
	 */
	@Override
	public void onCompletion (MediaPlayer mp)
	{
		if (playlist == null)
		{
			stop();
			return;
		}
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		if (playlist.isPlayable(playlist.getCurrentIndex()))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError (MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	/**
	 * The current track cannot be played: the error is broadcast and playback stops.
	 */
	private void fail ()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getTrackTitle())));
	}

	private void releasePlayer ()
	{
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState (PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastPosition (int ms)
	{
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
	}

	private void broadcast (Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
