/*
 * Exercises the player services through their start intents under Robolectric. bind builds a
 * service, binds it with player type 2 and gives it a remote playlist, and each test then sends
 * play, pause, skip or stop intents straight to onStartCommand. Simulated time on the main looper,
 * advanced by idle, drives preparation, completion and position updates. The tests read results
 * from the service's getters and from the last recorded broadcast of each action, and they observe
 * audio focus, notifications and the cache service through their shadows.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Drives AudioService and SoundboardService through the intents the screens send, with
 * Robolectric's ShadowMediaPlayer as the device's player: every source lasts 3 s (1 s in the
 * repeat tests) and takes 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by the service's actions, broadcasts and extras.
	 */
	private static final String PREFIX = "com.pelvemex.Dobson.";
	private static final String SB = "com.example.app.soundboard.action.";
	/**
	 * Never fetched, because ShadowMediaPlayer supplies the media for any source.
	 */
	private static final String[] URIS = {
		"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3" };

	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		mediaLength(3000);
	}

	private static void mediaLength(final int ms)
	{
		// The provider is global to ShadowMediaPlayer, so setUp resets it for every test; 100 is
		// the preparation delay in ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(ms, 100));
	}

	private static void idle(long ms)
	{
		// Advances the looper's clock by ms and runs everything that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A list of remote tracks, built as the manager builds one (no feed entries, so no network).
	 */
	private static Playlist playlist(String... uris)
	{
		String[] titles = new String[uris.length];
		String[] descriptions = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++)
		{
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "REMOTE";
		}
		// Three parallel arrays with one entry per track; build gives the Playlist the service
		// plays.
		return new Playlist.PlaylistExpander("AudioServiceTest/list", "Test")
			.expand(uris, titles, descriptions, types).build();
	}

	/**
	 * Binds the service as a screen does (START, player type 2) and hands it a list.
	 */
	private <S extends AudioService> S bind(Class<S> type, Playlist playlist)
	{
		S service = Robolectric.buildService(type).create().get();
		Intent start = new Intent(PREFIX + "audio.action.START", null, app, type);
		start.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		AudioBinder<?> binder = (AudioBinder<?>) service.onBind(start);
		// The binder's serviceRef must point back at this same instance.
		assertTrue(binder.serviceRef.get() == service);
		service.setPlaylist(playlist);
		service.setUseCache(true);
		return service;
	}

	private static void send(AudioService service, Intent intent)
	{
		// Every intent uses start id 1.
		service.onStartCommand(intent, 0, 1);
	}

	private void play(AudioService service, int index)
	{
		Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		send(service, intent);
	}

	private void action(AudioService service, String action)
	{
		send(service, new Intent(action, null, app, service.getClass()));
	}

	private Intent last(String action)
	{
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		// Scans from the newest broadcast and returns null when the action was never broadcast.
		for (int i = intents.size() - 1; i >= 0; i--)
		{
			if (action.equals(intents.get(i).getAction()))
				return intents.get(i);
		}
		return null;
	}

	private String lastState()
	{
		Intent intent = last(PREFIX + "broadcast.STATE_CHANGED");
		return intent != null ? intent.getStringExtra(PREFIX + "extra.STATE") : null;
	}

	private int lastTrack()
	{
		// -1 when the latest track broadcast lacks the index extra.
		return last(PREFIX + "broadcast.TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
	}

	@Test
	public void playsATrackOfThePlaylist()
	{
		AudioService service = bind(AudioService.class, playlist(URIS));
		Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		intent.putExtra(PREFIX + "extra.SEEK_TO", 500);
		send(service, intent);
		// Preparing is broadcast at once because preparation takes 100 ms of looper time.
		assertEquals("Preparing", lastState());
		assertEquals(1, lastTrack());

		idle(200);
		assertTrue(service.isPlaying());
		// No cache entry exists, so the track streams.
		assertTrue(service.isStreaming());
		assertEquals(1, service.currentTrackIndex);
		// 3000 is the provider's length, not a measured value.
		assertEquals(3000, service.getDuration());
		assertEquals("Track 1", service.getNowPlayingText());
		Intent state = last(PREFIX + "broadcast.STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(2, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
		// The state broadcast is confined to this package and carries CATEGORY_DEFAULT.
		assertEquals(app.getPackageName(), state.getPackage());
		AudioItem item = state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
		assertEquals(URIS[1], item.uri);
		assertNotNull(last(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));

		idle(1500);
		Intent position = last(PREFIX + "broadcast.POSITION_CHANGED");
		assertEquals(URIS[1], position.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(position.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0) >= 1000);
		// Playback starts at the 500 ms seek point, and about 1.6 s of play after preparing puts
		// it near 2100; 1900 leaves slack.
		assertTrue(service.getPosition() >= 1900);

		// a screen's notification is up while playing
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
	}

	@Test
	public void playWithNoCurrentTrackStartsTheListAtItsFirst()
	{
		AudioService service = bind(AudioService.class, playlist(URIS));
		// -1 means no track was chosen, and the service starts at index 0.
		play(service, -1);
		assertEquals(0, lastTrack());
		idle(200);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playsTheCachedFileWhenTheCacheHoldsIt()
	{
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Routes AudioService's bindService for the cache to this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		cache.setPath(URIS[0], "/data/cache/a.mp3");
		// A path plus completion marks the URI as cached.
		cache.setComplete(URIS[0], true);

		AudioService service = bind(AudioService.class, playlist(URIS));
		// Lets the cache service connection arrive before the play intent.
		idle(10);
		play(service, 0);
		idle(200);
		assertTrue(service.isPlaying());
		assertTrue(service.isPlayingCachedFile());
		assertFalse(service.isStreaming());
		// The player was given the cached path instead of the URL.
		assertEquals(DataSource.toDataSource("/data/cache/a.mp3"), shadowOf(service.mPlayer).getDataSource());
	}

	@Test
	public void pauseHoldsThePositionAndTogglesBack()
	{
		AudioService service = bind(AudioService.class, playlist(URIS));
		play(service, 0);
		idle(1100);
		// At about 1 s of playback the pause action pauses; sending the same action again resumes.
		action(service, service.getPauseAction());
		assertTrue(service.isPaused());
		assertEquals("Paused", lastState());
		int held = service.getPosition();
		idle(1000);
		// A paused player's position does not advance with looper time.
		assertEquals(held, service.getPosition());

		action(service, service.getPauseAction());
		assertTrue(service.isPlaying());
		idle(500);
		assertTrue(service.getPosition() > held);
	}

	@Test
	public void stopEndsPlayback()
	{
		AudioService service = bind(AudioService.class, playlist(URIS));
		play(service, 0);
		idle(500);
		action(service, service.getStopAction());
		assertTrue(service.isStopped());
		assertFalse(service.isActive());
		assertEquals("Stopped", lastState());
		// The position reads -1 once stopped, and the text falls back to no_track.
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		AudioService service = bind(AudioService.class, playlist(URIS));
		play(service, 0);
		idle(200);
		// The skip action moves to the next index and plays it once preparation ends.
		action(service, service.getSkipAction());
		idle(200);
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, lastTrack());
		assertTrue(service.isPlaying());
		assertEquals(URIS[1], service.getCurrentItem().uri);

		action(service, service.getPreviousAction());
		idle(200);
		assertEquals(0, service.currentTrackIndex);
		// The playlist's own current index follows the service.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatModesDecideWhatFollowsATrack()
	{
		// With 1 s tracks, play starts at 0, is ready at 100 and ends near 1100; the next track is
		// ready near 1200, so idle(1300) lands inside it.
		mediaLength(1000);
		AudioService service = bind(AudioService.class, playlist(URIS));

		// off: the next track, and a stop after the last
		play(service, 1);
		idle(1300);
		assertEquals(2, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		// Track 2 ends within this second and, with repeat off, nothing follows.
		idle(1000);
		assertTrue(service.isStopped());

		// one track: the same track again
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(service, 1);
		idle(1300);
		assertEquals(1, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		action(service, service.getStopAction());

		// all tracks: from the last back to the first
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(service, 2);
		idle(1300);
		// ALL_TRACKS wraps from index 2 back to 0.
		assertEquals(0, service.currentTrackIndex);
		assertEquals(0, lastTrack());
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardClipPlaysRestartsPausesAndStops()
	{
		SoundboardService service = bind(SoundboardService.class, playlist(URIS));
		play(service, 2);
		idle(200);
		assertTrue(service.isPlaying());
		// The same stream type, 2, is set on the player and in the focus request, which asks for
		// transient focus that allows ducking.
		assertEquals(2, shadowOf(service.mPlayer).getTheAudioStreamType());
		ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);
		assertEquals(2, focus.streamType);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The notification text is the track title followed by the playing label in brackets.
		assertEquals("Track 2 (" + app.getString(R.string.audio_notification_playing) + ")",
			String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

		idle(1500);
		assertTrue(service.getPosition() >= 1500);
		// Playing the same index again restarts the clip from near zero instead of continuing.
		play(service, 2);
		idle(10);
		assertTrue(service.getPosition() < 500);
		assertTrue(service.isPlaying());

		// Soundboard pause and stop use their own action prefix.
		action(service, SB + "PAUSE");
		assertTrue(service.isPaused());

		action(service, SB + "STOP");
		assertTrue(service.isStopped());
		assertEquals("Stopped", lastState());
	}

	/**
	 * The ad round trip: the receiver of InterstitialHelperBase keeps the item that PAUSE_IF_PLAYING
	 * paused, and PLAY_IF_PAUSED resumes only that item.
	 */
	@Test
	public void anAdPausesTheClipAndResumesTheSameItem()
	{
		// Unregistering first leaves exactly one receiver registered.
		InterstitialHelperBase.unregisterReceiver(app);
		InterstitialHelperBase.registerReceiver(app);
		SoundboardService service = bind(SoundboardService.class, playlist(URIS));
		play(service, 1);
		idle(200);

		// The flag asks the receiver to record the item that the next pause stops; the receiver
		// clears it once the item is recorded.
		InterstitialHelperBase.awaitingItem = true;
		action(service, SB + "PAUSE_IF_PLAYING");
		idle(10);
		assertTrue(service.isPaused());
		assertFalse(InterstitialHelperBase.awaitingItem);
		assertEquals(URIS[1], InterstitialHelperBase.currentItem.uri);

		// A resume that names a different item leaves the clip paused.
		send(service, new Intent(SB + "PLAY_IF_PAUSED").putExtra(PREFIX + "extra.CURRENT_ITEM", service.getPlaylist().getItem(0)));
		assertTrue(service.isPaused());
		send(service, new Intent(SB + "PLAY_IF_PAUSED").putExtra(PREFIX + "extra.CURRENT_ITEM", InterstitialHelperBase.currentItem));
		assertTrue(service.isPlaying());
		// Unregistered so the static receiver does not reach into later tests.
		InterstitialHelperBase.unregisterReceiver(app);
	}

	@Test
	public void focusIsAskedForAndAShortLossPausesUntilItReturns()
	{
		AudioService service = bind(AudioService.class, playlist(URIS));
		play(service, 0);
		idle(200);
		ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
		// An AudioService asks for full focus on the music stream.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
		assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);

		// The test calls the focus listener itself: a transient loss pauses, and regaining focus
		// resumes.
		focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
	}

	/**
	 * An ASSET item of the track arrays plays from the app's assets.
	 */
	@Test
	public void playsAnAssetItem()
	{
		Playlist playlist = new Playlist.PlaylistExpander("AudioServiceTest/assets", "Test")
			.expand(new String[] { "podcast30812/welcome.wav" }, new String[] { "Welcome" }, new String[] { "" },
				new String[] { "ASSET" }).build();
		AudioService service = bind(AudioService.class, playlist);
		play(service, 0);
		idle(200);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		// An asset is not handed to the player as its bare relative path.
		assertNotEquals(DataSource.toDataSource("podcast30812/welcome.wav"), shadowOf(service.mPlayer).getDataSource());
	}

	@Test
	public void aBadSourceReachesTheScreensAsError()
	{
		// setDataSource for the first URI throws this exception.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("no such source"));
		AudioService service = bind(AudioService.class, playlist(URIS));
		play(service, 0);
		idle(200);
		assertTrue(service.isStopped());
		Intent error = last(PREFIX + "broadcast.ERROR");
		assertNotNull(error);
		assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));
		// The exception's message reaches the screens inside ERROR_MESSAGE.
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("no such source"));
	}
}
