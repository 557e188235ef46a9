package com.privinor.ostnaruto;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio173636 owner;

    TrackInfoErrorRunnable(final Audio173636 player) {
        owner = player;
    } 
    @Override
	public final void run() {
		// Dismisses the progress dialog, then reports the failure as a long toast.
		owner.removeDialog(Audio173636.DIALOG_ALERT_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
