package com.privinor.ostnaruto;

/**
 * Receives metadata and status callbacks for a track.
 */
final class Audio173635_TrackInfoFetchCallback implements MetadataFetchTask.ProgressListener
{	
	final Audio173635 activity;
	final AudioItem item;
	
	Audio173635_TrackInfoFetchCallback(Audio173635 audio, AudioItem item)
	{
		this.activity = audio;
		this.item = item;
	}
	
	/* Only codes -3 and -1 carry a URL that is remembered by the activity. */
	@Override
	public final void onProgress(String url, int code)
	{
		// Any other code leaves lastBadStreamUri unchanged.
		switch (code)
		{
			case MetadataFetchTask.ERROR_BAD_ANSWER:
			case MetadataFetchTask.ERROR_NO_ANSWER:
				activity.lastBadStreamUri = url;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// Passes along the item captured at construction, not one looked up when the callback
		// fires.
		this.activity.showTrackInfo(this.item, metadata);
	}
}
