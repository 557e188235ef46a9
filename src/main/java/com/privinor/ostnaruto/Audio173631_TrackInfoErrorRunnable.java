package com.privinor.ostnaruto;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio173631_TrackInfoErrorRunnable implements Runnable {
	final Audio173631 activity;
	
	Audio173631_TrackInfoErrorRunnable(Audio173631 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Dismiss the busy spinner.
		activity.removeDialog(Audio173631.TRACK_INFO_PROGRESS_DIALOG_ID);
		
		// Tell the user that the track info could not be fetched.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
