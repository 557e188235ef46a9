/*
 * Runs a caller-supplied Runnable on the main thread every 500 ms until stop(); the first tick
 * comes one interval after start(), and start() while running is ignored.
 */
package com.privinor.ostnaruto;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about twice a second until stopped.
 */
class BlinkTimer
{
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run ()
		{
			tick.run();
			if (running)
				handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer (Runnable tick)
	{
		this.tick = tick;
	}

	void start ()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	void stop ()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
