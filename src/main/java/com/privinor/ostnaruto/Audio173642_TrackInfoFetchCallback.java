package com.privinor.ostnaruto;

final class Audio173642_TrackInfoFetchCallback implements MetadataFetchTask.ProgressListener {

	final Audio173642 audio; 	final AudioItem item;
	
	@Override
	public final void onMetadata( StreamMetadata metadata ) {
		this.audio.showTrackInfo( this.item, metadata );
	}

	

	@Override
	public final void onProgress( String uri, int reason ) {
		// ERROR_BAD_ANSWER falls through to ERROR_NO_ANSWER, so both store the uri. All other reasons are
		// ignored.
		switch ( reason ) {
			case MetadataFetchTask.ERROR_BAD_ANSWER:

			case MetadataFetchTask.ERROR_NO_ANSWER: {
				audio.lastBadStreamUri = uri;
				break;
			}
			
			default:
				break;
		}
	}


	Audio173642_TrackInfoFetchCallback(Audio173642 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
