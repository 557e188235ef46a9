/*
 * Tests the Audio173636 screen the way the others are tested, with every player source lasting
 * 5000 ms and a local server offering a counted status page, a short wav and a slow wav. The slow
 * wav writes 500 blocks of 64 bytes 10 ms apart, about five seconds, so a download can be caught
 * while it runs and cancelled. Track info waits on the screen's trackInfoTask and then idles the
 * main looper, instead of polling a flag. Restart tests read the private cacheSyncTask field to
 * wait for the cache to be synced with the disk.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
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

/** The Audio173636 screen, opened as the app opens it, with its services made real. */
@RunWith(RobolectricTestRunner.class)
public class Audio173636Test
{
	/**
	 * Row context menu group ids used with select and hasGroup.
	 */
	private static final int TRACK_INFO = 6, SHARE = 4, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, DELETE_DOWNLOAD = 19;

	private Application app;
	private ActivityController<Audio173636> controller;
	private Audio173636 activity;
	/**
	 * Looked up once in setUp and kept for every test.
	 */
	private RecyclerView list;
	private HttpServer server;
	private String statusPage = "";
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every track the player opens lasts five seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		server = localServer();
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			respond(exchange, "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
		});
		// Seven bytes beginning with the RIFF magic.
		server.createContext("/track3.wav", exchange -> respond(exchange, "audio/wav", new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 }));
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of 0 sends the body chunked with no declared size, so the downloader cannot
			// know when it ends.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 500 writes of 64 bytes, 32000 bytes in all, with a 10 ms pause after each.
				for (int i = 0; i < 500; i++)
				{
					out.write(new byte[64]);
					out.flush();
					Thread.sleep(10);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the downloader hung up
			}
		});
		server.start();
		controller = openScreen(Audio173636.class);
		activity = controller.get();
		list = activity.findViewById(R.id.recycler);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void openingExpandsShowsAndSavesThePlaylist()
	{
		assertEquals(app.getString(R.string.Audio173636_activity_title), activity.getActionBar().getTitle());
		// The remote .m3u cannot be fetched, so it adds no tracks and the others stay.
		assertEquals(4, list.getAdapter().getCount());
		// Only rows laid out as children are checked, which may be fewer than the adapter's four;
		// row 3 is checked below through getView.
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals("Track " + (i + 1), title(list.getChildAt(i)));
		assertEquals("Live stream", title(row(3)));
		assertTrue(new File(app.getFilesDir(), "Audio173636_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio173636_PlaylistManager.readStatus(activity));
		// The service was handed the screen's list.
		assertEquals(4, service().getPlaylist().size());
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarAndTimesMove()
	{
		// Row 1 is the second track, so the title reads "Track 2".
		play(1);
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals("Track 2", text(activity, R.id.track_title));
		assertTrue(seekBar().isEnabled());
		// The bar's maximum equals the 5000 ms duration, shown as "0:05".
		assertEquals(5000, seekBar().getMax());
		assertEquals("0:05", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(activity, R.id.time_current));
		assertTrue(seekBar().getProgress() >= 2000);
	}

	@Test
	public void pauseThenPlayResumesTheTrack()
	{
		play(0);
		// Letting 1100 ms pass before pausing means a position of at least 1000 after play proves
		// the track resumed rather than restarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getTrackTitle());
		assertTrue(service().getPosition() >= 1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousChangeTheTrack()
	{
		play(0);
		click(R.id.next);
		assertEquals("Track 2", text(activity, R.id.track_title));
		// The service's own list cursor moves with next and previous.
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
		click(R.id.prev);
		assertEquals("Track 1", text(activity, R.id.track_title));
		assertEquals(0, service().getPlaylist().getCurrentIndex());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		play(0);
		SeekBar bar = seekBar();
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		// Idling the main looper is enough here; the position is exactly 3000, shown as "0:03".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, service().getPosition());
		assertEquals("0:03", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptInPreferences()
	{
		SharedPreferences prefs = app.getSharedPreferences("com.privinor.ostnaruto.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// A second shuffle click turns it off again.
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Three repeat clicks step from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, each
		// with its own toast.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The menu sets the same modes without a toast.
		int toasts = ShadowToast.shownToastCount();
		// Each menu item sets the mode at once, whatever the current mode.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		// Set in this test only; descriptors are named by offset, and the name built from the real
		// asset's offset matches the one the screen's descriptor gets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset = app.getAssets().openFd("audio/track1.wav").getStartOffset();
		DataSource asset = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Dialog dialog = trackInfo(0);
		assertEquals("Track 1", shownText(dialog, R.id.title_text));
		assertEquals("Some Artist", shownText(dialog, R.id.artist_text));
		assertEquals("Some Album", shownText(dialog, R.id.album_text));
		assertEquals("1999", shownText(dialog, R.id.year_text));
		// The description comes from the playlist item, not from the tags.
		assertEquals("A short tone", shownText(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheServerStatus() throws Exception
	{
		item(3).uri = baseUrl(server) + "/stream";
		// Fields as the assertions read them: 4 current and 3 unique listeners, peak 9, bitrate
		// 128, the song title last.
		statusPage = "<html><body>4,1,9,100,3,128,Some Song</body></html>";
		Dialog dialog = trackInfo(3);
		String sep = System.getProperty("line.separator");
		assertEquals("Live stream" + sep + sep + "Some Song", shownText(dialog, R.id.title_text));
		String status = shownText(dialog, R.id.shoutcast_text);
		// The status is checked by its first line, its last line and two lines it contains, not as
		// one exact string.
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + sep));
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 4, 3)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_peak_listeners, 9)));
		assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aStreamWithoutStatusShowsItsTitleAloneAndIsNotAskedAgain() throws Exception
	{
		item(3).uri = baseUrl(server) + "/stream";
		statusPage = "<html><body>no status</body></html>";
		Dialog dialog = trackInfo(3);
		assertEquals("Live stream", shownText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// One status request by the time the dialog is shown.
		assertEquals(1, statusRequests.get());

		// The stream is remembered: the next request opens the dialog without asking the server.
		select(3, TRACK_INFO);
		// No new fetch task is started for a remembered stream, and after idling the same dialog
		// is still showing.
		assertNull(activity.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void anAssetThatCannotBeOpenedStillShowsTitleAndDescription()
	{
		item(1).uri = "audio/missing.wav";
		select(1, TRACK_INFO);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 2", shownText(dialog, R.id.title_text));
		assertEquals("A higher tone", shownText(dialog, R.id.description_text));
		// With no tags read, the artist view is hidden while title and description come from the
		// item.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void shareFromTheMenuAndFromARow()
	{
		menu(R.id.share);
		// With nothing playing, the shared text names the app.
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
		play(0);
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Track 1"), sharedText());
		// A remote track's address follows its title.
		select(2, SHARE);
		// Row 2 keeps the address it was loaded with, so that address follows its title.
		assertEquals(app.getString(R.string.listening_to, "Track 3 http://localhost:8080/audio/track3.wav"), sharedText());
	}

	@Test
	public void refreshReExpandsWithTheSpinner()
	{
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		// peekNextStartedService reads the expand intent while the spinner is still shown, without
		// removing it.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.EXPAND", expand.getAction());
		ServiceHarness.pump();
		assertNull(refresh.getActionView());
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackAndStop()
	{
		menu(R.id.goto_current_track);
		// Asked before anything plays, so there is no current track.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		play(0);
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadCancelAndDeleteReachTheCacheService() throws Exception
	{
		// Only the remote file offers the three items.
		assertFalse(hasGroup(0, DOWNLOAD));
		assertFalse(hasGroup(3, DOWNLOAD));
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		String uri = baseUrl(server) + "/track3.wav";
		item(2).uri = uri;
		select(2, DOWNLOAD);
		ServiceHarness.pump();
		// ServiceHarness was pumped, so the short wav is downloaded by now.
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());

		select(2, DELETE_DOWNLOAD);
		// A separate variable is needed because uri is assigned again below and the lambda may
		// only capture an effectively final one.
		String deleted = uri;
		waitFor(() -> !file.exists() && !cache.isCached(deleted), 500);

		// A download under way is cancelled.
		uri = baseUrl(server) + "/slow.wav";
		item(2).uri = uri;
		select(2, DOWNLOAD);
		// The downloader's start intent is taken off the queue and handed by hand to the
		// FileDownloader from ServiceHarness, so the slow download runs for real.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceHarness.service(FileDownloader.class).onStartCommand(start, 0, 1000);
		// Polls up to 500 times, 10 ms apart, idling the main looper each round so status updates
		// posted there apply, until the cache reports DOWNLOADING.
		for (int i = 0; (i < 500) && (cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(uri));
		select(2, CANCEL_DOWNLOAD);
		ServiceHarness.pump();
		// The cancel reaches the running download and the entry ends as CANCELLED.
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
	}

	@Test
	public void restartingTheScreenSyncsTheCacheWithTheDisk() throws Exception
	{
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		String uri = baseUrl(server) + "/track3.wav";
		item(2).uri = uri;
		select(2, DOWNLOAD);
		ServiceHarness.pump();
		assertTrue(cache.isCached(uri));
		// The file is deleted while the cache still lists it.
		assertTrue(new File(cache.getPath(uri)).delete());

		// The cache service is bound again on start, and its sync task drops the lost file (idled
		// before the playlist reload that the restart asks for reaches the manager).
		controller.stop().restart().start();
		shadowOf(Looper.getMainLooper()).idle();
		// The private sync task is read by reflection and awaited for up to 10 seconds, then the
		// looper is idled so its result is applied.
		AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(activity, "cacheSyncTask");
		sync.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aboutOpensFromTheMenuAndUpReturnsHome()
	{
		assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.about));
		menu(R.id.about);
		// The about item opens AndromoAboutActivity.
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(android.R.id.home);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Dashboard000.class.getName(), home.getComponent().getClassName());
		// Up opens Dashboard000 and finishes this screen.
		assertTrue(activity.isFinishing());
	}

	private AudioService service()
	{
		return ServiceHarness.service(AudioService.class);
	}

	private View row(int index)
	{
		// A null convertView builds a new row each call, bound to the item at that position.
		return list.getAdapter().getView(index, null, list);
	}

	private AudioItem item(int index)
	{
		return (AudioItem) list.getAdapter().getItem(index);
	}

	private static String title(View row)
	{
		return text(row, R.id.row_title);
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

	private void menu(int id)
	{
		// Whether the menu item was handled is not checked here.
		shadowOf(activity).clickMenuItem(id);
		ServiceHarness.pump();
	}

	private SeekBar seekBar()
	{
		return activity.findViewById(R.id.seekbar);
	}

	private boolean hasGroup(int index, int group)
	{
		// True when the row's context menu holds an item of that group.
		return itemOfGroup(contextMenu(activity, row(index)), group) != null;
	}

	private void select(int index, int group)
	{
		TestSupport.select(activity, row(index), group);
	}

	/** Asks for a row's track info from its context menu and waits for the fetch. */
	private Dialog trackInfo(int index) throws Exception
	{
		select(index, TRACK_INFO);
		// A dialog is already showing before the fetch finishes.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Waits up to 10 seconds for the fetch, then idles the looper so its result fills the
		// dialog.
		activity.trackInfoTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private String sharedText()
	{
		// Takes the next started activity off the queue, so each call reads a new share intent.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
