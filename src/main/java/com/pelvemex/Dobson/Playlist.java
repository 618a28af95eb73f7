package com.pelvemex.Dobson;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, the header of the feed it came from and
 * the modes the screens set. Screens share it through the playlist managers' static slots, and
 * PlaylistStorage persists it.
 */
public class Playlist
{

	public static enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public static enum PlayMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public static enum SortMode
	{
		/** Keep the given order. */
		MANUAL
	}

	public static enum AdvanceReason
	{
		/** The user pressed "next". */
		MANUAL
	}

	private static final Random random = new Random();

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public SortMode sortMode = SortMode.MANUAL;
	/** Asset subfolder of the ASSET items; null or "" means the asset root. */
	public String audioFolder;
	/** Fully qualified name of the episode activity that owns the list. */
	public String activityClassName;
	/** Matched with activityName.contains(tag), so it is never null. */
	public String activityTag;
	public String playlistId;
	public String title;
	public String subtitle;
	public String description;
	public String link;
	public String author;
	public String imageUrl;
	/** The type of the items the list was expanded into. */
	public TrackType trackType = TrackType.REMOTE;
	/** When the list was built or expanded, in ms; used for the managers' age check. */
	public long lastModified;

	Playlist(String playlistId)
	{
		this.playlistId = playlistId;
		this.activityTag = tagOf(playlistId);
	}

	/**
	 * The part of the id before "/", e.g. "Podcast30812". A list without an id gets "/", which no
	 * class name contains.
	 */
	private static String tagOf(String playlistId)
	{
		if (playlistId == null)
			return "/";
		int slash = playlistId.indexOf('/');
		return slash > 0 ? playlistId.substring(0, slash) : playlistId;
	}

	/**
	 * Playlists are held in memory as a whole, so there is nothing left to load before a
	 * comparison.
	 */
	public static void ensureLoaded()
	{
	}

	/**
	 * True when any entry of the arrays is a feed the manager must expand. False means the list is
	 * built at once with Builder.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TrackType.parse(types[i]).isExpandable())
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * Null for an index out of range, including -1.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Stored as given; a bad index makes getCurrentItem return null.
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves back one track; before the first it wraps to the last with ALL_TRACKS and stays on the
	 * first otherwise.
	 */
	public void previous()
	{
		if (items.isEmpty())
			return;
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			currentIndex = 0;
	}

	/**
	 * Moves forward one track, or to a random other track in SHUFFLE. At the end it wraps only
	 * with ALL_TRACKS.
	 */
	public void next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return;
		if (playMode == PlayMode.SHUFFLE && items.size() > 1)
		{
			int index = random.nextInt(items.size() - 1);
			currentIndex = index >= currentIndex ? index + 1 : index;
		}
		else if (currentIndex < items.size() - 1)
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
	}

	/**
	 * The same list (same playlistId), even if its contents differ. False for null.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * The same items in the same order. False for null.
	 */
	public boolean matches(Playlist other)
	{
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameItem(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * One item per entry of the four parallel arrays.
	 */
	private static AudioItem itemAt(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i)
	{
		return new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(trackTypes[i]));
	}

	/**
	 * Builds a playlist at once from the resource arrays, or with no tracks as the seed the
	 * manager expands.
	 */
	public static class Builder
	{
		/** Becomes the built list's playlistId. */
		public String cacheKey;
		public SortMode sortMode = SortMode.MANUAL;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context)
		{
		}

		/**
		 * Adds one track per entry of the four parallel string arrays.
		 */
		public Builder addTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArr);
			String[] titles = res.getStringArray(titlesArr);
			String[] descriptions = res.getStringArray(descriptionsArr);
			String[] types = res.getStringArray(typesArr);
			for (int i = 0; i < files.length; i++)
			{
				items.add(itemAt(files, titles, descriptions, types, i));
			}
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist(cacheKey);
			playlist.sortMode = sortMode;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			playlist.items.addAll(items);
			playlist.lastModified = System.currentTimeMillis();
			return playlist;
		}
	}

	/**
	 * Expands the resource arrays into a playlist on the caller's worker thread: each feed entry
	 * is fetched over HTTP and its RSS items become tracks; other entries are kept as they are.
	 */
	public static class PlaylistExpander
	{
		private enum State
		{
			PENDING, RUNNING, DONE, FAILED
		}

		private final String playlistId;
		public String title;
		public String description;
		public String link;
		public String author;
		public String imageUrl;
		public long lastModified;
		/** The type given to the feeds' episodes. */
		public TrackType trackType = TrackType.REMOTE;

		private volatile State state = State.PENDING;
		private volatile boolean cancelled = false;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String playlistId, String title)
		{
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * Fetches and parses every feed entry; returns this, whose build() gives null on failure.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = State.RUNNING;
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem item = itemAt(files, titles, descriptions, trackTypes, i);
					if (item.trackType.isExpandable())
						readFeed(item.uri);
					else
						items.add(item);
				}
				lastModified = System.currentTimeMillis();
				state = State.DONE;
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				state = State.FAILED;
			}
			return this;
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = DownloadUtils.openConnection(feedUrl, null, null, 15000, 15000);
			try
			{
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + feedUrl);
				InputStream in = connection.getInputStream();
				try
				{
					parseFeed(in, feedUrl);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/**
		 * Reads an RSS 2.0 document: channel fields at depth 3, item fields at depth 4. The parser
		 * processes namespaces, so itunes:duration is "duration". Header fields not given by the
		 * manager are taken from the channel.
		 */
		private void parseFeed(InputStream in, String feedUrl) throws IOException, XmlPullParserException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);

			boolean hasChannel = false;
			String channelTitle = "";
			String channelAuthor = "";
			String channelDescription = null;
			String channelLink = null;
			String channelImage = null;
			List<AudioItem> feedItems = new ArrayList<AudioItem>();
			AudioItem item = null;

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && !cancelled)
			{
				if (event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					int depth = parser.getDepth();
					if (depth == 2 && "channel".equals(name))
						hasChannel = true;
					else if (depth == 3 && "item".equals(name))
						item = new AudioItem("", "", "", trackType);
					else if (item != null && depth == 4)
					{
						if ("enclosure".equals(name))
							item.uri = parser.getAttributeValue(null, "url");
						else if ("title".equals(name))
							item.title = parser.nextText().trim();
						else if ("description".equals(name))
							item.description = parser.nextText().trim();
						else if ("pubDate".equals(name))
							item.date = parser.nextText().trim();
						else if ("duration".equals(name))
							item.durationSeconds = parseDuration(parser.nextText());
						else if ("author".equals(name))
							item.artist = parser.nextText().trim();
					}
					else if (item == null && depth == 3)
					{
						if ("title".equals(name))
							channelTitle = parser.nextText().trim();
						else if ("description".equals(name))
							channelDescription = parser.nextText().trim();
						else if ("link".equals(name))
							channelLink = parser.nextText().trim();
						else if ("author".equals(name))
							channelAuthor = parser.nextText().trim();
						else if ("image".equals(name) && parser.getAttributeValue(null, "href") != null)
							channelImage = parser.getAttributeValue(null, "href");
					}
					else if (item == null && depth == 4 && "url".equals(name) && channelImage == null)
						channelImage = parser.nextText().trim();
				}
				else if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName()))
				{
					// An item without an enclosure has nothing to play.
					if (item.uri != null && item.uri.length() > 0)
						feedItems.add(item);
					item = null;
				}
				event = parser.next();
			}
			if (!hasChannel)
				throw new XmlPullParserException("No RSS channel in " + feedUrl);

			for (AudioItem feedItem : feedItems)
			{
				feedItem.album = channelTitle;
				if (feedItem.artist.length() == 0)
					feedItem.artist = channelAuthor;
			}
			items.addAll(feedItems);

			if (title == null)
				title = channelTitle;
			if (description == null)
				description = channelDescription;
			if (link == null)
				link = channelLink;
			if (author == null)
				author = channelAuthor;
			if (imageUrl == null)
				imageUrl = channelImage;
		}

		/**
		 * "1:02:03", "62:03" or "3723" in seconds; 0 when unreadable.
		 */
		private static int parseDuration(String text)
		{
			int seconds = 0;
			try
			{
				for (String part : text.trim().split(":"))
				{
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
			return seconds;
		}

		/**
		 * The expanded list, or null when expansion failed, was cancelled or has not run.
		 */
		public Playlist build()
		{
			if (state != State.DONE || cancelled)
				return null;
			Playlist playlist = new Playlist(playlistId);
			playlist.title = title;
			playlist.description = description;
			playlist.link = link;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.trackType = trackType;
			playlist.lastModified = lastModified;
			playlist.items.addAll(items);
			return playlist;
		}

		/**
		 * Called from the main thread; expand stops at its next check.
		 */
		public void cancel()
		{
			cancelled = true;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}

	/**
	 * Reads or writes a playlist as JSON in an app-private file. The main thread may set state to
	 * CANCELLED at any time; reading and writing check it.
	 */
	public static class PlaylistStorage
	{
		public static enum StorageState
		{
			PENDING, READING, WRITING, DONE, FAILED, CANCELLED
		}

		public volatile StorageState state = StorageState.PENDING;
		/** The stored list's lastModified, set by readFile. */
		public long lastModified;

		private final Playlist playlist;
		private JSONObject json;

		/**
		 * For reading.
		 */
		public PlaylistStorage()
		{
			this.playlist = null;
		}

		/**
		 * For writing the given list.
		 */
		public PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Moves on unless the main thread has cancelled. */
		private void moveTo(StorageState next)
		{
			if (state != StorageState.CANCELLED)
				state = next;
		}

		public boolean isPending()
		{
			return state == StorageState.PENDING;
		}

		public boolean isRunning()
		{
			return state == StorageState.READING || state == StorageState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == StorageState.CANCELLED;
		}

		/**
		 * Failed without an exception: the file is not a stored playlist.
		 */
		public boolean hasFailed()
		{
			return state == StorageState.FAILED;
		}

		/**
		 * Reads the named app-private file and its lastModified. Throws FileNotFoundException when
		 * the file is missing.
		 */
		public void readFile(Context context, String name) throws IOException
		{
			moveTo(StorageState.READING);
			StringBuilder text = new StringBuilder();
			Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
			try
			{
				char[] buffer = new char[8192];
				int count;
				while ((count = reader.read(buffer)) != -1)
				{
					if (isCancelled())
						return;
					text.append(buffer, 0, count);
				}
			}
			finally
			{
				reader.close();
			}
			try
			{
				json = new JSONObject(text.toString());
				lastModified = json.getLong("lastModified");
				moveTo(StorageState.DONE);
			}
			catch (JSONException e)
			{
				json = null;
				moveTo(StorageState.FAILED);
			}
		}

		/**
		 * The list read by readFile; null for bad or empty content.
		 */
		public Playlist parsePlaylist(Context context)
		{
			if (json == null)
				return null;
			try
			{
				return fromJson(json);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Writes the list to a temporary file and renames it over the named file, so an
		 * interrupted write leaves the old file whole.
		 */
		public void writeFile(Context context, String name) throws IOException
		{
			moveTo(StorageState.WRITING);
			byte[] bytes;
			try
			{
				bytes = toJson(playlist).toString().getBytes("UTF-8");
			}
			catch (JSONException e)
			{
				moveTo(StorageState.FAILED);
				throw new IOException(e);
			}
			String tempName = name + ".tmp";
			File tempFile = context.getFileStreamPath(tempName);
			FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
			try
			{
				out.write(bytes);
				out.getFD().sync();
			}
			finally
			{
				out.close();
			}
			if (isCancelled())
			{
				tempFile.delete();
				throw new InterruptedIOException("Writing " + name + " was cancelled");
			}
			if (!tempFile.renameTo(context.getFileStreamPath(name)))
			{
				tempFile.delete();
				moveTo(StorageState.FAILED);
				throw new IOException("Cannot rename " + tempFile + " to " + name);
			}
			moveTo(StorageState.DONE);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("playlistId", playlist.playlistId);
			json.put("title", playlist.title);
			json.put("subtitle", playlist.subtitle);
			json.put("description", playlist.description);
			json.put("link", playlist.link);
			json.put("author", playlist.author);
			json.put("imageUrl", playlist.imageUrl);
			json.put("audioFolder", playlist.audioFolder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("trackType", playlist.trackType.name());
			json.put("lastModified", playlist.lastModified);
			json.put("sortMode", playlist.sortMode.name());
			json.put("playMode", playlist.playMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("description", item.description);
				entry.put("date", item.date);
				entry.put("durationSeconds", item.durationSeconds);
				entry.put("trackType", item.trackType.name());
				array.put(entry);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist(json.optString("playlistId", null));
			playlist.title = json.optString("title", null);
			playlist.subtitle = json.optString("subtitle", null);
			playlist.description = json.optString("description", null);
			playlist.link = json.optString("link", null);
			playlist.author = json.optString("author", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.audioFolder = json.optString("audioFolder", null);
			playlist.activityClassName = json.optString("activityClassName", null);
			playlist.trackType = TrackType.valueOf(json.getString("trackType"));
			playlist.lastModified = json.getLong("lastModified");
			playlist.sortMode = SortMode.valueOf(json.getString("sortMode"));
			playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
						entry.optString("description", null), TrackType.valueOf(entry.getString("trackType")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.date = entry.optString("date", null);
				item.durationSeconds = entry.getInt("durationSeconds");
				playlist.items.add(item);
			}
			return playlist;
		}
	}
}
