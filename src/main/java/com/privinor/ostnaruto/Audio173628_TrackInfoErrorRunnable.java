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
		activity.removeDialog(3);
		// Closes dialog 3 and shows the failure; 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
