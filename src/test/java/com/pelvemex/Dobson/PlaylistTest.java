/*
 * Robolectric tests of the two playlist managers, run against an HttpServer on a free loopback
 * port. Manager12 and Manager13 override getResources so every string array has the arrays' feed
 * host replaced by the static host field. setUp points host at the server, and single tests
 * repoint it to the /gone, /bad or /slow paths. Screen bundles each screen's array ids, manager
 * class and static slot accessors, so every test runs the same steps over both screens. Requests
 * run synchronously through run, and results are read from the manager's status, its slot and the
 * latest broadcast of each action.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Issue 4: each screen's playlist built from its resource arrays, expanded through its playlist
 * manager from the feed of the podcast-host stand-in (served here on loopback), saved, loaded
 * again, refused when stale, reported when the feed fails, and stopped by CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Prefix of every extra key the managers read and write; the tests append STATUS, FILENAME,
	 * PLAYLIST_ID and the others to it.
	 */
	private static final String EXTRA = "com.pelvemex.Dobson.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. It is the LOAD maximum age, and
	 * twice it ages a saved list past that limit.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** The host that replaces the arrays' http://localhost:8642 for the managers below. */
	static String host;

	/** The managers, reading their arrays with the feed host replaced by the test's server. */
	public static class Manager12 extends Podcast30812_PlaylistManager
	{
		/**
		 * Each call wraps a new Resources, so a change to host takes effect at the manager's next
		 * lookup.
		 */
		@Override
		public Resources getResources()
		{
			return hosted(super.getResources());
		}
	}

	public static class Manager13 extends Podcast30813_PlaylistManager
	{
		@Override
		public Resources getResources()
		{
			return hosted(super.getResources());
		}
	}

	/**
	 * The three-argument Resources constructor is deprecated; it is used here to subclass
	 * Resources over the real assets.
	 */
	@SuppressWarnings("deprecation")
	private static Resources hosted(Resources res)
	{
		// Only getStringArray is overridden; every other lookup uses the same assets, metrics and
		// configuration unchanged.
		return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
		{
			@Override
			public String[] getStringArray(int id)
			{
				// The array is cloned and edited as a copy. Every occurrence of the prefix in
				// every entry is replaced. For example, with host set to base + "/slow", an entry
				// under the arrays' host with path /x becomes base + "/slow/x".
				String[] values = super.getStringArray(id).clone();
				for (int i = 0; i < values.length; i++)
					values[i] = values[i].replace("http://localhost:8642", host);
				return values;
			}
		};
	}

	/** One screen: what it sends its manager, and the manager's static slot. */
	private static class Screen
	{
		final String name;
		final Class<? extends android.app.IntentService> manager;
		/**
		 * Resource ids of four parallel arrays: entry i of each describes the same track.
		 */
		final int files, titles, descriptions, types;
		/**
		 * The two managers expose their static playlist under different accessor names, so the
		 * getter and setter are passed in as functions.
		 */
		final Supplier<Playlist> slot;
		final Consumer<Playlist> setSlot;

		Screen(String name, Class<? extends android.app.IntentService> manager, int files, int titles, int descriptions,
				int types, Supplier<Playlist> slot, Consumer<Playlist> setSlot)
		{
			this.name = name;
			this.manager = manager;
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			this.slot = slot;
			this.setSlot = setSlot;
		}

		String action(String what)
		{
			// For example, action("action.EXPAND") on the Podcast30812 screen gives
			// com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.EXPAND.
			return "com.pelvemex.Dobson." + name + ".PlaylistManager." + what;
		}
	}

	/**
	 * S12 and S13 differ in name, array ids, manager class and slot accessors. run and lastStatus
	 * pick the matching manager by comparing against these two constants.
	 */
	private static final Screen S12 = new Screen("Podcast30812", Manager12.class, R.array.Podcast30812_track_files,
			R.array.Podcast30812_track_titles, R.array.Podcast30812_track_descriptions, R.array.Podcast30812_track_types,
			Podcast30812_PlaylistManager::getCurrentPlaylist, Podcast30812_PlaylistManager::setCurrentPlaylist);
	private static final Screen S13 = new Screen("Podcast30813", Manager13.class, R.array.Podcast30813_track_files,
			R.array.Podcast30813_track_titles, R.array.Podcast30813_track_descriptions, R.array.Podcast30813_track_types,
			Podcast30813_PlaylistManager::getLoadedPlaylist, Podcast30813_PlaylistManager::setLoadedPlaylist);

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Made anew for each cancel run. The handler counts it down when a /slow request arrives, so
	 * the test knows the manager is inside its fetch.
	 */
	private CountDownLatch feedAsked;
	/**
	 * Starts at zero so a wait on it returns at once in tests that never hold the feed. tearDown
	 * counts it down so a held handler is let go before the server stops.
	 */
	private CountDownLatch feedReleased = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Under /bad/ the answer is 200 with an HTML page: a feed that downloads but is not
			// RSS.
			if (ex.getRequestURI().getPath().startsWith("/bad/"))
			{
				byte[] page = "<html><body>Not a feed</body></html>".getBytes("UTF-8");
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
				return;
			}
			String path = ex.getRequestURI().getPath();
			// Under /slow/ the request first signals feedAsked, then waits up to 10 seconds for
			// feedReleased, then serves the same file as the path without /slow. For example,
			// /slow/a.rss is served from stubs/podcast-host/a.rss.
			if (path.startsWith("/slow/"))
			{
				// Holds the feed back until the test has sent its CANCEL.
				feedAsked.countDown();
				try
				{
					feedReleased.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
				path = path.substring("/slow".length());
			}
			File file = new File("stubs/podcast-host", path);
			// Missing files answer 404 with a short HTML body; failingFeedReportsErrorExpanding
			// expects its /gone requests to end here.
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "<html>missing</html>".getBytes("UTF-8");
			ex.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Both managers read host, so from here on their feed requests reach this server.
		host = base;
	}

	@After
	public void tearDown()
	{
		// Releases any handler still held on a /slow request, then clears both static slots so no
		// playlist carries into the next test.
		feedReleased.countDown();
		server.stop(0);
		S12.setSlot.accept(null);
		S13.setSlot.accept(null);
	}

	@Test
	public void buildsEachPlaylistFromResources()
	{
		for (Screen screen : new Screen[] { S12, S13 })
		{
			Playlist playlist = seed(screen).addTracks(app, screen.files, screen.titles, screen.descriptions, screen.types).build();
			String[] files = app.getResources().getStringArray(screen.files);
			String[] titles = app.getResources().getStringArray(screen.titles);
			String[] types = app.getResources().getStringArray(screen.types);
			// One item per file entry, in array order, with type names read through
			// TrackType.valueOf. getItem past the end gives null, and the list is tagged with the
			// screen name.
			assertEquals(files.length, playlist.size());
			for (int i = 0; i < files.length; i++)
			{
				assertEquals(files[i], playlist.getItem(i).uri);
				assertEquals(titles[i], playlist.getItem(i).title);
				assertEquals(TrackType.valueOf(types[i]), playlist.getItem(i).trackType);
			}
			assertNull(playlist.getItem(files.length));
			assertEquals(screen.name, playlist.activityTag);
			assertTrue(Playlist.isExpandable(app, screen.types, screen.files));
		}
	}

	@Test
	public void expandsFromTheFeedSavesAndLoadsAgain()
	{
		for (Screen screen : new Screen[] { S12, S13 })
		{
			// With SAVE_AFTER_EXPANDING set, the manager writes the screen's JSON file after
			// expanding, so the status reads SAVED and both broadcasts are found.
			Playlist expanded = expandAndSave(screen);
			assertEquals(LoadStatus.SAVED, lastStatus(screen));
			assertNotNull(lastBroadcast(screen.action("broadcast.PLAYLIST_EXPANDED")));
			assertNotNull(lastBroadcast(screen.action("broadcast.PLAYLIST_SAVED")));

			// The feed's episodes, then the arrays' other entries.
			AudioItem first = expanded.getItem(0);
			assertTrue(first.isRemote());
			// Feed episode URIs are not rewritten, since only the arrays pass through hosted. They
			// start with the arrays' host, /audio/ and the lower-cased screen name.
			assertTrue(first.uri, first.uri.startsWith("http://localhost:8642/audio/" + screen.name.toLowerCase()));
			assertTrue(first.date.endsWith("GMT"));
			assertEquals(1, first.durationSeconds);
			assertTrue(first.artist.length() > 0 && first.title.length() > 0 && first.description.length() > 0);
			// For example, Podcast30812 gives the album "Podcast 30812".
			assertEquals(screen.name.replace("Podcast", "Podcast "), first.album);
			assertEquals(screen.name, expanded.activityTag);
			assertTrue(expanded.size() > 2);
			String[] titles = app.getResources().getStringArray(screen.titles);
			String[] types = app.getResources().getStringArray(screen.types);
			// Only the final entry is checked against the arrays' last title and type.
			AudioItem last = expanded.getItem(expanded.size() - 1);
			assertEquals(titles[titles.length - 1], last.title);
			assertEquals(TrackType.valueOf(types[types.length - 1]), last.trackType);

			// After a restart the saved list is loaded again.
			screen.setSlot.accept(null);
			// With the slot cleared first, only the LOAD can fill it. assertSameContent then
			// compares the loaded list field by field with the expanded one, lastModified
			// included.
			run(screen, load(screen));
			assertEquals(LoadStatus.FRESH, lastStatus(screen));
			assertNotNull(lastBroadcast(screen.action("broadcast.PLAYLIST_LOADED")));
			assertSameContent(expanded, screen.slot.get());
		}
	}

	@Test
	public void staleOrBadFileIsNotLoadedAndIsRefreshed() throws Exception
	{
		for (Screen screen : new Screen[] { S12, S13 })
		{
			Playlist expanded = expandAndSave(screen);
			// expanded is the slot's own object (expandAndSave returns slot.get()), so the SAVE
			// below runs with this aged timestamp. Two days back passes the one-day
			// MAX_AGE_MILLISECS that load sends: saved at T, it reads as written at T −
			// 172,800,000 ms.
			expanded.lastModified -= 2 * DAY;
			Intent save = new Intent(screen.action("action.SAVE")).putExtra(EXTRA + "FILENAME", screen.name + "_playlist.json");
			run(screen, save);

			screen.setSlot.accept(null);
			run(screen, load(screen));
			Intent notLoaded = lastBroadcast(screen.action("broadcast.PLAYLIST_NOT_LOADED"));
			assertNotNull(notLoaded);
			// A stale file is reported through NOT_LOADED with status STALE, and the slot stays
			// empty instead of taking the old list.
			assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
			assertNull(screen.slot.get());

			// The screen then expands afresh, and the new file loads.
			expandAndSave(screen);
			run(screen, load(screen));
			assertEquals(LoadStatus.FRESH, lastStatus(screen));

			// A file that is not a stored playlist is an error, not a load still running.
			try (OutputStream out = app.openFileOutput(screen.name + "_playlist.json", 0))
			{
				// Mode 0 (private) replaces the saved file with text that does not parse as a
				// stored playlist.
				out.write("not a playlist".getBytes("UTF-8"));
			}
			run(screen, load(screen));
			assertEquals(LoadStatus.ERROR_LOADING, lastStatus(screen));
			assertEquals("ERROR_LOADING", lastBroadcast(screen.action("broadcast.PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void failingFeedReportsErrorExpanding()
	{
		for (Screen screen : new Screen[] { S12, S13 })
		{
			// A feed that is missing (404), and one that is a page instead of RSS.
			host = base + (screen == S12 ? "/gone" : "/bad");
			Playlist seed = seed(screen).build();
			screen.setSlot.accept(seed);
			// run builds a new Manager12 or Manager13 whose getResources reads host as just
			// reassigned. This screen's feed request therefore goes to the failing prefix: a 404
			// for S12, an HTML page for S13.
			run(screen, expand(screen));
			Intent error = lastBroadcast(screen.action("broadcast.ERROR"));
			assertNotNull(error);
			assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			// The error carries the seed's playlistId, and the slot still holds the very seed
			// object: a failed expansion leaves the screen's list in place.
			assertEquals(seed.playlistId, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertSame(seed, screen.slot.get());
		}
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception
	{
		// With the /slow prefix, every feed request blocks in the handler until the test releases
		// it.
		host = base + "/slow";
		for (Screen screen : new Screen[] { S12, S13 })
		{
			feedAsked = new CountDownLatch(1);
			feedReleased = new CountDownLatch(1);
			Playlist seed = seed(screen).build();
			screen.setSlot.accept(seed);
			Intent expand = expand(screen);
			// The manager is created here, but its onHandleIntent runs on the worker thread. The
			// CANCEL below can then reach the same instance while the expansion is blocked in its
			// fetch.
			Podcast30812_PlaylistManager m12 = screen == S12 ? Robolectric.buildIntentService(Manager12.class, expand).create().get() : null;
			Podcast30813_PlaylistManager m13 = screen == S13 ? Robolectric.buildIntentService(Manager13.class, expand).create().get() : null;
			Thread worker = new Thread(() -> {
				if (m12 != null)
					m12.onHandleIntent(expand);
				else
					m13.onHandleIntent(expand);
			});
			worker.start();

			// Waiting for feedAsked makes the CANCEL arrive during the fetch, not before the
			// expansion has begun.
			assertTrue(feedAsked.await(10, TimeUnit.SECONDS));
			Intent cancel = new Intent(screen.action("action.CANCEL"));
			// onStartCommand is called directly, with startId 2, as a second start of the running
			// service. The expected CANCELLED_EXPANDING shows the manager acts on CANCEL there
			// while the expansion is still blocked.
			if (m12 != null)
				m12.onStartCommand(cancel, 0, 2);
			else
				m13.onStartCommand(cancel, 0, 2);
			// The feed is released only after the cancel, so the expansion resumes and has to
			// notice it was cancelled; join waits up to 10 seconds.
			feedReleased.countDown();
			worker.join(10000);

			assertEquals(LoadStatus.CANCELLED_EXPANDING, lastStatus(screen));
			assertEquals("CANCELLED_EXPANDING", lastBroadcast(screen.action("broadcast.ERROR")).getStringExtra(EXTRA + "STATUS"));
			assertSame(seed, screen.slot.get());
		}
	}

	@Test
	public void audioItemSurvivesAParcel()
	{
		// A LIVE_STREAM type and every optional field are set, so the round trip covers each field
		// assertSameItem compares.
		AudioItem item = new AudioItem("http://localhost:8642/audio/a.wav", "Title", "Text", TrackType.LIVE_STREAM);
		item.artist = "Artist";
		item.album = "Album";
		item.date = "Mon, 01 Jan 2024 09:00:00 GMT";
		item.durationSeconds = 61;
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Writing leaves the position at the end; it is reset to 0 so readParcelable rebuilds the
		// item from the start through its CREATOR.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertSameItem(item, copy);
		assertTrue(copy.isSameItem(item) && copy.trackType.isLiveStream());
	}

	@Test
	public void storageKeepsEveryField() throws Exception
	{
		// Starts from an expanded, saved S13 list so the items carry feed fields, then gives the
		// playlist-level fields non-default values.
		Playlist playlist = expandAndSave(S13);
		playlist.subtitle = "Sub";
		playlist.audioFolder = "podcast30812";
		playlist.activityClassName = "com.pelvemex.Dobson.Podcast30813_Episode";
		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistStorage(playlist).writeFile(app, "copy.json");
		// An empty storage is filled by readFile; parsePlaylist builds the copy, and lastModified
		// is read back from the storage itself.
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.readFile(app, "copy.json");
		Playlist copy = storage.parsePlaylist(app);
		assertEquals(playlist.lastModified, storage.lastModified);
		assertSameContent(playlist, copy);
		assertEquals("Sub", copy.subtitle);
		assertEquals(playlist.audioFolder, copy.audioFolder);
		assertEquals(playlist.activityClassName, copy.activityClassName);
		assertEquals(Playlist.PlayMode.SHUFFLE, copy.playMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertTrue(copy.isSamePlaylist(playlist) && copy.matches(playlist));

		// A write cut short (here: cancelled) leaves the stored file whole and no temp file.
		Playlist.PlaylistStorage cut = new Playlist.PlaylistStorage(seed(S12).build());
		// Marked CANCELLED before writing, the storage makes writeFile throw IOException. The test
		// then reads copy.json again to show the earlier content is whole and that no
		// copy.json.tmp remains.
		cut.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		try
		{
			cut.writeFile(app, "copy.json");
			fail("a cancelled write must not complete");
		}
		catch (java.io.IOException expected)
		{
		}
		storage = new Playlist.PlaylistStorage();
		storage.readFile(app, "copy.json");
		assertSameContent(playlist, storage.parsePlaylist(app));
		assertTrue(!new File(app.getFilesDir(), "copy.json.tmp").exists());
	}

	/** The seed the screens put in the manager's slot before EXPAND. */
	private Playlist.Builder seed(Screen screen)
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		// The key ends in the screen name after its seven-letter prefix: 30812 for Podcast30812.
		builder.cacheKey = screen.name + "/podcast_playlist_762730_483435_" + screen.name.substring(7);
		builder.sortMode = Playlist.SortMode.MANUAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.pelvemex.Dobson." + screen.name + "_Episode";
		return builder;
	}

	private Intent expand(Screen screen)
	{
		// EXPAND names the four array ids, the file to save to and SAVE_AFTER_EXPANDING, which
		// makes the manager save after expanding.
		return new Intent(screen.action("action.EXPAND"))
				.putExtra(EXTRA + "FILES_RES_ID", screen.files)
				.putExtra(EXTRA + "TITLES_RES_ID", screen.titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", screen.descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", screen.types)
				.putExtra(EXTRA + "FILENAME", screen.name + "_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent load(Screen screen)
	{
		// LOAD names the file and a one-day maximum age; an older saved list comes back as STALE.
		return new Intent(screen.action("action.LOAD"))
				.putExtra(EXTRA + "FILENAME", screen.name + "_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
	}

	/** Seeds the slot as expandPlaylist does, expands with saving, and returns the new list. */
	private Playlist expandAndSave(Screen screen)
	{
		Playlist seed = seed(screen).build();
		screen.setSlot.accept(seed);
		run(screen, expand(screen));
		Playlist expanded = screen.slot.get();
		// The slot must hold a new object for which isSamePlaylist with the seed holds: the
		// expansion replaced the list but kept its identity.
		assertTrue(expanded != seed && expanded.isSamePlaylist(seed));
		return expanded;
	}

	/** Handles one request on this thread, as the manager's worker thread would. */
	private void run(Screen screen, Intent intent)
	{
		// The Manager12/13 subclasses are built so the host rewrite applies. onHandleIntent runs
		// on the calling thread, so broadcasts and status are in place when run returns.
		if (screen == S12)
			Robolectric.buildIntentService(Manager12.class, intent).create().get().onHandleIntent(intent);
		else
			Robolectric.buildIntentService(Manager13.class, intent).create().get().onHandleIntent(intent);
	}

	private LoadStatus lastStatus(Screen screen)
	{
		// The two managers name their status reader differently: getStatus and readStatus.
		return screen == S12 ? Podcast30812_PlaylistManager.getStatus(app) : Podcast30813_PlaylistManager.readStatus(app);
	}

	private Intent lastBroadcast(String action)
	{
		// Searches from the end so the most recent broadcast with the action wins. Earlier steps
		// and loop turns leave theirs in the same list.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
		{
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		}
		return null;
	}

	/**
	 * Compares playlist identity, tag, text fields and lastModified, then every item in order. The
	 * mode, folder and activity fields are checked separately where needed.
	 */
	private static void assertSameContent(Playlist expected, Playlist actual)
	{
		assertNotNull(actual);
		assertEquals(expected.playlistId, actual.playlistId);
		assertEquals(expected.activityTag, actual.activityTag);
		assertEquals(expected.title, actual.title);
		assertEquals(expected.description, actual.description);
		assertEquals(expected.author, actual.author);
		assertEquals(expected.lastModified, actual.lastModified);
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++)
			assertSameItem(expected.getItem(i), actual.getItem(i));
	}

	/**
	 * Only stored fields are compared, not derived state such as isRemote or isLocal.
	 */
	private static void assertSameItem(AudioItem expected, AudioItem actual)
	{
		assertEquals(expected.uri, actual.uri);
		assertEquals(expected.title, actual.title);
		assertEquals(expected.artist, actual.artist);
		assertEquals(expected.album, actual.album);
		assertEquals(expected.description, actual.description);
		assertEquals(expected.date, actual.date);
		assertEquals(expected.durationSeconds, actual.durationSeconds);
		assertEquals(expected.trackType, actual.trackType);
	}
}
