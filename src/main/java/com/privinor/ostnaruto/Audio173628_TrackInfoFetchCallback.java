package com.privinor.ostnaruto;

final class Audio173628_TrackInfoFetchCallback implements MetadataFetchTask.ProgressListener
{
	final Audio173628 activity;
	final AudioItem item;

	Audio173628_TrackInfoFetchCallback (Audio173628 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata (StreamMetadata metadata)
	{
		// Hands metadata fetched for this item to the activity.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onProgress (String uri, int code)
	{
		// Only the two error codes keep the URI on the activity; every other code is ignored.
		switch (code)
		{
		default:
			return;
		case MetadataFetchTask.ERROR_NO_ANSWER:
		case MetadataFetchTask.ERROR_BAD_ANSWER:
			activity.mLastBadStreamUri = uri;
		}
	}
}
