/*
 * Owns one MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused;
 * every change goes through setPlaybackState, which starts the player, mirrors the state into the
 * playlist and broadcasts it. Commands come as start intents to onStartCommand or as direct calls
 * from bound screens, and track changes end in playTrack, which releases the old player, picks an
 * asset, cached file or stream and prepares asynchronously. onPrepared, onCompletion and onError
 * carry the flow on from there. FocusManager pauses, ducks and resumes on focus changes, and a
 * main-thread handler repeats the position broadcast every second while playing.
 */
package com.pelvemex.Dobson;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

/**
 * Plays the items of a playlist through MediaPlayer. The screens bind it, hand it their playlist
 * and send it the PLAY, PAUSE, STOP, SKIP, PREVIOUS and REWIND actions; it answers with the
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	/**
	 * START only records the player type; playback needs a PLAY action, or a direct call after
	 * setPlaylist.
	 */
	public static final String ACTION_START = "com.pelvemex.Dobson.audio.action.START";
	public static final String ACTION_PLAY = "com.pelvemex.Dobson.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.pelvemex.Dobson.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.pelvemex.Dobson.audio.action.STOP";
	public static final String ACTION_SKIP = "com.pelvemex.Dobson.audio.action.SKIP";
	public static final String ACTION_PREVIOUS = "com.pelvemex.Dobson.audio.action.PREVIOUS";
	public static final String ACTION_REWIND = "com.pelvemex.Dobson.audio.action.REWIND";
	/**
	 * The broadcasts below are sent through broadcast(), so they carry CATEGORY_DEFAULT and stay
	 * inside this package.
	 */
	public static final String BROADCAST_STATE_CHANGED = "com.pelvemex.Dobson.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.pelvemex.Dobson.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.pelvemex.Dobson.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_ERROR = "com.pelvemex.Dobson.broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = "com.pelvemex.Dobson.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.pelvemex.Dobson.extra.PLAYER_TYPE";
	public static final String EXTRA_SEEK_TO = "com.pelvemex.Dobson.extra.SEEK_TO";
	public static final String EXTRA_STATE = "com.pelvemex.Dobson.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.pelvemex.Dobson.extra.CURRENT_ITEM";
	public static final String EXTRA_FILE = "com.pelvemex.Dobson.extra.FILE";
	public static final String EXTRA_SEEK_POSITION = "com.pelvemex.Dobson.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.pelvemex.Dobson.extra.ERROR_MESSAGE";

	private static final String NOTIFICATION_CHANNEL = "audio";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * How often POSITION_CHANGED goes out while playing, in ms.
	 */
	private static final int POSITION_INTERVAL = 1000;

	/**
	 * The constant names travel as text (STATE extra, saved preferences), so they must stay as
	 * they are.
	 */
	public static enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	/**
	 * Whether the audio focus lets the player sound: CanPlay once focus is granted.
	 */
	static enum FocusState
	{
		NoFocus, Ducking, CanPlay
	}

	static class PlayerFeatures
	{
		enum Feature
		{
			SEEK_TO
		}
	}

	/**
	 * A MediaPlayer that knows whether it is prepared, and so what it can do.
	 */
	static class Player extends MediaPlayer
	{
		/**
		 * Each track gets a new Player, so this starts false for every track and turns true only
		 * in the wrapped prepared callback.
		 */
		boolean prepared;

		Player(final OnPreparedListener listener)
		{
			setOnPreparedListener(new OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer player)
					{
						// Set before the service's listener runs, so its onPrepared already sees
						// isPrepared() as true and can start the player.
						prepared = true;
						listener.onPrepared(player);
					}
				});
		}

		/**
		 * Seeking needs a prepared source with a known length; live streams have none.
		 */
		boolean supports(PlayerFeatures.Feature feature)
		{
			// prepared is tested first because MediaPlayer does not allow getDuration before
			// preparation.
			return feature == PlayerFeatures.Feature.SEEK_TO && prepared && getDuration() > 0;
		}
	}

	/**
	 * Requests and gives up the audio focus for the service's stream, and pauses, ducks or
	 * resumes as the focus comes and goes.
	 */
	class FocusManager implements AudioManager.OnAudioFocusChangeListener
	{
		/**
		 * Initialised when FocusManager is built in onCreate, once the service's context is ready.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		private boolean resumeOnGain;

		boolean requestFocus(int focusGain)
		{
			return audioManager.requestAudioFocus(this, getStreamType(), focusGain) ==
				AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus()
		{
			audioManager.abandonAudioFocus(this);
			// Cleared so that a focus gain after a stop cannot resume anything.
			resumeOnGain = false;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				mFocusState = FocusState.CanPlay;
				// Full volume undoes any earlier ducking.
				if (mPlayer != null)
					mPlayer.setVolume(1.0f, 1.0f);
				if (resumeOnGain && mPlaybackState == PlaybackState.Paused)
					resumePlayback();
				resumeOnGain = false;
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
			{
				mFocusState = FocusState.Ducking;
				// Ducking only lowers the volume to a fifth; playback goes on.
				if (mPlayer != null)
					mPlayer.setVolume(0.2f, 0.2f);
			}
			else
			{
				// A short loss pauses until the focus comes back; a lasting loss just pauses.
				mFocusState = FocusState.NoFocus;
				if (mPlaybackState == PlaybackState.Playing)
				{
					pausePlayback(false);
					// Example: AUDIOFOCUS_LOSS_TRANSIENT sets resumeOnGain, so the next
					// AUDIOFOCUS_GAIN resumes; AUDIOFOCUS_LOSS leaves it false and the track stays
					// paused.
					resumeOnGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
				}
			}
		}
	}

	/**
	 * 2 when a podcast screen drives the service; sent as PLAYER_TYPE in STATE_CHANGED.
	 */
	public int playerType;
	/**
	 * Index in the playlist of the item being played, -1 when there is none.
	 */
	int currentTrackIndex = -1;
	/**
	 * Also copied into the playlist by setPlaybackState, so screens that hold the playlist see the
	 * same state.
	 */
	PlaybackState mPlaybackState = PlaybackState.Stopped;
	FocusState mFocusState = FocusState.NoFocus;
	/**
	 * Null between releasePlayer and the next playTrack; every use checks it or goes through
	 * isPrepared.
	 */
	Player mPlayer;
	FocusManager focusManager;

	private Playlist mPlaylist;
	private AudioItem mCurrentItem;
	/**
	 * Set by playTrack: streaming for a network source, cached-file for a copy from the cache
	 * service, and both false for assets and local files.
	 */
	private boolean mStreaming;
	private boolean mPlayingCachedFile;
	/**
	 * Where to start once prepared, in ms; -1 for the beginning.
	 */
	private int mPendingSeek = -1;
	/**
	 * The text that showNotification shows; setNotificationText redraws only a notification
	 * already shown.
	 */
	private String mNotificationText = "";
	private boolean mNotificationShown;
	/**
	 * Starts null, so the first state change always sends NOW_PLAYING_TEXT_CHANGED.
	 */
	private String mNowPlayingText;
	private boolean mUseCache;
	private boolean mCacheBound;
	private AudioCacheService mCache;
	/**
	 * Main looper, so position updates run on the main thread whatever thread scheduled them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				// Reschedules itself only while Playing with an item, so any other state ends the
				// loop at its next tick.
				if (mPlaybackState == PlaybackState.Playing && mCurrentItem != null)
				{
					int position = getPosition();
					broadcastPosition(position);
					onProgress(mCurrentItem.uri, position);
					// Each tick also feeds onProgress, so subclasses get the position about once a
					// second.
					mHandler.postDelayed(this, POSITION_INTERVAL);
				}
			}
		};

	private final ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (service instanceof AudioBinder)
					mCache = (AudioCacheService) ((AudioBinder<?>) service).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Tracks started after a disconnect stream rather than play the cached file.
				mCache = null;
			}
		};

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusManager = new FocusManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist only from Android O; low importance keeps the notification silent.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// An intent without the extra keeps the previous player type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// A new binder for each bind, each holding the service weakly.
		return new AudioBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent and an unknown action both do nothing.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_START.equals(action))
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			else if (ACTION_PLAY.equals(action))
				handleIntent(intent);
			else if (ACTION_PAUSE.equals(action))
				pausePlayback(true);
			else if (ACTION_STOP.equals(action))
				stopPlayback();
			else if (ACTION_SKIP.equals(action))
				skipTrack();
			else if (ACTION_PREVIOUS.equals(action))
				previousTrack();
			else if (ACTION_REWIND.equals(action))
				rewindTrack();
		}

		// NOT_STICKY: the system does not recreate the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The updater is removed before the player is released; the cache is unbound only when the
		// bind succeeded.
		mHandler.removeCallbacks(positionUpdater);
		releasePlayer();
		cancelNotification();
		focusManager.abandonFocus();

		if (mCacheBound)
		{
			unbindService(cacheConnection);
			mCacheBound = false;
			mCache = null;
		}
		super.onDestroy();
	}

	/**
	 * The PLAY action: plays TRACK_INDEX of the playlist (the current index when missing) from
	 * SEEK_TO. The item already prepared resumes where it is, or at SEEK_TO when given.
	 */
	void handleIntent(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (mPlaylist == null)
			return;

		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, mPlaylist.getCurrentIndex());
		// The list screens' play button sends -1 while no track is current: the list starts at its first.
		if (index == -1)
			index = 0;
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		AudioItem item = mPlaylist.getItem(index);

		// Example: with index 3 prepared and paused, PLAY with TRACK_INDEX 3 and SEEK_TO 60000
		// seeks to one minute and resumes instead of reloading the stream.
		if (item != null && isPrepared() && item.isSameItem(mCurrentItem))
		{
			mPlaylist.setCurrentIndex(index);
			currentTrackIndex = index;
			if (seekTo >= 0)
				seekTo(seekTo);
			if (mPlaybackState != PlaybackState.Playing)
				resumePlayback();
		}
		else
		{
			// Any other item, or one not prepared yet, is loaded again from scratch.
			playTrack(index, seekTo);
		}
	}

	/**
	 * 0 for playlist audio, which moves on at the end of a track; a subclass playing single
	 * clips returns another kind, and its clips stop when they end.
	 */
	int getAudioKind()
	{
		return 0;
	}

	/**
	 * The AudioManager stream the player and the focus requests use.
	 */
	int getStreamType()
	{
		return AudioManager.STREAM_MUSIC;
	}

	/**
	 * Asks for the audio focus unless it is already held.
	 */
	void requestFocusIfNeeded()
	{
		// Skips the request while the focus is held, and leaves the state alone when the request
		// is refused, so startPlayer then fails.
		if (mFocusState != FocusState.CanPlay && focusManager != null &&
			focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
		{
			mFocusState = FocusState.CanPlay;
		}
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getSkipAction()
	{
		return ACTION_SKIP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getRewindAction()
	{
		return ACTION_REWIND;
	}

	/**
	 * Hooks for subclasses, called when a track ends, after a skip, when a URL is taken, on pause,
	 * on stop and with each position update.
	 */
	protected void onFinished()
	{
	}

	protected void onSkipped()
	{
	}

	protected void onUrlChanged(String url)
	{
	}

	protected void onPaused()
	{
	}

	protected void onStopped()
	{
	}

	protected void onProgress(String url, long progress)
	{
	}

	public Playlist getPlaylist()
	{
		return mPlaylist;
	}

	public void setPlaylist(Playlist playlist)
	{
		mPlaylist = playlist;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	/**
	 * Lets the service play the cached copy of an item instead of the stream; the cache service
	 * is bound for that the first time.
	 */
	public void setUseCache(boolean useCache)
	{
		mUseCache = useCache;
		if (useCache && !mCacheBound)
		{
			// The result of bindService is kept, so a refused bind is tried again on the next
			// call. mCache arrives later in onServiceConnected, and tracks loaded before then
			// stream.
			mCacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * True while a track is loaded: preparing, playing or paused.
	 */
	public boolean isActive()
	{
		return mPlaybackState != PlaybackState.Stopped;
	}

	public PlaybackState getPlaybackState()
	{
		return mPlaybackState;
	}

	public boolean isPlaying()
	{
		return mPlaybackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return mPlaybackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return mPlaybackState == PlaybackState.Stopped;
	}

	/**
	 * True when the current item comes from the network rather than a file.
	 */
	public boolean isStreaming()
	{
		return mStreaming;
	}

	public boolean isPlayingCachedFile()
	{
		return mPlayingCachedFile;
	}

	public boolean isPrepared()
	{
		return mPlayer != null && mPlayer.prepared;
	}

	/**
	 * The item last loaded, or before any the playlist's current item; AudioItem.empty() when there is
	 * none, since the episode screens read its uri unchecked.
	 */
	public AudioItem getCurrentItem()
	{
		AudioItem item = mCurrentItem;
		if (item == null && mPlaylist != null)
			item = mPlaylist.getCurrentItem();
		// Example: before the first track loads, a playlist at index 2 yields item 2; with no
		// playlist the shared empty item is returned.
		return item != null ? item : AudioItem.empty();
	}

	/**
	 * Position in ms, -1 when nothing is prepared.
	 */
	public int getPosition()
	{
		return isPrepared() ? mPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Length of the prepared track in ms, -1 when unknown.
	 */
	public int getDuration()
	{
		return isPrepared() ? mPlayer.getDuration() : -1;
	}

	public Playlist.PlayMode getPlayMode()
	{
		return mPlaylist != null ? mPlaylist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (mPlaylist != null)
			mPlaylist.repeatMode = mode;
	}

	/**
	 * Moves the prepared track to ms; while preparing, the track starts there.
	 */
	public void seekTo(int ms)
	{
		if (mPlayer != null && mPlayer.supports(PlayerFeatures.Feature.SEEK_TO))
		{
			// The position is sent at once, so screens move their seek bars without waiting for
			// the next tick.
			mPlayer.seekTo(ms);
			broadcastPosition(ms);
		}
		else if (mPlaybackState == PlaybackState.Preparing)
		{
			// Anywhere else, such as a paused stream of unknown length or a stopped service, the
			// seek is dropped.
			mPendingSeek = ms;
		}
	}

	/**
	 * The title of what is loaded; the no_track text when stopped or without an item.
	 */
	public String getNowPlayingText()
	{
		if (mCurrentItem == null || mPlaybackState == PlaybackState.Stopped)
			return getString(R.string.no_track);
		return getTitle();
	}

	/**
	 * The current item's title, its uri when it has none, "" without an item.
	 */
	String getTitle()
	{
		if (mCurrentItem == null)
			return "";
		return (mCurrentItem.title != null && mCurrentItem.title.length() > 0) ?
			mCurrentItem.title : mCurrentItem.uri;
	}

	/**
	 * Sets the state and tells the screens. Playing starts the prepared player, once the audio
	 * focus is granted; without the focus the player stays paused.
	 */
	void setPlaybackState(PlaybackState state)
	{
		// Example: when the focus request is refused, a requested Playing is stored and reported
		// as Paused.
		if (state == PlaybackState.Playing && !startPlayer())
			state = PlaybackState.Paused;

		mPlaybackState = state;
		if (mPlaylist != null)
			mPlaylist.playbackState = state;

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// mCurrentItem may be null here if no track has been loaded yet.
		intent.putExtra(EXTRA_CURRENT_ITEM, mCurrentItem);
		broadcast(intent);

		String text = getNowPlayingText();
		// Only a changed text is announced, and the broadcast has no extras, so receivers must
		// read the text back from the service.
		if (!text.equals(mNowPlayingText))
		{
			mNowPlayingText = text;
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}

		// Removed before posting, so at most one updater loop runs, and only while Playing.
		mHandler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing)
			mHandler.post(positionUpdater);
	}

	void setNotificationText(String text)
	{
		mNotificationText = text;
		// Updates a notification already shown but never shows a new one.
		if (mNotificationShown)
			showNotification();
	}

	/**
	 * Shows, or updates, the notification with the text last set; tapping it opens the screen
	 * that owns the playlist.
	 */
	void showNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon(R.drawable.ic_stat_audio)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(mNotificationText)
			.setOngoing(mPlaybackState == PlaybackState.Playing);

		if (mPlaylist != null && mPlaylist.activityClassName != null)
		{
			Intent intent = new Intent().setClassName(this, mPlaylist.activityClassName);
			// Request code 0 with UPDATE_CURRENT reuses one pending intent and replaces its
			// target; FLAG_IMMUTABLE exists from Android M.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				flags |= PendingIntent.FLAG_IMMUTABLE;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		}

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
		mNotificationShown = true;
	}

	private void cancelNotification()
	{
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		mNotificationShown = false;
	}

	/**
	 * Pauses playback; with toggle, a paused track resumes instead.
	 */
	void pausePlayback(boolean toggle)
	{
		if (mPlaybackState == PlaybackState.Playing || mPlaybackState == PlaybackState.Preparing)
		{
			// A track still preparing stays paused once prepared.
			if (mPlayer != null && mPlayer.isPlaying())
				mPlayer.pause();
			// Goes through setPlaybackState, so the screens hear of the pause and the position
			// loop stops.
			setPlaybackState(PlaybackState.Paused);
			if (mNotificationShown)
				showNotification();
			onPaused();
		}
		else if (toggle && mPlaybackState == PlaybackState.Paused)
		{
			resumePlayback();
		}
	}

	void pauseIfPlaying()
	{
		if (mPlaybackState == PlaybackState.Playing)
			pausePlayback(false);
	}

	/**
	 * Resumes a paused track, if the intent names no other item in CURRENT_ITEM.
	 */
	void playIfPaused(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
		// Example: an intent naming another episode leaves a paused track paused.
		if (mPlaybackState == PlaybackState.Paused && (item == null || item.isSameItem(mCurrentItem)))
			resumePlayback();
	}

	private void resumePlayback()
	{
		if (isPrepared())
		{
			setPlaybackState(PlaybackState.Playing);
			setNotificationText(getNowPlayingText());
			showNotification();
		}
		else if (mPlaylist != null)
		{
			// An unprepared track is loaded again from the start of the playlist's current item.
			playTrack(mPlaylist.getCurrentIndex(), -1);
		}
	}

	void stopPlayback()
	{
		// The player is released before the state broadcast, so listeners already see
		// getPosition() return -1.
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		cancelNotification();
		focusManager.abandonFocus();
		// Reset so that the next start asks for the focus again.
		mFocusState = FocusState.NoFocus;
		onStopped();
	}

	/**
	 * Plays the next track of the playlist.
	 */
	void skipTrack()
	{
		if (mPlaylist != null)
		{
			playNext();
			onSkipped();
		}
	}

	void previousTrack()
	{
		if (mPlaylist != null)
		{
			mPlaylist.previous();
			// Always from the start of the track the playlist moves to.
			playTrack(mPlaylist.getCurrentIndex(), 0);
		}
	}

	/**
	 * Restarts the current track.
	 */
	void rewindTrack()
	{
		// While preparing this becomes a pending seek; on a source without a known length it does
		// nothing.
		seekTo(0);
	}

	/**
	 * The URL action: plays the playlist item whose uri is the intent's data.
	 */
	void handleUrl(Intent intent)
	{
		String url = intent.getDataString();
		if (url != null && mPlaylist != null)
		{
			int index = mPlaylist.indexOfUri(url);
			// A url that is not in the playlist is ignored, and onUrlChanged is not called.
			if (index >= 0)
			{
				playTrack(index, -1);
				onUrlChanged(url);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// A track paused while preparing stays paused.
		if (mPlaybackState == PlaybackState.Preparing)
		{
			setPlaybackState(PlaybackState.Playing);
			setNotificationText(getNowPlayingText());
			showNotification();
		}
	}

	/**
	 * At the end of a track the repeat mode decides: the same track again, the next one (from
	 * the top again when repeating all), or stop after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer player)
	{
		onFinished();
		// Only playlist audio follows the repeat mode; other kinds, and a missing playlist, stop
		// at once.
		if (getAudioKind() == 0 && mPlaylist != null)
		{
			if (mPlaylist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
			{
				playTrack(mPlaylist.getCurrentIndex(), 0);
				return;
			}
			if (playNext())
				return;
		}
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		fail(what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Moves the playlist on and plays its new current item; false, with the index left as it
	 * was, when the list has ended.
	 */
	private boolean playNext()
	{
		int before = mPlaylist.getCurrentIndex();
		// The reason passed is MANUAL whether a skip or the end of a track got here.
		mPlaylist.next(Playlist.AdvanceReason.MANUAL);
		int index = mPlaylist.getCurrentIndex();

		// Example: with repeat off, if next() leaves the last index 4 where it is, 4 is restored
		// and false makes onCompletion stop; a one-item playlist repeating all tracks keeps index
		// 0 and plays it again.
		if (mPlaylist.getItem(index) == null ||
			(index == before && mPlaylist.repeatMode != Playlist.RepeatMode.ALL_TRACKS))
		{
			mPlaylist.setCurrentIndex(before);
			return false;
		}
		playTrack(index, 0);
		return true;
	}

	/**
	 * Loads item index of the playlist and starts preparing it; it plays once prepared. Assets
	 * come from the playlist's asset folder, a cached copy is preferred to the stream.
	 */
	private void playTrack(int index, int seekTo)
	{
		AudioItem item = mPlaylist != null ? mPlaylist.getItem(index) : null;
		if (item == null)
			return;

		// The old player is released first, so two tracks never sound together.
		releasePlayer();
		mPlaylist.setCurrentIndex(index);
		currentTrackIndex = index;
		mCurrentItem = item;
		// Callers pass -1 for the beginning or 0 for the start; startPlayer clears it once
		// applied.
		mPendingSeek = seekTo;
		mStreaming = false;
		mPlayingCachedFile = false;

		Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
		changed.putExtra(EXTRA_TRACK_INDEX, index);
		// Sent before preparing, so screens can show the new track while it loads.
		broadcast(changed);

		mPlayer = new Player(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		// The listeners and the stream type are set before the data source, as MediaPlayer
		// requires the stream type before preparing.
		mPlayer.setAudioStreamType(getStreamType());

		try
		{
			if (item.isAsset())
			{
				String folder = mPlaylist.audioFolder;
				// Example: folder audio and uri ep1.mp3 open audio/ep1.mp3; an empty or null
				// folder opens ep1.mp3 at the asset root.
				AssetFileDescriptor afd = getAssets().openFd(
					(folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
				mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
				afd.close();
			}
			else if (mUseCache && mCache != null && mCache.isCached(item.uri))
			{
				// Only a complete cached copy is used, and only while the cache service is bound.
				mPlayer.setDataSource(mCache.getPath(item.uri));
				mPlayingCachedFile = true;
			}
			else
			{
				mPlayer.setDataSource(item.uri);
				// A local file path sets no streaming flag.
				mStreaming = item.isRemote();
			}
			// Preparing is set before prepareAsync, so a pause that arrives meanwhile leaves
			// onPrepared nothing to start.
			setPlaybackState(PlaybackState.Preparing);
			mPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			// Bad asset names, unreadable paths and illegal player states all end in fail, which
			// stops playback and reports the problem.
			fail(e.getMessage());
		}
	}

	/**
	 * Starts the prepared player at the pending position, once the audio focus is held.
	 */
	private boolean startPlayer()
	{
		if (!isPrepared())
			return false;

		requestFocusIfNeeded();
		if (mFocusState != FocusState.CanPlay)
			return false;

		// Example: a pending 60000 on a seekable track starts one minute in; on a live stream it
		// is discarded.
		if (mPendingSeek >= 0 && mPlayer.supports(PlayerFeatures.Feature.SEEK_TO))
			mPlayer.seekTo(mPendingSeek);
		mPendingSeek = -1;
		// Full volume on each start, undoing any ducking from before the pause.
		mPlayer.setVolume(1.0f, 1.0f);
		// start() is skipped when the player already runs, so repeated Playing calls do no harm.
		if (!mPlayer.isPlaying())
			mPlayer.start();
		return true;
	}

	private void releasePlayer()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			// Nulled so that isPrepared and the other checks see no player.
			mPlayer = null;
		}
	}

	/**
	 * Stops the player and tells the screens what went wrong.
	 */
	private void fail(String detail)
	{
		releasePlayer();
		// The Stopped state goes out before the ERROR broadcast.
		setPlaybackState(PlaybackState.Stopped);
		cancelNotification();

		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, detail));
		broadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		if (mCurrentItem != null)
		{
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_FILE, mCurrentItem.uri);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, which the receivers' filters require, and stays
	 * in this app.
	 */
	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
