/*
 * Opens the track info dialog on the owner using only the item's title and description, after
 * dropping the progress dialog and the pending fetch.
 */
package com.privinor.ostnaruto;

final class TrackInfoShowRunnable implements Runnable {
    final Audio173636 owner;
    final AudioItem item;

    TrackInfoShowRunnable(final Audio173636 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

	@Override
	public final void run() {
		owner.removeDialog(Audio173636.DIALOG_ALERT_TRACK_INFO);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and the shoutcast field stay empty here, as no fetched details are
		// used.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio173636.DIALOG_TRACK_INFO);		
	}	
}
