/*
 * Drives the audio service under Robolectric by sending play and control intents straight to
 * onStartCommand, then checks its state, its playlist cursor and the broadcasts it sends. setUp
 * gives every media player a one-second duration, except the remote URL, which never finishes
 * preparing. It also keeps the shadow of the newest player and registers a receiver that records
 * each broadcast as an "ACTION extra" string. Tests move the main looper by hand: idle runs
 * pending preparation, endTrack lets one second pass so a track completes, and broadcasts drains
 * what has arrived so each check sees only the broadcasts since the previous drain.
 */
package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix of the service's broadcast actions; the receiver strips it, so recorded names read
	 * like "STATE_CHANGED".
	 */
	private static final String BROADCAST = "com.privinor.ostnaruto.broadcast.";
	private static final String EXTRA = "com.privinor.ostnaruto.extra.";
	/**
	 * Port 9 on the loopback address; the media info provider matches this exact source, so only
	 * this URL gets the info that never prepares.
	 */
	private static final String BAD_URL = "http://127.0.0.1:9/missing.wav";

	private AudioService service;
	/**
	 * Shadow of the last MediaPlayer created, set by the create listener, so a test can inject an
	 * error into the player the service made last.
	 */
	private ShadowMediaPlayer lastPlayer;
	/**
	 * Broadcasts as "ACTION extra" strings in arrival order; broadcasts() empties it.
	 */
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp()
	{
		// Every asset plays for one second; the remote file never finishes preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL)) ? new MediaInfo(1000, -1) : new MediaInfo(1000, 0));
		// Each new player overwrites lastPlayer, so after a track change it refers to the newest
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		// Received the way the screens register for them.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(BROADCAST + action);
		// An intent matches the filter only if every category it carries is in the filter, so
		// adding the default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				String name = intent.getAction().substring(BROADCAST.length());
				// Picks the extra each action carries: POSITION_CHANGED gives its int as text (-1
				// if absent), and TRACK_CHANGED gets null, so only its name is recorded.
				String extra = name.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
						: name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
						: name.equals("ERROR") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
						: name.equals("POSITION_CHANGED") ? String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)) : null;
				received.add((extra != null) ? name + " " + extra : name);
			}
		}, filter);
		// create() runs onCreate without binding; the check below confirms that the binder from
		// onBind refers back to this same instance.
		service = Robolectric.buildService(AudioService.class).create().get();
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent("com.privinor.ostnaruto.audio.action.START"));
		assertSame(service, binder.serviceReference.get());
	}

	@Test
	public void playsAssetTrackAndAnswersTheControls()
	{
		Playlist playlist = twoAssets();
		service.setPlaylist(playlist);
		play(0);
		// Preparing the asset waits on the main looper until idle() runs it, so the state is still
		// Preparing here.
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		idle();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// The service also writes its state into the playlist object it was given.
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals("Track 1", service.getTrackTitle());
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());
		// Order: the Preparing state first, then the track and its text, then Playing once
		// preparation completes.
		assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Playing"), broadcasts());

		command(service.getPauseAction());
		assertTrue(service.isPaused());
		// A play intent while paused resumes the track; the broadcasts then show Paused, Playing
		// and, after seekTo, position 300.
		play(0);
		idle();
		assertTrue(service.isPlaying());
		service.seekTo(300);
		assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 300"), broadcasts());

		// Next moves the playlist cursor to index 1; idle lets the new player prepare.
		command(service.getNextAction());
		idle();
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals(1, playlist.getCurrentIndex());
		command(service.getPreviousAction());
		idle();
		assertEquals("Track 1", service.getCurrentItem().title);
		// Stop leaves no current track.
		command(service.getStopAction());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void trackEndFollowsRepeatAndShuffle()
	{
		Playlist playlist = twoAssets();
		service.setPlaylist(playlist);
		play(0);
		// With the default repeat mode, completing track 1 moves on to track 2, and completing the
		// last track stops playback and resets the index to -1.
		endTrack();
		assertEquals("Track 2", service.getTrackTitle());
		endTrack();
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 1 when it ends, and playback stays on.
		play(1);
		endTrack();
		assertEquals("Track 2", service.getTrackTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track back to index 0.
		endTrack();
		assertEquals("Track 1", service.getTrackTitle());

		// Shuffling reorders the list; the end of a track moves on in that order.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		int index = playlist.getCurrentIndex();
		endTrack();
		// With two tracks, the next item after index i in shuffled order is at (i + 1) % 2; for
		// example, from index 1 completion moves to item 0, wrapping because ALL_TRACKS is still
		// set.
		assertSame(playlist.getItem((index + 1) % 2), service.getCurrentItem());
	}

	@Test
	public void trackThatFailsToPrepareBroadcastsError()
	{
		// A single track of type "file" that points at BAD_URL, so its player never leaves
		// preparation.
		service.setPlaylist(new Playlist.PlaylistBuilder("bad", "Bad")
				.addTracks(new String[] { BAD_URL }, new String[] { "Remote" }, new String[] { "" }, new String[] { "file" }).build());
		play(0);
		idle();
		// Even with type "file", isStreaming is true for this URL.
		assertTrue(service.isStreaming());
		// Drains the broadcasts so far, so only those caused by the error are checked.
		broadcasts();
		// MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO reaches the error listener of the last
		// player; the service stops and sends an error naming the track title.
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertTrue(service.isStopped());
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Remote"), broadcasts());
	}

	private static Playlist twoAssets()
	{
		// Two asset tracks, each one second long under the provider set in setUp.
		return new Playlist.PlaylistBuilder("assets", "Assets").addTracks(new String[] { "audio/track1.wav", "audio/track2.wav" },
				new String[] { "Track 1", "Track 2" }, new String[] { "", "" }, new String[] { "asset", "asset" }).build();
	}

	private void play (int index)
	{
		// Explicit intent carrying the service's play action; onStartCommand is called directly,
		// so the system never starts the service.
		Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		// Start flags 0 and start id 1 on every call.
		service.onStartCommand(intent, 0, 1);
	}

	private void command (String action)
	{
		service.onStartCommand(new Intent(action, null, service, AudioService.class), 0, 1);
	}

	private void endTrack()
	{
		// The first idle finishes preparation so playback starts. The clock then moves one second,
		// the length every asset reports, so the shadow player completes. The last idle runs what
		// the completion posted, such as preparing the next track.
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The service's broadcasts received since the last call, as "ACTION extra".
	 */
	private List<String> broadcasts()
	{
		// Idling first delivers any broadcasts still queued on the main looper.
		idle();
		// Copies the list before clearing it, so the caller keeps these entries while new ones
		// start afresh.
		List<String> result = new ArrayList<String>(received);
		received.clear();
		return result;
	}
}
