/*
 * A Parcelable value that holds one track's uri, texts, duration and TrackType. writeToParcel and
 * the Parcel constructor must list the fields in the same order.
 */
package com.pelvemex.Dobson;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, so every field is parcelled.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Shared by every empty() call, so its public fields must not be changed.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	/**
	 * Where the track lives: a remote URL, a local path, or an asset path relative to the
	 * playlist's audio folder. It is also the key of cache entries.
	 */
	public String uri;
	public String title;
	/**
	 * Artist, album and date start empty because the four-argument constructor does not set them.
	 */
	public String artist = "";
	public String album = "";
	public String description;
	/** The feed's date text, as DateParser reads it. */
	public String date = "";
	/** In seconds; 0 means unknown. */
	public int durationSeconds;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	protected AudioItem(Parcel in)
	{
		// Reads in exactly the order writeToParcel writes; changing one side alone shifts every
		// later field.
		uri = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		description = in.readString();
		date = in.readString();
		durationSeconds = in.readInt();
		// The type travels by constant name, so this works only while the writer and the reader
		// share the same TrackType constants.
		trackType = TrackType.valueOf(in.readString());
	}

	/**
	 * A shared item that matches no real item.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * True for a network item, which can be streamed, downloaded and cached.
	 */
	public boolean isRemote()
	{
		// LIVE_STREAM counts as remote too, so live streams take the streaming path.
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
	}

	/**
	 * True for a file on the device, which plays directly.
	 */
	public boolean isLocal()
	{
		return trackType == TrackType.LOCAL;
	}

	/**
	 * True for a file bundled in assets/ as audioFolder + "/" + uri.
	 */
	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	/**
	 * The same track: the same uri. False for null.
	 */
	public boolean isSameItem(AudioItem other)
	{
		return other != null && uri.equals(other.uri);
	}

	/**
	 * False if either item is null.
	 */
	public static boolean areSameTrack(AudioItem a, AudioItem b)
	{
		// Null-safe on both sides: a null a fails here, and a null b fails in isSameItem.
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(description);
		dest.writeString(date);
		dest.writeInt(durationSeconds);
		// Stored as name() to match the valueOf read in the Parcel constructor.
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
