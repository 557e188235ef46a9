/*
 * Saves a cache object taken from the request intent into a private file whose name is also in the
 * intent. The work runs on the IntentService worker thread. The outcome goes out as a single
 * broadcast carrying that file name: CANCELLED when onDestroy has already run, ERROR when opening,
 * writing or closing throws an IOException or a RuntimeException, and SAVED otherwise.
 */
package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache index to a file in the app's files folder and broadcasts SAVED.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy()
	{
		// Stopping the service before it writes turns the result into CANCELLED.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.ostnaruto.extra.AUDIO_CACHE");
		if (cancelled)
		{
			broadcast("com.privinor.ostnaruto.AudioCacheSaver.broadcast.CANCELLED", fileName);
			return;
		}
		try
		{
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending to
			// them.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
			try
			{
				cache.writeTo(out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			broadcast("com.privinor.ostnaruto.AudioCacheSaver.broadcast.ERROR", fileName);
			return;
		}
		broadcast("com.privinor.ostnaruto.AudioCacheSaver.broadcast.SAVED", fileName);
	}

	private void broadcast (String action, String fileName)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
}
