/*
 * Exercises the audio cache end to end under Robolectric. AudioCacheService queues work by
 * starting FileDownloader, AudioCacheLoader or AudioCacheSaver. The helpers below pop each
 * recorded start intent and run that service's onHandleIntent on the test thread, and idling the
 * main looper then delivers the broadcasts back to the cache service. A loopback HTTP server
 * supplies a plain file, a redirect, an HTML page and a stalling file, so states, progress, errors
 * and cancellation can be checked without the network. Each test begins with a fresh cache service
 * and a fresh server.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.pelvemex.Dobson.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Issue 6 jobs (and the issue 3 cache service <-> downloader round trip) through AudioCacheService
 * and FileDownloader as the screens drive them. Robolectric only records started services, so each
 * test hands the recorded intent to the service itself and idles the main looper to deliver the
 * broadcasts. Files come from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{

	/**
	 * Byte length of every served audio body, checked against the file size and the progress
	 * extras.
	 */
	private static final int SIZE = 40000;
	/**
	 * Action prefix of FileDownloader's own broadcasts; PROGRESS and ERROR are appended to it.
	 */
	private static final String FD = "com.pelvemex.Dobson.FileDownloader.broadcast.";

	private HttpServer server;
	private String base;
	/**
	 * Written on a server thread and read by the test thread.
	 */
	private volatile String acceptHeader;
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * The slow handler waits on this after its first chunk, so a test can act mid-transfer.
	 * tearDown always counts it down, so no handler stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService acs;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free loopback port; base reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool keeps one stalled handler from blocking the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/ep1.mp3", ex -> {
			acceptHeader = ex.getRequestHeaders().getFirst("Accept");
			send(ex, "audio/mpeg", new byte[SIZE]);
		});
		server.createContext("/moved.mp3", ex -> {
			// A relative Location with no body (-1). The download must follow it yet still report
			// the original URL.
			ex.getResponseHeaders().add("Location", "/ep1.mp3");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		// An HTML body under an audio name, used to test the content-type refusal.
		server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html>not found</html>".getBytes("UTF-8")));
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Declares the full length but sends only 1000 bytes until release is counted down.
			ex.sendResponseHeaders(200, SIZE);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(new byte[1000]);
				out.flush();
				firstChunkSent.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[SIZE - 1000]);
			}
			catch (IOException | InterruptedException e)
			{
				// the client went away after the cancel
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		// create runs onCreate only; the tests call the service directly instead of binding it.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		acs = controller.get();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service the code started, which must be of the given class. */
	private Intent started(Class<?> cls)
	{
		// Pops the queue, so each call consumes one started service.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private FileDownloader downloader(Intent intent)
	{
		return Robolectric.buildService(FileDownloader.class, intent).create().get();
	}

	/** Runs the download ACS asked for, as the IntentService's worker would. */
	private void runDownloader()
	{
		Intent intent = started(FileDownloader.class);
		// Called on the test thread, so the whole download has finished when it returns.
		downloader(intent).onHandleIntent(intent);
		idle();
	}

	private void runLoader()
	{
		Intent intent = started(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private void runSaver()
	{
		Intent intent = started(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private List<Intent> sent(String action)
	{
		List<Intent> result = new ArrayList<Intent>();
		// Iterates over a copy of the recorded broadcasts.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(i.getAction()))
				result.add(i);
		return result;
	}

	private List<String> statusChanges(String uri)
	{
		List<String> result = new ArrayList<String>();
		for (Intent i : sent(AudioCacheService.ACTION_STATUS_CHANGE))
			if (uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE)))
				result.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
		return result;
	}

	/** Also issue 3's round trip: the cache service's request and the downloader's replies meet. */
	@Test
	public void downloadGoesQueuedDownloadingDownloadedWithProgress()
	{
		String url = base + "/moved.mp3";
		// The third argument comes back below as EXTRA_AUTOPLAY true.
		assertTrue(acs.download(url, false, true));
		assertEquals(CacheState.QUEUED, acs.getState(url));
		runDownloader();
		// Recorded by /ep1.mp3, so the Accept header was also sent on the request made after the
		// redirect.
		assertEquals("audio/*", acceptHeader);
		for (Intent i : shadowOf(app).getBroadcastIntents())
			assertFalse(i.getAction(), i.getAction().startsWith("com.example."));
		// The relayed DOWNLOADING names the requested URL, not the redirect target, together with
		// the path the cache assigned.
		Intent relayed = sent(AudioCacheService.ACTION_DOWNLOADING).get(0);
		assertEquals(url, relayed.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(acs.getPath(url), relayed.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		assertEquals(CacheState.DOWNLOADED, acs.getState(url));
		assertTrue(acs.isCached(url));
		assertEquals(SIZE, new File(acs.getPath(url)).length());
		// Exactly these three status broadcasts arrive, in this order, with none repeated.
		assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url));

		List<Intent> progress = sent(FD + "PROGRESS");
		assertFalse(progress.isEmpty());
		Intent last = progress.get(progress.size() - 1);
		assertEquals(url, last.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// The final progress broadcast reports SIZE bytes done out of SIZE.
		assertEquals(SIZE, last.getLongExtra("com.pelvemex.Dobson.extra.PROGRESS_BYTES", 0));
		assertEquals(SIZE, last.getLongExtra("com.pelvemex.Dobson.extra.TOTAL_BYTES", 0));

		Intent done = sent(AudioCacheService.ACTION_DOWNLOADED).get(0);
		assertEquals(url, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void secondRequestForCachedFileIsAlreadyInCache()
	{
		String url = base + "/ep1.mp3";
		acs.download(url, false, false);
		runDownloader();
		// Cleared so that get(0) below can only be the new broadcast.
		shadowOf(app).clearBroadcastIntents();

		assertTrue(acs.download(url, false, false));
		idle();
		Intent hit = sent(AudioCacheService.ACTION_ALREADY_IN_CACHE).get(0);
		assertEquals(url, hit.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(acs.getPath(url), hit.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// A cache hit starts no downloader.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedContentTypeAndFailedConnectionEndInErrorWithoutFile() throws IOException
	{
		String url = base + "/page.mp3";
		acs.download(url, false, false);
		runDownloader();

		assertEquals(CacheState.ERROR, acs.getState(url));
		Intent error = sent(AudioCacheService.ACTION_ERROR).get(0);
		assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals("Unacceptable content-type.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		// The refusal leaves nothing at the entry's path.
		assertFalse(new File(acs.getPath(url)).exists());

		// A port nobody listens on.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/ep2.mp3";
		closed.close();
		acs.download(dead, false, false);
		runDownloader();
		assertEquals(CacheState.ERROR, acs.getState(dead));
		assertFalse(new File(acs.getPath(dead)).exists());
		// Index 1, because the first ERROR broadcast is still recorded.
		Intent error2 = sent(AudioCacheService.ACTION_ERROR).get(1);
		assertEquals(dead, error2.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void cancelEndsCancelledWithoutErrorOrFile() throws Exception
	{
		final String url = base + "/slow.mp3";
		acs.download(url, false, false);
		final Intent request = started(FileDownloader.class);
		FileDownloader fd = downloader(request);
		// The download runs on its own thread because the slow handler blocks until release.
		Thread worker = new Thread(() -> fd.onHandleIntent(request));
		worker.start();

		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
		long end = System.currentTimeMillis() + 10000;
		// PROGRESS is recorded from the worker thread. The loop polls for up to 10 s, then idle
		// delivers the broadcast so the cache moves to DOWNLOADING.
		while (sent(FD + "PROGRESS").isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		idle();
		assertEquals(CacheState.DOWNLOADING, acs.getState(url));
		// Mid-transfer the entry's path holds nothing a later request could take as finished.
		assertFalse(new File(acs.getPath(url)).exists());

		acs.cancelDownload(url);
		Intent cancel = started(FileDownloader.class);
		// Delivered straight to onStartCommand while the worker is still inside onHandleIntent,
		// the way a second start reaches a running service.
		fd.onStartCommand(cancel, 0, 2);
		// Only now does the server finish the body, letting the worker see the cancel and return.
		release.countDown();
		worker.join(10000);
		// What the IntentService does with the queued CANCEL: nothing.
		fd.onHandleIntent(cancel);
		idle();

		assertEquals(CacheState.CANCELLED, acs.getState(url));
		assertEquals(url, sent(AudioCacheService.ACTION_CANCELLED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(sent(FD + "ERROR").isEmpty());
		assertTrue(sent(AudioCacheService.ACTION_ERROR).isEmpty());
		assertFalse(new File(acs.getPath(url)).exists());
		// Neither the final path nor the .part file survives the cancel.
		assertFalse(new File(acs.getPath(url) + ".part").exists());
	}

	@Test
	public void deleteEndsDeletedAndReady() throws Exception
	{
		String url = base + "/ep1.mp3";
		acs.download(url, false, false);
		runDownloader();
		String path = acs.getPath(url);

		// Deletion finishes asynchronously, so the loop sleeps and idles until DELETED arrives or
		// 10 s pass.
		assertTrue(acs.deleteItem(url));
		long end = System.currentTimeMillis() + 10000;
		while (sent(AudioCacheService.ACTION_DELETED).isEmpty() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
			idle();
		}
		Intent deleted = sent(AudioCacheService.ACTION_DELETED).get(0);
		assertEquals(url, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(acs.isCached(url));
		// After deletion the state reads READY.
		assertEquals(CacheState.READY, acs.getState(url));
	}

	@Test
	public void cacheFileSavesAndLoadsAndMissingFileLoadsEmpty()
	{
		String url = base + "/ep1.mp3";
		// Sets a state, a path and completion without any download; the completion shows up as
		// isCached after the reload.
		acs.setProgress(url, 1234, CacheState.PAUSED);
		acs.setPath(url, "/x/ep1.mp3");
		acs.setComplete(url, true);

		acs.saveCache("Podcast30812_cache.dat");
		runSaver();
		assertEquals("Podcast30812_cache.dat", sent(AudioCacheService.ACTION_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath("Podcast30812_cache.dat").exists());

		// A second instance shows that the values came from the file, not from memory.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.loadCache("Podcast30812_cache.dat");
		runLoader();
		assertEquals(CacheState.PAUSED, other.getState(url));
		assertEquals(1234, other.getProgress(url));
		assertEquals("/x/ep1.mp3", other.getPath(url));
		assertTrue(other.isCached(url));
		assertFalse(sent(AudioCacheService.ACTION_LOADED).isEmpty());

		// The map travels between services as a Parcelable.
		AudioCacheMap map = new AudioCacheMap();
		map.setProgress(url, 77, CacheState.STOPPED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading it back.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(77, copy.getProgress(url));
		assertEquals(CacheState.STOPPED, copy.getState(url));

		// A file that was never saved loads as an empty map and still broadcasts LOADED, which is
		// index 1 after the earlier load.
		other.loadCache("Podcast30813_cache.dat");
		runLoader();
		assertFalse(other.contains(url));
		assertEquals("Podcast30813_cache.dat", sent(AudioCacheService.ACTION_LOADED).get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void selectItemSavesThenLoadsAndDestroySaves()
	{
		String url = base + "/ep1.mp3";
		// The first selection only loads: nothing is selected yet, so nothing is saved.
		acs.selectItem("Podcast30812_cache.dat");
		runLoader();
		acs.setState(url, CacheState.STOPPED);

		acs.selectItem("Podcast30813_cache.dat");
		// Switching saves the current file first and then loads the new one; the saver's intent is
		// queued before the loader's.
		runSaver();
		runLoader();
		assertFalse(acs.contains(url));
		assertTrue(app.getFileStreamPath("Podcast30812_cache.dat").exists());

		acs.setState(url, CacheState.READY);
		// Destroying the service saves the file selected at that moment.
		controller.destroy();
		runSaver();
		assertTrue(app.getFileStreamPath("Podcast30813_cache.dat").exists());
	}

	@Test
	public void everyStateChangeIsBroadcastIncludingAfterLoad()
	{
		String url = base + "/ep1.mp3";
		final List<CacheState> heard = new ArrayList<CacheState>();
		// The listener and the ACTION_STATUS_CHANGE broadcasts are both checked for the same
		// sequence.
		acs.setListener((uri, state) -> heard.add(state));
		acs.setState(url, CacheState.PLAYING);
		acs.setProgress(url, 5, CacheState.PAUSED);

		acs.loadCache("Podcast30812_cache.dat");
		// Loading a file without this URL sends no status change for it and leaves the listener
		// attached.
		runLoader();
		acs.setState(url, CacheState.STREAMING);

		assertEquals(java.util.Arrays.asList("PLAYING", "PAUSED", "STREAMING"), statusChanges(url));
		assertEquals(java.util.Arrays.asList(CacheState.PLAYING, CacheState.PAUSED, CacheState.STREAMING), heard);
	}
}
