/*
 * Exercises the audio cache service and the file downloader by starting them with action intents
 * and reading the broadcasts they send back, in order, from one shared list. A local HTTP server
 * serves a small audio file and an HTML page. The tests cover the download, already-cached and
 * delete flow, requests that must be ignored, saving and reloading the cache index when switching
 * files, and the downloader refusing a MIME type. Each step pumps the service harness before
 * checking, so queued work has finished.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.collectBroadcasts;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.respond;
import static com.privinor.ostnaruto.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache service with its downloader, loader and saver, joined by intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by every intent extra name used here.
	 */
	private static final String EXTRA = "com.privinor.ostnaruto.extra.";
	private static final byte[] AUDIO = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };

	private Application app;
	private HttpServer server;
	private String trackUri;
	private String pageUri;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		server = localServer();
		serve("/audio/track3.wav", "audio/wav", AUDIO);
		serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
		server.start();
		trackUri = baseUrl(server) + "/audio/track3.wav";
		pageUri = baseUrl(server) + "/page";

		IntentFilter filter = new IntentFilter();
		// Listens for every cache broadcast these tests expect, plus the downloader's error, all
		// collected into received in arrival order.
		for (String b : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction("com.privinor.ostnaruto.AudioCache.broadcast." + b);
		filter.addAction("com.privinor.ostnaruto.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		collectBroadcasts(filter, received);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void downloadLandsInTheCacheFolderThenIsAlreadyCachedThenDeleted() throws Exception
	{
		app.startService(cacheRequest("DOWNLOAD").putExtra(EXTRA + "AUTOPLAY", true));
		ServiceHarness.pump();
		// The first broadcast must be DOWNLOADED, carrying back the source URI, the AUTOPLAY flag
		// from the request and the path written.
		Intent downloaded = take("DOWNLOADED");
		assertEquals(trackUri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		AudioCacheService cache = ServiceHarness.service(AudioCacheService.class);
		// The file must sit directly in the service's cache folder and hold exactly the served
		// bytes.
		assertEquals(new File(cache.getCachePath()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(trackUri));

		// A second download of the same URI must answer ALREADY_IN_CACHE with the same path
		// instead of fetching again.
		app.startService(cacheRequest("DOWNLOAD"));
		ServiceHarness.pump();
		assertEquals(file.getPath(), take("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

		app.startService(cacheRequest("DELETE"));
		// Deletion is not finished by the pump alone, so the test waits up to half a second for a
		// broadcast.
		waitFor(() -> !received.isEmpty(), 500);
		take("DELETED");
		assertFalse(file.exists());
		// After deletion the entry stays known but returns to READY.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(trackUri));
	}

	@Test
	public void withCachingOffADownloadQueuesNothing()
	{
		// commit writes at once, so the service reads caching as off when it handles the request.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false).commit();
		app.startService(cacheRequest("DOWNLOAD"));
		ServiceHarness.pump();
		assertTrue(received.isEmpty());
		assertFalse(ServiceHarness.service(AudioCacheService.class).contains(trackUri));
	}

	@Test
	public void aRequestWithoutAnActionIsIgnored()
	{
		app.startService(new Intent(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", trackUri));
		ServiceHarness.pump();
		assertTrue(received.isEmpty());
		assertFalse(ServiceHarness.service(AudioCacheService.class).contains(trackUri));
	}

	@Test
	public void switchCacheSavesTheIndexAndLoadsItBack()
	{
		// A one-element array lets the anonymous connection hand the bound service back to the
		// test.
		final AudioCacheService[] bound = new AudioCacheService[1];
		Intent bindIntent = new Intent(app, AudioCacheService.class);
		ServiceHarness.bindable(bindIntent);
		app.bindService(bindIntent, new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The binder holds a reference to its service, which is how the test reaches the
				// instance.
				bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		ServiceHarness.pump();
		AudioCacheService cache = bound[0];

		cache.switchCache("first.dat");
		ServiceHarness.pump();
		// The first switch only loads, since no index was open before to save.
		take("LOADED");
		cache.setPath(trackUri, "/somewhere/track3.wav");
		cache.setDownloaded(trackUri, true);

		cache.switchCache("second.dat");
		ServiceHarness.pump();
		// Switching saves the open index under its own name before loading the new one, so SAVED
		// comes before LOADED.
		assertEquals("first.dat", take("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("second.dat", take("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(cache.contains(trackUri));

		cache.switchCache("first.dat");
		ServiceHarness.pump();
		take("SAVED");
		take("LOADED");
		// Switching back reloads the first index, restoring the entry set before the switch.
		assertTrue(cache.isCached(trackUri));
		assertEquals("/somewhere/track3.wav", cache.getPath(trackUri));
	}

	@Test
	public void downloaderRefusesHtml()
	{
		File target = new File(app.getCacheDir(), "page.wav");
		ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
		app.startService(new Intent(app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", pageUri)
				.putExtra(EXTRA + "TO_PATH", target.getPath())
				.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused));
		ServiceHarness.pump();
		// The downloader's error has its own action prefix, so it is taken from the list directly
		// instead of through take.
		Intent error = received.remove(0);
		assertEquals("com.privinor.ostnaruto.FileDownloader.broadcast.ERROR", error.getAction());
		assertEquals(pageUri, error.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		// A refused response must leave no file behind.
		assertFalse(target.exists());
	}

	private Intent cacheRequest(String action)
	{
		return new Intent("com.privinor.ostnaruto.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", trackUri);
	}

	private Intent take(String broadcast)
	{
		// Removes the oldest broadcast, so calls must follow the order the service sends in; an
		// empty list throws instead of failing the assertion.
		Intent intent = received.remove(0);
		assertEquals("com.privinor.ostnaruto.AudioCache.broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private void serve(String path, String type, byte[] body)
	{
		server.createContext(path, exchange -> respond(exchange, type, body));
	}
}
