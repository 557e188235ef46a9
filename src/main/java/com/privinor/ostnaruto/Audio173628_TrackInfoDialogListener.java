package com.privinor.ostnaruto;

final class Audio173628_TrackInfoDialogListener implements TrackInfoListener
{
	final Audio173628 this$0;
	final AudioItem val$currentItem;

	Audio173628_TrackInfoDialogListener (Audio173628 activity, AudioItem item)
	{
		this$0 = activity;
		val$currentItem = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		// Dialog 3 is removed and all track info fields are filled before dialog 2 is shown, so
		// the dialog reads the new values.
		this$0.removeDialog(3);
		this$0.mTrackInfoTask = null; this$0.mPendingTrackItem = null;
		this$0.mTrackInfoTitle = val$currentItem.title;
		// Null track info blanks artist, album and year instead of leaving values from an earlier
		// item.
		if (trackInfo != null)
		{
			this$0.mTrackInfoArtist = trackInfo.artist;
			this$0.mTrackInfoAlbum = trackInfo.album;
			this$0.mTrackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.mTrackInfoArtist = "";
			this$0.mTrackInfoAlbum = "";
			this$0.mTrackInfoYear = "";
		}
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$currentItem.description;
		this$0.mTrackInfoScrollY = 0;
		this$0.mShowingTrackInfo = true;
		this$0.showDialog(2);
	}
}
