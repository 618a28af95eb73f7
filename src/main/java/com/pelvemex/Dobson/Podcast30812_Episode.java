/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services: the audio player and the audio cache. onStart fetches the
 * playlist, loads the track, binds both services and registers three broadcast receivers; onStop
 * saves the cache file, unbinds and unregisters, so each visible period pairs one bind with one
 * unbind. The connection callbacks reconcile this screen's playlist with the one loaded in the
 * player. Broadcasts from the player, the cache and the downloader are matched against the current
 * track's URI before they touch the seek bar, status text, play/pause buttons or menu items.
 * playlist and currentTrack are the shared state nearly every method reads, and loadTrack is where
 * currentTrack moves to a new index, apart from the saved-state restore in onCreate.
 */
package com.pelvemex.Dobson;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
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

import com.pelvemex.Dobson.AndromoActivity.NavigationHelper;
import com.pelvemex.Dobson.AudioService.PlaybackState;
import com.pelvemex.Dobson.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides AndromoActivity's hooks for analytics, layout, toolbar color and navigation. The
 * playback and download decisions sit in the private helpers near the end, which the receivers,
 * the click listeners and both menus share, so a change to one helper changes every path that
 * calls it.
 */
public class Podcast30812_Episode extends AndromoActivity {
	// Define class variables
	private static boolean canDownload = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    // Define instance variables
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered then nulled in onStop; the null check is what keeps a receiver from being
     * registered twice when onStart runs again.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * cacheBindRequested is set as soon as bindService is called, cacheBound only when the
     * connection arrives. onStart checks both so a pending bind is not repeated, and onStop
     * unbinds if either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until the cache connection arrives and again after onStop or a disconnect. Each use
     * checks for null; the download, delete and save paths fall back to sending an intent to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on each blinker tick; when true the next tick makes the current time visible, when
     * false it hides it.
     */
    private boolean blinkOn;
    /**
     * Last non-white swatch color from onToolbarSwatchReady, painted on the music controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Starts from Podcast30812_PlaylistManager but is replaced by the audio service's own instance
     * when the two match; sharing that one object lets playlist.getCurrentIndex() follow the track
     * the service is on.
     */
    private Playlist playlist;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu is built, so every user
     * checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the download progress handler and clearDownloadProgress.
     */
    private ProgressBar downloadProgress;
	/**
	 * View references filled lazily on first use. onStop drops seekBar and statusView so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
    /**
     * Same two-flag pattern as the cache binding; launchService also sets serviceBindRequested
     * when it binds on demand.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * -1 means not yet looked up; onCreate fills it from ActivityResources with this screen's key.
     */
    int sourceId = -1;
	/**
	 * Index of the episode shown, -1 until loadTrack accepts an index the playlist has an item
	 * for. Saved under "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int currentTrack = -1;
	/**
	 * Never reassigned, so onCreateOptionsMenu always takes the branch that pins the share item to
	 * the toolbar with an icon.
	 */
	private boolean showShare = true;
	/**
	 * STREAM until onStart reads the user's default play mode. The play button and menu item 15
	 * pass it to startTrack, while item 14 forces STREAM.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created with the activity and used only to post the delayed status restore after a DELETED
	 * broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint until setToolbarColor replaces it with the theme's primary text color or the
	 * swatch's text color.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * One instance of each listener is reused, so updateControlButtons can swap buttonsView's
	 * click action between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connection for the audio player. Its callbacks arrive after bindService returns, so code in
     * onStart cannot count on audioService being set on a first start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; when get() yields null nothing below
            // runs and serviceBound stays false.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();

            if (audioService != null) {
                serviceBound = true;

                // Syncs the seek bar, times and buttons with the service first, so the screen
                // reflects live playback before the playlists are reconciled.
                syncPlaybackUi();

                // With a playlist here, it is reconciled with the service's; without one, the
                // service's playlist is adopted only if it was started by this activity.
                if(Podcast30812_Episode.this.playlist != null) {
                    // Take control of the audio service
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three outcomes: an empty service takes this playlist; a matching service
                    // playlist replaces ours so both share one object; a different playlist is
                    // replaced only when it is not preparing, playing or paused, so another
                    // screen's audio is never taken over mid-play.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        // A playlist has not been assigned - use ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value the START and PLAY intents carry and the
                        // one STATE_CHANGED broadcasts are matched against.
                        audioService.playerType = 2;
                    } else if(playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlists match - use the service playlist
                        playlist = servicePlaylist;
                    } else if(!(servicePlaylist.playbackState == PlaybackState.Preparing ||
                            servicePlaylist.playbackState == PlaybackState.Playing ||
                            servicePlaylist.playbackState == PlaybackState.Paused)) {
                        // Not playing - change to our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the options menu
                    supportInvalidateOptionsMenu();

                    // The current track is paused in the service
                    if (audioService != null && playlist.getCurrentIndex() == currentTrack &&
                            audioService.mPlaybackState == PlaybackState.Paused) {
                        // Runs only when the service is paused at the index shown here; if its
                        // item is the same as this track, the time stops blinking and stays
                        // visible.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // No playlist here yet: take the service's if it is non-empty, has player type
                    // 2 and belongs to this activity, by exact class name or by the class name
                    // containing its tag.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String activityName = Podcast30812_Episode.this.getClass().getName();

                        if ((activityName.equals(servicePlaylist.activityClassName) ||
                                activityName.contains(servicePlaylist.activityTag))) {
                            // The service is loaded with this playlist; load it here.
                            playlist = servicePlaylist;
                            // loadTrack then shows the service's current track instead of the one
                            // from the intent.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the reference is cleared; serviceBindRequested stays set, so onStart does not
            // bind again while the binding itself is still in place.
            serviceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((AudioBinder) service).serviceRef.get();

            cacheBound = true;

            if (audioCache != null) {
                // The episode cache file is loaded first so that the state, progress and menu
                // checks below read it.
                audioCache.loadCache("Podcast30812_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // Status text comes straight from the cache state for this episode's URI.
                        refreshCacheState(item.uri);

                        // The saved position is restored only when the service is not on this
                        // track; otherwise the live position set by syncPlaybackUi is kept.
                        boolean servicePlaying = false;
                        if (audioService != null) {
                            // Check if this is the current track
                            servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == currentTrack);
                        }

                        if (!servicePlaying) {
                            // Grab the last saved position
                            restoreProgress(item.uri);
                        }
                    }

                    // Runs now that audioCache is set, since refreshMenuItems hides all download
                    // items while the cache is unbound.
                    refreshMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };
    /**
     * The runnable only toggles visibility; starting and stopping go through startBlinking and
     * stopBlinking, and a null currentTimeView makes each tick a no-op.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Toggle the visibility of the current time
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

	// Define member classes

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
            // Plays the shown track with the preferred mode that onStart loaded.
            startTrack(playbackMode);

            getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			// pausePlayback acts only when the service holds this playlist at this track, so the
			// pause button cannot pause another episode.
			pausePlayback();
		}
	}

	/**
	 * Every branch except LOADED acts only when the broadcast's URI equals getCurrentUri(), so
	 * events for other episodes in the same cache are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// No operation
		public AudioCacheServiceReceiver() { }

		// Responds when an event occurs
		@Override
		public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the cache is first loaded, enable the cache menu items
            if ("com.pelvemex.Dobson.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvemex.Dobson.extra.FILENAME");
                // A LOADED broadcast for any other cache file name leaves the menu alone.
                if(fileName != null && fileName.equals("Podcast30812_cache.dat")) {
                    refreshMenuItems();
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check the file in case we need to check for "Cancel"
                    if(fromUri.equals(getCurrentUri())) {
                        // Refreshing here lets the Cancel Download item appear once the cache
                        // reports DOWNLOADING for this URI.
                        refreshMenuItems();
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar hides,
                    // the menu swaps Download for Delete, and the AUTOPLAY extra, false when
                    // absent, decides whether playback starts.
                    if(fromUri.equals(getCurrentUri())) {
                        // Clear download status
                        clearDownloadProgress();

                        // Set the correct menu state
                        refreshMenuItems();

                        // If we "Download and Play", kick off the play here
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.pelvemex.Dobson.extra.AUTOPLAY", false);
                        // The "Download and Play" path: the PLAY intent is built, status and cache
                        // state move to PLAYING, then launchService starts the player and binds it
                        // if needed.
                        if(autoPlay) {
                            Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            setStatus(CacheState.PLAYING);

                            if(fromUri != null && audioCache != null && playlist != null) {
                                // progress stays -1 when the service is unbound or reports -1;
                                // then only the state is stored, which keeps the episode's saved
                                // position. Any other value is stored with the state.
                                int progress = -1;

                                if(audioService != null) {
                                    progress = audioService.getPosition();
                                }

                                if(progress != -1) {
                                    audioCache.setProgress(fromUri, progress, CacheState.PLAYING);
                                } else {
                                    audioCache.setState(fromUri, CacheState.PLAYING);
                                }
                            }

                            // TRACK_INDEX tells the player which playlist entry to play; the
                            // PLAYER_TYPE value matches the one used in onStart and startTrack.
                            bindIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", currentTrack);
                            bindIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);

                            launchService(bindIntent);
                        } else {
                            // Plain download finished: status and cache state become DOWNLOADED,
                            // with the same rule for storing the service's position.
                            setStatus(CacheState.DOWNLOADED);

                            if(fromUri != null && audioCache != null && playlist != null) {
                                int progress = -1;

                                if(audioService != null) {
                                    progress = audioService.getPosition();
                                }

                                if(progress != -1) {
                                    audioCache.setProgress(fromUri, progress, CacheState.DOWNLOADED);
                                } else {
                                    audioCache.setState(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check to see in case we need to replace the Delete menu item
                    if(fromUri.equals(getCurrentUri())) {
                        // A "deleted" message shows first; the delayed task below replaces it with
                        // the real status.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // After 4500 ms the status is re-derived: playing or paused from the
                            // service, else the cache state. The task reads audioService and
                            // audioCache when it fires, so a service unbound meanwhile falls
                            // through to the cache branch, or to no status change if both are
                            // gone.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheState.PAUSED);
                                        } else if (audioCache != null) {
                                            setStatus(audioCache.getState(getCurrentUri()));
                                        }
                                    } else if (audioCache != null) {
                                        setStatus(audioCache.getState(getCurrentUri()));
                                    }

                                    refreshMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast30812_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check to see in case we need to replace the Cancel menu item
                    if(fromUri.equals(getCurrentUri())) {
                        // The cache's own cancel only updates status and menu; the downloader's
                        // CANCELLED broadcast also hides the progress bar.
                        setStatus(CacheState.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check to see in case we need to replace the Cancel menu item
                    if(fromUri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is shown through the error_message format;
                        // otherwise the generic ERROR state text appears.
                        if(message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheState.ERROR);
                        }

                        // Set the correct menu state
                        refreshMenuItems();
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.pelvemex.Dobson.extra.FILE");
                if (file != null && file.length() > 0) {
                    if(file.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.pelvemex.Dobson.extra.STATUS");
                        if(status != null) {
                            // CacheState.valueOf needs the exact constant name; any other string
                            // makes it throw IllegalArgumentException.
                            setStatus(CacheState.valueOf(status));

                            // Set the correct menu state
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
	}

    /**
     * Reacts to player broadcasts: STATE_CHANGED only when it concerns this track,
     * POSITION_CHANGED only for the current URI, and TRACK_CHANGED when the service moves within
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // No operation
        public AudioServiceReceiver() { }

        // Responds when an event occurs
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.Dobson.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelvemex.Dobson.extra.STATE");
                int playerType = intent.getIntExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.pelvemex.Dobson.extra.CURRENT_ITEM");

                // All four must hold: player type 2, a playlist here, the playlist's current index
                // equal to the track shown, and the broadcast item matching the playlist's current
                // item. Otherwise playback belongs to another track or player, and the else branch
                // shows a zeroed bar, the play button and a blinking time.
                if(playerType == 2
                        && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == currentTrack
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws NullPointerException on a missing STATE extra and
                    // IllegalArgumentException on an unknown name.
                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    // Make sure the right buttons are visible
                    updateControlButtons(playbackState == PlaybackState.Playing);

                    // Same state mapping as loadTrack uses: Playing resyncs the bar, which
                    // restarts the one-second updater, blinks the time and shows the cache state
                    // with PLAYING as fallback; Paused holds the time visible; Stopped zeroes the
                    // bar; Preparing shows "buffering" only for a remote item the cache does not
                    // hold.
                    if (playbackState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        setStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        // Pause the blinking
                        stopBlinking();
                        setStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCache == null || !audioCache.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Playing also rechecks whether the goto-track item should show.
                    if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.pelvemex.Dobson.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.pelvemex.Dobson.extra.FILE");
                // isCurrentFile rejects null and empty names, so a broadcast without FILE is
                // ignored.
                if (isCurrentFile(file)) {
                    // The seek bar works in the same unit as this position; loadTrack sets its max
                    // to durationSeconds * 1000 and syncPlaybackUi to the service's duration.
                    int position = intent.getIntExtra("com.pelvemex.Dobson.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    }
                    if(audioCache != null) {
                        // Stored on every position broadcast so restoreProgress and syncPlaybackUi
                        // can resume from it later.
                        audioCache.setProgress(file, position);
                    }
                }
            } else if ("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.pelvemex.Dobson.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", -1);
                // Reloads only when the service has moved to another track of this playlist than
                // the one shown. A missing extra gives -1.
                if (trackIndex != currentTrack && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.pelvemex.Dobson.broadcast.ERROR".equals(action)) {
                // Shown only while bound; no URI check is made here, so any player error changes
                // this screen's status.
                if (audioService != null) {
                    setStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows downloads of the current URI: PROGRESS drives the status text and progress bar,
     * CANCELLED and ERROR hide the bar and reset the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // No operation
        public FileDownloaderReceiver() { }

        // Responds when an event occurs
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.Dobson.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check the file in case we need to check for "Cancel"
                    if(fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("com.pelvemex.Dobson.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.pelvemex.Dobson.extra.TOTAL_BYTES", 0);

                        // With a known total, the text reads "x of y" and both byte counts go
                        // through toProgressUnits before they set the bar; once progress units
                        // reach the total units the bar hides. A total of 0, also the value when
                        // the extra is absent, shows only the bytes so far and leaves the bar as
                        // it is.
                        if(totalBytes > 0) {
                            setStatusMessage(TimeFormat.formatByteProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressUnits = TimeFormat.toProgressUnits(progressBytes);
                            int totalUnits = TimeFormat.toProgressUnits(totalBytes);

                            if(downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }

                            if(downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                if(progressUnits < totalUnits) {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                } else {
                                    downloadProgress.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            setStatusMessage(TimeFormat.formatByteSize(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Refreshed on each progress tick so Cancel Download stays in step with
                        // the cache state.
                        refreshMenuItems();
                    }
                }
            } else if ("com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check to see in case we need to replace the Cancel menu item
                    if(fromUri.equals(getCurrentUri())) {
                        setStatus(CacheState.CANCELLED);
                        clearDownloadProgress();
                        refreshMenuItems();
                    }
                }
            } else if ("com.pelvemex.Dobson.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check to see in case we need to replace the Cancel menu item
                    if(fromUri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheState.ERROR);
                        }
                        // The bar hides on error too, so a failed download does not leave a
                        // stalled bar on screen.
                        clearDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }
	
	// Define member methods
	
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30812_activity_title);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public final String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
        return true;
    }

	@Override
	protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
	
	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }
			
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
        boolean handled;
		
		// Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the base class.
		switch (item.getItemId()) {
            // With the cache bound, download(uri, false, true) is called; the third argument
            // matches the AUTOPLAY extra of the intent sent when it is not bound.
            case 11:
                // Download the item and play it once the download completes
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, true);
                } else {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", true);
                    startService(bindIntent);
                }

                getActivityTitleForAnalytics();

                handled = true;
                break;
                
            // Same as item 11 with autoplay off, so the cache receiver only marks the episode
            // DOWNLOADED.
            case 12:
                // Download only
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
                    startService(bindIntent);
                }

                handled = true;
                break;
                
            // Cancelling needs the bound cache; while it is unbound this item does nothing.
            case 13:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;
                
            // Forces streaming whatever the preferred mode, which for a remote uncached item skips
            // the download.
            case 14:
                // Stream
                startTrack(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();

                handled = true;
                break;
                
            case 15:
                // Play
                startTrack(playbackMode);

                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Guarded here as well as inside pausePlayback, so a pause never targets another
            // track.
            case 16:
                // Pause
                if(isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                handled = true;
                break;
                
            // Sent only when the service holds this playlist, so it does not stop a different
            // playlist.
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(bindIntent);
                }
                handled = true;
                break;
                
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService is set. The saved position is also
                    // reset to 0, so a later restore does not jump back. The on-screen bar resets
                    // only if the service is on this track.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        // Also reset the cached file location
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                handled = true;
                break;
                
            // With no binding, a DELETE intent carries the URI to AudioCacheService; the DELETED
            // broadcast then updates this screen.
            case 19:
                // Delete
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
                    startService(bindIntent);
                }
                handled = true;
                break;
            
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
		
		return handled;
    }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30812_activity_title);

		// Each button gets a click listener and a long-press context menu; the buttons area also
		// opens the menu, and updateControlButtons later gives it a click listener that matches
		// the visible button.
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
		if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
		
		// Look up this activity's id, then restore the last saved track, if there is one
		if (sourceId == -1) {
            sourceId = ActivityResources.getSourceId(this, "com.pelvemex.Dobson.Podcast30812");
        }
		// After recreation the saved track is read back; Bundle.getInt gives 0 if "Track" is
		// absent. When playlist is still null here, onStart loads the restored track once it has
		// fetched the playlist.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
		}
		
		// Fresh start with a playlist and no saved track: the launching intent's TRACK_INDEX is
		// loaded, and -1 loads nothing because getItem has no item for it.
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			
			if (intent != null) {
				int newTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast30812_PlaylistManager.getCurrentPlaylist();

                loadTrack(newTrack);
			}
		}

        // Handle loading ads
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White means no swatch color yet, so setToolbarColor takes the tint from the toolbar
        // theme.
        setToolbarColor(Color.WHITE);
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Options depend on three facts: whether the track is remote and uncached, the cache state
		// of its URI, and whether the service holds this playlist at this track.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Only the header title is set until both the cache and a playlist are available.
			if (audioCache != null && playlist != null) {
    			AudioItem item = playlist.getItem(currentTrack);
				// Remote and not cached: download choices, cancel, stream, pause and stop are
				// offered as the states allow. Cached, local or asset tracks go to the play, pause
				// and stop branches below.
				if (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
					// Track is not downloaded - figure out which options to show
					if (canDownload && isDownloadable(getCurrentUri())) {
						// Let the user "Download and Play", or just "Download"
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);
                        // Example: cache state NONE or CANCELLED offers both download items;
                        // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offers neither.
                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
					}
                    // Cancel appears while the URI is QUEUED or DOWNLOADING.
                    if(isDownloadPending(getCurrentUri())) {
    					// If the current track is downloading, let the user cancel the download.
    					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

					// Offer "Stream" unless the track is already streaming, downloading,
					// downloaded, playing or paused
					String uri = getCurrentUri();
					boolean isStreamAvailable = false;
					if (audioCache != null) {
						// Example: NONE or CANCELLED makes Stream available; STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED hides it.
						CacheState state = audioCache.getState(uri);
						if ((state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING &&
							state != CacheState.PAUSED) ) {
							isStreamAvailable = true;
						}
					}
					if (isStreamAvailable) {
                        addMenuItem(menu, 14,
                                R.string.audio_context_menu_stream);
					}

					// isCurrentTrackPlaying returns true only with audioService set, so the &&
					// keeps the audioService call behind it.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						// Show the pause menu item
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// Stop shows for this track while it is playing or paused.
					if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
							audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// Show "Play" if no audio is playing or this activity's audio isn't playing
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // Cached, local or asset tracks with a bound service: Play unless this
                        // track is already playing, Pause while playing, Stop while playing or
                        // paused.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						// Show the pause menu item
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
                            audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    // Reached with no service bound: isCurrentTrackPlaying then returns false and
                    // the || short-circuits, so audioService is never dereferenced and Play is
                    // offered.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// If the track has progress, show the "Rewind" menu item
				if (seekBar != null) {
					// Rewind appears once the bar has moved past 0, whether from playback or a
					// restored position.
					if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18,
                                R.string.audio_context_menu_rewind);
					}
				}

		    	// If the file exists in the cache, give the user a "delete" option
				if (audioCache.isCached(getCurrentUri())) {
                    // Delete is offered for any cached URI, whichever branch ran above.
                    addMenuItem(menu, 19,
                            R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Add the menu items (which will get prepared when necessary)
		MenuInflater mi = getMenuInflater();
        // Inflated items start in the menu resource's visibility; onPrepareOptionsMenu and
        // refreshMenuItems adjust them afterwards.
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Save references to the various menu items
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		// Kept so onPrepareOptionsMenu, refreshMenuItems and updateGotoItem can toggle visibility
		// without another lookup.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Determine which state the share item should be in
		if (showShare) {
			// Make the button visible and give it an icon
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the menu item altogether
			menu.removeItem(R.id.share);
		}
		
		// Allow the parent to add menu options
		return super.onCreateOptionsMenu(mi, menu, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected final void onNewIntent(Intent intent) {
        if (intent != null) {
            // Reuses this instance for a new episode request: the intent becomes getIntent(), the
            // manager's current playlist replaces ours when there is one, and a TRACK_INDEX other
            // than -1 is loaded.
            setIntent(intent);

            Playlist pl = Podcast30812_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                loadTrack(newTrack);
            }
        }
    }
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
		
		switch (item.getItemId()) {
            // Plain download, same as context item 12.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
                    startService(bindIntent);
                }
                handled = true;
                break;
                
            // Needs the bound cache; otherwise nothing is cancelled.
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;
                
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", getCurrentUri());
                    startService(bindIntent);
                }
                handled = true;
                break;
                
            // Same steps as context item 18: the service seeks to 0, the cached position is
            // zeroed, and the visible bar resets only when the service is on this track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        // Also reset the cached file location
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                handled = true;
                break;
                
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(bindIntent);
                }
                handled = true;
                break;
                
            // Jumps to the playlist's current index, which follows the service when the playlist
            // object is shared with it; -1 means no current track and shows a toast instead.
            case R.id.goto_current_track:
                if(playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if(track != -1) {
                        loadTrack(track);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
                
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
			case R.id.share:
                String shareText = "";
                String pageTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String published = audioItem.date;
                        // Artist, album and date count only when non-empty; the date also has to
                        // parse before it is added.
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPublished = published != null && published.length() > 0;

                        // Example: title "Ep 5", artist "Host", album "Show" gives "Ep 5 (Host,
                        // Show)"; with album "Show" and a parsable date only, it gives "Ep 5
                        // (Show, <abbreviated date>)", the date formatted for the device locale.
                        if (hasArtist || hasAlbum || hasPublished) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasPublished) {
                                    // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL prints just the date
                                    // in its short form.
                                    Date pubDate = DateParser.parse(published);
                                    if (pubDate != null) {
                                        title += ", " +
                                                DateUtils.formatDateTime(this,
                                                        pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasPublished) {
                                    Date pubDate = DateParser.parse(published);
                                    if (pubDate != null) {
                                        title += ", " +
                                                DateUtils.formatDateTime(this,
                                                        pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublished) {
                                Date pubDate = DateParser.parse(published);
                                if (pubDate != null) {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }

                        // Put the file URL after the title
                        shareText = title + " " + audioItem.uri;
                    }
                } else {
                    // With no playlist the screen title is shared; with a playlist but no item at
                    // currentTrack, shareText stays empty.
                    shareText = pageTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // listening_to wraps the text before the chooser-free ACTION_SEND is launched with
                // plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);

                handled = true;
				break;
            
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
		
		return handled;
    }
	
	@Override
	protected final void onPause() {
		super.onPause();
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Check the playlist to see if the current file is playing
		if (gotoTrackItem != null) {
			// The goto item shows only when the service holds this playlist and its current index
			// is a track other than the one shown.
			if(playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				// Music is playing - which track?
				int track = playlist.getCurrentIndex();
				if(track == -1 || track == currentTrack) {
                    // No current track, or it is the one shown here
					gotoTrackItem.setVisible(false);
				} else {
					// Another track is current
					gotoTrackItem.setVisible(true);
				}
			} else {
				// The service has loaded a different playlist
				gotoTrackItem.setVisible(false);
			}
		}

		// The static canDownload gates the download items.
		if(canDownload && audioCache != null && playlist != null) {
            // Visibility is recomputed on every preparation. refreshMenuItems applies the same
            // rules between preparations, except that its Cancel item needs DOWNLOADING while here
            // QUEUED also counts.
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean remoteNotCached = false;
            if (item != null) {
                if (item.isRemote() && !audioCache.isCached(uri)) {
                    remoteNotCached = true;
                }
            }

            // Example: remote, uncached, state NONE shows Download; the same item while
            // DOWNLOADING shows Cancel instead.
            if (downloadItem != null) {
                // Download -- only for remote items that aren't cached yet
                downloadItem.setVisible(remoteNotCached && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel -- only while a download is pending
                cancelDownloadItem.setVisible(remoteNotCached && isDownloadPending(uri));
            }
            if (deleteItem != null) {
                // Delete needs a remote item whose URI is cached; local and asset tracks never
                // show it.
                deleteItem.setVisible(item != null && item.isRemote() &&
                        audioCache.isCached(uri));
            }
		} else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
		
		// Allow the parent intent control the rest of the menu
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// The base class saves the view state first; currentTrack is stored after it under
		// "Track".
		super.onSaveInstanceState(outState);
		
    	// Save UI state changes to the saved instance state. This bundle will
    	// be passed to onCreate if the process is killed and restarted.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected final void onStart() {
		super.onStart();
		
		// Fetched only when none is held, so a playlist adopted from the service is kept across
		// stop and start.
		if (playlist == null) {
			playlist = Podcast30812_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30812_PlaylistManager.getCurrentPlaylist();
		}
		// Reloads the shown track so texts, status and progress are fresh after the screen was
		// stopped; with no track yet, the launching intent's TRACK_INDEX is used.
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				
				if (intent != null) {
					int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (newTrack != -1) {
                        loadTrack(newTrack);
					}
				}
			}
		}

        // Read on every start, so a change made in PodcastPreferences takes effect when the user
        // comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service
        if(!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in audioConnection.
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
            // The START intent carries the same player type extra as PLAY intents.
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);

        }
        // Bind the audio cache service
        if(!cacheBound && !cacheBindRequested) {
            // The cache binding also uses BIND_AUTO_CREATE; cacheConnection loads the cache file
            // when it arrives.
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioReceiver == null) {
            // Each filter lists the actions its receiver's onReceive checks, plus
            // CATEGORY_DEFAULT.
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.pelvemex.Dobson.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.pelvemex.Dobson.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, audioServiceIntentFilter);
            }
        }
        // Register the file download receiver
        if (downloadReceiver == null) {
            IntentFilter downloadIntentFilter =
                    new IntentFilter("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerAppReceiver(downloadReceiver, downloadIntentFilter);
            }
        }
        // Register the audio cache service receiver
        if (cacheReceiver == null) {
            IntentFilter cacheServiceIntentFilter =
                    new IntentFilter("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.DELETED");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ERROR");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.LOADED");
            cacheServiceIntentFilter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADING");
            cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerAppReceiver(cacheReceiver, cacheServiceIntentFilter);
            }
        }

        // Runs with whatever service is bound now; on a first start audioService is still null,
        // and the sync happens again in onServiceConnected.
        syncPlaybackUi();
    }

	@Override
	protected final void onStop() {
		super.onStop();

        // Save the cache file
        if(audioCache != null) {
            // The cache file is written on every stop; with no binding, a SAVE_CACHE intent
            // carrying the file name goes to AudioCacheService.
            audioCache.saveCache("Podcast30812_cache.dat");
        } else {
            Intent bindIntent = new Intent("com.pelvemex.Dobson.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            bindIntent.putExtra("com.pelvemex.Dobson.extra.FILENAME", "Podcast30812_cache.dat");
            startService(bindIntent);
        }

        // Unbind from the services
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when the bind was only requested, which also drops a bind still in
            // progress; flags and reference are reset so onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Same reset for the cache binding; audioCache stays null until the next connection.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Unregister the audio service receiver
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled in step with onStart's null checks, so the
            // next start registers them once.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the file download receiver
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // Unregister the audio cache service receiver
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear reusable references
        statusView = null;
        // syncPlaybackUi re-fetches seekBar anyway, and setStatus looks statusView up again when
        // it is null.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // White counts as no swatch: the control and header backgrounds keep their colors, but
        // setToolbarColor still runs with the text color.
        if(color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeLayout = findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColor);
            }
        }

        setToolbarColor(textColor);
    }

    @Override
	protected final void setContentView() {
        // The base class calls this to supply the episode layout, whose views the lookups in this
        // activity expect.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Lazy lookup; onStop clears the field so a recreated view is found.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
	}
	
	/** Register a receiver for broadcasts sent from within this app */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older
        // versions register without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

	/** Add a menu item to the menu if not found */
    private static void addMenuItem(ContextMenu menu, int menuId, int menuTextId) {
        // An id already in the menu is skipped, so the same option is never listed twice.
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, menuTextId);
        }
    }

    /**
     * Hides the download bar, looking it up first if no progress broadcast has done so.
     */
    private void clearDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the cache's state and falls back to the playback state only for NONE. Example:
     * playing a streamed episode with state NONE shows PLAYING; a downloaded one shows DOWNLOADED.
     * With the cache unbound the fallback is always used.
     */
    private CacheState resolveCacheState(String uri, CacheState playbackDefault) {
        CacheState state = CacheState.NONE;
        if (audioCache != null) {
            state = audioCache.getState(uri);
        }

        if (state == CacheState.NONE) {
            state = playbackDefault;
        }

        return state;
    }

    /**
     * Shows the item at newTrackIndex and syncs every dependent part of the screen: texts, cache
     * status, saved position, duration, menus and playback controls.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            // When getItem returns null, currentTrack and the screen are left as they were.
            if (item != null) {
                currentTrack = newTrackIndex;

                String title = item.title;
                String description = item.description;

                String dateString = "";
                // A parsable date becomes a relative span measured against now, in minutes or
                // larger units, with abbreviated words and month; unparsable text is shown as it
                // is.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if(date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                // Set the title
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                // Set the track text
                TextView trackText = findViewById(R.id.track_text);
                if (currentTrack == -1 || playlist == null) {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                } else {
                    // x_of_y is filled 1-based: currentTrack 0 in a 12-item playlist gives 1 and
                    // 12.
                    String trackString = getString(R.string.x_of_y, currentTrack + 1,
                            playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }

                // Set the date
                TextView dateText = findViewById(R.id.date_text);
                // An empty date hides the row rather than showing a blank line.
                if (dateString == null || dateString.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                // Set the description
                TextView descriptionText = findViewById(R.id.description_text);
                // A null description shows the no_description text.
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // Load the artist name, if it exists
                String artistString = "";

                TextView artistHeaderText = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artistString.length() > 0) {
                    if (artistHeaderText != null) {
                        artistHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderText != null) {
                        artistHeaderText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and saved position come from the cache when bound; otherwise
                // cacheConnection repeats both when it arrives.
                refreshCacheState(item.uri);

                // Restore the last saved position
                restoreProgress(item.uri);

                // Set the total time
                if (item.durationSeconds > 0) {
                    // Example: durationSeconds 1800 sets the seek bar max to 1,800,000, matching
                    // positions in milliseconds. A zero duration leaves the max alone until
                    // syncPlaybackUi sets it from the service.
                    setTotalTime(TimeFormat.formatSeconds(item.durationSeconds));

                    // Set the seek bar's max value
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                // Check the playlist to see if the current file is playing
                updateGotoItem();

                // Set the state of the download, cancel download, and delete items
                refreshMenuItems();

                // Set the initial play/pause state, as well as the blinker
                if (audioService != null) {
                    // Mirrors the STATE_CHANGED mapping, so a track loaded while the service is
                    // already in some state shows the matching buttons, blinking and status.
                    updateControlButtons(audioService.isPlaying());

                    PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        setStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        // Pause the blinking
                        stopBlinking();
                        setStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    if (audioCache == null || !audioCache.isCached(audioItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                String analyticsName = "Podcast (" + ActivityResources.getSourceName(this, sourceId) + ")";
            }
        }
    }

    /**
     * Resolves the three views lazily, since it can run before onCreate's lookups matter, for
     * example from a broadcast.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // With both buttons found, only one shows; a tap anywhere on buttonsView performs the
        // action of the button shown.
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * White is the no-color signal from onCreate and from onToolbarSwatchReady: the tint then
     * comes from the toolbar theme's primary text color, and a theme id of 0 keeps the previous
     * tint.
     */
    private void setToolbarColor(int textColor) {
        if(textColor == Color.WHITE) {
            // No color given - take it from the toolbar theme
            final int themeId =
                    ThemeUtils.getThemeResourceId(this,
                            R.attr.toolbar_theme);
            if(themeId != 0) {
                tintColor = ThemeUtils.toTintColor(ThemeUtils.getPrimaryTextColor(this, themeId));
            }
        } else {
            tintColor = textColor;
        }

        // play and pause are the ImageButton ids; SRC_IN tints only the opaque parts of each icon.
        ImageView playImage = findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(tintColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(tintColor);
        }
        timeText = findViewById(R.id.time_total);
        if(timeText != null) {
            timeText.setTextColor(tintColor);
        }
        TextView episodeText = findViewById(R.id.track_text);
        if(episodeText != null) {
            episodeText.setTextColor(tintColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * 0 when no seek bar is found; startTrack sends it as SEEK_TO so playback resumes where the
     * bar stands.
     */
    private int getSeekPosition() {
        int position = 0;

        if(getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * Empty when there is no playlist or no track at the index. Receivers drop empty URIs before
     * comparing, so an empty result never matches a broadcast.
     */
    private String getCurrentUri() {
        String uri = "";
        if(playlist != null && playlist.getItem(currentTrack) != null) {
            uri = playlist.getItem(currentTrack).uri;
        }

        return uri;
    }

    /**
     * Nothing happens while the cache is unbound.
     */
    private void refreshCacheState(String uri) {
        if(audioCache != null) {
            setStatus(audioCache.getState(uri));
        }
    }

    /**
     * Starts the shown track in one of three ways depending on where its audio lives, all through
     * intents to AudioService with TRACK_INDEX, PLAYER_TYPE and SEEK_TO.
     */
    private void startTrack(final PlaybackMode playMode) {
        // Generate an intent to start playing the track
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // With the service bound, this playlist is handed over unconditionally and the cache
            // flag is set, so pressing play here takes over from whatever the service held.
            if (audioService != null) {
                // Take control of the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                // Local files and assets play at once; live streams are left alone; remote items
                // need the cache: cached ones play, uncached ones stream or download first
                // depending on playMode.
                if (item.isLocal() || item
                        .isAsset()) {
                    Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    bindIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", currentTrack);
                    bindIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);

                    // The seek position is also saved to the cache as the episode's resume point.
                    int seekTo = getSeekPosition();

                    bindIntent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekTo);

                    if (audioCache != null) {
                        audioCache.setProgress(item.uri,
                                seekTo);
                    }

                    setStatus(CacheState.PLAYING);
                    launchService(bindIntent);
                } else if (item.trackType.isLiveStream()) {
                    // Do nothing
                } else if (item.isRemote()) {
                    // A remote track with the cache unbound cannot be checked for a local copy, so
                    // only a toast is shown.
                    if (audioCache != null) {
                        if(audioCache.isCached(item.uri)) {
                            Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            bindIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", currentTrack);
                            bindIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();

                            bindIntent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekTo);
                            audioCache.setProgress(item.uri, seekTo);

                            // When the service is already on this file, its own streaming flag
                            // picks STREAMING or PLAYING; otherwise PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if(audioService.isStreaming()) {
                                    setStatus(CacheState.STREAMING);
                                } else {
                                    setStatus(CacheState.PLAYING);
                                }
                            } else {
                                setStatus(CacheState.PLAYING);
                            }
                            launchService(bindIntent);
                        } else if (playMode == PlaybackMode.STREAM) {
                            Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            bindIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", currentTrack);
                            bindIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();

                            bindIntent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekTo);
                            audioCache.setProgress(item.uri, seekTo);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isPlayingCachedFile()) {
                                    setStatus(CacheState.PLAYING);
                                } else {
                                    setStatus(CacheState.STREAMING);
                                }
                            } else {
                                setStatus(CacheState.STREAMING);
                            }
                            launchService(bindIntent);
                        } else if (isDownloadable(item.uri)) {
                            // Any mode other than STREAM downloads first and plays when the cache
                            // reports completion with autoplay.
                            String from = item.uri;

                            // Download the file, then play it
                            if (from != null && from.length() > 0) {
                                // The seek position is saved before the download so playback later
                                // resumes from it.
                                if (CachePolicy.isExternalStorageAvailable()) {
                                    audioCache.setProgress(item.uri,
                                            getSeekPosition());
                                    // A false return from download or unavailable external storage
                                    // shows a toast and leaves playback unstarted.
                                    if (!audioCache.download(from, false, true)) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
		
	/**
	 * startService keeps the player running apart from any binding; it is then bound if not yet,
	 * and onServiceConnected syncs the UI. When already bound the UI is synced here.
	 */
	private void launchService(Intent bindIntent) {
        startService(bindIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }
	
	/**
	 * Example: NONE or CANCELLED gives true; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives
	 * false. An unbound cache always gives false.
	 */
	private boolean isDownloadable(String fileUri) {
    	boolean canDownload = false;
		
		// Check the cache service for a pending or finished download
		if (audioCache != null) {
    		CacheState status = audioCache.getState(fileUri);
			if (status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING) {
				canDownload = true;
			}
		}
		
    	return canDownload;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache is unbound.
	 */
	private boolean isDownloadPending(String fileUri) {
    	boolean downloadPending = false;
		
    	// Check the cache service for a pending download
		if (audioCache != null) {
			CacheState status = audioCache.getState(fileUri);
			
    		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
    			downloadPending = true;
    		}
		}
		
    	return downloadPending;
	}

	/**
	 * Pauses only the shown track: the service must hold this playlist and sit on currentTrack.
	 */
	private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlayingThisPlaylist) {
                boolean isCurrentTrackPlaying = audioService.currentTrackIndex == currentTrack;
                if (isCurrentTrackPlaying) {
                    // The cache is marked PAUSED before the PAUSE intent goes out, ahead of the
                    // service's STATE_CHANGED broadcast.
                    if (audioCache != null) {
                        audioCache.setState(getCurrentUri(), CacheState.PAUSED);
                    }

                    Intent bindIntent = new Intent("com.pelvemex.Dobson.audio.action.PAUSE", null,
                            getApplicationContext(), AudioService.class);
                    startService(bindIntent);
                }
            }
        }
    }

	/**
	 * Null or empty never matches, which also keeps getCurrentUri's empty result from matching.
	 */
	private boolean isCurrentFile(String fileName) {
		boolean isCurrentFile = false;

    	if (fileName != null && fileName.length() > 0) {
    		if (fileName.equals(getCurrentUri())) {
    			isCurrentFile = true;
    		}
    	}

    	return isCurrentFile;
    }
	
	/**
	 * True implies audioService is non-null, which the rewind paths rely on before calling it
	 * directly.
	 */
	private boolean isPlaylistActive() {
        boolean state = false;

        if(audioService != null && playlist != null) {
        	state = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return state;
    }

	/**
	 * True whenever the service holds this playlist at currentTrack, paused as well as playing;
	 * callers add isPlaying or isPaused where the state matters.
	 */
	private boolean isCurrentTrackPlaying() {
        boolean state = false;

        if(audioService != null && playlist != null) {
        	state = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == currentTrack);
        }

        return state;
    }

	/**
	 * Zeroes the bar and the time text; the bar's max is left unchanged.
	 */
	private void resetProgress() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

	/**
	 * Polls the service every 1000 ms: the bar and time update only for this track, and the task
	 * reposts itself only while the service is playing, so a pause or stop ends the loop until
	 * syncPlaybackUi starts it again.
	 */
	private final Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Get the current position
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlayingThisPlaylist = false;
					boolean isCurrentTrackPlaying = false;
	
					if (playlist != null) {
						isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					if (isPlayingThisPlaylist) {
						isCurrentTrackPlaying = audioService.currentTrackIndex == currentTrack;
					}
					if (isCurrentTrackPlaying) {
						int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormat.formatMillis(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
	
					// Reposted on the seek bar, so the task runs on the UI thread alongside the
					// bar it updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Rebinds the seek bar to the service: position, max, total time, the drag listener and the
	 * play/pause buttons.
	 */
	private void syncPlaybackUi() {
		// Get the seek bar
		seekBar = findViewById(R.id.seekbar);
		
		// If the SeekBar has been recreated, reset its state
		if (seekBar != null && audioService != null) {
			// The seek bar is always re-fetched, replacing the cached one; nothing more happens
			// until both it and the service exist.
			boolean isPlayingThisPlaylist = false;
			boolean isCurrentTrackPlaying = false;

			if (playlist != null) {
				isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			}
			if (isPlayingThisPlaylist) {
				isCurrentTrackPlaying = audioService.currentTrackIndex == currentTrack;
			}
			
			// Live values when the service is prepared on this track: max and position from the
			// service, total time formatted as milliseconds, and the updater scheduled while
			// playing.
			if (audioService.isPrepared() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTime(TimeFormat.formatMillis(total));
				} else {
					setTotalTime("0:00");
				}
	
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				// Load the most recently cached position, if there is one
				AudioItem item = null;
				// Otherwise the cache's saved position for the shown track is used, or 0 without
				// one; the max set by loadTrack stays.
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				if (audioCache != null && item != null) {
					int progress = audioCache.getProgress(item.uri);

					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
	
			// Attach the position changed listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, but
					// the time text and the saved position always follow, so dragging on a stopped
					// track sets where the next play starts, since startTrack reads the bar.
					if (fromUser && audioService != null) {
						boolean isPlayingThisPlaylist = false;
						boolean isCurrentTrackPlaying = false;
		
						if (playlist != null) {
							isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						}
						if (isPlayingThisPlaylist) {
							isCurrentTrackPlaying = audioService.currentTrackIndex ==
                                    currentTrack;
						}
						if (isCurrentTrackPlaying) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormat.formatMillis(progress));
						
						if (audioCache != null) {
							audioCache.setProgress(getCurrentUri(), progress);
						}
					}
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}
	
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			// The pause button shows only when the service is actually playing this track.
			boolean isPlaying = false;
			if (isCurrentTrackPlaying) {
                isPlaying = audioService.isPlaying();
            }
            updateControlButtons(isPlaying);
        }
	}

    private void stopBlinking() {
		if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            // Leave the time visible, whatever the last tick set
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Needs currentTimeView already looked up, which setCurrentTime does on first use; until then
	 * nothing blinks.
	 */
	private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            // Start a blinking timer
            blinker.start();

            // Make sure the time is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Same visibility rule as onPrepareOptionsMenu, applied between menu preparations.
     */
    private void updateGotoItem() {
        if(gotoTrackItem != null) {
            final boolean initialGotoItemVisible = gotoTrackItem.isVisible();

            final boolean newGotoItemVisible;

            // Hidden when unbound, with no track, when the service holds another playlist, or when
            // its current index is the track shown.
            if(audioService == null || currentTrack == -1 || !isPlaylistActive() ||
                    (playlist != null && playlist.getCurrentIndex() == currentTrack)) {
                newGotoItemVisible = false;
            } else {
                newGotoItemVisible = true;
            }

            // The menu is invalidated only when the visibility actually changes, avoiding needless
            // rebuilds.
            if(initialGotoItemVisible != newGotoItemVisible) {
                gotoTrackItem.setVisible(newGotoItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete visibility rules at once and invalidates the menu
     * only if any item changed.
     */
    private void refreshMenuItems() {
        if(audioCache != null && playlist != null) {
            boolean menuItemsChanged = false;

            // Computed once so all three rules judge the same URI and item.
            final String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean remoteNotCached = false;
            if (item != null) {
                if (item.isRemote() && !audioCache.isCached(uri)) {
                    remoteNotCached = true;
                }
            }

            if (downloadItem != null) {
                final boolean downloadVisible = downloadItem.isVisible();
                final boolean newDownloadVisible;

                // Download -- only for remote items that aren't cached yet
                if (remoteNotCached && isDownloadable(uri)) {
                    newDownloadVisible = true;
                } else {
                    newDownloadVisible = false;
                }

                if (downloadVisible != newDownloadVisible) {
                    downloadItem.setVisible(newDownloadVisible);

                    menuItemsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
                final boolean newCancelDownloadVisible;

                // Cancel Download -- only while downloading
                if (remoteNotCached && audioCache != null && audioCache.getState(uri) ==
                        CacheState.DOWNLOADING) {
                    // Cancel Download shows only while the state is DOWNLOADING, not while QUEUED.
                    newCancelDownloadVisible = true;
                } else {
                    newCancelDownloadVisible = false;
                }

                if (cancelDownloadVisible != newCancelDownloadVisible) {
                    cancelDownloadItem.setVisible(newCancelDownloadVisible);

                    menuItemsChanged = true;
                }
            }

            if (deleteItem != null) {
                final boolean deleteVisible = deleteItem.isVisible();
                final boolean newDeleteVisible;

                if (item != null && item.isRemote() && audioCache.isCached(uri)) {
                    newDeleteVisible = true;
                } else {
                    newDeleteVisible = false;
                }

                if (deleteVisible != newDeleteVisible) {
                    deleteItem.setVisible(newDeleteVisible);

                    menuItemsChanged = true;
                }
            }

            // One invalidation covers all three items.
            if (menuItemsChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without cache or playlist all three items hide, invalidating only if one was
            // visible.
            boolean menuItemsChanged = false;

            if (downloadItem != null) {
                if(downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuItemsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                if(cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuItemsChanged = true;
                }
            }

            if (deleteItem != null) {
                if(deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuItemsChanged = true;
                }
            }

            if(menuItemsChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void restoreProgress(String uri) {
        if(audioCache != null) {
            // Check if we need to restore the last saved location
            int progress = audioCache.getProgress(uri);
            // Progress of 0 or less leaves the bar untouched, so a zeroed bar or a live position
            // is not overwritten.
            if(progress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Free-text status, for messages with no CacheState such as buffering, byte progress or
     * errors.
     */
    private void setStatusMessage(final String statusMessage) {
        if(statusView == null) {
            statusView = findViewById(R.id.status_text);
        }

        if(statusView != null) {
            statusView.setText(statusMessage);
        }
    }

    private void setStatus(final CacheState state) {
        if(statusView == null) {
            statusView = findViewById(R.id.status_text);
        }

        if(statusView != null) {
            // STOPPED and READY clear the text; every other state shows its display text.
            if(state == CacheState.STOPPED || state == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Looked up lazily; startBlinking depends on this lookup having happened.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Looked up lazily, like the other cached text views.
     */
    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
}
