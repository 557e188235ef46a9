package com.privinor.ostnaruto;

/**
 * Receives metadata fetch results for a list item.
 */
final class Audio173633_TrackInfoFetchCallback implements MetadataFetchTask.ProgressListener {
	final Audio173633 activity;
	final AudioItem item;
	
	Audio173633_TrackInfoFetchCallback(Audio173633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// Get track info.
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onProgress(String uri, int code) {
		// Keep the page source of failed lookups.
		switch (code) {
		// Only codes -3 and -1 keep the stream uri. Any other value leaves lastBadStreamUri as it was,
		// even when a later lookup succeeds.
		case -3:
		case -1:
			activity.lastBadStreamUri = uri;
			break;
		default:
			break;
		}
	}
	
}
