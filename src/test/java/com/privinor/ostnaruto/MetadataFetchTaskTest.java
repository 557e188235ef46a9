/*
 * Runs the metadata task against a local HTTP server that serves a stream status page at /7.html,
 * and records every listener callback in order. fetch waits up to ten seconds for the background
 * work, then idles the main looper so results posted there reach the listener. A well-formed
 * comma-separated status line gives one metadata call with each field parsed. An unusable page or
 * a stopped server gives a progress code for the stream URI, then the shared empty metadata.
 */
package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.baseUrl;
import static com.privinor.ostnaruto.TestSupport.localServer;
import static com.privinor.ostnaruto.TestSupport.respond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest
{
	private HttpServer server;
	/**
	 * Set by each test before fetching; the handler reads it on every request.
	 */
	private String statusPage;
	private final List<String> calls = new ArrayList<String>();
	private StreamMetadata received;

	@Before
	public void setUp() throws Exception
	{
		server = localServer();
		// The stream URI ends in /stream, yet only /7.html is served, so the task must ask for the
		// status page at the server root.
		server.createContext("/7.html", exchange -> respond(exchange, null, statusPage.getBytes(StandardCharsets.UTF_8)));
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void readsTheStatusLineOfTheStreamServer() throws Exception
	{
		// Fields in order: current 2, online 1, peak 5, max 100, unique 3, bitrate 128. The song
		// title keeps its own comma, so only the first six commas split fields.
		statusPage = "<html><body>2,1,5,100,3,128,Artist - Song, Part 2</body></html>";
		fetch(streamUri());
		assertEquals(List.of("metadata"), calls);
		assertEquals(2, received.currentListeners);
		assertEquals(1, received.online);
		assertEquals(5, received.peakListeners);
		assertEquals(100, received.maxListeners);
		assertEquals(3, received.uniqueListeners);
		assertEquals(128, received.bitrate);
		assertEquals("Artist - Song, Part 2", received.getSongTitle());
	}

	@Test
	public void unusableAnswerReportsTheStreamThenEmptyMetadata() throws Exception
	{
		statusPage = "<html><body>no status here</body></html>";
		String uri = streamUri();
		fetch(uri);
		// A body without a status line gives progress code -3 for the URI, and an unreachable
		// server below gives -1; both are followed by the empty metadata instance itself.
		assertEquals(List.of("progress " + uri + " -3", "metadata"), calls);
		assertSame(StreamMetadata.empty(), received);

		calls.clear();
		// Stopping the server makes the same URI unreachable.
		server.stop(0);
		fetch(uri);
		assertEquals(List.of("progress " + uri + " -1", "metadata"), calls);
		assertSame(StreamMetadata.empty(), received);
	}

	private String streamUri()
	{
		return baseUrl(server) + "/stream";
	}

	private void fetch (String uri) throws Exception
	{
		MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ProgressListener()
		{
			@Override
			public void onMetadata (StreamMetadata metadata)
			{
				calls.add("metadata");
				received = metadata;
			}

			@Override
			public void onProgress (String streamUri, int code)
			{
				calls.add("progress " + streamUri + " " + code);
			}
		});
		task.execute(uri);
		// get waits for the background work but does not run callbacks posted to the main thread,
		// hence the idle that follows.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
