package com.privinor.ostnaruto;

/**
 * Forwards fetch results for one AudioItem to the player.
 */
final class TrackInfoFetchCallback implements MetadataFetchTask.ProgressListener {

    final AudioItem item;
    final Audio173636 owner;

    TrackInfoFetchCallback(final Audio173636 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

	@Override
	public final void onMetadata(final StreamMetadata ti) {
		owner.applyTrackInfo(item, ti);
	}

	@Override
	public final void onProgress(final String html, final int code) {
		// Keep the response text for these error codes
		switch (code) {
		case -3:
		case -1:
			// Any other code leaves lastBadStreamUri unchanged and does nothing else.
			owner.lastBadStreamUri = html;
		}
	}
}
