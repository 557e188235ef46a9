/*
 * Exercises the Audio173635 screen with the same kinds of actions, backed by one local HttpServer
 * context that answers any path from the pages map with a 404 for paths absent from it.
 * Descriptors are named "fd@" plus their offset, so a test can give tags to one asset by computing
 * that name. Tests read the screen's private playlist field by reflection and compare it with what
 * the AudioService holds. Context items are chosen by calling onContextItemSelected directly,
 * asserting it reports the item as handled, then pumping ServiceHarness before checking results.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.contextMenu;
import static com.privinor.ostnaruto.TestSupport.itemOfGroup;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.notFound;
import static com.privinor.ostnaruto.TestSupport.openScreen;
import static com.privinor.ostnaruto.TestSupport.respond;
import static com.privinor.ostnaruto.TestSupport.text;
import static com.privinor.ostnaruto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The fourth audio screen, opened as the home screen opens it, with real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio173635Test
{
	/**
	 * Row context menu group ids; contextItem looks items up by these values.
	 */
	private static final int TRACK_INFO = 6, SHARE = 4, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, DELETE_DOWNLOAD = 19;

	private Application app;
	private HttpServer server;
	/**
	 * The server's base address, read once after the server starts.
	 */
	private String base;
	/**
	 * Tests write pages on the test thread while the handler reads them on the server's thread,
	 * hence a concurrent map.
	 */
	private final Map<String, String> pages = new ConcurrentHashMap<>();
	private final AtomicInteger statusRequests = new AtomicInteger();
	private ActivityController<Audio173635> controller;
	private Audio173635 activity;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every track plays for ten seconds; descriptors are named by their offset, so an asset
		// can be given tags.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		// The descriptor itself is ignored; two descriptors at the same offset would share one
		// name.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		server = localServer();
		server.createContext("/", exchange -> {
			// Only status page requests are counted, so the count tracks status fetches alone.
			if (exchange.getRequestURI().getPath().equals("/7.html"))
				statusRequests.incrementAndGet();
			String page = pages.get(exchange.getRequestURI().getPath());
			if (page == null)
				notFound(exchange, "text/html");
			else
				respond(exchange, page.startsWith("RIFF") ? "audio/wav" : "text/html", page.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		base = baseUrl(server);
		controller = openScreen(Audio173635.class);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void openingExpandsShowsAndSavesThePlaylist()
	{
		// The remote .m3u entry names nothing here (nothing serves it), so the other four stay.
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Track 1", rowText(0, R.id.row_title));
		assertEquals("A live stream", rowText(3, R.id.row_description));
		assertEquals(PlaylistStatus.SAVED, Audio173635_PlaylistManager.readStatus(activity));
		assertTrue(new File(activity.getFilesDir(), "Audio173635_playlist.json").exists());
		// assertSame shows the service was handed the very Playlist object the screen holds, not a
		// copy.
		assertSame(playlist(), service().getPlaylist());
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarFollows()
	{
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		SeekBar bar = activity.findViewById(R.id.seekbar);
		assertEquals(10000, bar.getMax());
		assertEquals("0:10", text(activity, R.id.time_total));
		// After 3000 ms of looper time the bar has passed 2000, and the current time is compared
		// with the bar's own progress formatted by TimeFormatter, so the exact tick reached does
		// not matter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(bar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(activity, R.id.time_current));
	}

	@Test
	public void pauseAndPlay()
	{
		play(0);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// While paused, the current time is hidden within 600 ms of looper time; pressing play
		// shows it again.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getTrackTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveTheServiceOrOnlyTheCursor()
	{
		// While the service holds another list, only this list's cursor moves.
		service().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		click(R.id.next);
		// The cursor stays at index 0 here.
		assertEquals(0, playlist().getCurrentIndex());
		// The service is still stopped, so next did not start this screen's list while the service
		// held another.
		assertTrue(service().isStopped());

		play(0);
		click(R.id.next);
		assertEquals("Track 2", text(activity, R.id.track_title));
		// After playing row 0, next moves the cursor from 0 to 1.
		assertEquals(1, playlist().getCurrentIndex());
		click(R.id.prev);
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertTrue(service().isPlaying());
	}

	@Test
	public void seekBarSeeks()
	{
		play(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		ServiceHarness.pump();
		// No looper time passes after the seek, so the position is exactly 5000, shown as "0:05".
		assertEquals(5000, service().getPosition());
		assertEquals("0:05", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept()
	{
		SharedPreferences prefs = app.getSharedPreferences("com.privinor.ostnaruto.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// One repeat click from OFF gives ONE_TRACK.
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// The menu sets the same modes silently.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
		// Built from the real asset descriptor so the transform names it "fd@" plus the same
		// offset the screen's descriptor will have; the tags below are keyed by that source.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		choose(0, TRACK_INFO);
		waitFor(() -> activity.showingTrackInfo, 500);
		assertEquals("Tone", dialogText(R.id.title_text));
		assertEquals("Tester", dialogText(R.id.artist_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
		// The description comes from the playlist item, not from the tags.
		assertEquals("A short tone", dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics()
	{
		pages.put("/7.html", "<html><body>2,1,5,100,3,128,Artist - Song</body></html>");
		playlist().getItem(3).uri = base + "/stream";
		choose(3, TRACK_INFO);
		waitFor(() -> activity.showingTrackInfo, 500);
		// Lines of the dialog texts are joined with the platform line separator, so expected
		// strings are built with it.
		String nl = System.getProperty("line.separator");
		assertEquals("Live stream" + nl + nl + "Artist - Song", dialogText(R.id.title_text));
		// Expected statistics are built from string resources with the page's numbers: 2 current
		// and 3 unique listeners, peak 5, maximum 100, bitrate 128.
		assertEquals(activity.getString(R.string.metadata_status_online) + nl + activity.getString(R.string.metadata_current_listeners, 2, 3) + nl
				+ activity.getString(R.string.metadata_peak_listeners, 5) + nl + activity.getString(R.string.metadata_max_listeners, 100) + nl
				+ activity.getString(R.string.metadata_bitrate, 128), dialogText(R.id.shoutcast_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoFailuresRecordTheStreamAndToastTheMissingAsset()
	{
		pages.put("/7.html", "<html><body>no status</body></html>");
		String stream = base + "/stream";
		playlist().getItem(3).uri = stream;
		choose(3, TRACK_INFO);
		waitFor(() -> activity.showingTrackInfo, 500);
		// A status page without statistics records the stream as bad.
		assertEquals(stream, activity.lastBadStreamUri);
		assertEquals("Live stream", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

		// The recorded stream opens the dialog again without asking the server.
		ShadowDialog.getLatestDialog().cancel();
		// Cancelling the dialog and pumping clears the showing flag.
		ServiceHarness.pump();
		assertFalse(activity.showingTrackInfo);
		choose(3, TRACK_INFO);
		// The dialog shows straight after choose, and the request count stays at 1, so the
		// recorded stream was not fetched again.
		assertTrue(activity.showingTrackInfo);
		assertEquals(1, statusRequests.get());

		playlist().getItem(1).uri = "audio/missing.wav";
		choose(1, TRACK_INFO);
		// For an asset that cannot be opened the screen shows a toast naming its address.
		assertEquals(activity.getString(R.string.unable_to_get_file_info_for_track, "audio/missing.wav"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheMenuAndTheContextMenu()
	{
		play(0);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), sent.getStringExtra(Intent.EXTRA_TEXT));

		choose(2, SHARE);
		sent = shadowOf(activity).getNextStartedActivity();
		// Row 2's share text appends the address it was loaded with.
		assertEquals(activity.getString(R.string.listening_to, "Track 3 http://localhost:8080/audio/track3.wav"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner()
	{
		Playlist before = playlist();
		MenuItem refresh = ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertNotNull(refresh.getActionView());
		ServiceHarness.pump();
		assertNull(refresh.getActionView());
		// Refresh replaces the playlist object, which still holds four items.
		assertNotSame(before, playlist());
		assertEquals(4, playlist().size());
	}

	@Test
	public void goToCurrentTrackToasts()
	{
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopFromTheMenu()
	{
		play(0);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		ServiceHarness.pump();
		assertTrue(service().isStopped());
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadCancelAndDeleteReachTheCacheService()
	{
		// Assets and live streams are not offered for download.
		assertNull(contextItem(0, DOWNLOAD));
		assertNull(contextItem(3, DOWNLOAD));
		// Served as audio/wav because it starts with "RIFF".
		pages.put("/track3.wav", "RIFF-audio");
		String uri = base + "/track3.wav";
		playlist().getItem(2).uri = uri;
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);

		choose(2, DOWNLOAD);
		// choose pumps ServiceHarness, so the download has finished by the time the status is
		// read.
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());

		choose(2, DELETE_DOWNLOAD);
		// Both the file and the cache entry must be gone before the wait ends, up to 500 ms.
		waitFor(() -> !file.exists() && !cache.isCached(uri), 500);

		// A running download is cancelled through the downloader.
		cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
		// Called without choose, so nothing is pumped; getNextStartedService takes the cancel
		// intent off the queue.
		activity.onContextItemSelected(contextItem(2, CANCEL_DOWNLOAD));
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("com.privinor.ostnaruto.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI"));
	}

	@Test
	public void reconnectingToTheCacheDropsADownloadWhoseFileIsGone()
	{
		// Row 2's address as loaded; nothing was downloaded for it, so the cache has no file at
		// its path.
		String uri = playlist().getUri(2);
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		// The entry is marked downloaded with no file behind it; restarting the screen reconnects
		// to the cache, which then drops the entry.
		cache.setDownloaded(uri, true);
		controller.stop().restart();
		waitFor(() -> !cache.isCached(uri), 500);
	}

	@Test
	public void upReturnsHome()
	{
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals(Dashboard000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private Playlist playlist()
	{
		// The private field is read afresh on every call because refresh replaces the object it
		// holds.
		return ReflectionHelpers.getField(activity, "playlist");
	}

	private static AudioService service()
	{
		return ServiceHarness.service(AudioService.class);
	}

	private View row(int index)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		return list.getAdapter().getView(index, null, list);
	}

	private String rowText(int index, int id)
	{
		return text(row(index), id);
	}

	private void play(int index)
	{
		row(index).performClick();
		ServiceHarness.pump();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		ServiceHarness.pump();
	}

	/** The row's context menu item of the given group (action), or null when it is not offered. */
	private MenuItem contextItem(int index, int group)
	{
		// Null when the row's menu offers no item of that group.
		return itemOfGroup(contextMenu(activity, row(index)), group);
	}

	private void choose(int index, int group)
	{
		// The screen must report the item as handled before ServiceHarness is pumped.
		assertTrue(activity.onContextItemSelected(contextItem(index, group)));
		ServiceHarness.pump();
	}

	private static String dialogText(int id)
	{
		return text(ShadowDialog.getLatestDialog(), id);
	}
}
