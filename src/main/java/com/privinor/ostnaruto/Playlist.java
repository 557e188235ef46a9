/*
 * Holds an ordered track list with a cursor, play modes and header fields. PlaylistBuilder
 * collects tracks from parallel string arrays and fetches the remote .m3u lists named by entries
 * typed playlist. PlaylistStorage writes and reads a whole playlist as JSON with its save time.
 * shuffle reorders the items in place and moves the cursor along with the current track. The
 * builder and the storage each keep a volatile state that another thread may set to CANCELLED to
 * end their work early.
 */
package com.privinor.ostnaruto;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, the play modes and the header fields. Shuffling
 * reorders the list itself, so the play order is the list order.
 */
public class Playlist
{
	/**
	 * Used by previous() and advance(): OFF stops at the ends, ONE_TRACK replays the track only
	 * when it completes, and ALL_TRACKS wraps around both ways.
	 */
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * Why the cursor moves on: MANUAL is the user's "next"; COMPLETED is the end of a track, which
	 * repeats the track in ONE_TRACK mode and leaves the list after its last track unless all
	 * tracks repeat.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	static final String TYPE_PLAYLIST = "playlist";

	public String id;
	public String name;
	public String description;
	public String link;
	public String author;
	public String imageUrl;
	public String folder;
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex stores any value unchecked, and getItem returns
	 * null outside the list.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem (int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex (int i)
	{
		currentIndex = i;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex (int i)
	{
		return (i >= 0) && (i < items.size());
	}

	public boolean isPlayable (int i)
	{
		AudioItem item = getItem(i);
		// PLAYLIST entries stand for remote lists that were not expanded into tracks, so they
		// never play; a null uri or source also fails.
		return (item != null) && (item.uri != null) && (item.source != null) && (item.source != AudioItem.SourceType.PLAYLIST);
	}

	public String getUri (int i)
	{
		AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	public int indexOf (AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Identity is checked first because areSame never matches an item with a null uri,
			// which can still be found this way.
			if ((items.get(i) == item) || AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri (String uri)
	{
		if (uri == null)
			return -1;
		for (int i = 0; i < items.size(); i++)
		{
			if (uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	public void previous()
	{
		// From the first track, or from -1, the cursor goes to the last track under ALL_TRACKS and
		// to 0 otherwise; an empty list gives -1. Example: 3 tracks at index 0 with ALL_TRACKS
		// gives 2.
		if (items.isEmpty())
			currentIndex = -1;
		else if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			currentIndex = 0;
	}

	public void advance (AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return;
		}
		// On completion in ONE_TRACK mode the cursor stays so the same track plays again; a manual
		// next or an invalid cursor takes the normal step.
		if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return;
		// With 3 tracks at index 2, ALL_TRACKS gives 0; otherwise MANUAL stays at 2 and COMPLETED
		// gives -1, which AudioService takes as the end. From -1 the first branch gives 0.
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else if (reason != AdvanceReason.MANUAL)
			currentIndex = -1;
	}

	public void shuffle()
	{
		// The current item is held by reference; AudioItem does not override equals, so indexOf
		// finds that very object again. An invalid cursor keeps its old value.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	public boolean isSamePlaylist (Playlist other)
	{
		if (other == null)
			return false;
		// Same object or same non-null id, whatever the tracks; two lists without ids are the same
		// only if identical.
		return (other == this) || ((id != null) && id.equals(other.id));
	}

	public boolean isEqualTo (Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof Playlist))
			return false;
		Playlist playlist = (Playlist) other;
		// Beyond the id, every track must match by uri and source, position by position, so a
		// different shuffle order does not match.
		return (id != null) && id.equals(playlist.id) && hasSameTracks(playlist);
	}

	public boolean hasSameTracks (Playlist other)
	{
		if (other == null)
			return false;
		if (other == this)
			return true;
		if (other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	public static boolean needsExpansion (Context c, int typesArrayRes, int filesArrayRes)
	{
		String[] types = c.getResources().getStringArray(typesArrayRes);
		for (String type : types)
		{
			if (TYPE_PLAYLIST.equals(type.trim()))
				return true;
		}
		return false;
	}

	public static void prepareComparison()
	{
	}

	private static AudioItem createItem (String folder, String file, String title, String description, String type)
	{
		// An unknown type word throws, so every type entry must name a SourceType.
		AudioItem.SourceType source = AudioItem.SourceType.fromWord(type);
		String uri = file;
		// Only asset paths take the folder prefix: folder "music" and file "a.mp3" give
		// "music/a.mp3"; other sources keep the file as given.
		if ((source == AudioItem.SourceType.ASSET) && (folder != null) && (folder.length() > 0))
			uri = folder + "/" + file;
		return new AudioItem(uri, title, description, source);
	}

	/**
	 * Fills a playlist from the four parallel track arrays. addTracks expands the entries of type
	 * "playlist" by fetching the .m3u they name; cancel() may be called from another thread and
	 * makes addTracks stop early.
	 */
	public static class PlaylistBuilder
	{
		private enum BuilderState
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String storageKey;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String link;
		public String author;
		public String imageUrl;

		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * RUNNING only during addTracks, DONE after build, and PENDING otherwise; CANCELLED is
		 * never left once cancel() sets it. Volatile because cancel() may run on another thread.
		 */
		private volatile BuilderState state = BuilderState.PENDING;
		/**
		 * The connection of the list being fetched, so cancel() can disconnect it; null between
		 * fetches.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistBuilder (Context c)
		{
			this.name = null;
		}

		public PlaylistBuilder (String id, String name)
		{
			this.storageKey = id;
			this.name = name;
		}

		public PlaylistBuilder withResources (Context c, int files, int titles, int descriptions, int types)
		{
			Resources resources = c.getResources();
			String[] fileEntries = resources.getStringArray(files);
			String[] titleEntries = resources.getStringArray(titles);
			String[] descriptionEntries = resources.getStringArray(descriptions);
			String[] typeEntries = resources.getStringArray(types);
			// The four arrays are parallel and must each hold an entry for every file.
			for (int i = 0; i < fileEntries.length; i++)
				items.add(createItem(null, fileEntries[i], titleEntries[i], descriptionEntries[i], typeEntries[i]));
			return this;
		}

		public PlaylistBuilder addTracks (String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == BuilderState.CANCELLED)
				return this;
			state = BuilderState.RUNNING;
			for (int i = 0; (i < files.length) && (state != BuilderState.CANCELLED); i++)
			{
				// A type of "Playlist" fails this case-sensitive test and is added by createItem
				// as an unplayable PLAYLIST item.
				if (TYPE_PLAYLIST.equals(types[i].trim()))
				{
					try
					{
						List<AudioItem> listed = fetchPlaylist(files[i], descriptions[i]);
						// A fetch cut short by a cancel returns what it had read; dropping it
						// keeps a cancelled build free of partial lists.
						if (state != BuilderState.CANCELLED)
							items.addAll(listed);
					}
					catch (IOException e)
					{
						// An entry that cannot be fetched adds no tracks.
						e.printStackTrace();
					}
				}
				else
				{
					items.add(createItem(null, files[i], titles[i], descriptions[i], types[i]));
				}
			}
			if (state != BuilderState.CANCELLED)
				state = BuilderState.PENDING;
			return this;
		}

		private List<AudioItem> fetchPlaylist (String playlistUri, String description) throws IOException
		{
			List<AudioItem> listed = new ArrayList<AudioItem>();
			URL base = new URL(playlistUri);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			connection = conn;
			try
			{
				// cancel() may have run before connection was set and so missed this connection;
				// checking again here keeps the request from being sent.
				if (state == BuilderState.CANCELLED)
					return listed;
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + playlistUri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
				try
				{
					String line;
					// Lines are trimmed; blank lines and lines starting with #, such as extended
					// M3U tags, are skipped.
					while (((line = reader.readLine()) != null) && (state != BuilderState.CANCELLED))
					{
						line = line.trim();
						if ((line.length() == 0) || line.startsWith("#"))
							continue;
						// Entries resolve against the list's own URL, so "b/song.mp3" in a list at
						// /a/list.m3u becomes /a/b/song.mp3 on the same host. A malformed line
						// throws, and then the whole list adds no tracks.
						String uri = new URL(base, line).toString();
						String path = new URL(uri).getPath();
						// The title is the last path segment as it stands, still percent-encoded:
						// "/a/My%20Song.mp3" gives "My%20Song.mp3", and a path ending in / gives
						// an empty title.
						String title = path.substring(path.lastIndexOf('/') + 1);
						listed.add(new AudioItem(uri, title, description, AudioItem.SourceType.FILE));
					}
				}
				finally
				{
					reader.close();
				}
			}
			finally
			{
				connection = null;
				conn.disconnect();
			}
			return listed;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = storageKey;
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.link = link;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			// The items are copied, so later addTracks calls leave a built playlist unchanged; its
			// folder stays null and its cursor -1.
			playlist.items.addAll(items);
			if (state != BuilderState.CANCELLED)
				state = BuilderState.DONE;
			return playlist;
		}

		public boolean isPending()
		{
			return state == BuilderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == BuilderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == BuilderState.CANCELLED;
		}

		public void cancel()
		{
			// The flag is set before the disconnect, so the loops stop at their next check even
			// when the disconnect makes a read throw.
			state = BuilderState.CANCELLED;
			HttpURLConnection conn = connection;
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Reads or writes a playlist with its save time as JSON in the app's files folder. Writing
	 * CANCELLED to state from another thread aborts a read or write.
	 */
	public static class PlaylistStorage
	{
		public enum PlaylistStorageState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public so another thread can write CANCELLED; load and save check it between steps and
		 * then return early, and nothing here clears it.
		 */
		public volatile PlaylistStorageState state = PlaylistStorageState.PENDING;
		/**
		 * Save time in milliseconds since the epoch, set only by load; save writes the current
		 * time to the file without storing it here.
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistStorage()
		{
		}

		public PlaylistStorage (Playlist p)
		{
			playlist = p;
		}

		public void load (Context c, String fileName) throws IOException
		{
			if (state == PlaylistStorageState.CANCELLED)
				return;
			state = PlaylistStorageState.RUNNING;
			try
			{
				String text;
				FileInputStream in = c.openFileInput(fileName);
				try
				{
					text = readAll(in);
				}
				finally
				{
					in.close();
				}
				// A cancel during the read returns with the state CANCELLED and the earlier
				// playlist and timestamp kept.
				if (state == PlaylistStorageState.CANCELLED)
					return;
				JSONObject root = new JSONObject(text);
				long savedTime = root.getLong("timestamp");
				// Everything is parsed before any field is assigned, so a bad file leaves
				// timestamp and playlist as they were.
				Playlist loaded = fromJson(root.getJSONObject("playlist"));
				if (state == PlaylistStorageState.CANCELLED)
					return;
				timestamp = savedTime;
				playlist = loaded;
				state = PlaylistStorageState.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				// Bad JSON, a missing key or an unknown enum name all surface as an IOException
				// with the cause attached, so callers handle one exception type.
				state = PlaylistStorageState.FAILED;
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
			catch (IOException e)
			{
				state = PlaylistStorageState.FAILED;
				throw e;
			}
		}

		public void save (Context c, String fileName) throws IOException
		{
			if (state == PlaylistStorageState.CANCELLED)
				return;
			state = PlaylistStorageState.RUNNING;
			try
			{
				// The whole document is built in memory first, so a JSON error or a cancel up to
				// this point leaves an existing file untouched.
				JSONObject root = new JSONObject();
				root.put("timestamp", System.currentTimeMillis());
				root.put("playlist", toJson(playlist));
				byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);
				if (state == PlaylistStorageState.CANCELLED)
					return;
				FileOutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				state = PlaylistStorageState.DONE;
			}
			catch (JSONException e)
			{
				state = PlaylistStorageState.FAILED;
				throw new IOException("Cannot write playlist file " + fileName, e);
			}
			catch (IOException e)
			{
				state = PlaylistStorageState.FAILED;
				throw e;
			}
		}

		/**
		 * Returns the loaded playlist, else the one given to the constructor, else null; the
		 * context is not used.
		 */
		public Playlist getPlaylist (Context c)
		{
			return playlist;
		}

		public boolean isPending()
		{
			return state == PlaylistStorageState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistStorageState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistStorageState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == PlaylistStorageState.FAILED;
		}

		private static String readAll (InputStream in) throws IOException
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1)
				buffer.write(chunk, 0, n);
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}

		private static JSONObject toJson (Playlist p) throws JSONException
		{
			JSONObject json = new JSONObject();
			// putOpt leaves out null values, and fromJson reads absent keys back as null through
			// optString with a null fallback.
			json.putOpt("id", p.id);
			json.putOpt("name", p.name);
			json.putOpt("description", p.description);
			json.putOpt("link", p.link);
			json.putOpt("author", p.author);
			json.putOpt("imageUrl", p.imageUrl);
			json.putOpt("folder", p.folder);
			json.putOpt("ownerClassName", p.ownerClassName);
			json.put("expandMode", p.expandMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			// Saved as is, -1 included, and restored by fromJson without a range check.
			json.put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items)
			{
				JSONObject track = new JSONObject();
				track.putOpt("title", item.title);
				track.putOpt("description", item.description);
				track.putOpt("artist", item.artist);
				track.putOpt("album", item.album);
				track.putOpt("year", item.year);
				track.putOpt("uri", item.uri);
				track.putOpt("source", (item.source != null) ? item.source.name() : null);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson (JSONObject json) throws JSONException
		{
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.link = json.optString("link", null);
			p.author = json.optString("author", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.folder = json.optString("folder", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			// The three modes are required: a missing key or an unknown name makes load fail.
			p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				String sourceName = track.optString("source", null);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), (sourceName != null) ? AudioItem.SourceType.valueOf(sourceName) : null);
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				p.items.add(item);
			}
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}
	}
}
