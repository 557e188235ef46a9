/*
 * Exercises the Audio173631 screen with real services behind it. setUp serves a status page and an
 * eight-byte WAV from a local HttpServer, gives every MediaPlayer source 100 s, keys each asset
 * descriptor by its start offset, and opens the screen. Tests act through rows, buttons, the
 * toolbar menu and context entries picked by their visible titles. They then pump ServiceHarness
 * or idle the main looper, so services and views settle before the assertions. Work that ends on
 * other threads, such as the info dialog and deletes, is polled with waitFor. tearDown stops the
 * server and resets the DataSource mapping so that it does not carry into the next test.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.contextMenu;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.notFound;
import static com.privinor.ostnaruto.TestSupport.openScreen;
import static com.privinor.ostnaruto.TestSupport.respond;
import static com.privinor.ostnaruto.TestSupport.shownText;
import static com.privinor.ostnaruto.TestSupport.text;
import static com.privinor.ostnaruto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

/** The Audio173631 screen, opened the way the home screen opens it, with its services made real. */
@RunWith(RobolectricTestRunner.class)
public class Audio173631Test
{
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * The live-stream test reads these values as follows: the first (7) and fifth (5) as current
	 * listeners, the third (12) as the peak, the fourth (100) as the maximum, the sixth (128) as
	 * the bitrate, and the trailing text as the song. Volatile because the server thread reads it.
	 */
	private volatile String statusPage = "<html><body>7,1,12,100,5,128,Some Song</body></html>";
	/**
	 * Incremented on the server thread to show that a failed status is fetched only once.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	private ActivityController<Audio173631> controller;
	private Audio173631 activity;
	/**
	 * The view under R.id.recycler, read as a ListView for its adapter.
	 */
	private ListView list;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		server = localServer();
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] body = statusPage.getBytes("UTF-8");
			// An empty status page stands for a server that has none.
			if (body.length > 0)
				respond(exchange, null, body);
			else
				notFound(exchange, null);
		});
		// Starts with the RIFF bytes; the download test checks only that the cached file exists
		// and is later removed.
		server.createContext("/audio/track3.wav", exchange -> respond(exchange, "audio/wav", new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3, 4 }));
		server.start();
		base = baseUrl(server);
		// Every source plays for 100 s; an asset is known by its offset in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

		controller = openScreen(Audio173631.class);
		activity = controller.get();
		list = activity.findViewById(R.id.recycler);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Clears the descriptor transform so asset sources do not keep the offset mapping past
		// this test.
		DataSource.reset();
	}

	@Test
	public void openingExpandsShowsAndSavesThePlaylist()
	{
		// The action bar carries the screen's own title string.
		assertEquals(app.getString(R.string.Audio173631_activity_title), activity.getActionBar().getTitle());
		// The .m3u entry at localhost:8080 is not served: it adds no tracks, the others stay.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Track 1", text(row(0), R.id.row_title));
		assertEquals("Live stream", text(row(3), R.id.row_title));
		assertTrue(new File(app.getFilesDir(), "Audio173631_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio173631_PlaylistManager.getStatus(activity));
		// The audio service was handed the screen's own list.
		assertEquals(item(0), audio().getPlaylist().getItem(0));
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarAndTimesMove()
	{
		row(0).performClick();
		ServiceHarness.pump();
		assertTrue(audio().isPlaying());
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		SeekBar bar = activity.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(100000, bar.getMax());
		// 100000 ms is 1 min 40 s, shown as 1:40; the playing row's title is bold.
		assertEquals("1:40", text(activity, R.id.time_total));
		assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.row_title)).getTypeface().getStyle());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After 3 s of looper time the bar has moved at least 2000 ms, and the label equals that
		// same position formatted by TimeFormatter.
		assertTrue(bar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(activity, R.id.time_current));
	}

	@Test
	public void pauseThenPlayResumesTheTrack()
	{
		row(0).performClick();
		ServiceHarness.pump();
		activity.findViewById(R.id.pause).performClick();
		ServiceHarness.pump();
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// 600 ms into the pause the current-time label is hidden; pressing play shows it again and
		// resumes Track 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		activity.findViewById(R.id.play).performClick();
		ServiceHarness.pump();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertTrue(audio().isPlaying());
		assertEquals("Track 1", audio().getTrackTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		row(0).performClick();
		ServiceHarness.pump();
		activity.findViewById(R.id.next).performClick();
		ServiceHarness.pump();
		assertEquals("Track 2", text(activity, R.id.track_title));
		// The service's cursor moves with next, and previous brings back Track 1, still playing.
		assertEquals(1, audio().getPlaylist().getCurrentIndex());
		activity.findViewById(R.id.prev).performClick();
		ServiceHarness.pump();
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertTrue(audio().isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		row(0).performClick();
		ServiceHarness.pump();
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Stands in for a user drag to 42000 ms. The position is checked as at least that much
		// because the shadow player may keep advancing, and the label reads 0:42.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
		ServiceHarness.pump();
		assertTrue(audio().getPosition() >= 42000);
		assertEquals(42000, bar.getProgress());
		assertEquals("0:42", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept()
	{
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Each shuffle click flips both the stored mode and the service's mode, and the repeat
		// clicks below step through one track, all tracks and off.
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		View repeat = activity.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		repeat.performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));

		// The menu sets the same modes without a toast.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		// The latest toast is still the one from the last repeat click, which shows the menu
		// raised none.
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws IOException
	{
		// The asset's start offset builds the same data source key that setUp's transform gives
		// when the screen opens track1.wav, so the tags land on that track alone.
		long offset = app.getAssets().openFd("audio/track1.wav").getStartOffset();
		DataSource asset = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		select(0, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		assertEquals("Track 1", shownText(info, R.id.title_text));
		assertEquals("An Artist", shownText(info, R.id.artist_text));
		assertEquals("An Album", shownText(info, R.id.album_text));
		assertEquals("1999", shownText(info, R.id.year_text));
		// No description tag was added, so this text is the entry's own description.
		assertEquals("A short tone", shownText(info, R.id.description_text));
		// An asset has no stream statistics, so their heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics()
	{
		item(3).uri = base + "/stream";
		select(3, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		String line = System.getProperty("line.separator");
		// The title, a blank line, then the song from the status page. The statistics follow one
		// per line: online, current listeners, peak, maximum and bitrate.
		assertEquals("Live stream" + line + line + "Some Song", shownText(info, R.id.title_text));
		assertEquals(app.getString(R.string.metadata_status_online) + line
				+ app.getString(R.string.metadata_current_listeners, 7, 5) + line
				+ app.getString(R.string.metadata_peak_listeners, 12) + line
				+ app.getString(R.string.metadata_max_listeners, 100) + line
				+ app.getString(R.string.metadata_bitrate, 128), shownText(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void aStreamWhoseStatusFailsShowsItsOwnInfoAndIsNotAskedAgain()
	{
		// An empty page makes the handler answer not found, so no statistics can be read.
		statusPage = "";
		item(3).uri = base + "/stream";
		select(3, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		assertEquals("Live stream", shownText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(1, statusRequests.get());

		info.dismiss();
		select(3, R.string.audio_context_menu_track_info);
		// The second open shows the entry's description without another status request.
		assertEquals("A live stream", shownText(infoDialog(), R.id.description_text));
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void shareFromTheMenuAndFromTheContextMenu()
	{
		row(0).performClick();
		ServiceHarness.pump();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 1", send.getStringExtra(Intent.EXTRA_TEXT));

		// A remote file's address follows its title.
		select(2, R.string.audio_context_menu_share);
		send = shadowOf(activity).getNextStartedActivity();
		// Row 2 was not retargeted here, so its stored address follows the title.
		assertEquals("Listening to Track 3 http://localhost:8080/audio/track3.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner()
	{
		Playlist before = audio().getPlaylist();
		MenuItem refresh = ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Clicked without pumping, so the spinner and the queued EXPAND service start can be seen
		// before the expansion runs; peek leaves that intent queued.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		ServiceHarness.pump();
		assertNull(refresh.getActionView());
		// After the pump the service holds a new playlist object, and the list still has four
		// rows.
		assertNotSame(before, audio().getPlaylist());
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone()
	{
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopFromTheMenuResetsTheControls()
	{
		row(0).performClick();
		ServiceHarness.pump();
		// Two seconds of playback give the controls a position to reset from.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(activity).clickMenuItem(R.id.stop);
		ServiceHarness.pump();
		assertTrue(audio().isStopped());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadCancelAndDeleteReachTheCacheService() throws Exception
	{
		// The asset row 0 and the stream row 3 offer no download; row 2 does once it points at the
		// test server.
		assertFalse(titles(contextMenu(activity, row(0))).contains(app.getString(R.string.audio_context_menu_download)));
		assertFalse(titles(contextMenu(activity, row(3))).contains(app.getString(R.string.audio_context_menu_download)));
		String uri = base + "/audio/track3.wav";
		item(2).uri = uri;
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);

		select(2, R.string.audio_context_menu_download);
		// One pump is enough here for the file to be cached and present.
		ServiceHarness.pump();
		assertTrue(cache.isCached(uri));
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());

		// The state is set to downloading before cancel is selected. peek leaves the intent
		// queued, and the pump lets the cancel run.
		cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
		select(2, R.string.audio_context_menu_cancel_download);
		Intent cancel = shadowOf(app).peekNextStartedService();
		assertEquals("com.privinor.ostnaruto.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI"));
		ServiceHarness.pump();

		select(2, R.string.audio_context_menu_delete_download);
		// Deletion is polled, and then the file captured earlier must be gone as well.
		waitFor(() -> !cache.isCached(uri), 1000);
		assertFalse(file.exists());
	}

	@Test
	public void upReturnsHome()
	{
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Dashboard000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reopeningLoadsTheSavedListWithTheKeptModes()
	{
		List<String> received = new ArrayList<>();
		// Listens for both playlist-manager broadcasts with the default category and keeps only
		// the last segment of each action.
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED" })
			filter.addAction("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		// One repeat click stores ONE_TRACK before the screen is torn down.
		activity.findViewById(R.id.indicator_repeat).performClick();
		controller.pause().stop().destroy();
		ServiceHarness.pump();

		activity = Robolectric.buildActivity(Audio173631.class).setup().get();
		ServiceHarness.pump();
		// Reopening is expected to load the saved list rather than expand it again, and the repeat
		// mode survives on the loaded list.
		assertEquals(List.of("PLAYLIST_LOADED"), received);
		list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
		assertEquals(item(0), audio().getPlaylist().getItem(0));
	}

	@Test
	public void leavingTheScreenUnbindsBothServices()
	{
		controller.pause().stop();
		// Two connections, one for each service the screen binds.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void returningToTheScreenClearsADownloadWhoseFileIsGone()
	{
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		String uri = item(2).uri;
		// The record points at a file that was never written; bringing the screen back is expected
		// to drop the record.
		cache.setPath(uri, new File(app.getCacheDir(), "gone.wav").getPath());
		cache.setDownloaded(uri, true);
		controller.pause().stop().restart().resume();
		waitFor(() -> !cache.isCached(uri), 1000);
	}

	private static List<String> titles(ContextMenuBuilder menu)
	{
		// Collects item titles in menu order, so entries can be found by their visible text.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** Long-presses the row and picks the entry with this title. */
	private void select(int index, int titleRes)
	{
		ContextMenuBuilder menu = contextMenu(activity, row(index));
		// Entries are matched by their displayed title, so the test does not depend on item ids or
		// groups; the failure message lists what was offered.
		int i = titles(menu).indexOf(app.getString(titleRes));
		assertTrue("no " + app.getString(titleRes) + " in " + titles(menu), i >= 0);
		// The screen must report the selection as handled.
		assertTrue(activity.onContextItemSelected(menu.getItem(i)));
	}

	private Dialog infoDialog()
	{
		// The null check covers the time before any dialog exists, and the title view check waits
		// until the content has been set.
		waitFor(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
				&& (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null), 1000);
		return ShadowDialog.getLatestDialog();
	}

	private android.content.SharedPreferences modes()
	{
		return app.getSharedPreferences("com.privinor.ostnaruto.AudioActivity", Context.MODE_PRIVATE);
	}

	private View row(int index)
	{
		// Builds a fresh row view on each call, reflecting the adapter's current state.
		return list.getAdapter().getView(index, null, list);
	}

	private AudioItem item(int index)
	{
		// The cast reaches AudioItem, whose uri the tests overwrite to retarget a row.
		return ((PlaylistAdapter) list.getAdapter()).getItem(index);
	}

	private static AudioService audio()
	{
		return ServiceHarness.service(AudioService.class);
	}
}
