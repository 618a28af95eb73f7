/*
 * Plays sound clips as an AudioService on the ring stream. Commands arrive as intents whose action
 * strings name them. onStartCommand maps each action to a playback call inherited from
 * AudioService, with PLAY going through handleIntent. Once the player is prepared, the service
 * marks itself playing and shows a notification with the clip title. The finish, skip, URL, pause,
 * stop and progress callbacks do nothing here.
 */
package com.pelvemex.Dobson;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	final void handleIntent(Intent intent) {
		// a clip that is already playing starts over from the beginning
		if (mPlaybackState == PlaybackState.Playing && mPlayer != null && mPlayer.supports(PlayerFeatures.Feature.SEEK_TO)) {
			mPlayer.seekTo(0);
		}
		super.handleIntent(intent);
	}

	@Override
	final int getAudioKind() { return 1; }

	/**
	 * Called when the MediaPlayer is ready. The notification reads as the title followed by the
	 * localized playing label in parentheses.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	@Override
	final int getStreamType() {
		return AudioManager.STREAM_RING;
	}

	@Override
	public final String getStopAction() {
		return "com.example.app.soundboard.action.STOP";
	}

	@Override
	public final String getPlayAction() {
		return "com.example.app.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.example.app.soundboard.action.PAUSE";
	}

	@Override
	public final String getSkipAction() {
		return "com.example.app.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.example.app.soundboard.action.REWIND";
	}

	@Override
	protected final void onFinished() {
	}

	@Override
	protected final void onSkipped() {
	}

	@Override
	protected final void onUrlChanged(String url) {
	}

	@Override
	protected final void onPaused() {
	}

	@Override
	protected final void onStopped() {
	}

	@Override
	protected final void onProgress(String url, long progress) {
	}

	@Override
	final void requestFocusIfNeeded() {
		// Focus is requested only when the state is not already CanPlay. The request is for
		// transient focus that lets other audio duck. A refused request leaves the state as it
		// was.
		if (mFocusState != FocusState.CanPlay && focusManager != null && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
			mFocusState = FocusState.CanPlay;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if there's an intent, handle it
		if (intent != null) {
			// A null intent or an unrecognised action does nothing.
			String action = intent.getAction();

			if ("com.example.app.soundboard.action.PLAY".equals(action)) {
				handleIntent(intent);
			} else if ("com.example.app.soundboard.action.PAUSE".equals(action)) {
				pausePlayback(true);
			} else if ("com.example.app.soundboard.action.SKIP".equals(action)) {
				skipTrack();
			} else if ("com.example.app.soundboard.action.STOP".equals(action)) {
				stopPlayback();
			} else if ("com.example.app.soundboard.action.REWIND".equals(action)) {
				rewindTrack();
			} else if ("com.example.app.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.example.app.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.example.app.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// Not sticky: if the system kills the service, it is not restarted until a new intent
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}
}
