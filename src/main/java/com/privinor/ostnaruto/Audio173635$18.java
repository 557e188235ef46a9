package com.privinor.ostnaruto;

/**
 * Fallback that fills the track fields from the item alone, with artist, album and genre left
 * empty.
 */
final class Audio173635$18 implements Runnable
{
	final Audio173635 activity;
	final AudioItem item;
	
	Audio173635$18(Audio173635 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio173635.access$5000(this.activity);
		// Called here before the fields are set and trackInfoLoaded is flipped.
		Audio173635.access$5200(this.activity);
		
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
			
		Audio173635.access$4800(this.activity);
		
		this.activity.trackInfoLoaded = true;
		this.activity.showDialog(2);
	}
}
