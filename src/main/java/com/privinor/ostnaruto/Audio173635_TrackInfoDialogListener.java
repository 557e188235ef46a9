/*
 * Callback run when track info for an item arrives: it clears the activity's pending task and
 * item, copies the item's title and description plus the artist, album and year into the
 * activity's fields, resets the scroll position and shows the track-info dialog.
 */
package com.privinor.ostnaruto;

final class Audio173635_TrackInfoDialogListener implements TrackInfoListener
{
	final Audio173635 activity;
	final AudioItem item;
	
	Audio173635_TrackInfoDialogListener(Audio173635 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(Audio173635.DIALOG_GETTING_TRACK_INFO);
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		
		this.activity.trackInfoScrollY = 0;
		
		this.activity.showingTrackInfo = true;
		
		// The progress dialog is removed before the track info dialog is shown.
		this.activity.showDialog(Audio173635.DIALOG_TRACK_INFO);
	}
}
