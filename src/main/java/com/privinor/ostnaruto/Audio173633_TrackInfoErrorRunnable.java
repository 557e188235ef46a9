package com.privinor.ostnaruto;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio173633_TrackInfoErrorRunnable implements Runnable {
	final Audio173633 activity;
	
	Audio173633_TrackInfoErrorRunnable(Audio173633 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Dismiss the busy spinner.
		activity.removeDialog(Audio173633.DIALOG_GETTING_TRACK_INFO);
		
		// Tell the user that the track info could not be fetched.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
