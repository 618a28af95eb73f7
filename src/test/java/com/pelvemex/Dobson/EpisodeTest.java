/*
 * Runs each episode activity class named by the parameters against real AudioService and
 * AudioCacheService instances that Robolectric hands to the screen's bindService calls, then
 * drives clicks, menus and broadcasts and checks the views, the service intents the screen starts
 * and the cache entries. setUp builds one three-item playlist and gives it to both playlist
 * managers, and open() starts the screen on a track index and idles the looper. Broadcasts go
 * through broadcast(), which idles afterwards so receivers have run before the assertions.
 * started() consumes Robolectric's queue of started services, so within a test, intents have to be
 * looked for in the order they were sent.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvemex.Dobson.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Issue 8: each episode screen, opened from its list's playlist and driven as a user would, with
 * the real player and cache services bound to it. The network download itself is not run: where
 * it matters, the test sends the broadcasts FileDownloader sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeTest {

	/**
	 * Prefix shared by the app's actions, extras and class names.
	 */
	private static final String APP = "com.pelvemex.Dobson.";
	private static final String URI0 = "http://127.0.0.1:9/one.mp3";
	private static final String URI1 = "http://127.0.0.1:9/two.mp3";

	/**
	 * {0} names each run after the screen's class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Podcast30812_Episode" }, { "Podcast30813_Episode" } });
	}

	private final Class<? extends Activity> screen;
	private Application app;
	private AudioService audio;
	private AudioCacheService cache;
	private Playlist playlist;
	private ActivityController<? extends Activity> controller;

	@SuppressWarnings("unchecked")
	public EpisodeTest(String screen) throws ClassNotFoundException {
		// The class is resolved by name, so each parameter must be an Activity in this package or
		// the run fails with ClassNotFoundException.
		this.screen = (Class<? extends Activity>) Class.forName(APP + screen);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// External storage reports as mounted for the duration of each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports 120000 ms, the 2:00 that the seek bar's max and time_total are
		// checked against.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));

		// The screens bind both services; hand them the real ones.
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent audioStart = new Intent(APP + "audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart,
				new ComponentName(app, AudioService.class), audio.onBind(audioStart));
		Intent cacheStart = new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));

		// The list screen leaves its playlist with its manager before it opens an episode.
		playlist = new Playlist.PlaylistExpander("Podcast3081x/test", "Test").expand(
				new String[] { URI0, URI1, "http://127.0.0.1:9/three.mp3" },
				new String[] { "Episode one", "Episode two", "Episode three" },
				new String[] { "First text", "Second text", "Third text" },
				new String[] { "REMOTE", "REMOTE", "REMOTE" }).build();
		// The playlist names the screen class, which differs per parameter.
		playlist.activityClassName = screen.getName();
		// Only item 1 carries a date and a 120 s duration.
		playlist.getItem(1).date = "Sun, 06 Jan 2019 10:00:00 GMT";
		playlist.getItem(1).durationSeconds = 120;
		// Both managers get the same playlist, whichever one the screen under test reads.
		Podcast30812_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast30813_PlaylistManager.setLoadedPlaylist(playlist);
	}

	private Activity open(int track) {
		// The screen's TRACK_INDEX extra has no prefix, unlike the service extras.
		controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TRACK_INDEX", track)).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		// Advancing 50 ms of looper time also runs short delayed posts, not just the ones already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The next service intent with this action, or to this class when it has no action. */
	private Intent started(String actionOrClass) {
		Intent i;
		// Each read removes the intent from the queue, so skipped intents are gone for later
		// calls; null means the queue is drained.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (actionOrClass.equals(i.getAction())
					|| (i.getAction() == null && actionOrClass.equals(i.getComponent().getClassName()))) {
				return i;
			}
		}
		return null;
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, and the idle afterwards delivers it.
		app.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	private void playerState(String state) {
		// A player state for item 1 with player type 2, the same type the default play intent
		// carries.
		broadcast(new Intent(APP + "broadcast.STATE_CHANGED").putExtra(APP + "extra.STATE", state)
				.putExtra(APP + "extra.PLAYER_TYPE", 2).putExtra(APP + "extra.CURRENT_ITEM", playlist.getItem(1)));
	}

	private static Menu optionsMenu(Activity a) {
		// Idling first lets a pending menu rebuild finish before items are read.
		idle();
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	private static ContextMenuBuilder contextMenu(Activity a) {
		// A new builder each call, so the items reflect the cache state at that moment.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.findViewById(R.id.play).createContextMenu(menu);
		return menu;
	}

	@Test
	public void opensOnTheListsTrackAndKeepsItAcrossRecreation() {
		Activity a = open(1);
		assertEquals("Episode two", text(a, R.id.title_text));
		// Index 1 of three items shows as "2 of 3".
		assertEquals("2 of 3", text(a, R.id.track_text));
		assertTrue(text(a, R.id.date_text).contains("2019"));
		assertEquals("Second text", text(a, R.id.description_text));
		// 120 seconds formats as 2:00.
		assertEquals("2:00", text(a, R.id.time_total));

		// The player moves on to track 3; the screen follows and keeps it when recreated.
		broadcast(new Intent(APP + "broadcast.TRACK_CHANGED").putExtra(APP + "extra.TRACK_INDEX", 2));
		// recreate destroys and rebuilds the activity; track 3 must survive through the saved
		// state.
		controller.recreate();
		idle();
		assertEquals("Episode three", text(controller.get(), R.id.title_text));
		assertEquals("3 of 3", text(controller.get(), R.id.track_text));

		// A track change while the player holds another playlist is not followed.
		audio.setPlaylist(new Playlist.PlaylistExpander("Podcast3081x/other", "Other").expand(new String[] { URI0 },
				new String[] { "Other one" }, new String[] { "Other text" }, new String[] { "REMOTE" }).build());
		broadcast(new Intent(APP + "broadcast.TRACK_CHANGED").putExtra(APP + "extra.TRACK_INDEX", 0));
		assertEquals("Episode three", text(controller.get(), R.id.title_text));
	}

	@Test
	public void withoutATrackIndexNoFileIsTheCurrentOne() {
		// Opened with no TRACK_INDEX extra, so a position broadcast for URI1 must not create a
		// cache entry.
		controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		idle();
		broadcast(new Intent(APP + "broadcast.POSITION_CHANGED").putExtra(APP + "extra.FILE", URI1)
				.putExtra(APP + "extra.SEEK_POSITION", 5000));
		assertFalse(cache.contains(URI1));
	}

	@Test
	public void anAssetPlaysWithoutTheCacheService() {
		// Binding to the cache service now fails, yet an ASSET track must still start playing.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		playlist.getItem(1).trackType = TrackType.ASSET;
		Activity a = open(1);
		a.findViewById(R.id.play).performClick();
		// started() returns null when no play intent was sent, which fails here with a
		// NullPointerException.
		assertEquals(1, started(APP + "audio.action.PLAY").getIntExtra(APP + "extra.TRACK_INDEX", -1));
	}

	@Test
	public void playStreamsByDefault() {
		Activity a = open(1);
		a.findViewById(R.id.play).performClick();
		Intent play = started(APP + "audio.action.PLAY");
		assertNotNull(play);
		assertEquals(1, play.getIntExtra(APP + "extra.TRACK_INDEX", -1));
		// With no preference stored, play streams.
		assertEquals(2, play.getIntExtra(APP + "extra.PLAYER_TYPE", 0));
		assertEquals(a.getString(R.string.status_streaming), text(a, R.id.status_text));
	}

	@Test
	public void playInDownloadModeDownloadsFirstThenPlays() {
		// commit() writes synchronously, so the screen reads DOWNLOAD when it opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Activity a = open(1);
		a.findViewById(R.id.play).performClick();
		idle();
		// Play in this mode starts the downloader with AUTOPLAY, queues the cache entry and sends
		// no play yet.
		Intent download = started(FileDownloader.class.getName());
		assertEquals(URI1, download.getStringExtra(APP + "extra.FROM_URI"));
		assertTrue(download.getBooleanExtra(APP + "extra.AUTOPLAY", false));
		assertEquals(CacheState.QUEUED, cache.getState(URI1));
		assertEquals(a.getString(R.string.status_queued), text(a, R.id.status_text));
		assertNull(started(APP + "audio.action.PLAY"));

		// The DOWNLOADED broadcast reuses the TO_PATH the screen chose; with AUTOPLAY set it
		// triggers the play intent.
		broadcast(new Intent(APP + "FileDownloader.broadcast.DOWNLOADED").putExtra(APP + "extra.FROM_URI", URI1)
				.putExtra(APP + "extra.TO_PATH", download.getStringExtra(APP + "extra.TO_PATH"))
				.putExtra(APP + "extra.AUTOPLAY", true));
		Intent play = started(APP + "audio.action.PLAY");
		assertEquals(1, play.getIntExtra(APP + "extra.TRACK_INDEX", -1));
		assertEquals(a.getString(R.string.status_playing), text(a, R.id.status_text));
	}

	@Test
	public void pauseSendsPauseToThePlayer() {
		Activity a = open(1);
		a.findViewById(R.id.play).performClick();
		// The recorded intent is handed to the service by hand, because Robolectric only records
		// service starts.
		audio.onStartCommand(started(APP + "audio.action.PLAY"), 0, 1);
		idle();
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

		a.findViewById(R.id.pause).performClick();
		Intent pause = started(APP + "audio.action.PAUSE");
		assertNotNull(pause);
		// The cache entry is marked PAUSED before the player has processed the pause.
		assertEquals(CacheState.PAUSED, cache.getState(URI1));
		audio.onStartCommand(pause, 0, 2);
		idle();
		assertEquals(a.getString(R.string.status_paused), text(a, R.id.status_text));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarStoresThePositionInTheCacheEntry() {
		Activity a = open(1);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// The bar's max is the 120000 ms duration.
		assertEquals(120000, bar.getMax());
		// What a drag does: the bar moves, then tells its listener it was the user.
		bar.setProgress(42000);
		// Only a change flagged as from the user stores the position.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
		// 42000 ms is stored and shown as 0:42.
		assertEquals(42000, cache.getProgress(URI1));
		assertEquals("0:42", text(a, R.id.time_current));

		a.findViewById(R.id.play).performClick();
		// The stored position becomes the play intent's SEEK_TO.
		assertEquals(42000, started(APP + "audio.action.PLAY").getIntExtra(APP + "extra.SEEK_TO", -1));
	}

	@Test
	public void optionsMenuItemsFollowTheCacheAndThePlayer() throws Exception {
		// The current index 0 differs from the shown track 1, which is why goto_current_track is
		// offered.
		playlist.setCurrentIndex(0);
		Activity a = open(1);
		Menu menu = optionsMenu(a);
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.cancel_download).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		assertTrue(menu.findItem(R.id.goto_current_track).isVisible());

		shadowOf(a).clickMenuItem(R.id.download);
		idle();
		assertEquals(URI1, started(FileDownloader.class.getName()).getStringExtra(APP + "extra.FROM_URI"));
		menu = optionsMenu(a);
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(menu.findItem(R.id.cancel_download).isVisible());

		// Once the file is cached, Delete replaces Download and deletes the file.
		File file = File.createTempFile("episode", ".mp3");
		// These three calls give URI1 a finished cache entry backed by a real file.
		cache.setPath(URI1, file.getPath());
		cache.setComplete(URI1, true);
		cache.setState(URI1, CacheItem.CacheState.DOWNLOADED);
		menu = optionsMenu(a);
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(menu.findItem(R.id.delete).isVisible());
		shadowOf(a).clickMenuItem(R.id.delete);
		// Deletion does not finish before the click returns; this polls for up to 5 s.
		for (int i = 0; i < 500 && file.exists(); i++)
			Thread.sleep(10);
		assertFalse(file.exists());

		shadowOf(a).clickMenuItem(R.id.share);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode two"));
		// The shared text includes both the title and the episode's URI.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(URI1));

		shadowOf(a).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Rewind resets the progress of URI0, the current track, not of the shown one.
		cache.setProgress(URI0, 5000);
		shadowOf(a).clickMenuItem(R.id.rewind);
		assertEquals(0, cache.getProgress(URI0));

		shadowOf(a).clickMenuItem(R.id.stop);
		assertNotNull(started(APP + "audio.action.STOP"));

		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		// Going to the current track shows index 0.
		assertEquals("Episode one", text(a, R.id.title_text));
	}

	@Test
	public void contextMenuOnThePlayControls() {
		Activity a = open(1);
		ContextMenuBuilder menu = contextMenu(a);
		// With nothing cached or downloading, items 11, 12 and 14 are offered and 13 and 19 are
		// not.
		assertNotNull(menu.findItem(11));
		assertNotNull(menu.findItem(12));
		assertNotNull(menu.findItem(14));
		assertNull(menu.findItem(13));
		assertNull(menu.findItem(19));

		// Item 14 sends play for the shown track.
		a.onContextItemSelected(menu.findItem(14));
		assertEquals(1, started(APP + "audio.action.PLAY").getIntExtra(APP + "extra.TRACK_INDEX", -1));

		// A fresh menu is built, since the state may have moved since the first.
		a.onContextItemSelected(contextMenu(a).findItem(12));
		idle();
		Intent download = started(FileDownloader.class.getName());
		assertEquals(URI1, download.getStringExtra(APP + "extra.FROM_URI"));
		// A download started from the menu does not autoplay, unlike play in download mode.
		assertFalse(download.getBooleanExtra(APP + "extra.AUTOPLAY", true));

		// Downloading now: the menu offers Cancel in place of the downloads.
		broadcast(new Intent(APP + "FileDownloader.broadcast.DOWNLOADING").putExtra(APP + "extra.FROM_URI", URI1)
				.putExtra(APP + "extra.TO_PATH", download.getStringExtra(APP + "extra.TO_PATH")));
		menu = contextMenu(a);
		assertNull(menu.findItem(12));
		// Item 13 sends the downloader's cancel action.
		a.onContextItemSelected(menu.findItem(13));
		assertNotNull(started(APP + "FileDownloader.action.CANCEL"));

	}

	@Test
	public void downloadProgressBarFollowsFileDownloader() {
		Activity a = open(1);
		// 256 KiB of 1 MiB is a quarter, so max equals four times progress whatever scale the bar
		// uses.
		broadcast(new Intent(APP + "FileDownloader.broadcast.PROGRESS").putExtra(APP + "extra.FROM_URI", URI1)
				.putExtra(APP + "extra.PROGRESS_BYTES", 256 * 1024L).putExtra(APP + "extra.TOTAL_BYTES", 1024 * 1024L));
		ProgressBar bar = a.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(bar.getMax(), 4 * bar.getProgress());
		assertEquals(TimeFormat.formatByteProgress(a, 256 * 1024L, 1024 * 1024L,
				a.getString(R.string.downloading_x_of_y_bytesize)), text(a, R.id.status_text));

		// Progress equal to the total hides the bar.
		broadcast(new Intent(APP + "FileDownloader.broadcast.PROGRESS").putExtra(APP + "extra.FROM_URI", URI1)
				.putExtra(APP + "extra.PROGRESS_BYTES", 1024 * 1024L).putExtra(APP + "extra.TOTAL_BYTES", 1024 * 1024L));
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void statusLineFollowsPlayerAndCacheBroadcasts() {
		playlist.setCurrentIndex(1);
		Activity a = open(1);
		playerState("Paused");
		assertEquals(a.getString(R.string.status_paused), text(a, R.id.status_text));

		broadcast(new Intent(APP + "AudioCache.broadcast.STATUS_CHANGE").putExtra(APP + "extra.FILE", URI1)
				.putExtra(APP + "extra.STATUS", "DOWNLOADED"));
		assertEquals(a.getString(R.string.status_downloaded), text(a, R.id.status_text));

		// A download FileDownloader cancels, or fails with a message, shows on the line too.
		shadowOf(a).clickMenuItem(R.id.download);
		idle();
		broadcast(new Intent(APP + "FileDownloader.broadcast.CANCELLED").putExtra(APP + "extra.FROM_URI", URI1));
		assertEquals(a.getString(R.string.status_cancelled), text(a, R.id.status_text));
		broadcast(new Intent(APP + "FileDownloader.broadcast.ERROR").putExtra(APP + "extra.FROM_URI", URI1)
				.putExtra(APP + "extra.ERROR_MESSAGE", "disk full"));
		// The error text is formatted into the error_message string.
		assertEquals(a.getString(R.string.error_message, "disk full"), text(a, R.id.status_text));
	}

	/** The screens differ here: 30812 blinks the time unless paused, 30813 only while paused. */
	@Test
	public void currentTimeBlinksAsEachScreenSays() {
		boolean second = screen == Podcast30813_Episode.class;
		playlist.setCurrentIndex(1);
		Activity a = open(1);
		// Playing first, so Paused is reached as a change from playback.
		playerState("Playing");
		playerState("Paused");
		assertEquals(second, blinks(a));
		playerState("Stopped");
		assertEquals(!second, blinks(a));

		// Stopping the blink while the time is hidden shows it again: 30812 pauses, 30813 plays.
		if (second) {
			// 30813 blinks only while paused; 30812 is already stopped and blinking.
			playerState("Paused");
		}
		View time = a.findViewById(R.id.time_current);
		// Waits up to 1.2 s of looper time for the hidden phase of the blink.
		for (int i = 0; i < 12 && time.getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.INVISIBLE, time.getVisibility());
		// Moving into the non-blinking state while hidden must show the time again and stop the
		// blink.
		playerState(second ? "Playing" : "Paused");
		assertFalse(blinks(a));
	}

	/**
	 * Samples the time every 100 ms for 1.2 s of looper time; any hidden sample counts as
	 * blinking.
	 */
	private static boolean blinks(Activity a) {
		boolean hidden = false;
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			hidden |= a.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}
}
