/*
 * Keeps one entry per remote URI in insertion order, so writeTo and writeToParcel emit entries in
 * the order they were added and readFrom and CREATOR rebuild that order. setStatus, setPath and
 * updateItem create a missing entry, while setDownloaded and setProgress ignore an unknown URI.
 * Lookups of a missing URI return defaults: an empty path, false, NONE or CacheItem.empty().
 */
package com.privinor.ostnaruto;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: remote track URI to cache entry, with the cache folder. State changes go
 * to the listener. Parcelled (and saved) without the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order for both serialised forms.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap()
	{
	}

	@Override
	public synchronized void setListener (StatusListener l)
	{
		listener = l;
	}

	@Override
	public String getCachePath()
	{
		// Folder named audio under the app cache directory, resolved again on each call.
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
	}

	@Override
	public String generatePath (String fromUri)
	{
		// The random UUID prefix keeps tracks with the same last segment apart: .../a/x.mp3 and
		// .../b/x.mp3 both give x.mp3 but get different files.
		return new File(getCachePath(), UUID.randomUUID().toString() + "_" + getFileName(fromUri)).getPath();
	}

	@Override
	public String getFileName (String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		// A URI with no path segments gives "", so generatePath then yields the UUID followed by
		// "_" alone.
		return (name != null) ? name : "";
	}

	@Override
	public synchronized String getPath (String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// A missing entry and an entry without a path both give "".
		return ((item != null) && (item.path != null)) ? item.path : "";
	}

	@Override
	public synchronized boolean contains (String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached (String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) && item.downloaded;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus (String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public void setStatus (String fromUri, CacheItem.CacheState s)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = obtain(fromUri);
			// Compared before assigning, so setting the same state again sends no notification.
			changed = (item.state != s);
			item.state = s;
		}
		// The listener is called after the synchronized block ends, so its callback runs without
		// this map's lock held.
		if (changed)
			notifyListener(fromUri, s);
	}

	@Override
	public synchronized void setPath (String fromUri, String path)
	{
		obtain(fromUri).path = path;
	}

	@Override
	public synchronized void setDownloaded (String fromUri, boolean d)
	{
		// Unlike setPath, an unknown URI is ignored here rather than added.
		CacheItem item = items.get(fromUri);
		if (item != null)
			item.downloaded = d;
	}

	@Override
	public synchronized void setProgress (String fromUri, int p)
	{
		CacheItem item = items.get(fromUri);
		if (item != null)
			item.progress = p;
	}

	@Override
	public synchronized CacheItem getItem (String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void updateItem (String fromUri, int progress, CacheItem.CacheState s)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = obtain(fromUri);
			// Progress is always stored, but only a state change notifies.
			item.progress = progress;
			changed = (item.state != s);
			item.state = s;
		}
		if (changed)
			notifyListener(fromUri, s);
	}

	/**
	 * Callers hold the lock; the first use of a URI stores a new entry.
	 */
	private CacheItem obtain (String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyListener (String fromUri, CacheItem.CacheState s)
	{
		StatusListener l;
		synchronized (this)
		{
			l = listener;
		}
		if (l != null)
			l.onStatusChanged(fromUri, s);
	}

	/**
	 * Writes the entries (not the listener) to a cache index file.
	 */
	synchronized void writeTo (DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
			// The presence flag comes first because writeUTF cannot take null; readFrom reads the
			// same flag before deciding whether a path follows.
			out.writeBoolean(item.path != null);
			if (item.path != null)
				out.writeUTF(item.path);
		}
	}

	/**
	 * Reads the entries written by writeTo.
	 */
	static AudioCacheMap readFrom (DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String fromUri = in.readUTF();
			CacheItem item = new CacheItem();
			// valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
			// reports as ERROR.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			item.path = in.readBoolean() ? in.readUTF() : null;
			map.items.put(fromUri, item);
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel (Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
			// writeString accepts null, so no presence flag is needed here, unlike writeTo.
			dest.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel (Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String fromUri = in.readString();
				CacheItem item = new CacheItem();
				// Fields are read in exactly the order writeToParcel wrote them; any change there
				// must be mirrored here.
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = (in.readInt() != 0);
				item.progress = in.readInt();
				item.path = in.readString();
				map.items.put(fromUri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray (int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
