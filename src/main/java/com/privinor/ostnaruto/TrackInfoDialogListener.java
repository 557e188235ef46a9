/*
 * When a track's details arrive for the owner player, clears the pending fetch, copies title and
 * description from the item and artist, album and year from the info, resets the scroll offset to
 * zero, then opens the track info dialog.
 */
package com.privinor.ostnaruto;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio173636 owner;
    final AudioItem item;

    TrackInfoDialogListener(final Audio173636 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio173636.DIALOG_ALERT_TRACK_INFO);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}				
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true; /* before updating views */
		owner.showDialog(Audio173636.DIALOG_TRACK_INFO);		
	}
}
