/*
 * Runnable for a failed track info fetch on Audio173628: it clears the progress dialog and toasts,
 * leaving the pending task and item fields as they were.
 */
package com.privinor.ostnaruto;

import android.widget.Toast;

final class Audio173628_TrackInfoErrorRunnable implements Runnable
{
	final Audio173628 activity;

	Audio173628_TrackInfoErrorRunnable (Audio173628 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio173628.DIALOG_GETTING_TRACK_INFO);
		// Closes the progress dialog and shows the failure.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
