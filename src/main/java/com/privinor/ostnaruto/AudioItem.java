/*
 * Holds one track's text fields, address and source kind, and moves them between components as a
 * Parcel. writeToParcel and the Parcel constructor must keep the same field order: seven strings,
 * with the source as its enum name or null. Two items are the same track when their addresses and
 * sources match, and titles play no part. The shared EMPTY item matches nothing, not even itself.
 */
package com.privinor.ostnaruto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file, a live stream or an unexpanded remote
 * playlist.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of track, named by the words of the track-type arrays.
	 */
	public enum SourceType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		static SourceType fromWord (String word)
		{
			// Spaces and case are ignored, so " file " gives FILE; any other word makes valueOf
			// throw IllegalArgumentException.
			return valueOf(word.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public SourceType source;

	AudioItem (String uri, String title, String description, SourceType source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	protected AudioItem (Parcel in)
	{
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		String sourceName = in.readString();
		// Mirrors the null check in writeToParcel, so a missing source comes back as null.
		source = (sourceName != null) ? SourceType.valueOf(sourceName) : null;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return source == SourceType.ASSET;
	}

	public boolean isCacheable()
	{
		return source == SourceType.FILE;
	}

	public boolean showUri()
	{
		return (source != null) && (source != SourceType.ASSET);
	}

	public boolean isSameAs (AudioItem other)
	{
		// EMPTY is rejected before any field is read, and a null uri never matches either, even
		// against another null uri.
		if ((other == null) || (this == EMPTY) || (other == EMPTY))
			return false;
		return (uri != null) && uri.equals(other.uri) && (source == other.source);
	}

	public static boolean areSame (AudioItem a, AudioItem b)
	{
		return (a != null) && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString((source != null) ? source.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel (Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray (int size)
		{
			return new AudioItem[size];
		}
	};
}
