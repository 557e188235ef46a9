package com.privinor.ostnaruto;

/**
 * Fills the activity's track fields, taking title and description from the item and the rest from
 * trackInfo.
 */
final class Audio173635$17 implements TrackInfoListener
{
	final Audio173635 activity;
	final AudioItem item;
	
	Audio173635$17(Audio173635 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Audio173635.access$5000(this.activity);
		
		this.activity.trackTitle = this.item.title;
		
		if (trackInfo != null)
		{
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		}
		else
		{
			// With no track info, these are blanked so that no values from a previous track
			// remain.
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		
		Audio173635.access$4800(this.activity);
		
		this.activity.trackInfoLoaded = true;
		Audio173635.access$5200(this.activity);
		
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.showDialog(2);
	}
}
