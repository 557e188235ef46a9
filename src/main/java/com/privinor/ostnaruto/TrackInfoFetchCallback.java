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
	public final void onMetadata(final StreamMetadata metadata) {
		owner.applyTrackInfo(item, metadata);
	}

	@Override
	public final void onProgress(final String uri, final int code) {
		// Keep the stream uri for these error codes
		switch (code) {
		case MetadataFetchTask.ERROR_BAD_ANSWER:
		case MetadataFetchTask.ERROR_NO_ANSWER:
			// Any other code leaves lastBadStreamUri unchanged and does nothing else.
			owner.lastBadStreamUri = uri;
		}
	}
}
