package com.privinor.ostnaruto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the shared playlist in the background.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return null;
	}
}
