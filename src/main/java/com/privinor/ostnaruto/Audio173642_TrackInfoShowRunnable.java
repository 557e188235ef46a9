/*
 * Opens the track info dialog from the item's own title and description alone. It first removes
 * the extraction progress dialog and clears the pending task and track, then blanks the artist,
 * album, year and Shoutcast fields and resets the scroll to the top.
 */
package com.privinor.ostnaruto;

final class Audio173642_TrackInfoShowRunnable implements Runnable {

	final Audio173642 audio; 	final AudioItem item;
	
	@Override
	public final void run() {
		this.audio.removeDialog( Audio173642.EXTRACT_TRACK_INFO_DIALOG_ID );
		this.audio.infoTask = null;
		this.audio.pendingTrack = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog( Audio173642.TRACK_INFO_DIALOG_ID );
	}


	Audio173642_TrackInfoShowRunnable(Audio173642 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
