/*
 * Checks the playlist cursor on a five-track list built from one screen's resource arrays. One
 * test covers how advance and previous move the index under each repeat mode and advance reason.
 * The other checks that shuffle keeps the current item, the size and the list's identity.
 */
package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cursor rules of a screen's playlist (five tracks: asset, asset, file, stream, playlist). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private Playlist screenList()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = "key";
		return builder.withResources(app, R.array.Audio173628_track_files, R.array.Audio173628_track_titles,
				R.array.Audio173628_track_descriptions, R.array.Audio173628_track_types).build();
	}

	@Test
	public void advanceAndPreviousHonourTheRepeatMode()
	{
		Playlist list = screenList();
		list.setCurrentIndex(4);
		// With no repeat, a manual advance at the last index, 4, stays there, while a completed
		// track moves past the end to -1.
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(4, list.getCurrentIndex());
		list.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(2);
		// ONE_TRACK replays index 2 on completion, but a manual advance still moves on to 3.
		list.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, list.getCurrentIndex());
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(4);
		// ALL_TRACKS wraps both ways: completion at 4 gives 0, and previous from 0 gives 4.
		list.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(4, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndTheListId()
	{
		Playlist list = screenList();
		list.setCurrentIndex(2);
		AudioItem current = list.getCurrentItem();
		// A second list built from the same resources, compared with the shuffled one.
		Playlist other = screenList();
		list.shuffle();
		assertSame(current, list.getCurrentItem());
		assertEquals(5, list.size());
		assertTrue(list.isSamePlaylist(other));
		// isEqualTo must agree with hasSameTracks, whichever order the shuffle produced.
		assertEquals(list.hasSameTracks(other), list.isEqualTo(other));
	}
}
