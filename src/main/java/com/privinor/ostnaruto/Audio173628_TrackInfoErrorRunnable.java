package com.privinor.ostnaruto;

import android.widget.Toast;

final class Audio173628_TrackInfoErrorRunnable implements Runnable
{
	final Audio173628 this$0;

	Audio173628_TrackInfoErrorRunnable (Audio173628 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 and shows the failure; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
