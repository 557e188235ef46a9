/*
 * Drives the Audio173628 screen end to end under Robolectric. setUp starts a local HttpServer that
 * serves a status page and a 2000-byte WAV, gives every MediaPlayer source 10 s, maps every asset
 * descriptor to one data source, and then opens the screen. Each test acts through row taps,
 * buttons, toolbar items or context items. It then pumps ServiceHarness or advances the main
 * looper, so the audio and cache services react before the assertions read views, services or
 * stored preferences. Track info and downloads finish on other threads, so those tests poll with
 * waitFor. The server is stopped after every test.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.contextMenu;
import static com.privinor.ostnaruto.TestSupport.itemOfGroup;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.openScreen;
import static com.privinor.ostnaruto.TestSupport.respond;
import static com.privinor.ostnaruto.TestSupport.text;
import static com.privinor.ostnaruto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio173628 screen as the app joins it: the real playlist manager, audio service and cache
 * service behind it (ServiceHarness), every track 10 s long to Robolectric's MediaPlayer, and a
 * server on 127.0.0.1 for what the screen fetches (stream status page, downloaded file).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173628Test
{
	/**
	 * Six comma-separated values, then a song title. The live-stream test expects the first and
	 * fifth values (2 and 3) as the current listeners and the sixth (128) as the bitrate, with the
	 * text after the last comma appended to the row title.
	 */
	private static final String STATUS_LINE = "<html><body>2,1,5,100,3,128,Some Band - Some Song</body></html>";

	private Application app;
	private HttpServer server;
	/**
	 * Volatile because the server thread reads it in the /7.html handler while a test, such as
	 * trackInfoFailures, may replace it.
	 */
	private volatile String statusPage = STATUS_LINE;
	/**
	 * Incremented on the server thread; trackInfoFailures reads it to show that a failed status is
	 * fetched only once.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	private ActivityController<Audio173628> controller;
	private Audio173628 activity;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Every data source reports 10000 ms, which the screen shows as 0:10 and uses as the seek
		// bar maximum.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		// Asset descriptors all stand for one source, whose tags the test sets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		server = localServer();
		// Each request is counted before the current statusPage is served as HTML.
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			respond(exchange, "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
		});
		// These 2000 bytes are the file size the download test expects in the cache.
		server.createContext("/track3.wav", exchange -> respond(exchange, "audio/wav", new byte[2000]));
		server.start();
		controller = openScreen(Audio173628.class);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return baseUrl(server) + path;
	}

	private PlaylistAdapter adapter()
	{
		// The recycler's adapter is the PlaylistAdapter whose items the tests read and whose uri
		// fields they overwrite to retarget a row.
		return (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private View row(int index)
	{
		// Builds a fresh row view on each call, so assertions see the adapter's current state
		// rather than a view already on screen.
		return adapter().getView(index, null, activity.findViewById(R.id.recycler));
	}

	/** The row's context-menu item of the given group (the action), or null when not offered. */
	private MenuItem contextItem(int index, int group)
	{
		return itemOfGroup(contextMenu(activity, row(index)), group);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		// Pumping lets the services handle whatever the click sent before the test asserts.
		ServiceHarness.pump();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		ServiceHarness.pump();
	}

	/** The toolbar's menu, filled through the screen's own menu callbacks. */
	private static Menu optionsMenu(Audio173628 screen)
	{
		// Idles the main looper for 100 ms first, so the screen's queued work runs before the
		// toolbar menu is read.
		advance(100);
		return ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private AudioService service()
	{
		return ServiceHarness.service(AudioService.class);
	}

	private static void advance(int ms)
	{
		// Moves the looper clock forward so that delayed posts fire, which the seek bar and stop
		// tests rely on, and then pumps the services.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		ServiceHarness.pump();
	}

	private Dialog trackInfo(int index)
	{
		activity.onContextItemSelected(contextItem(index, 6));
		// The tags or the stream status are fetched on a real thread.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null), 1000);
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// Returns null for a hidden field, so tests can assert that a tag or a statistic was left
		// out.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	private SharedPreferences modes()
	{
		// The preferences where the screen keeps its modes; the values are enum names such as
		// SHUFFLE or ONE_TRACK.
		return app.getSharedPreferences("com.privinor.ostnaruto.AudioActivity", 0);
	}

	@Test
	public void openingExpandsShowsAndSavesThePlaylist()
	{
		// The remote .m3u cannot be fetched, so its entry adds no tracks.
		assertEquals(PlaylistStatus.SAVED, Audio173628_PlaylistManager.getStatus(activity));
		assertTrue(new File(app.getFilesDir(), "Audio173628_playlist.json").exists());
		// Four rows: three tracks and the live stream.
		assertEquals(4, adapter().getCount());
		String[] titles = { "Track 1", "Track 2", "Track 3", "Live stream" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(row(i), R.id.row_title));
		// The service was handed the screen's list without playing it.
		assertTrue(Audio173628_PlaylistManager.getCurrentPlaylist().isSamePlaylist(service().getPlaylist()));
		assertTrue(service().isStopped());
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarAndTimesMove()
	{
		// Row 1 is Track 2; tapping it is expected to start it in the service and swap the play
		// button for pause.
		row(1).performClick();
		ServiceHarness.pump();
		assertTrue(service().isPlaying());
		assertEquals("Track 2", text(activity, R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:10", text(activity, R.id.time_total));
		advance(3000);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		// After 3000 ms the bar is at 2000 or more, and the label may read 0:02 or 0:03, which
		// allows the update period to lag behind the clock.
		assertTrue(seekBar.getProgress() >= 2000);
		assertTrue(text(activity, R.id.time_current).matches("0:0[23]"));
	}

	@Test
	public void pauseAndPlay()
	{
		row(0).performClick();
		ServiceHarness.pump();
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// A raw idle without pumping: 600 ms into the pause the current-time label is expected to
		// be hidden, and pressing play shows it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getTrackTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPrevious()
	{
		// While the service holds no list of this screen, next and previous only move the screen's cursor.
		Playlist list = Audio173628_PlaylistManager.getCurrentPlaylist();
		service().setPlaylist(null);
		list.setCurrentIndex(0);
		click(R.id.next);
		assertEquals(1, list.getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, list.getCurrentIndex());
		// The service is still stopped after both cursor moves.
		assertTrue(service().isStopped());
		// Once a row is played the service holds this list, so next and previous change the
		// playing track and the cursor returns to 0.
		row(0).performClick();
		ServiceHarness.pump();
		click(R.id.next);
		assertEquals("Track 2", text(activity, R.id.track_title));
		assertTrue(service().isPlaying());
		click(R.id.prev);
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void theSeekBarSeeks()
	{
		row(0).performClick();
		ServiceHarness.pump();
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set to true, as a drag would; 6000 ms shows as
		// 0:06.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		ServiceHarness.pump();
		assertEquals(6000, service().getPosition());
		assertEquals("0:06", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept()
	{
		// Shuffle flips between SEQUENTIAL and SHUFFLE. Repeat steps from ONE_TRACK to all tracks
		// and then to OFF over three clicks, and each click shows its own toast.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The menu items set the same preferences and also the current playlist's mode fields.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		Playlist list = Audio173628_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		// A new screen reads the kept modes and checks them in its menu.
		Audio173628 again = Robolectric.buildActivity(Audio173628.class).setup().get();
		ServiceHarness.pump();
		// optionsMenu idles before reading, so the second screen's menu has been filled from the
		// stored modes.
		assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu(again).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws InterruptedException
	{
		// Both tags go on the single data source that setUp maps every asset descriptor to, so
		// track 0 reads them.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog dialog = trackInfo(0);
		assertEquals("Track 1", shown(dialog, R.id.title_text));
		assertEquals("Tag Artist", shown(dialog, R.id.artist_text));
		assertEquals("1999", shown(dialog, R.id.year_text));
		// No album tag was added, so that field stays hidden, as does the stream statistics field.
		assertNull(shown(dialog, R.id.album_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws InterruptedException
	{
		// Retargeting the stream at the test server makes opening its info hit /7.html, as the
		// request count in trackInfoFailures shows.
		adapter().getItem(3).uri = url("/stream");
		Dialog dialog = trackInfo(3);
		// The expected title is the row title, a blank line, and then the song from the status
		// line.
		String br = System.getProperty("line.separator");
		assertEquals("Live stream" + br + br + "Some Band - Some Song", shown(dialog, R.id.title_text));
		String statistics = shown(dialog, R.id.shoutcast_text);
		assertTrue(statistics.startsWith(app.getString(R.string.metadata_status_online)));
		// Listener counts 2 and 3 and bitrate 128 come from the first, fifth and sixth values of
		// STATUS_LINE.
		assertTrue(statistics.contains(app.getString(R.string.metadata_current_listeners, 2, 3)));
		assertTrue(statistics.endsWith(app.getString(R.string.metadata_bitrate, 128)));
		assertNull(shown(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoFailures() throws InterruptedException
	{
		// A body with no comma-separated values, so no statistics can be read from it.
		statusPage = "<html><body>busy</body></html>";
		adapter().getItem(3).uri = url("/stream");
		Dialog dialog = trackInfo(3);
		assertEquals("Live stream", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		assertEquals(1, statusRequests.get());
		dialog.dismiss();
		// A second open shows the plain title without a new request, because the failed status is
		// not asked for again.
		dialog = trackInfo(3);
		assertEquals("Live stream", shown(dialog, R.id.title_text));
		assertEquals(1, statusRequests.get());
		dialog.dismiss();
		// An asset that cannot be opened gives a message instead of the dialog.
		adapter().getItem(0).uri = "audio/missing.wav";
		activity.onContextItemSelected(contextItem(0, 6));
		ServiceHarness.pump();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The earlier dialog was dismissed and is expected to stay hidden while the toast is
		// shown.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void shareFromTheMenuAndTheContextMenu()
	{
		// Track 3 becomes a remote file, so its address follows its title in the shared text; row
		// 1 shares only its title.
		adapter().getItem(2).uri = url("/track3.wav");
		row(2).performClick();
		ServiceHarness.pump();
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(app.getString(R.string.listening_to, "Track 3") + " " + url("/track3.wav"), shared.getStringExtra(Intent.EXTRA_TEXT));
		activity.onContextItemSelected(contextItem(1, 4));
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", shared.getType());
		assertEquals(app.getString(R.string.listening_to, "Track 2"), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner()
	{
		Playlist before = Audio173628_PlaylistManager.getCurrentPlaylist();
		MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
		// The spinner is checked before pumping, while the expansion is still pending. After the
		// pump it is gone, and a new playlist object has been saved in place of the old one.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		ServiceHarness.pump();
		assertNull(refresh.getActionView());
		assertTrue(Audio173628_PlaylistManager.getCurrentPlaylist() != before);
		assertEquals(PlaylistStatus.SAVED, Audio173628_PlaylistManager.getStatus(activity));
		assertEquals("Track 1", adapter().getItem(0).title);
	}

	@Test
	public void goToCurrentTrackAndStop()
	{
		menu(R.id.goto_current_track);
		// Before anything plays there is no current track to go to.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		row(0).performClick();
		ServiceHarness.pump();
		advance(2000);
		// Stopping after 2 s of play is expected to reset the time, the seek bar and the title and
		// to show the play button.
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("", text(activity, R.id.track_title));
	}

	@Test
	public void downloadCancelAndDeleteReachTheCacheService() throws InterruptedException
	{
		String uri = url("/track3.wav");
		adapter().getItem(2).uri = uri;
		// The asset row 0 and the stream row 3 offer no item in group 12, while row 2, now remote,
		// does.
		assertNull(contextItem(0, 12));
		assertNull(contextItem(3, 12));
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);

		// The download runs off the main thread, so the test polls until the cache records the URI
		// and then checks that the file holds the server's 2000 bytes.
		activity.onContextItemSelected(contextItem(2, 12));
		waitFor(() -> cache.isCached(uri), 1000);
		assertTrue(new File(cache.getPath(uri)).length() == 2000);

		// The item is marked as downloading before group 13 is picked, and the pick is expected to
		// send the downloader a CANCEL intent carrying the URI.
		cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
		activity.onContextItemSelected(contextItem(2, 13));
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("com.privinor.ostnaruto.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI"));
		ServiceHarness.pump();

		// The path is read before deletion because the record is then cleared; the wait checks
		// that both the file and the record are gone.
		String path = cache.getPath(uri);
		activity.onContextItemSelected(contextItem(2, 19));
		waitFor(() -> !new File(path).exists() && !cache.isCached(uri), 1000);
	}

	@Test
	public void cacheRecordsAreCheckedAgainstTheFilesWhenTheScreenComesBack() throws InterruptedException
	{
		String uri = adapter().getItem(2).uri;
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		// While the screen is stopped, the record is pointed at a file that was never written and
		// marked downloaded; restarting is expected to find the file absent and clear the record.
		controller.stop();
		cache.setPath(uri, new File(app.getCacheDir(), "gone.wav").getPath());
		cache.setDownloaded(uri, true);
		controller.restart();
		ServiceHarness.pump();
		waitFor(() -> !cache.isCached(uri), 1000);
	}

	@Test
	public void upReturnsHome()
	{
		// Home is expected to start Dashboard000 and finish this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Dashboard000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
