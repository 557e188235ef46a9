package com.privinor.ostnaruto;

final class Audio173628_TrackInfoShowRunnable implements Runnable
{
	final Audio173628 this$0;
	final AudioItem val$currentItem;

	Audio173628_TrackInfoShowRunnable (Audio173628 activity, AudioItem item)
	{
		this$0 = activity;
		val$currentItem = item;
	}

	@Override
	public final void run()
	{
		// Used when no track info is fetched: title and description come from the item, the other
		// fields are blanked, then dialog 2 opens.
		this$0.removeDialog(3);
		this$0.mTrackInfoTask = null; this$0.mPendingTrackItem = null;
		this$0.mTrackInfoTitle = val$currentItem.title;
		this$0.mTrackInfoArtist = "";
		this$0.mTrackInfoAlbum = "";
		this$0.mTrackInfoYear = "";
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$currentItem.description;
		this$0.mTrackInfoScrollY = 0;
		this$0.mShowingTrackInfo = true;
		this$0.showDialog(2);
	}
}
