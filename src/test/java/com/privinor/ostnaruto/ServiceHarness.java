package com.privinor.ostnaruto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: makes Robolectric's started and bound services real.
 * <ul>
 * <li>{@link #service(Class)}: the one live instance of a service class in the current test
 * (created with Robolectric.buildService(c).create() on first use; kept per application, and every
 * test has a fresh application, so every test starts without live services).</li>
 * <li>{@link #bindable(Intent)}: a later bindService(...) with an intent equal to this one (same
 * action, component, data and categories; extras do not count) connects to the live service's
 * own binder (its onBind). Call it before the code under test binds. Robolectric also lists bind
 * intents as started services; pump() skips those equal to a bindable intent, so register every
 * intent the app binds with.</li>
 * <li>{@link #pump()}: until nothing is left, idles the main looper and delivers every
 * started-service intent to the live instance of its component with onStartCommand. An
 * IntentService handles CANCEL-style actions in its own onStartCommand and queues the intent on
 * its worker thread as on a device; pump then waits until the worker has run onHandleIntent.
 * stopService/stopSelf need nothing special (the instance stays live).</li>
 * </ul>
 */
public final class ServiceHarness
{
	private static final Map<Application, Map<Class<?>, Service>> LIVE = new WeakHashMap<>();
	private static final Map<Application, List<Intent>> BIND_INTENTS = new WeakHashMap<>();
	private static int lastStartId;

	private ServiceHarness()
	{
	}

	public static synchronized <T extends Service> T service(Class<T> c)
	{
		Map<Class<?>, Service> live = LIVE.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new HashMap<>());
		Service s = live.get(c);
		if (s == null)
		{
			s = Robolectric.buildService(c).create().get();
			live.put(c, s);
		}
		return c.cast(s);
	}

	public static void bindable(Intent bindIntent)
	{
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = service(componentClass(bindIntent)).onBind(bindIntent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(), binder);
		synchronized (ServiceHarness.class)
		{
			BIND_INTENTS.computeIfAbsent(app, a -> new ArrayList<>()).add(bindIntent);
		}
	}

	public static void pump()
	{
		Application app = RuntimeEnvironment.getApplication();
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null)
			{
				if (shadowOf(Looper.getMainLooper()).isIdle())
					return;
				continue;
			}
			if (isBindIntent(app, next))
				continue;
			Service s = service(componentClass(next));
			s.onStartCommand(next, 0, ++lastStartId);
			if (s instanceof IntentService)
			{
				Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
				shadowOf(worker).idle();
			}
		}
	}

	private static synchronized boolean isBindIntent(Application app, Intent intent)
	{
		for (Intent bindIntent : BIND_INTENTS.getOrDefault(app, new ArrayList<>()))
		{
			if (bindIntent.filterEquals(intent))
				return true;
		}
		return false;
	}

	private static Class<? extends Service> componentClass(Intent intent)
	{
		try
		{
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("No service class for " + intent, e);
		}
	}
}
