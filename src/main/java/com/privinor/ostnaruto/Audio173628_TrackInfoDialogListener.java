package com.privinor.ostnaruto;

final class Audio173628_TrackInfoDialogListener implements TrackInfoListener
{
	final Audio173628 activity;
	final AudioItem item;

	Audio173628_TrackInfoDialogListener (Audio173628 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		// The progress dialog is removed and all track info fields are filled before the track info dialog is shown, so
		// the dialog reads the new values.
		activity.removeDialog(Audio173628.DIALOG_GETTING_TRACK_INFO);
		activity.mTrackInfoTask = null; activity.mPendingTrackItem = null;
		activity.mTrackInfoTitle = item.title;
		// Null track info blanks artist, album and year instead of leaving values from an earlier
		// item.
		if (trackInfo != null)
		{
			activity.mTrackInfoArtist = trackInfo.artist;
			activity.mTrackInfoAlbum = trackInfo.album;
			activity.mTrackInfoYear = trackInfo.year;
		}
		else
		{
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(Audio173628.DIALOG_TRACK_INFO);
	}
}
