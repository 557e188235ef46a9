/*
 * Replaces the activity's progress dialog with its track info dialog once track info arrives. It
 * first drops the activity's fetch task and pending-item references, then fills the dialog fields
 * from the item and the info.
 */
package com.privinor.ostnaruto;

/**
 * Displays track info for a selected station when track metadata
 * is fetched.
 */
final class Audio173631_TrackInfoDialogListener implements TrackInfoListener {
	final Audio173631 activity;
	final AudioItem item;
	
	Audio173631_TrackInfoDialogListener(Audio173631 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the busy spinner.
		activity.removeDialog(Audio173631.TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		
		// Show track info popup.
		activity.trackTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio173631.TRACK_INFO_DIALOG_ID);
	}
}
