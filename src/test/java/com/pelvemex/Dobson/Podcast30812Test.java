/*
 * Robolectric tests that drive the Podcast30812 list screen as a user would. Before each test the
 * media player is set to report 60 seconds for every source. The audio and cache services are
 * created and registered as what bindService hands back. Then the screen is built, its
 * playlist-manager requests run until none remain, and the list is laid out. Tests tap rows,
 * choose context-menu groups by number, click controls and options items, and check the resulting
 * intents, toasts, row labels and dialogs. Where the player has to act, the test passes service
 * intents into the AudioService by hand.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 7 on the Podcast30812 list screen, driven as a user would: the list, a tap, the track menu,
 * the player controls, the options menu and the track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast30812Test extends ListScreenTest {

	/**
	 * Tests set its per-URI state, progress, path and completion directly to put a row into a
	 * given cache state without any download.
	 */
	private AudioCacheService cache;
	/**
	 * Kept so a test can take this screen through pause, stop and destroy, or recreate it.
	 */
	private ActivityController<Podcast30812> controller;

	@Before
	public void startScreen() throws Exception {
		// Every source reports a 60,000 ms duration and a 0 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The services exist before the screen does, so its binds during setup connect to these
		// instances.
		audio = bind(AudioService.class, "com.pelvemex.Dobson.audio.action.START");
		cache = bind(AudioCacheService.class, "com.pelvemex.Dobson.AudioCache.action.START");
		controller = Robolectric.buildActivity(Podcast30812.class).setup();
		screen = controller.get();
		// Running the manager's queued requests here means the adapter already holds the expanded
		// playlist.
		runPlaylistManager(Podcast30812_PlaylistManager.class);
		list = screen.findViewById(R.id.recycler);
		adapter = (PodcastListAdapter) list.getAdapter();
		layout();
	}

	@Test
	public void listShowsThePlaylistExpandedFromItsFeedWithCacheState() {
		// The episodes come from stubs/podcast-host/podcast30812.rss; the asset entry stays as the arrays give it.
		int e = indexOfTitle("Episode 1: Low tone");
		assertTrue(texts(row(e)).contains("Episode 1: Low tone"));
		assertTrue(adapter.getItem(indexOfTitle("Welcome")).isAsset());

		int r = remoteIndex();
		// Setting DOWNLOADED on the service is enough for the row to show the downloaded label
		// once the looper has run.
		cache.setState(adapter.getItem(r).uri, CacheItem.CacheState.DOWNLOADED);
		idle();
		assertTrue(texts(row(r)).contains(screen.getString(R.string.status_downloaded)));
	}

	@Test
	public void tapOnARowOpensTheEpisode() {
		// The started episode activity gets TRACK_INDEX 0, the row's adapter position.
		row(0).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30812_Episode.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	public void theListComesBackWhereItWasLeft() {
		// The small w320dp-h400dp screen makes the list scroll; firstShown > 0 confirms the scroll
		// moved it.
		int last = adapter.getItemCount() - 1;
		list.scrollToPosition(last);
		idle();
		assertTrue(firstShown(list) > 0);
		// Left and opened again: a new screen, without the old one's saved views.
		controller.pause().stop().destroy();
		// No saved state passes to the new screen, so the position it returns to has to be kept
		// outside the activity instance.
		screen = Robolectric.buildActivity(Podcast30812.class).setup().get();
		runPlaylistManager(Podcast30812_PlaylistManager.class);
		assertEquals(last, firstShown(screen.findViewById(R.id.recycler)));
	}

	@Test
	public void nowPlayingTitleTimeAndRowStateFollowThePlayer() throws Exception {
		int r = remoteIndex();
		play(r);
		// Advancing the main looper three seconds lets the player's progress updates run, so the
		// time label reads 0:01 to 0:09.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(adapter.getItem(r).title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		String time = ((TextView) screen.findViewById(R.id.time_current)).getText().toString();
		assertTrue(time, time.matches("0:0[1-9]"));
		waitForRow(r, R.string.status_streaming);

		screen.findViewById(R.id.pause).performClick();
		// The pause click only queues an intent. It is found and handed to the AudioService so the
		// player really pauses and the row turns to paused.
		audio.onStartCommand(startedService(i -> audio.getPauseAction().equals(i.getAction())), 0, 2);
		waitForRow(r, R.string.status_paused);
	}

	@Test
	public void trackMenuOffersActionsByItemKind() {
		for (int i = 0; i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			ContextMenu menu = longPress(i);
			assertNotNull(find(menu, 4));	// share
			assertNotNull(find(menu, 6));	// track info
			// A remote item that is not local offers download, download-and-play and stream, but
			// no play. Any other item offers play only: an asset row shows group 15 and none of
			// 11, 12 or 14.
			boolean remote = item.isRemote() && !item.isLocal();
			assertEquals(remote, find(menu, 12) != null);	// download
			assertEquals(remote, find(menu, 11) != null);	// download and play
			assertEquals(remote, find(menu, 14) != null);	// stream
			assertEquals(!remote, find(menu, 15) != null);	// play
		}
	}

	@Test
	public void trackMenuDownloadCancelRewindAndDeleteAct() throws Exception {
		int r = remoteIndex();
		String uri = adapter.getItem(r).uri;

		choose(longPress(r), 12);
		// Group 12 starts FileDownloader with the row's URI in FROM_URI.
		assertEquals(uri, startedService(i -> isFor(i, FileDownloader.class))
				.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI"));

		// No download runs, so each step sets the cache state first: DOWNLOADING for cancel (group
		// 13), then STOPPED with 5000 progress for rewind (group 18), which must reset progress to
		// 0.
		cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
		choose(longPress(r), 13);
		assertNotNull(startedService(i -> "com.pelvemex.Dobson.FileDownloader.action.CANCEL".equals(i.getAction())));

		cache.setProgress(uri, 5000);
		cache.setState(uri, CacheItem.CacheState.STOPPED);
		choose(longPress(r), 18);
		assertEquals(0, cache.getProgress(uri));

		// A real, empty file in the cache directory is registered as the finished download, so
		// delete (group 19) has something to remove. The menu then must no longer offer download.
		File file = new File(app.getCacheDir(), "episode.mp3");
		assertTrue(file.createNewFile());
		cache.setPath(uri, file.getPath());
		cache.setComplete(uri, true);
		cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
		ContextMenu menu = longPress(r);
		assertNull(find(menu, 12));
		choose(menu, 19);
		String deleted = screen.getString(R.string.downloaded_file_deleted);
		// The toast does not appear at once, so it is polled up to 50 times at 100 ms, idling the
		// looper each time.
		for (int n = 0; n < 50 && !deleted.equals(ShadowToast.getTextOfLatestToast()); n++) {
			Thread.sleep(100);
			idle();
		}
		assertFalse(file.exists());
		assertEquals(deleted, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackMenuPlayPauseStopAndShareAct() {
		int r = remoteIndex();
		// After playing, the menu offers groups 16 and 17; the same menu object serves both
		// choices.
		play(r);
		ContextMenu menu = longPress(r);
		choose(menu, 16);
		assertNotNull(startedService(i -> audio.getPauseAction().equals(i.getAction())));
		choose(menu, 17);
		assertNotNull(startedService(i -> audio.getStopAction().equals(i.getAction())));

		// Share (group 4) on row 0 starts ACTION_SEND whose text contains that item's URI.
		choose(longPress(0), 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(adapter.getItem(0).uri));
	}

	@Test
	public void playerControlsSendTheirIntents() {
		// Clearing the queue first keeps earlier intents from being taken as the play control's.
		shadowOf(app).clearStartedServices();
		screen.findViewById(R.id.play).performClick();
		Intent play = startedService(i -> audio.getPlayAction().equals(i.getAction()));
		assertTrue(play.hasExtra("com.pelvemex.Dobson.extra.TRACK_INDEX"));
		assertEquals(2, play.getIntExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 0));
		screen.findViewById(R.id.pause).performClick();
		assertNotNull(startedService(i -> audio.getPauseAction().equals(i.getAction())));
		screen.findViewById(R.id.stop).performClick();
		assertNotNull(startedService(i -> audio.getStopAction().equals(i.getAction())));
		screen.findViewById(R.id.next).performClick();
		assertNotNull(startedService(i -> audio.getSkipAction().equals(i.getAction())));
		screen.findViewById(R.id.prev).performClick();
		assertNotNull(startedService(i -> audio.getPreviousAction().equals(i.getAction())));
		View repeat = screen.findViewById(R.id.indicator_repeat);
		// The repeat indicator is tinted SRC_IN with the control colour, and with the pressed
		// colour while pressed.
		assertEquals(new PorterDuffColorFilter(screen.getColor(R.color.control), PorterDuff.Mode.SRC_IN),
				((ImageView) repeat).getColorFilter());
		repeat.setPressed(true);
		assertEquals(new PorterDuffColorFilter(screen.getColor(R.color.control_pressed), PorterDuff.Mode.SRC_IN),
				((ImageView) repeat).getColorFilter());
		// Each click moves the repeat mode one step and toasts it: current song, then all songs,
		// then off.
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScreenMadeAgainWhileTheManagerLoadsShowsItsList() {
		int shown = adapter.getItemCount();
		// The manager is at work, as its own status says, when the screen is made again.
		app.getSharedPreferences("com.pelvemex.Dobson.Podcast30812.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// With LOADING written into the manager's own preferences, the recreated screen sees a
		// load under way. It must still show the same rows, not an empty list.
		RecyclerView.Adapter<?> again = ((RecyclerView) controller.recreate().get().findViewById(R.id.recycler)).getAdapter();
		assertNotNull(again);
		assertEquals(shown, again.getItemCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void optionsMenuItemsAct() {
		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The share action carries its word: across the label's middle, letters are cut out of it.
		Drawable icon = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share).getIcon();
		// Native graphics mode lets the icon be drawn into a real bitmap whose pixels can be read.
		Bitmap art = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, art.getWidth(), art.getHeight());
		icon.draw(new Canvas(art));
		// Counts changes between opaque and clear (alpha above 127 or not) along the middle row. A
		// solid bar across the row gives 2 edges, so 8 or more needs several gaps.
		int edges = 0;
		for (int x = 1; x < art.getWidth(); x++)
			if ((Color.alpha(art.getPixel(x, art.getHeight() / 2)) > 127) != (Color.alpha(art.getPixel(x - 1, art.getHeight() / 2)) > 127))
				edges++;
		assertTrue("edges " + edges, edges >= 8);

		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// The mode is stored by enum name under REPEAT_MODE in the
		// com.pelvemex.Dobson.SoundBoardActivity preferences.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.pelvemex.Dobson.SoundBoardActivity", 0).getString("REPEAT_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item spins while the manager expands the feed.
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The action view stays set while the EXPAND is pending. Handling that intent by hand and
		// idling must clear it.
		assertNotNull(refresh.getActionView());
		Intent expand = startedService(i -> "com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.EXPAND".equals(i.getAction()));
		Robolectric.buildIntentService(Podcast30812_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
		idle();
		assertNull(refresh.getActionView());

		// Playing row 0 gives goto_current_track a track, and it must open that episode at index
		// 0.
		play(0);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30812_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(screen).clickMenuItem(R.id.stop);
		assertNotNull(startedService(i -> audio.getStopAction().equals(i.getAction())));
	}

	@Test
	public void trackInfoShowsTheLiveStreamStatus() throws Exception {
		// The arrays' live stream; its status page is stubs/podcast-host/7.html.
		int before = screen.getRequestedOrientation();
		// The live row's track-info loader fetches the status page. The orientation read just
		// above lets the test check it is restored afterwards.
		choose(longPress(indexOfTitle("Live")), 6);
		Dialog info = waitForInfo();
		String status = text(info, R.id.shoutcast_text);
		// The status is compared with the app's own format strings filled with 3, 4 and 64.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 4))
				&& status.contains(screen.getString(R.string.metadata_bitrate, 64)));
		assertTrue(text(info, R.id.title_text).contains("Podcast host - Live tone"));
		// Closing it leaves the screen's orientation as it was before the dialog.
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(before, screen.getRequestedOrientation());
	}

	@Test
	public void trackInfoShowsAFilesTags() throws Exception {
		int r = remoteIndex();
		AudioItem item = adapter.getItem(r);
		// The shadow retriever gets an album tag for this URI with no headers only. Album then has
		// a value while artist has none, so its row is hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// Portrait is fixed first so the restored value can be told apart from the NOSENSOR lock
		// the dialog sets.
		screen.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		choose(longPress(r), 6);
		Dialog info = waitForInfo();
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// The screen keeps its orientation while the dialog shows, and gets the earlier one back.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, screen.getRequestedOrientation());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
	}

	@Test
	public void aFailedStatusLookupSaysSoAndIsNotRepeated() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// A separate server that counts requests and answers each with 404 and no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			int live = indexOfTitle("Live");
			// Pointing the live row's URI at this server makes the status lookup fail.
			adapter.getItem(live).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			choose(longPress(live), 6);
			String unable = screen.getString(R.string.unable_to_get_track_info);
			// Polls up to 100 times at 50 ms for the failure toast.
			for (int n = 0; n < 100 && !unable.equals(ShadowToast.getTextOfLatestToast()); n++) {
				Thread.sleep(50);
				idle();
			}
			assertEquals(unable, ShadowToast.getTextOfLatestToast());

			// The same stream again shows the item at once, without asking its server.
			choose(longPress(live), 6);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Live", text(dialog, R.id.title_text));
			// hits is still 1, so the second choice made no request, and the dialog shows the
			// item's own title.
			assertEquals(1, hits.get());
		}
		finally {
			server.stop(0);
		}
	}

	/** A bound service as the system would hand it to the screen. */
	private <S extends Service> S bind(Class<S> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		S service = Robolectric.buildService(type, intent).create().get();
		// Registers the binder from onBind so a bindService for this intent connects to this very
		// service object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.onBind(intent));
		return service;
	}

	/** Plays a track through the track menu and lets the service start it. */
	private void play(int index) {
		AudioItem item = adapter.getItem(index);
		// Chooses stream (14) for a remote, non-local item and play (15) otherwise: the same split
		// the menu uses to offer them.
		choose(longPress(index), item.isRemote() && !item.isLocal() ? 14 : 15);
		Intent intent = startedService(i -> audio.getPlayAction().equals(i.getAction()));
		assertEquals(index, intent.getIntExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", -1));
		// The play intent is run by the AudioService with startId 1 so playback actually starts.
		audio.onStartCommand(intent, 0, 1);
		idle();
	}

	private int remoteIndex() {
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (adapter.getItem(i).isRemote() && !adapter.getItem(i).isLocal())
				return i;
		fail("the playlist has no remote item");
		return -1;
	}

	/** The first row wholly on screen. */
	private static int firstShown(RecyclerView view) {
		// Partly shown rows don't count, so a row cut off at the top is skipped.
		return ((LinearLayoutManager) view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/**
	 * Gathers every TextView's text in the view tree, depth first, one per line, so all of a row's
	 * labels can be searched together.
	 */
	private static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
