package com.privinor.ostnaruto;

final class Audio173628$17 implements TrackInfoListener
{
	final Audio173628 this$0;
	final AudioItem val$currentItem;

	Audio173628$17 (Audio173628 activity, AudioItem item)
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
		Audio173628.access$5000(this$0);
		this$0.trackInfoTitle = val$currentItem.title;
		// Null track info blanks artist, album and year instead of leaving values from an earlier
		// item.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		Audio173628.access$4800(this$0);
		this$0.showingTrackInfo = true;
		Audio173628.access$5200(this$0);
		this$0.showDialog(2);
	}
}
