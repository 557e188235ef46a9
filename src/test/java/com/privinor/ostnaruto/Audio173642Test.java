/*
 * Drives the audio screen through Robolectric as a user would: tapping its rows and buttons,
 * picking toolbar and context menu items, and moving the seek bar. It then checks the views,
 * toasts, started intents, saved preferences and the state of the audio and cache services. A
 * local HTTP server supplies one downloadable track and a stream status page whose text each test
 * can set. Every track reports ten seconds of media, so times and seek positions have fixed
 * values. The helper methods at the end rebuild rows from the list adapter and pump the service
 * harness around each action so that service callbacks reach the screen.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.contextMenu;
import static com.privinor.ostnaruto.TestSupport.itemOfGroup;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.openScreen;
import static com.privinor.ostnaruto.TestSupport.respond;
import static com.privinor.ostnaruto.TestSupport.select;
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toolbar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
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

/** The sixth audio screen, driven through its views, menus and context menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio173642Test
{
	/**
	 * The body served for the downloadable track.
	 */
	private static final byte[] AUDIO = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };

	private Application app;
	private HttpServer server;
	/**
	 * Written on the test thread and read on the server's handler thread, so volatile makes a new
	 * page visible to the next request.
	 */
	private volatile String statusPage = "";
	/**
	 * Counts hits on the status page, so a test can show that a failed stream is not fetched a
	 * second time.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	private ActivityController<Audio173642> controller;
	private Audio173642 activity;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every track plays for ten seconds; packaged tracks all read as one data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		server = localServer();
		// Each request to the status page is counted and answered with whatever statusPage holds
		// at that moment.
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			respond(exchange, "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/audio/track3.wav", exchange -> respond(exchange, "audio/wav", AUDIO));
		server.start();

		// The screen is opened after the server starts, because setting up the screen can already
		// reach the network.
		controller = openScreen(Audio173642.class);
		activity = controller.get();
		list = activity.findViewById(R.id.recycler);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void openingTheScreenExpandsShowsAndSavesThePlaylist()
	{
		// The playlist expands to four rows, with the live stream last at index 3; writing the
		// playlist JSON and clearing the refresh spinner both show that loading finished.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Live stream", rowTitle(3));
		assertTrue(new File(app.getFilesDir(), "Audio173642_playlist.json").exists());
		assertNull(refreshItem().getActionView());
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarAndTimesMove()
	{
		row(0).performClick();
		ServiceHarness.pump();
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		SeekBar bar = activity.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(10000, bar.getMax());
		assertEquals("0:10", text(activity, R.id.time_total));
		// Three seconds of main looper time must move the bar at least two seconds; the check
		// allows some lag in the progress updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(bar.getProgress() >= 2000);
		// The current time label must match the formatter for whatever position the bar reached,
		// not a fixed string.
		assertEquals(TimeFormatter.format(bar.getProgress()), text(activity, R.id.time_current));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		row(0).performClick();
		tap(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After 600 ms paused, the current time is expected to be hidden, which is one phase of
		// its blink; pressing play must show it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		tap(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getTrackTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		row(0).performClick();
		tap(R.id.next);
		assertEquals("Track 2", text(activity, R.id.track_title));
		// The service's playlist index moves with the title: row 0 to index 1 after next.
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		tap(R.id.prev);
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertTrue(service().isPlaying());
	}

	@Test
	public void movingTheSeekBarSeeks()
	{
		row(0).performClick();
		ServiceHarness.pump();
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would; 5000 ms of a 10000
		// ms track must seek the service and show "0:05".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		ServiceHarness.pump();
		assertEquals(5000, service().getPosition());
		assertEquals("0:05", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept()
	{
		// Each indicator tap must show its toast and also store the mode as an enum name in the
		// screen's preferences, so the choice lasts beyond this screen.
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

		// The toolbar menu items must write the same preference keys as the indicator buttons.
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		// The metadata is keyed by "asset", the name every packaged track's file descriptor maps
		// to in setUp.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog info = trackInfo(0);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("The Artist", text(info, R.id.artist_text));
		assertEquals("The Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheServerStatistics() throws Exception
	{
		// The live stream row is pointed at the local server; the status counter shows that the
		// info fetch then asks for /7.html on that host.
		item(3).uri = baseUrl(server) + "/stream";
		// With this page the dialog must show 7 and 5 in the listeners line, 128 as the bitrate,
		// and "Band - Song" under the title after a blank line.
		statusPage = "<html><body>7,1,9,100,5,128,Band - Song</body></html>";
		Dialog info = trackInfo(3);
		assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
		String statistics = text(info, R.id.shoutcast_text);
		assertTrue(statistics.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(statistics.contains(app.getString(R.string.metadata_current_listeners, 7, 5)));
		assertTrue(statistics.contains(app.getString(R.string.metadata_bitrate, 128)));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void failedTrackInfoShowsTheTrackAloneAndABadStreamIsNotAskedAgain() throws Exception
	{
		item(3).uri = baseUrl(server) + "/stream";
		statusPage = "<html><body>no status</body></html>";
		Dialog info = trackInfo(3);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// Robolectric prepares a managed dialog only when it creates it: drop the shown one.
		activity.removeDialog(Audio173642.TRACK_INFO_DIALOG_ID);
		info = trackInfo(3);
		assertEquals("Live stream", text(info, R.id.title_text));
		// Only one status request was made across both dialogs, so the stream that failed was
		// remembered and not asked again.
		assertEquals(1, statusRequests.get());
		activity.removeDialog(Audio173642.TRACK_INFO_DIALOG_ID);

		// A relative path that exists nowhere gives no tags, so the dialog shows only the title
		// and hides the artist.
		item(1).uri = "audio/missing.wav";
		info = trackInfo(1);
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void shareFromTheMenuAndFromTheContextMenu()
	{
		row(0).performClick();
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing from a row's context menu must include the row's URI, while sharing the playing
		// track from the toolbar gives the title alone.
		choose(2, 4);
		assertEquals("Listening to Track 3 http://localhost:8080/audio/track3.wav",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner()
	{
		// The title is changed on the adapter's item; a refresh must rebuild the rows from the
		// playlist source and bring back "Track 1".
		item(0).title = "Changed";
		toolbarMenu().performIdentifierAction(R.id.refresh, 0);
		// While the refresh runs, the refresh item shows a spinner as its action view; pumping the
		// harness lets it finish and clear it.
		assertNotNull(refreshItem().getActionView());
		ServiceHarness.pump();
		assertNull(refreshItem().getActionView());
		assertEquals("Track 1", rowTitle(0));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone()
	{
		row(0).performClick();
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopFromTheMenuStopsAndResetsTheControls()
	{
		row(0).performClick();
		ServiceHarness.pump();
		// Two seconds of playback come first, so the stop must visibly reset a nonzero time and
		// progress to zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadCancelAndDeleteReachTheCacheService() throws Exception
	{
		AudioItem file = item(2);
		file.uri = baseUrl(server) + "/audio/track3.wav";
		// Rows 0 and 3 must not offer an item of group 12; only the file row, pointed at the
		// served track, does.
		assertNull(contextItem(0, 12));
		assertNull(contextItem(3, 12));
		choose(2, 12);
		ServiceHarness.pump();
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		assertTrue(cache.isCached(file.uri));
		File cached = new File(cache.getPath(file.uri));
		assertTrue(cached.exists());

		choose(2, 19);
		// Removing the file happens off the calling thread, so the test polls for up to one second
		// for both the file and the cache entry to go.
		waitFor(() -> !cached.exists() && !cache.isCached(file.uri), 1000);

		// Forcing the state to DOWNLOADING lets group 13 send a cancel to the downloader for this
		// URI without a real download in flight.
		cache.setStatus(file.uri, CacheItem.CacheState.DOWNLOADING);
		choose(2, 13);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("com.privinor.ostnaruto.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(file.uri, cancel.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI"));
	}

	@Test
	public void comingBackDropsTheDownloadedMarkOfAFileThatIsGone() throws Exception
	{
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		String uri = item(2).uri;
		// The entry points to a file that was never created but is marked downloaded; returning to
		// the screen must find it gone and drop the mark.
		cache.setPath(uri, new File(app.getCacheDir(), "gone.wav").getPath());
		cache.setDownloaded(uri, true);
		// Walks the activity back from stopped to resumed, as when the user comes back to the
		// screen.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> !cache.isCached(uri), 1000);
	}

	@Test
	public void upReturnsHome()
	{
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Up must start the dashboard and finish this screen.
		assertEquals(Dashboard000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private AudioService service()
	{
		return ServiceHarness.service(AudioService.class);
	}

	private AudioItem item(int index)
	{
		return (AudioItem) list.getAdapter().getItem(index);
	}

	private View row(int index)
	{
		// Each call builds a fresh row view with no view to reuse, so nothing found in it is kept
		// between calls.
		return list.getAdapter().getView(index, null, list);
	}

	private String rowTitle(int index)
	{
		return text(row(index), R.id.row_title);
	}

	private SharedPreferences modes()
	{
		// Preferences named for the audio activity hold the shuffle and repeat modes.
		return app.getSharedPreferences("com.privinor.ostnaruto.AudioActivity", Context.MODE_PRIVATE);
	}

	private void tap(int id)
	{
		// Pumping before the click delivers pending service work, so the view is current; pumping
		// after it lets the service act and report back.
		ServiceHarness.pump();
		activity.findViewById(id).performClick();
		ServiceHarness.pump();
	}

	private Menu toolbarMenu()
	{
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private MenuItem refreshItem()
	{
		return toolbarMenu().findItem(R.id.refresh);
	}

	private void menu(int id)
	{
		// Pumped on both sides for the same reason as tap.
		ServiceHarness.pump();
		toolbarMenu().performIdentifierAction(id, 0);
		ServiceHarness.pump();
	}

	/** The row's context menu as a long press builds it; the item of the given action group. */
	private MenuItem contextItem(int index, int group)
	{
		return itemOfGroup(contextMenu(activity, row(index)), group);
	}

	private void choose(int index, int group)
	{
		select(activity, row(index), group);
	}

	/** Opens the track info of a row and waits for its fetch to end. */
	private Dialog trackInfo(int index)
	{
		choose(index, 6);
		// Waits up to one second for the screen to clear its info task, which marks the end of the
		// fetch, before taking the newest dialog.
		waitFor(() -> activity.infoTask == null, 1000);
		return ShadowDialog.getLatestDialog();
	}
}
