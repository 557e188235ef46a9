package com.privinor.ostnaruto;

final class Audio173628_TrackInfoShowRunnable implements Runnable
{
	final Audio173628 activity;
	final AudioItem item;

	Audio173628_TrackInfoShowRunnable (Audio173628 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Used when no track info is fetched: title and description come from the item, the other
		// fields are blanked, then the track info dialog opens.
		activity.removeDialog(Audio173628.DIALOG_GETTING_TRACK_INFO);
		activity.mTrackInfoTask = null; activity.mPendingTrackItem = null;
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(Audio173628.DIALOG_TRACK_INFO);
	}
}
