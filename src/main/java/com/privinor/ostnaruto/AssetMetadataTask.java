/*
 * doInBackground hands the first descriptor's file region to a MediaMetadataRetriever and builds a
 * TrackInfo through FileMetadataTask.readTags; onPostExecute passes that result to the listener
 * given at construction.
 */
package com.privinor.ostnaruto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset and closes its descriptor.
 */
class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetMetadataTask (TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground (AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return FileMetadataTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// A RuntimeException from setDataSource or readTags makes the result null, so the
			// listener then receives null.
			return null;
		}
		finally
		{
			// Runs on success and failure alike; a failure to close the descriptor is ignored.
			FileMetadataTask.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute (TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
