/*
 * Unit tests of the helper rules the list screens use. They cover play-time formatting, feed-date
 * parsing in RSS and ISO forms, the live-stream status lookup and the set-as-ringtone job. The
 * status tests run TrackInfoLoader against a loopback server whose /7.html handler each test may
 * swap for another, and a small listener records which callback ended the lookup. The ringtone
 * tests call SetRingtoneService's job directly, check that it sent exactly one broadcast matching
 * the screens' filter, and read back the sound the ringtone manager now holds.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The rules the list and episode screens rest on: play-time text, feed dates, the live-stream
 * status lookup (against a status page served on loopback) and the set-as-ringtone job.
 */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest
{

	/**
	 * This prefix is shared by the service's extra keys and by its two result actions.
	 */
	private static final String RINGTONE = "com.pelvemex.Dobson.SetRingtoneService.";

	private HttpServer server;
	private String base;
	private Application app;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The status page puts comma-separated fields inside HTML; this body gives every field a
		// different value, so each assertion below pins one position.
		server.createContext("/7.html", ex -> send(ex, 200,
			"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist, The - Song</body></html>"));
		server.start();
		// Stream urls are built on this base, and the lookup fetches /7.html from the same host.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "text/html");
		// A fixed length avoids chunked encoding; closing the body stream ends the exchange.
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// ---- TimeFormat ----

	@Test
	public void playTimesAreMinutesSecondsThenHours()
	{
		// Under an hour the form is m:ss (65000 ms gives 1:05); from an hour on it is h:mm:ss
		// (3725000 ms gives 1:02:05); negative input gives 0:00.
		assertEquals("0:00", TimeFormat.formatMillis(0));
		assertEquals("0:59", TimeFormat.formatMillis(59999));
		assertEquals("1:05", TimeFormat.formatMillis(65000));
		assertEquals("59:59", TimeFormat.formatMillis(3599000));
		assertEquals("1:00:00", TimeFormat.formatMillis(3600000));
		assertEquals("1:02:05", TimeFormat.formatMillis(3725000));
		assertEquals("0:00", TimeFormat.formatMillis(-1));
		assertEquals("0:00", TimeFormat.formatMillis(-65000));
		assertEquals("1:02:05", TimeFormat.formatSeconds(3725));
		// Beyond the int range in milliseconds (about 24.8 days).
		assertEquals("833:20:00", TimeFormat.formatSeconds(3000000));
	}

	// ---- DateParser ----

	private static long utc(String iso)
	{
		// Instant.parse reads ISO-8601 in UTC, so the expected values do not depend on the
		// machine's time zone.
		return java.time.Instant.parse(iso).toEpochMilli();
	}

	@Test
	public void feedDatesInRssAndAtomForms()
	{
		long tenUtc = utc("2017-01-02T10:00:00Z");
		// All the RFC-822 forms give one instant: 05:00 EST plus five hours and 12:00 at +0200
		// minus two both give 10:00 UTC, and extra spaces are allowed.
		assertEquals(tenUtc, DateParser.parse("Mon, 02 Jan 2017 10:00:00 +0000").getTime());
		assertEquals(tenUtc, DateParser.parse("Mon, 2 Jan 2017 10:00:00 GMT").getTime());
		assertEquals(tenUtc, DateParser.parse("02 Jan 2017 10:00:00 GMT").getTime());
		assertEquals(tenUtc, DateParser.parse("Mon, 02 Jan 2017 05:00 EST").getTime());
		assertEquals(tenUtc, DateParser.parse("  Mon,  02 Jan 2017 12:00:00 +0200 ").getTime());
		// A weekday that does not match the date is ignored.
		assertEquals(tenUtc, DateParser.parse("Fri, 02 Jan 2017 10:00:00 +0000").getTime());

		// The offsets +01:30 and -0500 are applied; a fraction of .5 adds 500 ms, and .123456
		// keeps only the milliseconds, 123.
		assertEquals(tenUtc, DateParser.parse("2017-01-02T10:00:00Z").getTime());
		assertEquals(tenUtc, DateParser.parse("2017-01-02T11:30:00+01:30").getTime());
		assertEquals(tenUtc, DateParser.parse("2017-01-02T05:00:00-0500").getTime());
		assertEquals(tenUtc + 500, DateParser.parse("2017-01-02T10:00:00.5Z").getTime());
		assertEquals(tenUtc + 123, DateParser.parse("2017-01-02T10:00:00.123456Z").getTime());

		// A bare date is midnight in the default zone, so it is checked field by field through
		// Calendar rather than against a UTC instant.
		Date day = DateParser.parse("2017-01-02");
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		assertEquals(2017, cal.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, cal.get(Calendar.MONTH));
		assertEquals(2, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void unparseableDatesGiveNull()
	{
		// Null, blank, out-of-range fields and trailing text all give null instead of throwing.
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse(""));
		assertNull(DateParser.parse("   "));
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse("2017-13-45"));
		assertNull(DateParser.parse("2017-01-02T25:00:00Z"));
		assertNull(DateParser.parse("32 Jan 2017 10:00:00 GMT"));
		assertNull(DateParser.parse("Mon, 02 Jan 2017 10:00:00 +0000 trailing"));
	}

	// ---- live-stream status through TrackInfoLoader ----

	/** Records which callback a lookup ended in. */
	private static final class Outcome implements TrackInfoLoader.TrackInfoListener
	{
		/**
		 * These fields hold the last callback; url holds the stream url on failure or the target
		 * on a redirect.
		 */
		String how;
		Track track;
		String url;

		@Override
		public void onTrackInfoLoaded(Track track)
		{
			how = "loaded";
			this.track = track;
		}

		@Override
		public void onTrackInfoFailed(Track track, String html)
		{
			how = "failed";
			this.track = track;
			// Despite the parameter's name, the failure tests show it receives the stream url.
			url = html;
		}

		@Override
		public void onTrackInfoRedirected(Track track, String rawUrl)
		{
			how = "redirected";
			this.track = track;
			url = rawUrl;
		}
	}

	private static Outcome lookUp(String streamUrl) throws Exception
	{
		Outcome outcome = new Outcome();
		// get() waits up to 20 seconds for the background lookup, and idling the main looper then
		// runs any listener call the loader posted there.
		TrackInfoLoader loader = new TrackInfoLoader(outcome);
		loader.execute(streamUrl);
		loader.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return outcome;
	}

	@Test
	public void streamStatusIsReadFromTheServersStatusPage() throws Exception
	{
		Outcome outcome = lookUp(base + "/;stream.mp3");
		assertEquals("loaded", outcome.how);
		Track t = outcome.track;
		// The page fields map in order to current listeners, server status, peak, max, unique
		// listeners and bitrate.
		assertEquals(12, t.currentListeners);
		assertEquals(1, t.serverStatus);
		assertEquals(40, t.peakListeners);
		assertEquals(100, t.maxListeners);
		assertEquals(9, t.uniqueListeners);
		assertEquals(128, t.bitrate);
		// The song title is the rest of the line, commas included.
		assertEquals("Artist, The - Song", t.getSongTitle());

		// The old handler must be removed before a new one is registered on the same path; the 302
		// points the lookup at the moved page.
		server.createContext("/moved/7.html", ex -> send(ex, 200, "<html><body>0,0,3,50,0,64,</body></html>"));
		server.removeContext("/7.html");
		server.createContext("/7.html", ex -> {
			ex.getResponseHeaders().add("Location", base + "/moved/7.html");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		outcome = lookUp(base + "/stream");
		assertEquals("redirected", outcome.how);
		assertEquals(base + "/moved/7.html", outcome.url);
		// A redirect still parses the moved page: "0,0,3,50,0,64," gives status 0 and bitrate 64,
		// and its empty last field gives an empty title.
		assertEquals(0, outcome.track.serverStatus);
		assertEquals(64, outcome.track.bitrate);
		assertEquals("", outcome.track.getSongTitle());
	}

	@Test
	public void failedStatusLookupsReportTheStreamUrl() throws Exception
	{
		server.removeContext("/7.html");
		server.createContext("/7.html", ex -> send(ex, 200, "<html><body>offline</body></html>"));
		String stream = base + "/;stream.mp3";
		Outcome outcome = lookUp(stream);
		assertEquals("failed", outcome.how);
		// A page without the fields fails with the shared Track.empty() instance, as assertSame
		// checks.
		assertSame(Track.empty(), outcome.track);
		assertEquals(stream, outcome.url);

		server.removeContext("/7.html");
		// A 404 fails even when its body holds well-formed fields.
		server.createContext("/7.html", ex -> send(ex, 404, "<html><body>1,1,1,1,1,1,x</body></html>"));
		outcome = lookUp(stream);
		assertEquals("failed", outcome.how);
		assertSame(Track.empty(), outcome.track);

		// With the server stopped the connection is refused, and the failure still reports the
		// stream url.
		server.stop(0);
		outcome = lookUp(stream);
		assertEquals("failed", outcome.how);
		assertEquals(stream, outcome.url);
	}

	// ---- SetRingtoneService ----

	/** Runs the service's job for one item and returns the broadcast action it sent. */
	private Intent setAsRingtone(AudioItem item, String folder, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
		intent.putExtra(RINGTONE + "AUDIO_FOLDER", folder);
		intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
		// Counting first lets the check below require exactly one new broadcast from this job.
		int before = shadowOf(app).getBroadcastIntents().size();
		// onHandleIntent is called directly, so the job runs synchronously on the test thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(before + 1, sent.size());
		Intent result = sent.get(sent.size() - 1);
		// The screens' receivers filter on both actions with CATEGORY_DEFAULT.
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A negative result from match means no match; any value of 0 or more means the filter
		// accepts the action and category.
		assertTrue(filter.match(app.getContentResolver(), result, false, "test") >= 0);
		return result;
	}

	private static long length(InputStream in) throws IOException
	{
		// Bytes are counted one read at a time until -1, and the stream is closed afterwards.
		long n = 0;
		try (InputStream s = in)
		{
			while (s.read() != -1)
				n++;
		}
		return n;
	}

	@Test
	public void assetAndLocalItemsBecomeTheDefaultSound() throws IOException
	{
		AudioItem asset = new AudioItem("welcome.wav", "Welcome", "", TrackType.ASSET);
		// For an asset the folder is joined to the item path, which is why the check reads
		// podcast30812/welcome.wav from the assets.
		Intent result = setAsRingtone(asset, "podcast30812", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(RINGTONE + "RINGTONE_SET", result.getAction());
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(notification);
		// The registered sound holds the whole asset.
		assertEquals(length(app.getAssets().open("podcast30812/welcome.wav")),
			length(app.getContentResolver().openInputStream(notification)));

		File local = new File(app.getFilesDir(), "clip.mp3");
		try (FileOutputStream out = new FileOutputStream(local))
		{
			// The file holds 1234 zero bytes, so its length alone shows the whole file was
			// registered.
			out.write(new byte[1234]);
		}
		AudioItem file = new AudioItem(local.getAbsolutePath(), "Clip", "", TrackType.LOCAL);
		result = setAsRingtone(file, null, RingtoneManager.TYPE_ALARM);
		assertEquals(RINGTONE + "RINGTONE_SET", result.getAction());
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// Each type gets its own entry, and the TYPE_RINGTONE default stays unset because only the
		// other two types were set.
		assertTrue(!alarm.equals(notification));
		assertEquals(1234, length(app.getContentResolver().openInputStream(alarm)));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamsAndMissingAudioGiveError()
	{
		AudioItem live = new AudioItem(base + "/;stream.mp3", "Live", "", TrackType.LIVE_STREAM);
		// A live stream has no file to copy, so the job reports ERROR.
		assertEquals(RINGTONE + "ERROR", setAsRingtone(live, null, RingtoneManager.TYPE_RINGTONE).getAction());

		AudioItem noAsset = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
		assertEquals(RINGTONE + "ERROR", setAsRingtone(noAsset, "podcast30812", RingtoneManager.TYPE_RINGTONE).getAction());

		AudioItem noFile = new AudioItem(new File(app.getFilesDir(), "gone.mp3").getAbsolutePath(), "Gone", "", TrackType.LOCAL);
		assertEquals(RINGTONE + "ERROR", setAsRingtone(noFile, null, RingtoneManager.TYPE_RINGTONE).getAction());

		Intent noItem = new Intent(app, SetRingtoneService.class);
		// An intent with no item at all also ends in ERROR rather than throwing.
		Robolectric.buildService(SetRingtoneService.class, noItem).create().get().onHandleIntent(noItem);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(RINGTONE + "ERROR", sent.get(sent.size() - 1).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
