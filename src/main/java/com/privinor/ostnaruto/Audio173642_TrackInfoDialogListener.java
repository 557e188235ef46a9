/*
 * Callback that, once a track-info lookup finishes, removes the extraction progress dialog on
 * Audio173642 and clears its pending task and track. It copies the item's title and description
 * and any artist, album and year into the owner's fields, then opens the track info dialog.
 */
package com.privinor.ostnaruto;

final class Audio173642_TrackInfoDialogListener implements TrackInfoListener {

	final Audio173642 audio; 	final AudioItem item;
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Removes the progress dialog before showing the track info dialog so the two are not shown together.
		this.audio.removeDialog( Audio173642.EXTRACT_TRACK_INFO_DIALOG_ID );
		this.audio.infoTask = null;
		this.audio.pendingTrack = null;
		this.audio.trackInfoTitle = this.item.title;
		
		// A null result still opens the dialog, with artist, album and year shown as empty
		// strings.
		if ( trackInfo != null ) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		// The scroll position is reset so each track's info starts at the top.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog( Audio173642.TRACK_INFO_DIALOG_ID );
	}


	Audio173642_TrackInfoDialogListener(Audio173642 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
