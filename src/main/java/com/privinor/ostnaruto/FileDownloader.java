/*
 * Downloads one file per request over HTTP into the given path on the IntentService worker thread,
 * one request at a time in arrival order, and reports each through broadcasts that carry the
 * source URI. A cancel crosses threads: onStartCommand on the main thread matches the URI against
 * currentUri, sets the flag and disconnects the live connection, while the copy loop polls the
 * flag. A partial file is deleted on cancel, or on failure once writing has begun.
 */
package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file over HTTP per request, in order, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL request for the URI being downloaded stops it at once.
 */
public class FileDownloader extends IntentService
{
	/**
	 * These fields are shared between the worker and the main thread, hence volatile; currentUri
	 * is set only while a request is being handled.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread; the queued intent is ignored by onHandleIntent.
		if ((intent != null) && "com.privinor.ostnaruto.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
			// A cancel for a URI that is only queued matches nothing here, so that request still
			// runs when its turn comes.
			if ((fromUri != null) && fromUri.equals(currentUri))
			{
				cancelled = true;
				HttpURLConnection conn = connection;
				// Disconnecting can wake a worker blocked on the network; the IOException it then
				// gets is reported as CANCELLED because the flag was set first.
				if (conn != null)
					conn.disconnect();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if ((intent == null) || "com.privinor.ostnaruto.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.privinor.ostnaruto.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.privinor.ostnaruto.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra("com.privinor.ostnaruto.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.privinor.ostnaruto.extra.UNACCEPTABLE_MIME_TYPES");

		// Reset per request so a cancel aimed at the previous download does not stop this one.
		cancelled = false;
		currentUri = fromUri;
		File target = new File(toPath);
		// Turns true just before the output file is opened. Any failure before that point, such as
		// an existing file refused for lack of overwrite, leaves the file at toPath untouched in
		// the catch.
		boolean writing = false;
		try
		{
			broadcast("com.privinor.ostnaruto.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);
			if (!overwrite && target.exists())
				throw new IOException("File exists: " + toPath);
			HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
			connection = conn;
			try
			{
				if (acceptHeader != null)
					conn.setRequestProperty("Accept", acceptHeader);
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + fromUri);
				String contentType = conn.getContentType();
				if ((contentType != null) && (unacceptableTypes != null))
				{
					// Only the media type before any parameters is compared, lowercased:
					// "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed types must be
					// lowercase.
					String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
					if (unacceptableTypes.contains(mimeType))
						throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
				}
				InputStream in = conn.getInputStream();
				try
				{
					writing = true;
					OutputStream out = new FileOutputStream(target);
					try
					{
						byte[] buffer = new byte[8192];
						int n;
						while (!cancelled && ((n = in.read(buffer)) != -1))
							out.write(buffer, 0, n);
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				// Cleared before disconnecting so a cancel arriving now finds no connection to
				// disconnect.
				connection = null;
				conn.disconnect();
			}
			if (cancelled)
			{
				target.delete();
				broadcast("com.privinor.ostnaruto.FileDownloader.broadcast.CANCELLED", fromUri, null);
				return;
			}
			// Only this outcome carries the autoplay flag from the request.
			Intent done = new Intent("com.privinor.ostnaruto.FileDownloader.broadcast.DOWNLOADED");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
			done.putExtra("com.privinor.ostnaruto.extra.TO_PATH", toPath);
			done.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", autoplay);
			sendBroadcast(done);
		}
		catch (IOException e)
		{
			if (writing)
				target.delete();
			if (cancelled)
			{
				broadcast("com.privinor.ostnaruto.FileDownloader.broadcast.CANCELLED", fromUri, null);
			}
			else
			{
				Intent error = new Intent("com.privinor.ostnaruto.FileDownloader.broadcast.ERROR");
				error.addCategory(Intent.CATEGORY_DEFAULT);
				error.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
				error.putExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE", e.getMessage());
				sendBroadcast(error);
			}
		}
		finally
		{
			currentUri = null;
		}
	}

	private void broadcast (String action, String fromUri, String toPath)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
		if (toPath != null)
			intent.putExtra("com.privinor.ostnaruto.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
}
