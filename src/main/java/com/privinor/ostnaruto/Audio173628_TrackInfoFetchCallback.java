package com.privinor.ostnaruto;

final class Audio173628_TrackInfoFetchCallback implements MetadataFetchTask.ProgressListener
{
	final Audio173628 this$0;
	final AudioItem val$currentItem;

	Audio173628_TrackInfoFetchCallback (Audio173628 activity, AudioItem item)
	{
		this$0 = activity;
		val$currentItem = item;
	}

	@Override
	public final void onMetadata (StreamMetadata metadata)
	{
		// Hands metadata fetched for this item to the activity.
		this$0.showTrackInfo(val$currentItem, metadata);
	}

	@Override
	public final void onProgress (String html, int code)
	{
		// Only codes -1 and -3 keep the HTML on the activity; every other code is ignored.
		switch (code)
		{
		default:
			return;
		case -1:
		case -3:
			this$0.mLastBadHtml = html;
		}
	}
}
