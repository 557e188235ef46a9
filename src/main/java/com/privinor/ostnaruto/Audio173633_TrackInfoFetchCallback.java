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
	public final void onProgress(String html, int bitrate) {
		// Keep the page source of failed lookups.
		switch (bitrate) {
		// Only codes -3 and -1 keep the page source. Any other value leaves lastBadHtml as it was,
		// even when a later lookup succeeds.
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
}
