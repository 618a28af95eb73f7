/*
 * Stores per-URI cache state, progress, path and completion in an insertion-ordered map guarded by
 * the object's monitor. Writers create entries on demand through entry(); readers return defaults
 * for unknown keys instead of creating entries. A state change reaches the listener only when the
 * state really changes, and the call is made after the lock is released, so a listener may call
 * back into the map. There are two formats side by side, the file format of writeTo/readFrom and
 * the parcel format, and each reader must read the fields in its writer's order.
 */
package com.pelvemex.Dobson;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvemex.Dobson.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by episode URI. Every access locks the map, because
 * the screens' sync tasks write to it from a background thread; the listener is called outside
 * the lock. It travels between services as a Parcelable and is stored by writeTo/readFrom. The
 * listener is neither parcelled nor stored.
 */
public class AudioCacheMap implements CacheSnapshot, Parcelable
{

	/**
	 * A sentinel for "no map"; AudioCacheService swaps it for a new map.
	 */
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Format version at the start of a cache file.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * LinkedHashMap keeps insertion order, so files and parcels list entries in the order they
	 * were first touched.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Volatile so that a listener set on one thread is seen by the notifying thread without taking
	 * the lock.
	 */
	private volatile CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Returns the entry for key, creating it when missing. Callers hold the lock.
	 */
	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyState(String key, CacheState state)
	{
		// Read once into a local so that a concurrent setListener(null) cannot turn it null
		// between the check and the call.
		CacheListener l = listener;
		if (l != null)
			l.onStateChanged(key, state);
	}

	/**
	 * A copy of the entry, or an empty item for an unknown key.
	 */
	@Override
	public synchronized CacheItem get(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * The app's podcast folder on external storage.
	 */
	@Override
	public String getDirectory()
	{
		// Example: for package com.pelvemex.Dobson this is <external
		// storage>/Android/data/com.pelvemex.Dobson/files/Podcasts.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
			+ AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String key, int value)
	{
		entry(key).progress = value;
	}

	@Override
	public void setProgress(String key, int value, CacheState state)
	{
		// Each half takes the lock on its own, so the progress is stored before the listener hears
		// of the state.
		setProgress(key, value);
		setState(key, state);
	}

	@Override
	public void setState(String key, CacheState state)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = entry(key);
			// Setting the same state twice notifies only once.
			changed = item.state != state;
			item.state = state;
		}
		if (changed)
			notifyState(key, state);
	}

	@Override
	public synchronized void setPath(String key, String value)
	{
		// A null path is stored as an empty string, which writeTo needs because writeUTF cannot
		// write null.
		entry(key).path = (value != null) ? value : "";
	}

	@Override
	public synchronized void setComplete(String key, boolean value)
	{
		entry(key).complete = value;
	}

	@Override
	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.complete;
	}

	@Override
	public synchronized int getProgress(String key)
	{
		CacheItem item = items.get(key);
		// -1 marks an unknown key, which cannot be confused with a stored progress of 0.
		return (item != null) ? item.progress : -1;
	}

	@Override
	public synchronized CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	/**
	 * The cache directory plus the last path segment of the URI, with characters unfit for a
	 * file name replaced.
	 */
	@Override
	public String getDestination(String key)
	{
		return new File(getDirectory(), fileName(key)).getAbsolutePath();
	}

	/**
	 * Like getDestination, with the name prefixed by the URI's hash, so two URIs ending in the
	 * same file name never share a file.
	 */
	@Override
	public String getTempPath(String key)
	{
		// Example: a key whose hashCode is 255 gives the prefix 000000ff_; a negative hash prints
		// as its eight-digit two's complement.
		return new File(getDirectory(), String.format("%08x_", key.hashCode()) + fileName(key)).getAbsolutePath();
	}

	private static String fileName(String uri)
	{
		String name = uri;
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		int slash = name.lastIndexOf('/');
		if (slash >= 0)
			name = name.substring(slash + 1);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return (name.length() > 0) ? name : "audio";
	}

	/**
	 * Writes the entries in the cache-file format: version, count, then key, state name,
	 * complete flag, position and path of each entry.
	 */
	public void writeTo(OutputStream out) throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);
		synchronized (this)
		{
			data.writeInt(FILE_VERSION);
			data.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();
				data.writeUTF(e.getKey());
				data.writeUTF(item.state.name());
				data.writeBoolean(item.complete);
				data.writeInt(item.progress);
				data.writeUTF(item.path);
			}
		}
		// Flushed outside the lock; the caller owns the stream and closes it.
		data.flush();
	}

	/**
	 * Reads a map written by writeTo; unknown versions and states count as corrupt content.
	 */
	public static AudioCacheMap readFrom(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		// Checked first, so a file of another version fails before any entry is read; running out
		// of input anywhere throws EOFException, which is an IOException.
		if (data.readInt() != FILE_VERSION)
			throw new IOException("Unknown cache file version.");

		AudioCacheMap map = new AudioCacheMap();
		int count = data.readInt();
		// A negative count reads no entries.
		for (int i = 0; i < count; i++)
		{
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			try
			{
				item.state = CacheState.valueOf(data.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Unknown cache state.", e);
			}
			item.complete = data.readBoolean();
			item.progress = data.readInt();
			item.path = data.readUTF();
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		// The same fields as the file format but without the version; CREATOR reads them back in
		// this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{

		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = source.readString();
				CacheItem item = new CacheItem();
				item.state = CacheState.valueOf(source.readString());
				item.complete = source.readInt() != 0;
				item.progress = source.readInt();
				item.path = source.readString();
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
