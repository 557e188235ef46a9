package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers shared by the screen tests and the service tests.
 * <ul>
 * <li>{@link #localServer()}, {@link #baseUrl(HttpServer)}, {@link #respond}, {@link #notFound}: an
 * HTTP server on 127.0.0.1 (a free port; the test adds its handlers and starts it) and its answers.</li>
 * <li>{@link #waitFor(BooleanSupplier, int)}: waits for work done on real threads, pumping
 * ServiceHarness every 10 ms, at most the given number of times.</li>
 * <li>{@link #openScreen(Class)}: an audio screen set up with its two services bindable.</li>
 * <li>{@link #contextMenu}, {@link #itemOfGroup}, {@link #select}: a row's context menu as a long
 * press builds it, and its items by action group.</li>
 * <li>{@link #text(Activity, int)}, {@link #text(View, int)}, {@link #text(Dialog, int)},
 * {@link #shownText}: a TextView's text.</li>
 * <li>{@link #collectBroadcasts}: broadcasts the application receives, kept in a list.</li>
 * </ul>
 */
public final class TestSupport
{
	private TestSupport()
	{
	}

	/** A server on 127.0.0.1 at a free port, not started yet. */
	public static HttpServer localServer() throws IOException
	{
		return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
	}

	/** "http://127.0.0.1:" and the server's port. */
	public static String baseUrl(HttpServer server)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers 200 with the body; with a Content-Type header unless type is null. */
	public static void respond(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Answers 404 without a body; with a Content-Type header unless type is null. */
	public static void notFound(HttpExchange exchange, String type) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(404, -1);
		exchange.getResponseBody().close();
	}

	/**
	 * Background tasks run on their own threads and their results arrive through the main looper:
	 * pumps, then sleeps 10 ms and pumps again until the condition holds or tries run out.
	 */
	public static void waitFor(BooleanSupplier condition, int tries)
	{
		ServiceHarness.pump();
		for (int i = 0; (i < tries) && !condition.getAsBoolean(); i++)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			ServiceHarness.pump();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The six audio screens' numbers, as parameters of a test that runs once per screen. */
	public static Collection<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<>();
		for (String n : new String[] { "173628", "173631", "173633", "173635", "173636", "173642" })
			screens.add(new Object[] { n });
		return screens;
	}

	/** Opens an audio screen as the app does, its audio and cache services bindable, and pumps. */
	public static <T extends Activity> ActivityController<T> openScreen(Class<T> screen)
	{
		Context app = RuntimeEnvironment.getApplication();
		ServiceHarness.bindable(new Intent("com.privinor.ostnaruto.audio.action.START", null, app, AudioService.class));
		ServiceHarness.bindable(new Intent(app, AudioCacheService.class));
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		ServiceHarness.pump();
		return controller;
	}

	/** The context menu a long press on the row builds. */
	public static ContextMenuBuilder contextMenu(Activity activity, View row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		return menu;
	}

	/** The menu's item of the given group (the action), or null when it is not offered. */
	public static MenuItem itemOfGroup(Menu menu, int group)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		}
		return null;
	}

	/** Long-presses the row and chooses the item of the group, as the framework hands it on. */
	public static void select(Activity activity, View row, int group)
	{
		MenuItem item = itemOfGroup(contextMenu(activity, row), group);
		assertNotNull("no item of group " + group + " in the row's context menu", item);
		assertTrue(activity.onContextItemSelected(item));
	}

	public static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The text of a dialog's view, which must be visible. */
	public static String shownText(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	/** Registers a receiver on the application that adds every broadcast matching the filter to the list. */
	public static void collectBroadcasts(IntentFilter filter, List<Intent> received)
	{
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}
}
