/*
 * Supplies one row view per track of a Playlist and passes row taps and context-menu requests back
 * to the screen with the row's position. The row count and items are read live from the playlist
 * field. setPlaylist swaps that field and then asks for a full redraw. A null playlist gives zero
 * rows and null items.
 */
package com.privinor.ostnaruto;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist. A tap on a row and a long press (context menu) are handed to the
 * screen with the row's index; the current row is drawn in bold while its list plays or pauses.
 */
public class PlaylistAdapter extends RecyclerView.Adapter
{
	public interface ItemClickListener
	{
		void onTrackSelected (int index);
	}

	public interface ItemContextMenuListener
	{
		void onCreateTrackContextMenu (ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter (Context c, ItemClickListener click, ItemContextMenuListener menu, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(c);
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
		// Any row's title, description or bold state may differ in the new list, so the whole set
		// is redrawn instead of single rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount ()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem (int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId (int position)
	{
		// The position doubles as the id, so an id names a track only while the list order stays
		// the same.
		return position;
	}

	@Override
	public View getView (final int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as is; the text, typeface, visibility and listeners below are
		// set on every call, so nothing from its previous track survives.
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutRes, parent, false);
		AudioItem item = getItem(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		TextView description = (TextView) row.findViewById(R.id.row_description);
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
			title.setText(item.title);
		else
			title.setText(R.string.track_has_no_title);
		// Bold marks the current index unless playback is Stopped; e.g. with index 3 current and
		// paused, row 3 is bold, and once stopped no row is.
		boolean active = (position == playlist.getCurrentIndex()) && (playlist.playbackState != AudioService.PlaybackState.Stopped);
		title.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
		if ((item != null) && (item.description != null) && (item.description.length() > 0))
		{
			description.setText(item.description);
			// Visibility is set in both branches because a reused row may have hidden its
			// description for an earlier track.
			description.setVisibility(View.VISIBLE);
		}
		else
			description.setVisibility(View.GONE);
		// Listeners are replaced on each bind, so a reused row reports its new position, captured
		// through the final parameter.
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				clickListener.onTrackSelected(position);
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateTrackContextMenu(menu, position);
			}
		});
		return row;
	}
}
