package com.privinor.ostnaruto;

final class Audio173628$18 implements Runnable
{
	final Audio173628 this$0;
	final AudioItem val$currentItem;

	Audio173628$18 (Audio173628 activity, AudioItem item)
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
		Audio173628.access$5000(this$0);
		Audio173628.access$5200(this$0);
		this$0.trackInfoTitle = val$currentItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		Audio173628.access$4800(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
