package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index file from the app's files folder and broadcasts it as LOADED; a
 * missing file loads as an empty index.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		// Stopping the service while it reads turns the result into CANCELLED.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
		AudioCacheMap cache;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try
			{
				cache = AudioCacheMap.readFrom(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			cache = new AudioCacheMap();
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
			broadcast("com.privinor.ostnaruto.AudioCacheLoader.broadcast.ERROR", fileName, null);
			return;
		}
		if (cancelled)
			broadcast("com.privinor.ostnaruto.AudioCacheLoader.broadcast.CANCELLED", fileName, null);
		else
			broadcast("com.privinor.ostnaruto.AudioCacheLoader.broadcast.LOADED", fileName, cache);
	}

	private void broadcast (String action, String fileName, AudioCacheMap cache)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
		if (cache != null)
			intent.putExtra("com.privinor.ostnaruto.extra.AUDIO_CACHE", cache);
		sendBroadcast(intent);
	}
}
