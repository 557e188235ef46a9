package com.privinor.ostnaruto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status line from the server's /7.html page and parses it. The line is
 * "current listeners,status,peak,max,unique,bitrate,song title"; the song title may itself contain
 * commas.
 */
class MetadataFetchTask extends TrackInfoLoader<String, StreamMetadata>
{
	/**
	 * The server could not be reached or gave no page.
	 */
	static final int ERROR_NO_ANSWER = -1;
	/**
	 * The page holds no status line.
	 */
	static final int ERROR_BAD_ANSWER = -3;

	private static final int TIMEOUT_MS = 10000;

	interface ProgressListener
	{
		void onMetadata (StreamMetadata metadata);

		void onProgress (String uri, int code);
	}

	private final ProgressListener listener;
	private String streamUri;
	private int errorCode;

	MetadataFetchTask (ProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground (String... params)
	{
		streamUri = params[0];
		String page;
		try
		{
			page = fetch(new URL(new URL(streamUri), "/7.html"));
		}
		catch (IOException e)
		{
			errorCode = ERROR_NO_ANSWER;
			return null;
		}
		StreamMetadata metadata = parse(page);
		if (metadata == null)
			errorCode = ERROR_BAD_ANSWER;
		return metadata;
	}

	@Override
	protected void onPostExecute (StreamMetadata metadata)
	{
		if (metadata == null)
		{
			listener.onProgress(streamUri, errorCode);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}

	private static String fetch (URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Servers of this kind answer the status page only to a browser; others get the
			// stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Reads the status line out of the page, or returns null when it holds none.
	 */
	static StreamMetadata parse (String page)
	{
		String text = page;
		int start = text.toLowerCase().indexOf("<body>");
		if (start != -1)
		{
			text = text.substring(start + "<body>".length());
			int end = text.toLowerCase().indexOf("</body>");
			if (end != -1)
				text = text.substring(0, end);
		}
		String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
