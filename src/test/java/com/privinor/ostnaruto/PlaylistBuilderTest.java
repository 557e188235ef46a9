/*
 * Tests how the builder expands playlist entries, using a local HTTP server. /list.m3u answers
 * with an extended M3U that names one relative and one absolute track. /slow.m3u holds its answer
 * until the release latch opens, which lets a test cancel the builder while it is blocked on the
 * fetch. stop opens the latch before stopping the server, so no handler is left waiting.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.respond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expansion of "playlist" entries: an .m3u fetched over HTTP names further tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest
{
	private HttpServer server;
	private String base;
	/**
	 * Opened by the slow handler as soon as the request arrives, so the test knows the builder is
	 * waiting on the network.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * Kept closed until teardown; the slow handler waits on it for up to ten seconds before
	 * answering.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void serve() throws IOException
	{
		server = localServer();
		server.createContext("/list.m3u", exchange -> respond(exchange, null,
				"#EXTM3U\n#EXTINF:1,One\nmusic/one.wav\n\nhttp://127.0.0.1/two.wav\n".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/slow.m3u", exchange -> {
			slowRequested.countDown();
			try
			{
				release.await(10, TimeUnit.SECONDS);
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("late.wav\n".getBytes(StandardCharsets.UTF_8));
			}
			catch (InterruptedException | IOException e)
			{
				// the client has gone
			}
			exchange.close();
		});
		// A null executor makes the server use its default executor.
		server.setExecutor(null);
		server.start();
		base = baseUrl(server);
	}

	@After
	public void stop()
	{
		release.countDown();
		server.stop(0);
	}

	@Test
	public void playlistEntriesAreReplacedByTheTracksTheirM3uNames()
	{
		Playlist playlist = new Playlist.PlaylistBuilder("id", "name")
				.addTracks(new String[] { "audio/track1.wav", base + "/list.m3u", "http://127.0.0.1:1/gone.m3u", base + "/stream" },
						new String[] { "Asset", "List", "Gone", "Stream" },
						new String[] { "a", "l", "g", "s" },
						new String[] { "asset", "playlist", "playlist", "stream" })
				.build();

		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			uris.add(playlist.getUri(i));
		// The unreachable entry adds nothing; the others stay in order.
		assertEquals(List.of("audio/track1.wav", base + "/music/one.wav", "http://127.0.0.1/two.wav", base + "/stream"), uris);
		// Tracks read from an M3U get the file source type and are cacheable, while the stream
		// entry stays a stream.
		assertEquals(AudioItem.SourceType.FILE, playlist.getItem(1).source);
		assertTrue(playlist.getItem(1).isCacheable());
		assertEquals(AudioItem.SourceType.STREAM, playlist.getItem(3).source);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		// addTracks blocks on the slow fetch, so it runs on its own thread while the test cancels
		// it.
		Thread worker = new Thread(() -> builder.addTracks(new String[] { base + "/slow.m3u", "audio/track2.wav" },
				new String[] { "Slow", "Asset" }, new String[] { "", "" }, new String[] { "playlist", "asset" }));
		worker.start();
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		assertTrue(builder.isRunning());

		// Cancelling must free the worker within five seconds and leave the builder with no
		// tracks, not even the asset listed after the slow entry.
		builder.cancel();
		worker.join(5000);

		assertTrue(!worker.isAlive() && builder.isCancelled());
		assertEquals(0, builder.build().size());
	}
}
