/*
 * Removes the progress dialog, clears the activity's fetch task and pending item, and opens the
 * track info dialog filled only with the item's title and description.
 */
package com.privinor.ostnaruto;

final class Audio173631_TrackInfoShowRunnable implements Runnable {
	final Audio173631 activity;
	final AudioItem item;
	
	Audio173631_TrackInfoShowRunnable(Audio173631 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Dismiss the busy spinner.
		activity.removeDialog(Audio173631.TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		
		// Show track info popup.
		activity.trackTitle = item.title;
		// Blanking these overwrites any values left from an earlier track.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio173631.TRACK_INFO_DIALOG_ID);
	}
}
