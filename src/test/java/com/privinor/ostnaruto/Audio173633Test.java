/*
 * Drives the Audio173633 screen under Robolectric through its rows, buttons, options menu and row
 * context menus, and checks the screen against the AudioService and AudioCacheService that
 * ServiceHarness hands back. setUp fixes the media world before the screen opens: every player
 * source lasts 10000 ms, every file descriptor resolves to one "asset" source tagged with an
 * artist and a year, and a local HttpServer serves a counted status page and a short wav. Most
 * tests act on a view or menu, call ServiceHarness.pump, then assert both the views and the
 * service state. tearDown stops the server and resets DataSource so the descriptor mapping does
 * not reach the next test.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.contextMenu;
import static com.privinor.ostnaruto.TestSupport.itemOfGroup;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.openScreen;
import static com.privinor.ostnaruto.TestSupport.respond;
import static com.privinor.ostnaruto.TestSupport.shownText;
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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

/** The third audio screen, driven through its views and menus with its services made real. */
@RunWith(RobolectricTestRunner.class)
public class Audio173633Test
{
	// Context menu groups of the screen.
	private static final int SHARE = 4;
	/**
	 * Group ids of the row context menu items; select and hasGroup find items by group, so these
	 * must equal the groups the screen gives its items.
	 */
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int DELETE_DOWNLOAD = 19;

	private Application app;
	private ActivityController<Audio173633> controller;
	private Audio173633 activity;
	private HttpServer server;
	/**
	 * Read by the /7.html handler at request time, so a test sets it before asking for track info;
	 * it stays empty when a test never sets it.
	 */
	private String statusPage = "";
	/**
	 * Incremented on the server's handler thread and read on the test thread, hence atomic; it
	 * lets a test prove a remembered stream was not fetched twice.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every track plays for ten seconds; every asset descriptor is one source carrying these tags.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		// The descriptor and offset are ignored, so every asset track the screen opens maps to the
		// same key and carries the two tags added below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		server = localServer();
		// The live stream tests point a row at this server, and the status request for that stream
		// lands on this path; the handler sends no content type.
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			respond(exchange, null, statusPage.getBytes(StandardCharsets.UTF_8));
		});
		// The body begins with the RIFF magic and carries four filler bytes.
		server.createContext("/audio/track3.wav", exchange -> respond(exchange, "audio/wav", new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3, 4 }));
		server.start();

		// The controller is kept so tests can stop and restart the screen later.
		controller = openScreen(Audio173633.class);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Clears the file descriptor transform installed in setUp.
		DataSource.reset();
	}

	@Test
	public void openingExpandsShowsAndSavesThePlaylist()
	{
		// Four rows after expansion; row 3 is the live stream.
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Live stream", rowTitle(3));
		assertTrue(new File(app.getFilesDir(), "Audio173633_playlist.json").exists());
		// The saved status and the playlist file both exist right after opening, before any
		// action.
		assertEquals(PlaylistStatus.SAVED, Audio173633_PlaylistManager.getStatus(activity));
		// The service was handed this screen's list without starting it.
		assertEquals(list().getAdapter().getItem(0), service().getPlaylist().getItem(0));
		assertTrue(service().isStopped());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow()
	{
		// The row comes from a fresh getView call, so the click goes through the adapter's bound
		// listener for that position.
		row(0).performClick();
		ServiceHarness.pump();
		assertTrue(service().isPlaying());
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:10", text(activity, R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		// Advancing the main looper 2100 ms runs the periodic progress updates; the extra 100 ms
		// leaves room for the update at two seconds, so the time reads "0:02" and progress is at
		// least 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(activity, R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000);
	}

	@Test
	public void pauseAndPlay()
	{
		row(0).performClick();
		ServiceHarness.pump();
		activity.findViewById(R.id.pause).performClick();
		ServiceHarness.pump();
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		activity.findViewById(R.id.play).performClick();
		ServiceHarness.pump();
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getTrackTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPrevious()
	{
		row(0).performClick();
		ServiceHarness.pump();
		activity.findViewById(R.id.next).performClick();
		ServiceHarness.pump();
		assertEquals("Track 2", text(activity, R.id.track_title));
		assertTrue(service().isPlaying());
		activity.findViewById(R.id.prev).performClick();
		ServiceHarness.pump();
		assertEquals("Track 1", text(activity, R.id.track_title));
	}

	@Test
	public void seekBarSeeks()
	{
		row(0).performClick();
		ServiceHarness.pump();
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 6000 ms is shown as
		// "0:06".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		ServiceHarness.pump();
		assertTrue(service().getPosition() >= 6000);
		assertEquals("0:06", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept()
	{
		// The modes are kept in a preferences file shared under this name, not per screen.
		SharedPreferences prefs = app.getSharedPreferences("com.privinor.ostnaruto.AudioActivity", 0);
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		// From OFF, each repeat click steps the mode: first to the current track, then to all
		// tracks, as the two toasts show.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// The toast count before the menu clicks proves the menu path sets modes without toasting.
		int toasts = ShadowToast.shownToastCount();
		// The shuffle items are left to the base class as well.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		// Only the repeat item's click is asserted as handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		select(0, TRACK_INFO);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Track 1", shownText(dialog, R.id.title_text));
		assertEquals("The Artist", shownText(dialog, R.id.artist_text));
		assertEquals("1999", shownText(dialog, R.id.year_text));
		// No album tag was registered and an asset is not a stream, so both views are hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception
	{
		// Comma-separated fields as read by the assertions below: 2 current listeners, 5 peak, 100
		// maximum, 3 unique, 128 kbps, and the song title last; the second field is not asserted.
		statusPage = "<html><body>2,1,5,100,3,128,Artist - Song</body></html>";
		item(3).uri = baseUrl(server) + "/stream";
		select(3, TRACK_INFO);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Live stream\n\nArtist - Song", shownText(dialog, R.id.title_text));
		String stats = shownText(dialog, R.id.shoutcast_text);
		// startsWith keeps the check to the leading lines, whatever follows the bitrate.
		assertTrue(stats, stats.startsWith("Online\nListeners: 2 (3 unique)\nPeak listeners: 5\nMaximum listeners: 100\nBitrate: 128 kbps"));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoFailuresStillShowTheItem() throws Exception
	{
		// A status page without statistics: the stream is remembered and not asked again.
		statusPage = "<html><body>down</body></html>";
		item(3).uri = baseUrl(server) + "/stream";
		select(3, TRACK_INFO);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Live stream", shownText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		close(dialog);
		select(3, TRACK_INFO);
		assertEquals("Live stream", shownText(awaitInfoDialog(), R.id.title_text));
		// A single request after two track info requests shows the second one used the remembered
		// failure instead of fetching.
		assertEquals(1, statusRequests.get());
		// The second dialog is closed the same way so the asset request below prepares a fresh
		// one.
		close(ShadowDialog.getLatestDialog());

		// An asset that cannot be opened.
		item(1).uri = "audio/missing.wav";
		select(1, TRACK_INFO);
		// The title still shows even though the asset cannot be opened.
		assertEquals("Track 2", shownText(awaitInfoDialog(), R.id.title_text));
	}

	@Test
	public void shareFromTheMenuAndTheContextMenu()
	{
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		// With nothing playing, the shared text names the app.
		assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
		row(0).performClick();
		ServiceHarness.pump();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 1", sharedText());
		select(2, SHARE);
		// Row 2 keeps the address it was loaded with, so its share text carries that address
		// rather than the test server's.
		assertEquals("Listening to Track 3 http://localhost:8080/audio/track3.wav", sharedText());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner()
	{
		// The refresh item has no action view at rest; one is set while expansion runs and removed
		// once it has been pumped to completion.
		MenuItem refresh = toolbarMenuItem(R.id.refresh);
		assertNull(refresh.getActionView());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertNotNull(refresh.getActionView());
		ServiceHarness.pump();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio173633_PlaylistManager.getStatus(activity));
		assertEquals(4, list().getAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone()
	{
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopFromTheMenu()
	{
		row(0).performClick();
		ServiceHarness.pump();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		ServiceHarness.pump();
		assertTrue(service().isStopped());
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadCancelAndDeleteReachTheCacheService() throws Exception
	{
		// Row 0 is an asset and row 3 a live stream, and neither is offered the download item.
		assertFalse(hasGroup(0, DOWNLOAD));
		assertFalse(hasGroup(3, DOWNLOAD));
		String uri = baseUrl(server) + "/audio/track3.wav";
		// Pointing row 2 at the test server gives the download a real body to fetch.
		item(2).uri = uri;
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		select(2, DOWNLOAD);
		ServiceHarness.pump();
		assertTrue(cache.isCached(uri));
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());

		// The status is forced by hand so the row reads as downloading when the cancel item is
		// chosen.
		cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
		select(2, CANCEL_DOWNLOAD);
		// peekNextStartedService inspects the cancel intent without removing it from the queue.
		Intent cancel = shadowOf(app).peekNextStartedService();
		assertEquals("com.privinor.ostnaruto.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI"));
		ServiceHarness.pump();

		select(2, DELETE_DOWNLOAD);
		// The deletion is polled for up to 500 ms instead of being asserted at once.
		waitFor(() -> !cache.isCached(uri), 500);
		assertFalse(file.exists());
	}

	@Test
	public void onReturnTheCacheIsBoundAgainAndTakesThePlayerState() throws Exception
	{
		row(0).performClick();
		ServiceHarness.pump();
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		// While the screen is in front, the cache service reports NONE for the playing asset.
		assertEquals(CacheItem.CacheState.NONE, cache.getStatus("audio/track1.wav"));
		controller.stop();
		controller.restart();
		// After stop and restart, the cache service takes the player's state, so the playing asset
		// reads PLAYING.
		waitFor(() -> cache.getStatus("audio/track1.wav") == CacheItem.CacheState.PLAYING, 500);
	}

	@Test
	public void upReturnsHome()
	{
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals(Dashboard000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private boolean hasGroup(int row, int group)
	{
		// True when the row's context menu holds an item of that group.
		return itemOfGroup(contextMenu(activity, row(row)), group) != null;
	}

	/** Long-press menu of a row: the item of the group is chosen as the framework hands it on. */
	private void select(int row, int group)
	{
		TestSupport.select(activity, row(row), group);
	}

	private Dialog awaitInfoDialog()
	{
		// The loading dialog is a ProgressDialog and is skipped, so the wait ends only on the info
		// dialog itself.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		}, 500);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Robolectric prepares a managed dialog only when it creates it (a device prepares it at every
	 * showDialog), so the closed info dialog is removed for the next request to prepare it again.
	 */
	private void close(Dialog dialog)
	{
		dialog.dismiss();
		activity.removeDialog(Audio173633.DIALOG_TRACK_INFO);
	}

	private String sharedText()
	{
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private MenuItem toolbarMenuItem(int id)
	{
		android.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
		return toolbar.getMenu().findItem(id);
	}

	private ListView list()
	{
		return activity.findViewById(R.id.recycler);
	}

	private View row(int index)
	{
		// A null convertView builds a new row each call, bound to the item at that position.
		return list().getAdapter().getView(index, null, list());
	}

	private String rowTitle(int index)
	{
		return text(row(index), R.id.row_title);
	}

	private AudioItem item(int index)
	{
		return (AudioItem) list().getAdapter().getItem(index);
	}

	private AudioService service()
	{
		return ServiceHarness.service(AudioService.class);
	}
}
