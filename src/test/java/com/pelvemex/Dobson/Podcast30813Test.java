/*
 * Robolectric tests that run the Podcast30813 list screen end to end. The setup puts the audio and
 * cache services into the shadow application's bind table, starts the screen and runs its playlist
 * manager, and keeps the manager actions that run sent. Each test then works the screen through
 * long-press track menus, the options menu and the player buttons. It checks the services and
 * activities started, the toasts shown and the text of the track-info dialog, through the fields
 * and helpers of ListScreenTest. A loopback HTTP server stands in for a live stream whose status
 * page always answers 404 and counts each request.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 7 on the Podcast30813 list screen, where it differs from its twin: the feed path, the
 * track menu per item kind, the options menu and the track-info dialog through the screen's
 * helper classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast30813Test extends ListScreenTest {

	/**
	 * The manager's actions are this prefix plus a verb, such as LOAD or EXPAND, as the feed and
	 * refresh tests compare them.
	 */
	private static final String MANAGER = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.";

	/** The actions the screen sent its playlist manager, in order. */
	private List<String> managerActions;

	/** A stream server on loopback whose status page is missing. */
	private HttpServer stream;
	/**
	 * The handler increments this count on every request, so a test can prove that two info
	 * lookups fetched the status page only once.
	 */
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void startScreen() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort(); a backlog of 0 means the system default.
		stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request is counted, then answered 404 with no body (a length of -1), and the
		// exchange is closed so the client sees the response end.
		stream.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		stream.start();

		// Every shadow player source gets a 60000 ms length and no preparation delay, so any item
		// can be played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Every bind reaches the audio service, except the cache's own START bind.
		audio = Robolectric.buildService(AudioService.class).create().get();
		// Both bind mappings must be registered before the activity is set up below, because setup
		// is when the screen binds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// This mapping is keyed by the whole intent, so it matches only a bind whose action and
		// component are both equal to these.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.pelvemex.Dobson.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent(app, AudioCacheService.class)));

		// setup() takes the activity through create, start and resume, so the screen's binds and
		// manager start happen here.
		screen = Robolectric.buildActivity(Podcast30813.class).setup().get();
		managerActions = runPlaylistManager(Podcast30813_PlaylistManager.class);
		list = screen.findViewById(R.id.recycler);
		// The cast fixes the assumption that the recycler uses a PodcastListAdapter, whose getItem
		// the tests use to read and alter items.
		adapter = (PodcastListAdapter) list.getAdapter();
		layout();
	}

	@After
	public void stopStreamServer() {
		// A delay of 0 stops the server at once and frees its port before the next test.
		stream.stop(0);
	}

	@Test
	public void feedIsLoadedThenExpandedIntoTheList() {
		// No saved list yet, so the load comes back empty and the screen expands the feed.
		assertEquals(MANAGER + "LOAD", managerActions.get(0));
		// contains() is used rather than a fixed index because other actions may come between; on
		// failure the message prints the whole list.
		assertTrue(managerActions.toString(), managerActions.contains(MANAGER + "EXPAND"));
		indexOfTitle("First show");
		indexOfTitle("Second show");
		indexOfTitle("Trailer");
		// The loaded playlist has a fixed id made of the screen name and a constant suffix.
		assertEquals("Podcast30813/podcast_playlist_762730_483435_30813", Podcast30813_PlaylistManager.getLoadedPlaylist().playlistId);
	}

	@Test
	public void aScreenOpenedWhileTheManagerLoadsShowsItsList() {
		// The count is taken before the second screen opens, so the two can be compared.
		int shown = adapter.getItemCount();
		// The manager is at work, as its own status says, when the screen is opened again.
		app.getSharedPreferences("com.pelvemex.Dobson.Podcast30813.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// This is a second instance of the screen, and its list must not be empty just because the
		// manager reports that it is loading.
		RecyclerView.Adapter<?> again = ((RecyclerView) Robolectric.buildActivity(Podcast30813.class).setup().get()
				.findViewById(R.id.recycler)).getAdapter();
		assertNotNull(again);
		assertEquals(shown, again.getItemCount());
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		// android.R.id.home is the toolbar's up button.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nowPlayingTitleTimeAndRowStateFollowThePlayer() throws Exception {
		int episode = indexOfTitle("First show");
		// Robolectric only records started services, so the play intent that group 14 produced is
		// found and passed to onStartCommand by hand.
		choose(longPress(episode), 14);
		audio.onStartCommand(startedService(i -> audio.getPlayAction().equals(i.getAction())), 0, 1);
		// Three seconds of idle time let the player advance, so the time text reads a few seconds;
		// the pattern accepts 0:01 to 0:09 so the exact tick does not matter.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("First show", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		String time = ((TextView) screen.findViewById(R.id.time_current)).getText().toString();
		assertTrue(time, time.matches("0:0[1-9]"));
		waitForRow(episode, R.string.status_streaming);

		// The pause click is passed on the same way, with start id 2 following the first command's
		// 1.
		screen.findViewById(R.id.pause).performClick();
		audio.onStartCommand(startedService(i -> audio.getPauseAction().equals(i.getAction())), 0, 2);
		waitForRow(episode, R.string.status_paused);
	}

	@Test
	public void trackMenuFollowsTheItemKind() {
		int episode = indexOfTitle("First show");
		ContextMenu menu = longPress(episode);
		// An episode's menu has these groups and lacks 15.
		for (int group : new int[] { 4, 6, 11, 12, 14 })
			assertNotNull("group " + group, find(menu, group));
		assertNull(find(menu, 15));

		// The item kind is read again on each long press, so changing it on the same item adds 15,
		// drops 12 and keeps 6.
		adapter.getItem(episode).trackType = TrackType.ASSET;
		menu = longPress(episode);
		assertNotNull(find(menu, 15));
		assertNull(find(menu, 12));
		assertNotNull(find(menu, 6));

		// A live stream is never downloaded, whatever the menu offers.
		int live = indexOfTitle("Live");
		// Clearing first means the check below sees only services started by this selection.
		shadowOf(app).clearStartedServices();
		MenuItem download = find(longPress(live), 12);
		// The live row may offer no download item; if it does, selecting it must be handled yet
		// start neither the cache nor the downloader.
		if (download != null)
			assertTrue(screen.onContextItemSelected(download));
		assertNull(startedService(i -> isFor(i, AudioCacheService.class) || isFor(i, FileDownloader.class)));
	}

	@Test
	public void optionsMenuRepeatRefreshShareAndStop() {
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// The repeat mode is stored in the preferences named for SoundBoardActivity, not in this
		// screen's own.
		assertEquals("ONE_TRACK", app.getSharedPreferences("com.pelvemex.Dobson.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		// The repeat indicator goes on from there.
		View repeat = screen.findViewById(R.id.indicator_repeat);
		// From ONE_TRACK each tap on the indicator moves on one mode, first to all songs and then
		// off, as the two toasts show.
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// The shuffle entries leave the list in its order.
		String first = adapter.getItem(0).uri;
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// Comparing the first uri before and after shows that the shuffle item does not reorder
		// the adapter.
		assertEquals(first, adapter.getItem(0).uri);

		shadowOf(app).clearStartedServices();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Refresh puts an action view on the toolbar's refresh item and sends EXPAND with the
		// playlist file name and the track-files array id.
		assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
		Intent expand = startedService(i -> (MANAGER + "EXPAND").equals(i.getAction()));
		assertEquals("Podcast30813_playlist.json", expand.getStringExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME"));
		assertEquals(R.array.Podcast30813_track_files, expand.getIntExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILES_RES_ID", 0));

		// A date the parser cannot read is shared as it is written.
		AudioItem item = adapter.getItem(indexOfTitle("First show"));
		// DateParser returns null for this text, as UiHelpersTest shows, so the share text (group
		// 4) must carry the date as written, with the item uri.
		item.date = "some Thursday";
		choose(longPress(indexOfTitle("First show")), 4);
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("some Thursday") && text.contains(item.uri));

		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());

		shadowOf(screen).clickMenuItem(R.id.stop);
		// The stop item reaches the audio service as its stop action.
		assertNotNull(startedService(i -> audio.getStopAction().equals(i.getAction())));
	}

	@Test
	public void trackInfoShowsTheLiveStatusThroughTheLoadListener() throws Exception {
		// The arrays' live stream; its status page is stubs/podcast-host/7.html.
		choose(longPress(indexOfTitle("Live")), 6);
		// Group 6 opens the track-info dialog; the listener text must contain the listener string
		// formatted with the counts the stub page gives.
		Dialog info = waitForInfo();
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 4)));
		assertTrue(text(info, R.id.title_text).endsWith("Podcast host - Live tone"));
	}

	@Test
	public void aFailedStatusPageIsRecordedAndNotFetchedAgain() throws Exception {
		int live = indexOfTitle("Live");
		// The lookup goes to /7.html on the stream's own host, which is why pointing the uri at
		// the loopback server hits the 404 handler.
		adapter.getItem(live).uri = "http://127.0.0.1:" + stream.getAddress().getPort() + "/stream";
		choose(longPress(live), 6);
		Dialog info = waitForInfo();
		// On a failed status lookup the dialog falls back to the item title and hides the listener
		// text.
		assertEquals("Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		choose(longPress(live), 6);
		assertEquals("Live", text(waitForInfo(), R.id.title_text));
		// The second lookup leaves the hit count at 1, so a failure recorded for this uri stops
		// the page from being fetched again.
		assertEquals(1, statusHits.get());
	}

	@Test
	public void trackInfoShowsTheTagsThroughTheInfoCallback() throws Exception {
		AudioItem item = adapter.getItem(indexOfTitle("Trailer"));
		// Shadow metadata is keyed by the data source, a uri with empty headers, so it only shows
		// if the screen opens the item the same way.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		choose(longPress(indexOfTitle("Trailer")), 6);
		Dialog info = waitForInfo();
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals(item.description, text(info, R.id.description_text));
	}

	@Test
	public void aMissingAssetShowsTheItemsOwnTextThroughTheInfoRunnable() throws Exception {
		int index = indexOfTitle("First show");
		AudioItem item = adapter.getItem(index);
		item.trackType = TrackType.ASSET;
		// No asset exists at this path, so the dialog shows the item's own title and description
		// and hides the artist.
		item.uri = "no/such/file.wav";
		choose(longPress(index), 6);
		Dialog info = waitForInfo();
		assertEquals("First show", text(info, R.id.title_text));
		assertEquals(item.description, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void progressWithoutAnItemSaysTheInfoIsUnavailable() {
		// As when the screen comes back with the progress dialog but its lookup is gone.
		screen.showDialog(3);
		// Idling runs the work the dialog posted, so that its toast is recorded before the check.
		idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
