/*
 * Shows one podcast episode and lets the user play, pause, seek, stream, download, cancel and
 * delete it. onStart binds AudioService for playback and AudioCacheService for downloaded copies
 * and saved positions, and onStop unbinds both and unregisters the receivers, so every service
 * call first checks its reference for null. Results come back through three broadcast receivers
 * (playback, cache, downloader), which act only on the shown track's uri or playlist and update
 * the seek bar, status text, play/pause buttons and menu entries. trackIndex picks the shown item
 * out of playlist; showTrack sets it and redraws every view, and most other methods reach the item
 * through getCurrentUri.
 */
package com.pelvemex.Dobson;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvemex.Dobson.AudioService.PlaybackState;
import com.pelvemex.Dobson.CacheItem.CacheState;

import java.util.Date;

public class Podcast30813_Episode extends AndromoActivity {

	/**
	 * Gates the download entries in onPrepareOptionsMenu and in the context menu. Nothing in this
	 * class assigns it after its initializer.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * The options-menu references are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every method that touches them checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns "" with no playlist or no track at the index. isCurrentFile rejects empty strings, so
	 * nothing then counts as the current file.
	 */
	private String getCurrentUri() {
		if( playlist != null && playlist.getItem(trackIndex) != null ) {
			return playlist.getItem(trackIndex).uri;
		} else {
			return "";
		}
	}

	/**
	 * Adds an entry with no group and default order, and skips ids already in the menu, so an
	 * action reached by two paths of onCreateContextMenu appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int strResId) {
		if( menu.findItem(id) == null ) menu.add(Menu.NONE, id, Menu.NONE, strResId);
	}

	private ProgressBar downloadProgress;
	/**
	 * Flipped on each blink tick. It starts false, so the first tick hides the current time, the
	 * second shows it again, and so on.
	 */
	private boolean blinkVisible;
	// Toggles the current time display on and off while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is cached only once setCurrentTime has run. Until then a tick does
			// nothing and the flag does not flip.
			if( currentTimeView != null ) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The entry that jumps to the playlist's current track; updateGotoMenu and
	 * onPrepareOptionsMenu decide when it is visible.
	 */
	private MenuItem gotoTrackItem;
	/**
	 * Set only by onToolbarSwatchReady, and only when it receives a value other than -1.
	 */
	private int swatchColor;
	/**
	 * Replaced in applyToolbarColor by either the theme's toolbar text color or the color passed
	 * in. It keeps this initial value only when neither source applies.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Views below are looked up lazily with findViewById and cached. onStop clears statusView and
	 * seekBar, so those two are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * After a non-null result, callers use the seekBar field directly, because this method has
	 * just filled it in.
	 */
	private SeekBar getSeekBar() {
		if( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE or no cache is bound. For example, a uri recorded as
	 * DOWNLOADED shows DOWNLOADED while playing, and a uri with no cache record shows the given
	 * default, PLAYING or STOPPED.
	 */
	private CacheState resolveCacheState(String uri, CacheState playbackDefault) {
		CacheState state = audioCache != null ? audioCache.getState(uri) : CacheState.NONE;
		if( state == CacheState.NONE ) {
			state = playbackDefault;
		}
		return state;
	}

	/**
	 * Returns 0 when the layout has no seek bar, so play requests then start from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * The entry is visible only when a service is bound, a track is shown, the service holds this
	 * playlist and the playlist's current index differs from the shown track. It invalidates the
	 * menu only on a change, and the invalidation makes onPrepareOptionsMenu recompute the entry.
	 */
	private void updateGotoMenu() {
		if( gotoTrackItem != null ) {
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if( visible != newVisible ) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The download entries are for a remote item that is not yet cached.
	 * With no cache binding or no playlist, all three entries are hidden.
	 */
	private void updateMenuItems() {
		// Download needs a remote, uncached item that isDownloadable allows. Cancel needs a
		// remote, uncached item in state DOWNLOADING. Delete needs a remote item that is cached.
		// The menu is invalidated only when some visibility changes, which matters because every
		// PROGRESS broadcast calls this method.
		if( audioCache != null && playlist != null ) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remoteNotCached = item != null && item.isRemote() && !audioCache.isCached(uri);
			boolean invalidate = false;
			if( downloadItem != null ) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = remoteNotCached && this.isDownloadable(uri);
				if( visible != newVisible ) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if( cancelDownloadItem != null ) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = remoteNotCached && (audioCache != null && audioCache.getState(uri) == CacheState.DOWNLOADING);
				if( visible != newVisible ) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if( deleteItem != null ) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCache.isCached(uri);
				if( visible != newVisible ) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if( invalidate ) supportInvalidateOptionsMenu();
		} else {
			boolean invalidate = false;
			if( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if( invalidate ) supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The time views share the lazy lookup used for the other cached views.
	 */
	private void setTotalTime(String totalTime) {
		if( totalTimeView == null ) totalTimeView = (TextView) findViewById(R.id.time_total);;
		if( totalTimeView != null ) totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime) {
		if( currentTimeView == null ) currentTimeView = (TextView) findViewById(R.id.time_current);
		if( currentTimeView != null ) currentTimeView.setText(currentTime);
	}

	/**
	 * Used when playback of the shown track stops. It resets the seek bar and the time text, but
	 * not the position saved in the cache.
	 */
	private void resetProgress() {
		if( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if( seekBar != null ) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * True when the service holds this playlist and its current track index equals the shown one.
	 * A paused track also counts, because the method does not ask the service whether it is
	 * playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Compares only the playlists, so it is true whichever track of this playlist the service is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar again on every call. If the service is prepared and on this track,
	 * max, position and duration come from the service, and the one-second updater starts while it
	 * plays. Otherwise the position saved in the cache is shown and max is left as showTrack set
	 * it. Either way it installs the drag listener and updates the play/pause buttons. It does
	 * nothing until the audio service is connected.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if( seekBar != null && audioService != null ) {
			boolean playing = false;
			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			if( isPlaylistActive && audioService.currentTrackIndex == trackIndex ) playing = true;
			// If audioService is initialized
			if( audioService.isPrepared() && playing ) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				// A position of 0 or less shows "0:00" instead of a formatted time.
				if( position > 0 ) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if( totalTime > 0 ) {
					setTotalTime(TimeFormat.formatMillis(totalTime));
				} else {
					setTotalTime("0:00");
				}

				if( audioService.isPlaying() ) {
					// Queues seekUpdater on the seek bar's message queue after 1000 ms; from then
					// on the updater reposts itself while the service is playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if( audioCache != null && item != null ) {
					int progress = audioCache.getProgress(item.uri);
					if( progress > 0 ) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache or no item, the bar goes back to 0 but the current-time text
					// is left as it was.
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on every refresh.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls arrive with fromUser false and are ignored,
					// so position updates from the service are not sent back as seeks.
					if( !fromUser || audioService == null ) return;
					boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playing = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
					if( playing ) {
						// The service seeks only when this track is the one it holds. Otherwise
						// the dragged position is only saved in the cache, and the next play
						// request starts there through getSeekPosition.
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.formatMillis(progress));
					if( audioCache != null ) audioCache.setProgress(getCurrentUri(), progress);
				}
			});
			// The pause button shows only while the service is playing this very track.
			updateControls(audioService.isPlaying() && playing);
		}
	}

	/**
	 * BlinkHelper drives the Runnable above. Blinking is started for the paused state and stopped
	 * for the others.
	 */
	private void startBlink() {
		if( blinkHelper != null ) blinkHelper.start();
	}

	/**
	 * Visibility is restored after stopping, so the time cannot stay hidden by a tick that hid it.
	 * Nothing happens while currentTimeView has not been looked up.
	 */
	private void stopBlink() {
		if( blinkHelper != null && currentTimeView != null ) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays with playbackMode, which onStart reads from the podcast preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playItem(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playListener = new PlayClickListener();

	/**
	 * pausePlayback itself checks that the service holds this playlist and is on the shown track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Play and pause are never both visible, and the click handler of the surrounding buttons area
	 * follows the same state: pause while playing, play otherwise.
	 */
	private void updateControls(boolean playing) {
		if( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if( buttonsView == null ) buttonsView = findViewById(R.id.buttons);

		if( buttonsView != null ) buttonsView.setOnClickListener( playing ? pauseListener : playListener );

		if( playButton != null ) playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		if( pauseButton != null ) pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
	}

	/**
	 * The bar hides once progress reaches max. For example, 40 of max 100 keeps it visible, while
	 * 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if( downloadProgress != null ) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if( downloadProgress != null ) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * -1 means no track is shown yet. showTrack sets it only for an index that yields an item, and
	 * onCreate restores it from the saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Resolved in onCreate and used in showTrack to look up the source's name.
	 */
	int sourceId = -1;
	private boolean shareEnabled = true;
	/**
	 * The default until onStart replaces it with the preferred mode.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Filled in onStart, onNewIntent or on service connect, where it may be replaced by the
	 * service's own instance of the same playlist.
	 */
	private Playlist playlist;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested is set just before
	 * bindService, so onStart and startAndBind do not bind twice while a connection is pending.
	 * onStop resets both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioService audioService;
	/**
	 * Created with the activity on the main thread and used for the delayed status restore after a
	 * deleted broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Local and asset items are sent straight to the service. A remote item that is not a live
	 * stream is played if cached, streamed if the mode is STREAM, and otherwise downloaded with
	 * autoplay if isDownloadable allows it. Each PLAY intent carries the track index, player type
	 * 2 and the seek-bar position, and that same position is stored in the cache.
	 */
	private void playItem(PlaybackMode playbackMode) {
		if( playlist != null && playlist.isValidIndex(trackIndex) ) {
			// The track index sent below indexes this playlist, so a bound service is handed this
			// playlist first.
			if( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null ) {
				if( item.isLocal() || item.isAsset() ) {
					Intent intent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekTo);
					if( audioCache != null ) audioCache.setProgress(item.uri, seekTo);
					showStatus(CacheState.PLAYING);
					startAndBind(intent);
				} else if( !item.trackType.isLiveStream() && item.isRemote() ) {
					if( audioCache != null ) {
						if( audioCache.isCached(item.uri) ) {
							Intent intent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekTo);
							audioCache.setProgress(item.uri, seekTo);
							// If the service is already streaming this same uri, the status stays
							// STREAMING even though a cached copy now exists.
							if( audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ) {
								showStatus(CacheState.STREAMING);
							} else {
								showStatus(CacheState.PLAYING);
							}
							startAndBind(intent);
						} else if( playbackMode == PlaybackMode.STREAM ) {
							Intent intent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekTo);
							audioCache.setProgress(item.uri, seekTo);
							// The reverse case: if the service is already playing the cached file
							// of this uri, PLAYING is shown instead of STREAMING.
							if( audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ) {
								showStatus(CacheState.PLAYING);
							} else {
								showStatus(CacheState.STREAMING);
							}
							startAndBind(intent);
						} else if( isDownloadable(item.uri) ) {
							String uri = item.uri;
							if( uri != null && uri.length() > 0 ) {
								if( CachePolicy.isExternalStorageAvailable() ) {
									// Save the position, then start the download
									audioCache.setProgress(item.uri, getSeekPosition());
									// The last argument true is the same choice the
									// download-and-play path sends as AUTOPLAY. When the
									// DOWNLOADED broadcast then arrives with AUTOPLAY set, the
									// receiver starts playback. A false return means the download
									// could not start.
									if( !audioCache.download(uri, false, true) ) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starts the audio service and binds to it if not bound yet.
	 *
	 * @param intent The intent to start the service with.
	 */
	private void startAndBind(Intent intent) {
		// The service is started before binding, so playback keeps running after onStop unbinds.
		// When the service is already bound, onServiceConnected will not fire again, so the seek
		// bar is refreshed here.
		startService(intent);
		if( !serviceBound ) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Reconciles this screen's playlist with the one the service holds whenever the binding
	 * completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef can yield null. In that case nothing is marked as bound and serviceBound
			// stays false.
			audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
			if( audioService != null ) {
				serviceBound = true;

				refreshSeekBar();

				if( playlist != null ) {
					// We check if playlist currently playing is of same kind as what this activity is meant to play
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by ours. The same kind of
					// playlist is adopted, so indices refer to the live instance. A different
					// playlist is replaced only when it is not Preparing, Playing or Paused, so
					// ongoing playback from elsewhere is not interrupted.
					if( audioServicePlaylist != null && audioServicePlaylist.size() != 0 ) {
						if( playlist.isSamePlaylist(audioServicePlaylist) ) {
							// If same kind of playlist, replace our instance with the one currently in use
							playlist = audioServicePlaylist;
						} else {
							if( audioServicePlaylist.playbackState != PlaybackState.Preparing &&
									audioServicePlaylist.playbackState != PlaybackState.Playing &&
									audioServicePlaylist.playbackState != PlaybackState.Paused) {
								// Not same kind of playlist and not in use, so load ours
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();

					// If the service is paused on the shown track, blinking resumes, so the paused
					// state stays visible after a restart.
					if( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.mPlaybackState == PlaybackState.Paused ) {
						AudioItem currentItem = playlist.getCurrentItem();
						if( currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()) ) {
							startBlink();
						}
					}
				} else {
					// With no playlist of its own, the screen adopts the service's playlist when
					// the player type is 2 and the playlist names this class or a tag contained in
					// the class name, then shows that playlist's current track.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if( audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2 ) {
						String activityName = Podcast30813_Episode.this.getClass().getName();
						if( activityName.equals(audioServicePlaylist.activityClassName) || activityName.contains(audioServicePlaylist.activityTag) ) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Cache binding fields, handled like the audio service fields: the reference, whether
	 * connected, and whether a bind is pending.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * On connect it loads this podcast's cache file and shows the shown track's cache status. It
	 * restores the saved position unless the service is on this very track, where the service's
	 * live position from refreshSeekBar wins. Finally it updates the download menu entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
			cacheBound = true;
			if( audioCache != null ) {
				// The same file name is saved in onStop and matched in the LOADED broadcast.
				audioCache.loadCache("Podcast30813_cache.dat");

				if( playlist != null ) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if( currentItem != null ) {
						updateCacheState(currentItem.uri);
						if( audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex ) {
							restoreSavedProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Display status message for specified cache state.
	 *
	 * @param state the state to display.
	 */
	private void showStatus(CacheState state) {
		// STOPPED and READY clear the status line. Every other state shows its display text.
		if( statusView == null ) statusView = (TextView) findViewById(R.id.status_text);
		if( statusView != null ) {
			if( state == CacheState.STOPPED || state == CacheState.READY ) {
				statusView.setText("");
			} else {
				statusView.setText(state.getDisplayText(this));
			}
		}
	}

	private void setStatusText(String status) {
		if( statusView == null ) statusView = (TextView) findViewById(R.id.status_text);
		if( statusView != null ) statusView.setText(status);
	}

	/**
	 * Only a positive saved position is applied. A saved 0 leaves the bar where it was.
	 */
	private void restoreSavedProgress(String uri) {
		if( audioCache != null ) {
			int progress = audioCache.getProgress(uri);
			if( progress > 0 && getSeekBar() != null ) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.formatMillis(progress));
			}
		}
	}

	private void updateCacheState(String uri) {
		if( audioCache != null ) {
			showStatus(audioCache.getState(uri));
		}
	}

	/**
	 * Runs on the UI thread through the seek bar's post queue and moves the bar only while the
	 * service is on the shown track. It reposts itself every second only while playing, so a pause
	 * ends the loop until refreshSeekBar queues it again.
	 */
	private final Runnable seekUpdater = new Runnable() {
		/**
		 * When AudioService is actively playing a stream or file, update seekBar.
		 */
		@Override
		public final void run() {
			if( seekBar != null && audioService != null ) {
				if( audioService.isPlaying() || audioService.isPaused() ) {
					boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playing = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
					if( playing ) {
						int position = audioService.getPosition();
						if( position > 0 ) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormat.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if( audioService.isPlaying() ) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The uri argument for this function should be a music stream URL or the path to a local audio file.
	 *
	 * @param uri a stream URL or a local file path
	 * @return Return true if we successfully match the current file's filePath.
	 */
	private boolean isCurrentFile(String uri) {
		// Both an empty argument and an empty current uri fail here, so with no shown track no
		// file counts as current.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30813_activity_title);
	}

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Except for LOADED, each cache event is applied only when its uri extra equals the shown
	 * track's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.pelvemex.Dobson.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.pelvemex.Dobson.extra.FILENAME");
				// LOADED is handled only for this podcast's cache file, which is the one loadCache
				// opened above.
				if( filename != null && filename.equals("Podcast30813_cache.dat") ) {
					updateMenuItems();
				}
			} else if( "com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 ) {
					if( downloadFileUri.equals(getCurrentUri()) ) {
						updateMenuItems();
					}
				}
			} else if( "com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 ) {
					if( downloadFileUri.equals(getCurrentUri()) ) {
						// The finished download no longer needs the progress bar.
						if( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if( downloadProgress != null ) downloadProgress.setVisibility(View.GONE);
						updateMenuItems();

						// AUTOPLAY is set by the download-and-play paths. The new state is stored
						// together with the bound service's position, and without a service only
						// the state is stored. The PLAY intent here carries no SEEK_TO extra.
						boolean autoplay = intent.getBooleanExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
						if( autoplay ) {
							Intent playIntent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							showStatus(CacheState.PLAYING);
							// -1 marks that no service position was read.
							int downloadedPosition = -1;
							if( audioCache != null && playlist != null ) {
								if( audioService != null ) {
									downloadedPosition = audioService.getPosition();
								}
								if( downloadedPosition != -1 ) {
									audioCache.setProgress(downloadFileUri, downloadedPosition, CacheState.PLAYING);
								} else {
									audioCache.setState(downloadFileUri, CacheState.PLAYING);
								}
							}
							playIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
							startAndBind(playIntent);
						} else {
							showStatus(CacheState.DOWNLOADED);
							if (audioCache != null && playlist != null) {
								int downloadedPosition = -1;
								if (audioService != null) {
									downloadedPosition = audioService.getPosition();
								}
								if (downloadedPosition != -1) {
									audioCache.setProgress(downloadFileUri, downloadedPosition, CacheState.DOWNLOADED);
								} else {
									audioCache.setState(downloadFileUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if( "com.pelvemex.Dobson.AudioCache.broadcast.DELETED".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 ) {
					if( downloadFileUri.equals(getCurrentUri()) ) {

						// Shows the deleted text for 4500 ms, that is 4.5 seconds, then a status
						// taken from the service's playing or paused state, or else from the cache
						// state, and then updates the menu entries.
						setStatusText(context.getString(R.string.status_deleted));
						if( handler != null ) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if( audioService != null ) {
										if( audioService.isPlaying() ) {
											showStatus(CacheState.PLAYING);
										} else if( audioService.isPaused() ) {
											showStatus(CacheState.PAUSED);
										} else if( audioCache != null ) {
											showStatus(audioCache.getState(getCurrentUri()));
										}
									} else if( audioCache != null ) {
										showStatus(audioCache.getState(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast30813_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if( "com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 ) {
					if( downloadFileUri.equals(getCurrentUri()) ) {
						showStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if( "com.pelvemex.Dobson.AudioCache.broadcast.ERROR".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 ) {
					if( downloadFileUri.equals(getCurrentUri()) ) {
						// A non-empty error message is shown through the error_message format.
						// Without one, the generic ERROR state text is shown.
						String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
						if( message != null && message.length() > 0 ) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							showStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if( "com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				// Unlike the other cache events, this one names its uri in the FILE extra.
				String file = intent.getStringExtra("com.pelvemex.Dobson.extra.FILE");
				if( file != null && file.length() > 0 ) {
					if( file.equals(getCurrentUri()) ) {
						String s = intent.getStringExtra("com.pelvemex.Dobson.extra.STATUS");
						if( s != null ) {
							// STATUS must be the exact name of a CacheState constant; any other
							// string makes valueOf throw IllegalArgumentException.
							CacheState state = CacheState.valueOf(s);
							showStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	/**
	 * False without a cache binding, so cancel options stay hidden until the cache connects.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if( audioCache != null ) {
			CacheState state = audioCache.getState(uri);
			return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		} else {
			return false;
		}
	}

	/**
	 * Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download. For example,
	 * NONE, CANCELLED and ERROR allow it. Without a cache binding it returns false, so download
	 * options stay hidden until the cache connects.
	 */
	private boolean isDownloadable(String uri) {
		if( audioCache != null ) {
			CacheState state = audioCache.getState(uri);
			return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		} else {
			return false;
		}
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent. Nothing happens unless the
	 * service is bound and on the shown track.
	 */
	private void pausePlayback() {
		if( audioService != null && playlist != null ) {
			boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
			if( isPlaylistActive && audioService.currentTrackIndex == trackIndex ) {
				if( audioCache != null ) {
					audioCache.setState(getCurrentUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.pelvemex.Dobson.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Download progress, cancel and error events are applied only when their FROM_URI matches the
	 * shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.pelvemex.Dobson.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 && downloadFileUri.equals(getCurrentUri()) ) {
					long progressBytes = intent.getLongExtra("com.pelvemex.Dobson.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.pelvemex.Dobson.extra.TOTAL_BYTES", 0L);
					// With a known total, both the text and the bar show progress, and both values
					// go through toProgressUnits. With a total of 0 the size is unknown, so only
					// the downloaded byte count is shown and the bar is left alone.
					if( totalBytes > 0L ) {
						setStatusText(TimeFormat.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(TimeFormat.toProgressUnits(progressBytes), TimeFormat.toProgressUnits(totalBytes));
					} else {
						setStatusText(TimeFormat.formatByteSize(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if( "com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 && downloadFileUri.equals(getCurrentUri()) ) {
					showStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if( "com.pelvemex.Dobson.FileDownloader.broadcast.ERROR".equals(action) ) {
				String downloadFileUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
				if( downloadFileUri != null && downloadFileUri.length() > 0 && downloadFileUri.equals(getCurrentUri()) ) {
					String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
					if( message != null && message.length() > 0 ) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds as they are. The text color is
	 * always applied, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * For -1, the color comes from the toolbar theme attribute when it resolves to a non-zero id.
	 * Otherwise the previous textColor stays. The SRC_IN color filter paints the icons in that
	 * color wherever they are opaque.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1 ) {
			int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				this.textColor = ThemeUtils.toTintColor(ThemeUtils.getPrimaryTextColor(this, toolbarThemeAttr));
			}
		} else {
			this.textColor = textColor;
		}

		// The following lines set the play/pause button images and texts to the toolbar text color
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(this.textColor);
		}
		TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null) {
			status_text.setTextColor(this.textColor);
		}
		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(this.textColor);
		}
		TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null) {
			track_text.setTextColor(this.textColor);
		}
		TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null) {
			date_text.setTextColor(this.textColor);
		}
	}

	/**
	 * Wires the play and pause listeners and registers the play button, pause button and buttons
	 * area for the context menu, which opens on a long press. Then it resolves the source id,
	 * restores the track index, loads the content ad and applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast30813_activity_title);

		if( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if( playButton != null ) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if( buttonsView == null ) buttonsView = findViewById(R.id.buttons);
		if( buttonsView != null ) registerForContextMenu(buttonsView);

		// sourceId starts at -1, so the lookup happens on the first creation.
		if( sourceId == -1 ) {
			sourceId = ActivityResources.getSourceId(this, "com.pelvemex.Dobson.Podcast30813");
		}

		if( savedInstanceState != null ) {
			// onSaveInstanceState always writes this key, so a recreated screen gets back the
			// track it showed, -1 included.
			trackIndex = savedInstanceState.getInt("Track");
			if( playlist != null && trackIndex != -1 ) {
				showTrack(trackIndex);
			}
		}
		// onStart also loads the playlist when it is still null and shows the saved or requested
		// track.
		if( playlist != null && trackIndex == -1 ) {
			Intent intent = getIntent();
			if( intent != null ) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30813_PlaylistManager.getLoadedPlaylist();
				showTrack(track);
			}
		}

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base class to inflate.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * STATE_CHANGED is applied only for player type 2, when the playlist's current index is the
	 * shown track and the sent item matches the playlist's current item. Any other state change
	 * resets the progress, shows the play button and stops blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.pelvemex.Dobson.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("com.pelvemex.Dobson.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.pelvemex.Dobson.extra.CURRENT_ITEM");
				if( playerType == 2 &&
						playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()) ) {
					// STATE must be the exact name of a PlaybackState constant, or valueOf throws.
					PlaybackState s = PlaybackState.valueOf(state);
					updateControls(s == PlaybackState.Playing);
					if( s == PlaybackState.Playing ) {
						refreshSeekBar();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					} else
					if( s == PlaybackState.Paused ) {
						startBlink();
						showStatus(CacheState.PAUSED);
					} else
					if( s == PlaybackState.Stopped ) {
						resetProgress();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					} else
					if( s == PlaybackState.Preparing ) {
						stopBlink();
						if( playlist != null ) {
							AudioItem item = playlist.getItem(trackIndex);
							if( item != null && item.isRemote() && (audioCache == null || !audioCache.isCached(item.uri)) ) {
								// Buffering is shown only for a remote item without a cached copy.
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					if( PlaybackState.valueOf(state) == PlaybackState.Playing ) updateGotoMenu();
				} else {
					resetProgress();
					updateControls(false);
					stopBlink();
				}
			} else
			if( "com.pelvemex.Dobson.broadcast.POSITION_CHANGED".equals(action) ) {
				// The position is also stored in the cache, so it survives leaving the screen and
				// is restored by restoreSavedProgress.
				String filePath = intent.getStringExtra("com.pelvemex.Dobson.extra.FILE");
				if( isCurrentFile(filePath) ) {
					int position = intent.getIntExtra("com.pelvemex.Dobson.extra.SEEK_POSITION", 0);
					if( getSeekBar() != null ) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatMillis(position));
					}
					if( audioCache != null ) {
						audioCache.setProgress(filePath, position);
					}
				}
			} else
			if( "com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Nothing to update for the now playing text
			} else
			if( "com.pelvemex.Dobson.broadcast.TRACK_CHANGED".equals(action) ) {
				// Follows the service when it moves to another track of this screen's playlist.
				int track = intent.getIntExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", -1);
				// Switches only when the index differs and the service holds this playlist.
				if (track != trackIndex && isPlaylistActive()) {
					showTrack(track);
				}
			} else
			if( "com.pelvemex.Dobson.broadcast.ERROR".equals(action) ) {
				// Playback errors are shown only while a service is bound.
				if( audioService != null ) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * An index with no item is ignored and trackIndex keeps its old value. Otherwise it fills the
	 * title, track number, date and description, then the cache status, saved position, duration,
	 * menus and controls. For example, index 0 of a 12-item playlist is shown through x_of_y as 1
	 * of 12.
	 */
	private void showTrack(int itemIndex) {
		if( playlist == null ) return;
		AudioItem item = playlist.getItem(itemIndex);
		if( item != null ) {
			this.trackIndex = itemIndex;

			String title = item.title;
			String description = item.description;
			String date = "";
			if( item.date != null && item.date.length() > 0 ) {
				Date d = DateParser.parse(item.date);
				Date today = new Date();
				if( d != null ) {
					// The date is shown relative to now, in abbreviated form, with one-minute
					// resolution. A date that DateParser cannot read is shown as the raw string.
					date = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), 1 * DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					date = item.date;
				}
			}

			TextView titleView = (TextView) findViewById(R.id.title_text);
			if( titleView != null ) titleView.setText(title);
			TextView trackView = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				String trackNum = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackView != null) {
					trackView.setText(trackNum);
					trackView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}
			}

			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (dateView != null) {
					dateView.setText(date);
					dateView.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}
			}

			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				// Only null gets the no_description text. An empty description is shown as it is.
				if (description == null) {
					descriptionView.setText(getString(R.string.no_description));
				} else {
					descriptionView.setText(description);
				}
			}

			TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistView = (TextView) findViewById(R.id.artist_text);
			if ("".length() > 0) {
				if( artistHeadingView != null ) artistHeadingView.setVisibility(View.VISIBLE);
				if( artistLineView != null ) artistLineView.setVisibility(View.VISIBLE);
				if( artistView != null ) {
					artistView.setText("");
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if( artistHeadingView != null ) artistHeadingView.setVisibility(View.GONE);
				if( artistLineView != null ) artistLineView.setVisibility(View.GONE);
				if( artistView != null ) artistView.setVisibility(View.GONE);
			}

			updateCacheState(item.uri);
			restoreSavedProgress(item.uri);

			// Max is in milliseconds, to match the service's positions. For example, 1800 seconds
			// gives max 1800000. A duration of 0 or less leaves max and the total time unchanged.
			if( item.durationSeconds > 0 ) {
				setTotalTime(TimeFormat.formatSeconds(item.durationSeconds));
				if( getSeekBar() != null ) {
					seekBar.setMax(item.durationSeconds * 1000);
				}
			}
			updateGotoMenu();
			updateMenuItems();

			// The same state handling as the STATE_CHANGED receiver, this time read from the bound
			// service directly.
			if( audioService != null ) {
				updateControls(audioService.isPlaying());

				PlaybackState s = audioService.getPlaybackState();
				if( s == PlaybackState.Playing ) {
					refreshSeekBar();
					stopBlink();
					showStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
				} else
				if( s == PlaybackState.Paused ) {
					startBlink();
					showStatus(CacheState.PAUSED);
				} else
				if( s == PlaybackState.Stopped ) {
					resetProgress();
					stopBlink();
					showStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
				} else
				if( s == PlaybackState.Preparing ) {
					stopBlink();
					if( playlist != null ) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if( currentItem != null && currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.uri)) ) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}

			String activityName = getActivityTitleForAnalytics();
			String typeName = "Podcast (" + ActivityResources.getSourceName(this, sourceId) + ")";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Read back in onCreate under the same key.
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the playlist if needed and shows the saved or requested track, then reads the
	 * preferred play mode, binds both services once and registers the three receivers. The final
	 * refreshSeekBar does nothing until the audio service connects, and onServiceConnected
	 * refreshes the bar again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if( playlist == null ) {
			playlist = Podcast30813_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast30813_PlaylistManager.getLoadedPlaylist();
		}
		if( playlist != null ) {
			if( trackIndex != -1 ) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if( track != -1 ) {
						showTrack(track);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// If service not currently initialized and bound, and we haven't made a request to bind it, do so now.
		if( !serviceBound && !serviceBindRequested ) {
			serviceBindRequested = true;
			// The START action carries player type 2, the same value this screen sends with PLAY
			// and checks in STATE_CHANGED.
			Intent intent = new Intent("com.pelvemex.Dobson.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if( !cacheBound && !cacheBindRequested ) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered once per start. onStop unregisters them and nulls the
		// fields, so the next onStart registers them again.
		if( audioReceiver == null ) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.pelvemex.Dobson.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null ) registerReceiver(audioReceiver, audioServiceIntentFilter);
		}

		// Receives download progress broadcasts
		if( downloadReceiver == null ) {
			// The filter also includes the downloader's DOWNLOADED action. Completion is handled
			// through the cache service's broadcasts.
			IntentFilter downloadIntentFilter = new IntentFilter("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if( downloadReceiver != null ) registerReceiver(downloadReceiver, downloadIntentFilter);
		}

		// Receives audio cache broadcasts
		if( cacheReceiver == null ) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if( cacheReceiver != null ) registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		refreshSeekBar();
	}

	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Saves the cache file through the binding, or asks the cache service to save it with a
	 * SAVE_CACHE intent when not bound. It then unbinds bound or pending connections, unregisters
	 * the receivers and drops the cached views that must be looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if( audioCache != null ) {
			audioCache.saveCache("Podcast30813_cache.dat");
		} else {
			Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.pelvemex.Dobson.extra.FILENAME", "Podcast30813_cache.dat");
			startService(intent);
		}

		if( serviceBound || serviceBindRequested ) {
			// Unbinding also covers a bind that is still pending, which is why
			// serviceBindRequested alone is enough to get here.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if( cacheBound || cacheBindRequested ) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}

		if( audioReceiver != null ) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if( downloadReceiver != null ) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if( cacheReceiver != null ) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share entry is pinned as an action with its icon; when sharing is off it is removed.
		if( shareEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The base class gets the inflater as well, and the final true is passed through to it.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Recomputes the entries each time the menu is prepared. The goto entry is visible when this
	 * playlist is active and its current index is neither -1 nor the shown track. Cancel here
	 * shows for both QUEUED and DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if( gotoTrackItem != null ) {
			if( playlist != null && audioService != null ) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if( downloadsEnabled && audioCache != null && playlist != null ) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remoteNotCached = item != null && item.isRemote() && !audioCache.isCached(uri);
			if( downloadItem != null ) {
				downloadItem.setVisible(remoteNotCached && this.isDownloadable(uri));
			}
			if( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(remoteNotCached && this.isQueuedOrDownloading(uri));
			}
			if( deleteItem != null ) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(uri));
			}
		} else {
			if( downloadItem != null ) {
				downloadItem.setVisible(false);
			}
			if( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(false);
			}
			if( deleteItem != null ) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch( item.getItemId() ) {
			case R.id.goto_current_track:
				if( playlist == null ) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					// Jumps to the playlist's current index, which may be a different track from
					// the shown one.
					int itemIndex = playlist.getCurrentIndex();
					if( itemIndex != -1 ) {
						showTrack(itemIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.download:
				if( audioCache != null ) {
					// A plain download with autoplay off. Without a cache binding, the same
					// request goes to the cache service as a DOWNLOAD intent.
					audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if( audioCache != null ) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.delete:
				if( audioCache != null ) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case R.id.share:
				// Builds "title (artist, album, date) uri" from whichever parts exist and formats
				// it through listening_to. For example, a title, an artist and a readable date
				// give "title (artist, date) uri". A date that DateParser cannot read is left out.
				// Without a playlist, the activity title is shared instead.
				String title = this.getTitle().toString();
				String shareText = "";
				if( playlist != null ) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if( currentItem != null ) {
						String name = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						shareText = name;
						if( hasArtist || hasAlbum || hasDate ) {
							shareText += " (";

							if( hasArtist ) {
								shareText += artist;
								if( hasAlbum ) shareText += ", " + album;
								if( hasDate ) {
									Date d = DateParser.parse(date);
									if( d != null ) shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else
							if( hasAlbum ) {
								shareText += album;
								if( hasDate ) {
									Date d = DateParser.parse(date);
									if( d != null ) shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else
							if( hasDate ) {
								Date d = DateParser.parse(date);
								if( d != null ) shareText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							shareText += ")";
						}
						shareText += " ";
						shareText += currentItem.uri;
					}
				} else {
					shareText = title;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if( isPlaylistActive() ) {
					startService(new Intent("com.pelvemex.Dobson.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case R.id.rewind:
				if( isPlaylistActive() ) {
					// Seeks the service to 0 and clears the saved position of the playlist's
					// current item. The bar resets only when the shown track is the service's
					// current one.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.uri, 0);
						}
					}
					if( getSeekBar() != null && isCurrentTrackPlaying() ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			default:
				success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	/**
	 * Only the header is set while the cache or the playlist is missing. Local, asset and cached
	 * items get play, pause and stop by playback state. Remote items without a cache copy get
	 * download, cancel and stream options by cache state, plus pause and stop. Rewind needs a bar
	 * position above 0, and delete needs a cached copy.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if( menu == null ) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		boolean remoteNotCached = item != null && item.isRemote() && !audioCache.isCached(getCurrentUri());
		if( !remoteNotCached ) {
			if( audioService != null ) {
				if (!isCurrentTrackPlaying() || audioService == null || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PLAY_ITEM, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP_ITEM, R.string.audio_context_menu_stop);
				}
			} else {
				// Without a bound service this condition is always true, so Play is offered.
				if (!isCurrentTrackPlaying() || audioService == null || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PLAY_ITEM, R.string.audio_context_menu_play);
				}
			}
		} else {
			if( downloadsEnabled && isDownloadable(getCurrentUri()) ) {
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM, R.string.audio_context_menu_download_and_play);
			}
			if( downloadsEnabled && downloadsEnabled && isDownloadable(getCurrentUri()) ) {
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ONLY_ITEM, R.string.audio_context_menu_download);
			}
			if( isQueuedOrDownloading(getCurrentUri()) ) {
				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM, R.string.audio_context_menu_cancel_download);
			}
			String uri = getCurrentUri();
			boolean isStreamable = false;
			if( audioCache != null ) {
				CacheState state = audioCache.getState(uri);
				// Streaming is offered unless the uri is already streaming, downloading,
				// downloaded, playing or paused.
				if( state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED ) {
					isStreamable = true;
				}
			}
			if( isStreamable ) {
				addMenuItem(menu, CONTEXT_MENU_STREAM_ITEM, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_MENU_STOP_ITEM, R.string.audio_context_menu_stop);
			}
		}
		if (seekBar != null) {
			if (seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
			}
		}
		if( audioCache.isCached(getCurrentUri()) ) {
			addMenuItem(menu, CONTEXT_MENU_DELETE_ITEM, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Ids shared by onCreateContextMenu and onContextItemSelected; they tie each added entry to
	 * its action.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 11,
			CONTEXT_MENU_DOWNLOAD_ONLY_ITEM = 12,
			CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13,
			CONTEXT_MENU_STREAM_ITEM = 14,
			CONTEXT_MENU_PLAY_ITEM = 15,
			CONTEXT_MENU_PAUSE_ITEM = 16,
			CONTEXT_MENU_STOP_ITEM = 17,
			CONTEXT_MENU_REWIND_ITEM = 18,
			CONTEXT_MENU_DELETE_ITEM = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = true;
		switch( item.getItemId() ) {
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM:
				if( audioCache != null ) {
					// The last argument true asks for playback once the download finishes. The
					// intent path sends the same request as AUTOPLAY true.
					audioCache.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_DOWNLOAD_ONLY_ITEM:
				if( audioCache != null ) {
					audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM:
				if( audioCache != null ) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			case CONTEXT_MENU_STREAM_ITEM:
				// Forces streaming regardless of the preferred mode, whereas Play uses the
				// preferred mode.
				playItem(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PLAY_ITEM:
				playItem(playbackMode);
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE_ITEM:
				if( isCurrentTrackPlaying() ) {
					pausePlayback();
				}
				break;
			case CONTEXT_MENU_STOP_ITEM:
				if( isPlaylistActive() ) {
					startService(new Intent("com.pelvemex.Dobson.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case CONTEXT_MENU_REWIND_ITEM:
				if( isPlaylistActive() ) {
					// The same rewind steps as the options menu's rewind entry.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.uri, 0);
						}
					}
					if( getSeekBar() != null && isCurrentTrackPlaying() ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CONTEXT_MENU_DELETE_ITEM:
				if( audioCache != null ) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			default:
				success = super.onContextItemSelected(item);
		}
		return success;
	}

	/**
	 * The new intent becomes the screen's intent. A loaded playlist replaces the current one only
	 * when it is not null, and a track index of -1 leaves the shown track as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if( intent != null ) {
			setIntent(intent);
			Playlist newPlaylist = Podcast30813_PlaylistManager.getLoadedPlaylist();
			if( newPlaylist != null ) {
				playlist = newPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if( track != -1 ) showTrack(track);
		}
	}

	@Override
	public void onBackPressed() {
		// finish() is called before the base handling of the back key.
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
