/*
 * Ends a track info request on Audio173635 without metadata: it closes the progress dialog, clears
 * the pending task and item, fills the fields and then shows the track info dialog.
 */
package com.privinor.ostnaruto;

/**
 * Fallback that fills the track fields from the item alone, with artist, album and year left
 * empty.
 */
final class Audio173635_TrackInfoShowRunnable implements Runnable
{
	final Audio173635 activity;
	final AudioItem item;
	
	Audio173635_TrackInfoShowRunnable(Audio173635 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio173635.DIALOG_GETTING_TRACK_INFO);
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
			
		this.activity.trackInfoScrollY = 0;
		
		// Every field is set before showDialog, so the dialog reads this item's values.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio173635.DIALOG_TRACK_INFO);
	}
}
