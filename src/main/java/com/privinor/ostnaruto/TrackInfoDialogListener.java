package com.privinor.ostnaruto;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio173636 owner;
    final AudioItem item;

    TrackInfoDialogListener(final Audio173636 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result gives empty strings, so artist, album and year are never left null.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}				
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true; /* before updating views */
		owner.showDialog(2);		
	}
}
