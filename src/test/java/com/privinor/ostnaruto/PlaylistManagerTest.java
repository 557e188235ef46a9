/*
 * Runs once for each screen that TestSupport.screens returns, loading that screen's playlist
 * manager class by name and driving it with started-service intents that ServiceHarness.pump
 * delivers. The manager's current playlist is read and written through static methods called by
 * reflection, and is reset to null before each test. Its broadcasts are collected into a list, and
 * each check expects that list to hold exactly one intent. The tests cover loading a missing,
 * fresh and stale file, saving, expanding the screen's resource arrays with an optional save,
 * empty file names, and a cancel sent before an expansion.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.collectBroadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The six screens' playlist managers, each driven by intents and read through its broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys are the same for every screen, while action and broadcast names carry the screen
	 * through prefix().
	 */
	private static final String EXTRA = "com.privinor.ostnaruto.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens()
	{
		return TestSupport.screens();
	}

	private final String screen;
	private Application app;
	private Class<?> manager;
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagerTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Each screen has its own class, named from the parameter: a parameter X loads
		// AudioX_PlaylistManager.
		manager = Class.forName("com.privinor.ostnaruto.Audio" + screen + "_PlaylistManager");
		// The current playlist is held through static methods, so it is cleared first to keep
		// earlier runs from leaking into this one.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix() + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		collectBroadcasts(filter, received);
	}

	@Test
	public void saveThenLoadHonoursMissingFreshAndStaleFiles() throws Exception
	{
		// There is no file yet, so the reply is NOT_LOADED with status NOT_FOUND.
		send("LOAD", "pl.json");
		assertReceived("PLAYLIST_NOT_LOADED", "NOT_FOUND");

		Playlist saved = screenPlaylist();
		setCurrentPlaylist(saved);
		// SAVE writes the current playlist to the app's files directory under the given name.
		send("SAVE", "pl.json");
		assertReceived("PLAYLIST_SAVED", null);
		assertTrue(new File(app.getFilesDir(), "pl.json").exists());

		setCurrentPlaylist(null);
		send("LOAD", "pl.json");
		assertReceived("PLAYLIST_LOADED", null);
		Playlist loaded = getCurrentPlaylist();
		assertEquals(saved.id, loaded.id);
		// Loading brings back the same id and the same tracks.
		assertTrue(loaded.hasSameTracks(saved));

		setCurrentPlaylist(null);
		// Sleeping 20 ms makes the file older than the 5 ms MAX_AGE_MILLISECS sent next, so the
		// load reports STALE and leaves the current playlist null.
		Thread.sleep(20);
		app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "pl.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		ServiceHarness.pump();
		assertReceived("PLAYLIST_NOT_LOADED", "STALE");
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandBuildsFromTheScreenArraysAndSaves() throws Exception
	{
		// Like the screens, publish a list holding only the key; the manager fills it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The key names the screen's list; the PLAYLIST_ID in the expansion broadcast must equal
		// it.
		builder.storageKey = "Audio" + screen + "/list";
		setCurrentPlaylist(builder.build());
		// SAVE_AFTER_EXPANDING makes the manager save to expanded.json after expanding, so two
		// broadcasts arrive: PLAYLIST_EXPANDED first, then PLAYLIST_SAVED.
		app.startService(expandRequest().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		ServiceHarness.pump();

		// Removing the first broadcast here leaves only the save for assertReceived, which expects
		// exactly one.
		Intent expandedBroadcast = received.remove(0);
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", expandedBroadcast.getAction());
		assertEquals("Audio" + screen + "/list", expandedBroadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getCurrentPlaylist();
		// The .m3u entry at localhost:8080 is not served here: it adds no tracks, the others stay.
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Live stream"),
				Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title, expanded.getItem(3).title));
		// The fourth entry keeps the stream source type.
		assertEquals(AudioItem.SourceType.STREAM, expanded.getItem(3).source);
		assertReceived("PLAYLIST_SAVED", null);
		assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
	}

	@Test
	public void emptyFileNameIsAnError() throws Exception
	{
		// An empty name is answered with ERROR and a status naming the operation, for LOAD and
		// SAVE alike.
		send("LOAD", "");
		assertReceived("ERROR", "ERROR_LOADING");
		setCurrentPlaylist(screenPlaylist());
		send("SAVE", "");
		assertReceived("ERROR", "ERROR_SAVING");
	}

	@Test
	public void afterCancelAnExpansionIsReportedCancelled() throws Exception
	{
		Playlist current = screenPlaylist();
		setCurrentPlaylist(current);
		// A CANCEL sent before any expansion gets no broadcast, yet the EXPAND that follows is
		// reported cancelled and leaves the current playlist unchanged.
		send("CANCEL", null);
		assertTrue(received.isEmpty());
		app.startService(expandRequest());
		ServiceHarness.pump();
		// Reported once, with no expansion error after it.
		assertReceived("ERROR", "CANCELLED_EXPANDING");
		assertEquals(current, getCurrentPlaylist());
	}

	private String prefix()
	{
		return "com.privinor.ostnaruto.Audio" + screen + ".PlaylistManager.";
	}

	private Intent request(String action)
	{
		return new Intent(prefix() + "action." + action, null, app, manager);
	}

	private void send(String action, String fileName)
	{
		// Clears earlier broadcasts so that assertReceived counts only the reply to this request.
		received.clear();
		Intent intent = request(action);
		if (fileName != null)
			intent.putExtra(EXTRA + "FILENAME", fileName);
		app.startService(intent);
		ServiceHarness.pump();
	}

	private Intent expandRequest()
	{
		// Clears collected broadcasts here as well, since callers start this intent themselves.
		received.clear();
		// Passes the resource ids of the screen's four arrays, one each for files, titles,
		// descriptions and track types.
		return request("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
	}

	private void assertReceived(String broadcast, String status)
	{
		// Exactly one broadcast must have arrived. STATUS is checked only when a status is given,
		// and the list is cleared for the next step.
		assertEquals(1, received.size());
		assertEquals(prefix() + "broadcast." + broadcast, received.get(0).getAction());
		if (status != null)
			assertEquals(status, received.get(0).getStringExtra(EXTRA + "STATUS"));
		received.clear();
	}

	private int array(String kind)
	{
		// Looks the array up by name, such as "Audio" + screen + "_track_files"; getIdentifier
		// returns 0 if no such array exists.
		return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
	}

	/** The screen's list as the screen builds it before expansion. */
	private Playlist screenPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = "Audio" + screen + "/list";
		// withResources fills the builder from the screen's four arrays.
		return builder.withResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
	}

	private Playlist getCurrentPlaylist()
	{
		// Reflection is needed because the manager class is only known at run time, from the
		// screen parameter.
		return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
	}

	private void setCurrentPlaylist(Playlist playlist)
	{
		ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
	}
}
