/*
 * Runnable that ends a failed track info fetch on Audio173635; unlike the show runnable it leaves
 * pendingTask and pendingItem set and opens no track info dialog.
 */
package com.privinor.ostnaruto;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class Audio173635_TrackInfoErrorRunnable implements Runnable
{
	final Audio173635 activity;
	
	Audio173635_TrackInfoErrorRunnable(Audio173635 audio)
	{
		super();
		this.activity = audio;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio173635.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
