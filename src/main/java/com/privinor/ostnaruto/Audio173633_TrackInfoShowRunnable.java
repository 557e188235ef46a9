/*
 * Removes the progress dialog, clears the activity's fetch task and pending item, and opens the
 * track info dialog filled only with the item's title and description.
 */
package com.privinor.ostnaruto;

final class Audio173633_TrackInfoShowRunnable implements Runnable {
	final Audio173633 activity;
	final AudioItem item;
	
	Audio173633_TrackInfoShowRunnable(Audio173633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Dismiss the busy spinner.
		activity.removeDialog(Audio173633.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTask = null; activity.pendingTrackItem = null;
		
		// Show track info popup.
		activity.trackInfoTitle = item.title;
		// These are blanked so that no values from an earlier track remain, and the scroll offset
		// is reset to 0.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio173633.DIALOG_TRACK_INFO);
	}
}
