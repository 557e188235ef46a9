/*
 * Closes the track-info extraction progress dialog on Audio173642 and shows a long toast saying
 * the track info could not be obtained.
 */
package com.privinor.ostnaruto;

import android.widget.Toast;

final class Audio173642_TrackInfoErrorRunnable implements Runnable {

	final Audio173642 audio;
	@Override
	public final void run() {
		this.audio.removeDialog( Audio173642.EXTRACT_TRACK_INFO_DIALOG_ID );
		Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}


	Audio173642_TrackInfoErrorRunnable(Audio173642 audio) {
		this.audio = audio;
	}
}
