/*
 * Replaces the activity's progress dialog with its track info dialog once track info arrives. It
 * first clears the fetch task and pending item, then fills the dialog fields from the item and the
 * info.
 */
package com.privinor.ostnaruto;

/**
 * Displays track info for a selected station when track metadata
 * is fetched.
 */
final class Audio173633_TrackInfoDialogListener implements TrackInfoListener {
	final Audio173633 activity;
	final AudioItem item;
	
	Audio173633_TrackInfoDialogListener(Audio173633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the busy spinner.
		activity.removeDialog(Audio173633.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTask = null; activity.pendingTrackItem = null;
		
		// Show track info popup.
		activity.trackInfoTitle = item.title;
		// With null info the dialog still opens, its artist, album and year set to empty strings
		// instead of null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast text is always empty on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio173633.DIALOG_TRACK_INFO);
	}
}
