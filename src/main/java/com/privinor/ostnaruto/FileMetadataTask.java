package com.privinor.ostnaruto;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote file given by its http(s) URL.
 */
class FileMetadataTask extends TrackInfoLoader<String, TrackInfo>
{
	private final TrackInfoListener listener;

	FileMetadataTask (TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground (String... params)
	{
		String path = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (path.startsWith("http://") || path.startsWith("https://"))
				retriever.setDataSource(path, new HashMap<String, String>());
			else
				retriever.setDataSource(path);
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute (TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	static TrackInfo readTags (MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release (MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
		}
	}
}
