/*
 * Shows a podcast episode list and drives playback and downloads by talking to a bound
 * AudioService, a bound AudioCacheService and the Podcast30813_PlaylistManager service. onCreate
 * builds the playlist from resource arrays or asks the manager to load or expand it, and the
 * manager's broadcasts later replace the shown list. onStart binds both services and registers
 * four broadcast receivers; onStop saves the playlist, cancels the cache sync and undoes the
 * bindings and registrations. When either service connects, a CacheSyncTask reconciles each cache
 * entry's file and play state with the player, and the adapter is redrawn. Track context menus
 * encode the action in the group id and the track index in the item id, and track info moves
 * through a progress dialog (id 3) to an info dialog (id 2).
 */
package com.pelvemex.Dobson;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the transport-button click listener and, through refreshAdapter, as both the row-click
 * and row-menu listener of PodcastListAdapter, so every row action comes back into this activity.
 */
public class Podcast30813 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.TrackClickListener, PodcastListAdapter.TrackMenuListener {

    // Current playlist
    private Playlist playlist;

    // Indicates whether current playlist supports expanding
    private boolean playlistExpandable;

    // Audio playback service
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so it is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    // Cache service
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;

    // Receiver for set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for playlist manager service
    private PlaylistManagerReceiver playlistReceiver;

    // Cache snapshot
    private CacheSnapshot cacheSnapshot;

    // Main list view
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved "listIndex" scroll position in refreshAdapter and to record
     * the first fully visible row in savePreferences.
     */
    protected LinearLayoutManager layoutManager;

    // Seek bar
    private SeekBar seekBar;

    // Current time view
    private TextView timeCurrentView;

    // Track title view
    private TextView trackTitleView;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's description; saved while the dialog shows,
     * restored after recreation and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The info fields are written by setTrackInfo and kept in the saved state, so dialog 2 can be
     * filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is still running; non-null means a request is pending, it is saved
     * under "GettingTrackInfo", and on recreation it makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be on screen; both its OK button and cancelling set it back
     * to false.
     */
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate fills in the default source id, which names the source in share text
     * when a track gives none.
     */
    int sourceId = -1;

    private boolean shareEnabled = true;
    /**
     * Gates the Download and Download-and-play entries of the context menu for remote, uncached
     * tracks.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Remembers a set-as-sound request while permission dialogs are shown; -1 in either field
     * means nothing is pending. The type (1 ringtone, 2 notification, 3 alarm) also serves as the
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while false,
     * selecting those groups does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Last status text given to setStatusText; kept in the saved state and shown again in
     * onCreate.
     */
    private String statusText;

    private int rotation = -1;

    /**
     * Created with the activity on the main thread, so posted runnables run on a later turn of the
     * main loop, after the current callback returns.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner should run although the refresh menu item does not exist
     * yet; onCreateOptionsMenu starts it and the flag survives recreation.
     */
    private boolean refreshProgressPending;

    private boolean shareMenuEnabled = true;

    /**
     * Refresh action item; null until the options menu is built and kept null when the refresh
     * item is removed.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkVisible = false;

    /**
     * Each run flips the current-time view between shown and hidden, so repeated runs make it
     * blink; it does nothing until that view has been looked up.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int seekPosition = -536870913;
    private int duration = -536870913;
    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Bound means the connection callback has arrived; requested means bindService was called.
     * Together they keep bindService from being called twice, and onStop unbinds when either is
     * set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Same two-flag scheme as the audio binding, for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Volatile so a write made on one thread is seen by reads on another; isNewHtml compares
     * live-stream URLs against it, and it is kept in the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * When true, the next service connection or adapter refresh starts track 0; onCreate sets it
     * false.
     */
    private boolean refreshOnConnect;
    private int toolbarSwatch;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists and kept in the saved
     * state.
     */
    private boolean needRefresh;

    // Callbacks for service binding, passed to bindService()

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder to AudioBinder and get AudioService reference
            AudioBinder binder = (AudioBinder) service;
            // The service reference may come back null, which is why the block below tests
            // audioService again before using it.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // With no playlist in the service yet, this list is handed over; with the same
                    // playlist, the service's instance is adopted so the current index and
                    // playback state shown match the player. A different non-empty playlist in the
                    // service is left alone.
                    if (oldPlaylist == null || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    } else if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                    // Runs a cache sync after connecting so rows pick up the playing or paused
                    // state of the current track.
                    startCacheSync();
                    if (refreshOnConnect) {
                        playTrack(0);
                        refreshOnConnect = false;
                    }
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether "go to current
            // track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder to AudioBinder and get AudioCacheService reference
            AudioBinder binder = (AudioBinder) service;
            // Reads the cache index from a fixed file name; the service's LOADED broadcast for
            // that same name triggers another sync and redraw in AudioCacheServiceReceiver.
            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCache.loadCache("Podcast30813_cache.dat");

            // Cache-backed playback is enabled only when the service is playing this same
            // playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads per-row cache state straight from the bound cache service.
                adapter.setCacheSnapshot(audioCache);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The snapshot is cleared here and in the adapter so rows stop reading cache state
            // from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Yields "podcast_event", the lower-cased activity type plus the "_event" suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30813_activity_title);
    }

    /**
     * Builds the "listening to" share text. A titled item gives the title, then artist, album and
     * formatted date in parentheses joined by ", " for whichever are non-empty, then a space and
     * the uri; for example title "Ep 5" with only album "S2" gives "Ep 5 (S2) " plus the uri. An
     * untitled item gives just the uri, and a null item an empty description, all wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String dateStr = item.date;
                boolean hasArtist = (author != null && author.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDateStr = (dateStr != null && dateStr.length() > 0);
                description = title;
                if (hasArtist || hasAlbum || hasDateStr) {
                    description += " (";
                    if (hasArtist) {
                        description += author;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasDateStr) {
                            description += ", " + formatDate(dateStr);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasDateStr) {
                            description += ", " + formatDate(dateStr);
                        }
                    } else if (hasDateStr) {
                        description += formatDate(dateStr);
                    }
                    description += ")";
                }
                // The title is non-empty at this point, so a space always separates the text from
                // the uri.
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The feed date as an abbreviated date in the device locale, or the raw text when DateParser
     * cannot read it.
     */
    private String formatDate(String dateStr) {
        java.util.Date date = DateParser.parse(dateStr);
        return date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : dateStr;
    }

    /**
     * Opens the episode screen for the tapped row and ignores negative positions. The playlist
     * travels through the manager's static slot rather than the intent, and CLEAR_TOP reuses an
     * episode screen already on the stack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast30813_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // Hand the playlist over to the episode activity
            Podcast30813_PlaylistManager.setLoadedPlaylist(playlist);

            IntentLauncher launcher = new IntentLauncher(this, intent);
            // The launch happens through AdHelper, which runs the launcher after an ad step.
            AdHelper.launchAfterAd(this, launcher);
        }
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the track
     * index, and onContextItemSelected switches on that group. Local or cached tracks get play,
     * pause, stop, rewind and delete; remote uncached tracks get download, stream and the playback
     * controls. Share (4) and Track info (6) are added for any valid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            boolean selectedTrackIsPlaying;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCache != null) {
                // A track counts as playable from disk when it is not remote, is local, or its uri
                // is already in the cache; a null item also takes this branch.
                if (item == null || (!item.isRemote() || item.isLocal() || audioCache.isCached(item.uri))) {
                    // The row is "selected and current" only when the service holds this same
                    // playlist and the row is that playlist's current index.
                    selectedTrackIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is the one currently playing;
                    // playback state is read from the playlist, which syncServicePlaylist copies
                    // from the service.
                    if (!selectedTrackIsPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (selectedTrackIsPlaying) {
                        // Pause while playing or preparing, Stop unless stopped, and Rewind only
                        // when the player position is past 0.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // For a track that is not current, Rewind appears when the cache has a
                        // saved resume position greater than 0 for its uri.
                        if (audioCache.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && audioCache.isCached(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadOptionsEnabled) {
                        String itemUrl = item.uri;

                        boolean showDownload = false;

                        if (audioCache != null) {
                            CacheItem.CacheState state = audioCache.getState(itemUrl);
                            // Download is offered only when the entry is not already queued,
                            // downloading, downloaded or playing.
                            showDownload = (state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING);
                        }

                        if (showDownload) {
                            // Download-and-play is also hidden while the track is being streamed.
                            if (audioCache.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String itemUrl = item.uri;

                    boolean showCancelDownload = false;
                    if (audioCache != null) {
                        CacheItem.CacheState state = audioCache.getState(itemUrl);
                        // Cancel is offered only for an entry in the DOWNLOADING state.
                        showCancelDownload = state == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (showCancelDownload) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean showStream = false;
                    if (audioCache != null) {
                        CacheItem.CacheState state = audioCache.getState(itemUrl);
                        // Stream is hidden while the track is already streaming, downloading,
                        // downloaded or playing.
                        showStream =
                                (state != CacheItem.CacheState.STREAMING &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING);
                    }

                    if (showStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    selectedTrackIsPlaying = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    // For remote tracks the pause and stop entries follow the service's isPlaying
                    // and isPaused rather than the playlist's stored state.
                    if (selectedTrackIsPlaying && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (selectedTrackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Reconciles cache entries with the disk and with the player off the main thread, and reports
     * through its Boolean result whether anything changed so onPostExecute redraws only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        // Background thread to synchronize between audio playlist and cache
        // Marks cache entries whose files are missing and updates the play states
        // so the list reflects the currently cached and playing tracks
        @Override
        protected final Object doInBackground(Object[] params) {
            // The list is read once into a local so a playlist replaced by a broadcast during the
            // run does not switch lists halfway through the loop.
            final Playlist playlist = Podcast30813.this.playlist;

            Boolean cacheUpdated = false;

            if (playlist != null && audioCache != null) {

                // When CachePolicy.isEnabled() is false every complete entry is marked incomplete;
                // when true only entries whose file no longer exists on disk are.
                boolean keepStaleEntries = CachePolicy.isEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = (serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    String itemUrl = "";

                    int trackCount = playlist.size();
                    // The loop checks isCancelled on every track, so cancelling the task in onStop
                    // ends it early.
                    for (int n = 0; n < trackCount && !isCancelled(); n++) {

                        AudioItem item = playlist.getItem(n);

                        if (item != null) {

                            boolean currentlyPlaying = false;

                            itemUrl = item.uri;

                            if (item.isSameItem(currentItem)) {
                                currentlyPlaying = true;
                            }

                            // First check that the URL has an entry in the cache
                            if (audioCache.contains(itemUrl)) {

                                CacheItem cacheItem = audioCache.get(itemUrl);

                                // Check that the cache entry has a file, and check that file is on disk

                                if (cacheItem.complete) {
                                    if (!keepStaleEntries || !isItemCached(itemUrl)) {
                                        audioCache.setComplete(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries for remote non-live tracks
                                // are started with autoplay off, the same call the plain Download
                                // entry makes.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCache.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceHasPlaylist || !currentlyPlaying) {
                                        audioCache.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current track's entry is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it as is.
                            if (serviceHasPlaylist && currentlyPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCache.setState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setState(itemUrl, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a bound audio service only the file-completeness check runs.
                    int trackCount = playlist.size();
                    for (int n = 0; n < trackCount && !isCancelled(); n++) {

                        AudioItem item = playlist.getItem(n);

                        if (item != null) {

                            String itemUrl = item.uri;

                            // First check that the URL has an entry in the cache
                            if (audioCache.contains(itemUrl)) {

                                CacheItem cacheItem = audioCache.get(itemUrl);

                                // Check that the cache entry has a file, and check that file is on disk

                                if (cacheItem.complete) {
                                    if (!keepStaleEntries || !isItemCached(itemUrl)) {
                                        audioCache.setComplete(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean cacheUpdated = (Boolean) result;
            // Skips the redraw when the task was cancelled, nothing changed, or the list view is
            // gone.
            if (!isCancelled() && cacheUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if it is not running, and passes
     * player type 2; the two flags make repeated calls do nothing until onStop resets them.
     */
    private void bindAudioService() {
        // Bind to LocalService
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.pelvemex.Dobson.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the cache gives for that url.
     */
    private boolean isItemCached(String itemUrl) {
        boolean isCached = false;
        if (audioCache != null && itemUrl != null && itemUrl.length() > 0) {
            File file = new File(audioCache.getPath(itemUrl));
            if (file.exists()) {
                isCached = true;
            }
        }
        return isCached;
    }

    /**
     * Each call starts a new task and stores it, and onStop cancels the one stored last.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Makes the row current, then, if the row has an item and the service is bound, hands this
     * playlist to the service and starts playback through its play action. A cached progress of 0
     * or more is sent as SEEK_TO so the track resumes where it stopped.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        boolean isValidTrack = false;

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            isValidTrack = true;
        }

        if (audioService != null) {
            if (isValidTrack) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                String action = audioService.getPlayAction();
                Intent internalIntent = new Intent(action, null, this, audioService.getClass());
                internalIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
                if (audioCache != null) {
                    int position = audioCache.getProgress(item.uri);
                    if (position >= 0) {
                        internalIntent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", position);
                    }
                }
                startService(internalIntent);
                // Clearing the cached title view makes the next setStatusText look the view up
                // again.
                trackTitleView = null;
                // Binds again when the connection has not been made yet, reusing the play intent.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(internalIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the list and controls, and ignores every broadcast unless the
     * service is playing this same playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlaylistActive()) {

                if ("com.pelvemex.Dobson.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.pelvemex.Dobson.extra.STATE");
                    intent.getIntExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 0);
                    // The rows' labels follow the player through the cache entries.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvemex.Dobson.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is looked up lazily because onStop clears the cached reference.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelvemex.Dobson.extra.SEEK_POSITION", 0);
                        // The maximum comes from the service duration each time, so the bar scales
                        // to whatever track is current; the position comes from the broadcast
                        // extra and defaults to 0.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.formatMillis(position));
                    }
                } else if ("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    setStatusText(audioService.getNowPlayingText());

                } else if ("com.pelvemex.Dobson.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pelvemex.Dobson.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts: status changes redraw the list, finished downloads may
     * start playback, and deletions and errors become toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    int trackIndex = -1;
                    if (playlist != null) {
                        // A uri not in this playlist gives -1, and the broadcast is then ignored.
                        trackIndex = playlist.indexOfUri(fromUri);
                    }

                    if (trackIndex != -1) {

                        // See if we should autoplay the downloaded track
                        boolean autoplay = intent.getBooleanExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);

                        // With autoplay requested, the playlist is handed to the service and a
                        // PLAY intent is sent; bindAudioService then makes sure this activity gets
                        // the connection callback.
                        if (autoplay) {

                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }

                            Intent internalIntent = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null, Podcast30813.this, AudioService.class);
                            internalIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
                            internalIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
                            startService(internalIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only when the deleted file belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast30813.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.Dobson.extra.FILENAME");
                // Only the LOADED broadcast for this activity's own cache file triggers a sync.
                if (filename != null && filename.equals("Podcast30813_cache.dat")) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.pelvemex.Dobson.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30813.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the list that was showing; a service with no playlist also counts.
                boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = currentPlayMode();
                Playlist newPlaylist = Podcast30813_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The new list gets repeat OFF and the current play mode before being synced
                    // with the service, shown and saved to the playlist file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist); // If we're currently playing
                    refreshAdapter();
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = currentPlayMode();
                Playlist newPlaylist = Podcast30813_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist); // If we're currently playing
                    // No save here, since expandPlaylist already asks the manager to save after
                    // expanding.
                    refreshAdapter();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pelvemex.Dobson.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a LoadStatus
                    // name.
                    LoadStatus status = LoadStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.Dobson.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pelvemex.Dobson.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Hands the new list to the service while keeping its current track. If the service's list
     * does not match but is the same playlist, the current index is recomputed: the service's
     * index is kept when its item is the service's current item, otherwise that item is found in
     * the new list by identity and then by uri. A different playlist in the service returns
     * without changes.
     */
    private void syncServicePlaylist(Playlist currentPlaylist) {
        if (audioService != null) {
            if (currentPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.ensureLoaded();
                    if (!serviceList.matches(playlist)) {
                        if (!serviceList.isSamePlaylist(currentPlaylist)) {
                            return;
                        }
                        int trackIndex = serviceList.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = currentPlaylist.indexOf(item);
                                if (trackIndex == -1) {
                                    trackIndex = currentPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (currentPlaylist.isValidIndex(trackIndex)) {
                            currentPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The playback state is copied so context menus that read
                    // playlist.playbackState reflect the player.
                    currentPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    // Sets the selected track as ringtone (1), notification sound (2) or alarm sound (3),
    // asking for the storage permission first if needed
    private void saveAs(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean requestPermission = true;
            // When the system says a rationale should be shown, the permission is requested only
            // after the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermission = false;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast30813.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            } case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            } default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            }

            if (requestPermission) {
                ActivityCompat.requestPermissions(Podcast30813.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending
            // request is cleared.
            switch (type) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                } case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                } case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                } default: {
                    break;
                }
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no separate write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Checks external storage, the playlist, the index and the track type in turn, showing a toast
     * for the first one that fails; otherwise it starts SetRingtoneService with the item, the
     * playlist's audio folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {

                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    } else {

                        // Only allow ringtone selection on a phone... notification and alarm sound don't matter
                        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                        // A missing TelephonyManager counts as having a phone; only a device that
                        // reports PHONE_TYPE_NONE is treated as phoneless.
                        boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // On a device without phone service only the ringtone type is refused;
                        // notification and alarm sounds still go ahead.
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.pelvemex.Dobson.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvemex.Dobson.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.pelvemex.Dobson.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other value.
     */
    private String soundTypeName(int ringtoneType) {

        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            } case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            } case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            } default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * The view is looked up on first use and cached afterwards.
     */
    private void showCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * False when either side is missing, so callers fall back to acting on the local playlist.
     */
    private boolean isServicePlaylistActive() {
        boolean isServicePlaylistActive = false;
        if (audioService != null && playlist != null) {
            isServicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isServicePlaylistActive;
    }

    private void setStatusText(String messageText) {

        // Stored before the view lookup, so the text survives in the saved state even when the
        // view is not found.
        statusText = messageText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(messageText);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request 50 comes from requestWriteSettings; once writing settings is allowed the
            // saved request is run again, which may still stop to ask for storage permission.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        saveAs(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        // Set up the class list for parent navigation
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by sending intents to
     * the bound service; with no service these buttons do nothing except prev and next.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            switch (v.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        String action = audioService.getPlayAction();
                        Intent internalIntent = new Intent(action, null, this, audioService.getClass());
                        // Starts from the playlist's current index, or 0 when there is no
                        // playlist.
                        internalIntent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        internalIntent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
                        startService(internalIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.prev: {
                    // Previous and next go through the service when it plays this list; otherwise
                    // only the local current index moves and the list is redrawn.
                    if (isServicePlaylistActive()) {
                        String action = audioService.getPreviousAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isServicePlaylistActive()) {
                        String action = audioService.getSkipAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    String message = null;
                    Playlist.PlayMode currentPlayMode = currentPlayMode();
                    if (currentPlayMode == Playlist.PlayMode.SEQUENTIAL) {
                        currentPlayMode = Playlist.PlayMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        currentPlayMode = Playlist.PlayMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String message = null;
                    // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // announcing each new mode.
                    switch (currentRepeatMode) {
                        case OFF: {
                            currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        } case ONE_TRACK: {
                            currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        } case ALL_TRACKS: {
                            currentRepeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                        }
                    }
                    setRepeatMode(currentRepeatMode, message);
                    break;
                }
            }
        }
    }

    /**
     * One Toast reused for repeat-mode messages, so quick taps replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE";
     * commit writes synchronously. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.pelvemex.Dobson.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * When the menu is not built yet, the request is only recorded in refreshProgressPending.
     * onCreateOptionsMenu starts the spinner once the refresh item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu rebuild does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    private Playlist.PlayMode currentPlayMode() {
        Playlist.PlayMode currentPlayMode = Playlist.PlayMode.SEQUENTIAL;
        if (currentPlayMode == null) {
            if (playlist != null) {
                currentPlayMode = playlist.playMode;
            } else if (audioService != null) {
                currentPlayMode = audioService.getPlayMode();
            }
            else {
                currentPlayMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return currentPlayMode;
    }

    /**
     * Dispatches on the group id set by onCreateTrackContextMenu, with the item id as the track
     * index. An id of -1 or an unknown group goes to the superclass; every known group reports the
     * item as handled even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        Intent shareIntent = null;
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 19: { // Delete from cache
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(id);
                        if (theItem != null) {
                            // Without a bound cache the delete is sent to AudioCacheService as a
                            // DELETE intent instead.
                            if (audioCache != null) {
                                audioCache.deleteItem(theItem.uri);
                            } else {
                                Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", theItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        // Rewinding the current track seeks the player to 0 and clears its saved
                        // progress; another track only has its saved progress cleared, and with no
                        // cache bound nothing changes.
                        boolean selectedTrackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (selectedTrackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(id), 0);
                            }
                            rewound = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(id), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        // Stop and pause act only when the selected row is the service's current
                        // track.
                        boolean selectedTrackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (selectedTrackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            String action = audioService.getStopAction();
                            startService(new Intent(action, null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        boolean selectedTrackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (selectedTrackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            String action = audioService.getPauseAction();
                            startService(new Intent(action, null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Play and Stream both go through playTrack, which resumes from the cached
                // position.
                case 15: { // Play
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 14: { // Stream
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 13: { // Cancel download
                    if (playlist != null && audioCache != null) {
                        AudioItem theItem = playlist.getItem(id);
                        if (theItem != null) {
                            audioCache.cancelDownload(theItem.uri);
                        }
                    }
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(id);
                        if (theItem != null && theItem.isRemote() && !theItem.trackType.isLiveStream()) {
                            // Without a bound cache the download goes to AudioCacheService as a
                            // DOWNLOAD intent; the third argument of download and the AUTOPLAY
                            // extra both carry the autoplay choice.
                            if (audioCache != null) {
                                audioCache.download(theItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(id);
                        if (theItem != null && theItem.isRemote() && !theItem.trackType.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(theItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 6: { // Show file info popup
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(id);
                        if (theItem != null) {
                            theItem.trackType.isLiveStream();
                            // The item is stored and the progress dialog is shown; onPrepareDialog
                            // for id 3 starts the lookup.
                            trackInfoItem = theItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem theItem = playlist.getItem(id);
                            if (theItem != null) {

                                // Text comes from describeTrack, with the source name used instead
                                // when the text is empty.
                                String sharedText = describeTrack(theItem);

                                if (sharedText.length() == 0) {
                                    String sourceName = ActivityResources.getSourceName(this, sourceId);
                                    sharedText = getString(R.string.listening_to, sourceName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Groups 3, 2 and 1 set alarm, notification and ringtone sounds; the
                // write-settings permission is asked for first when missing.
                case 3: { // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveAs(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                }
                case 2: { // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveAs(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                }
                case 1: { // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveAs(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            // Opens the episode screen for the current track only when the service is playing this
            // same playlist and a current index exists; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (serviceHasPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast30813_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast30813_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);

                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayMode playMode = Playlist.PlayMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayMode playMode = Playlist.PlayMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the list position before expanding, so refreshAdapter can scroll back to it
            // when the new list arrives.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String sharedText = "";
                // While the service is active the text is the now-playing text, except the
                // no_track placeholder string, followed by the current item's uri; otherwise the
                // playlist's current track is described, and the source name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        sharedText += getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    String sourceName = ActivityResources.getSourceName(this, sourceId);
                    sharedText = getString(R.string.listening_to, sourceName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show: each of the artist, album, year, Shoutcast and
        // description sections has its heading, divider and text shown when the value is non-empty
        // and hidden with GONE otherwise. A missing title shows the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs on a later turn of the main
                                // loop, after the description text has been set, restoring the
                                // saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoLoader.TrackInfoListener listener = new Podcast30813LoadListener(this, item);
                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, Track.empty());
                    }
                } else {
                    // Not a stream
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Podcast30813InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                        trackInfoTask = assetLoader;
                        try {
                            String filename = item.uri;
                            String audioFolder = playlist.audioFolder;
                            // Assets sit under the playlist's audio folder when one is set: folder
                            // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetLoader.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // On a missing asset the request is dropped and the info dialog opens
                            // with the item's own title and description. The swap is posted rather
                            // than done inside the prepare callback.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast30813InfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlTrackInfoLoader urlLoader = new UrlTrackInfoLoader(listener);
                        trackInfoTask = urlLoader;
                        urlLoader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, the progress dialog is closed on the next loop turn and a toast
                // says the info is unavailable.
                if (handler != null) {
                    handler.post(new Podcast30813ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Drops the pending lookup, so cancelling or saving the state finds no request left.
     */
    void clearTrackFields() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String rawUrl) {
        boolean isNewHtml = false;
        if (rawUrl != null && !rawUrl.equals(lastBadHtml)) {
            isNewHtml = true;
        }
        return isNewHtml;
    }

    /**
     * Clears the pending lookup at once, then on a later turn of the main loop closes the progress
     * dialog, fills the info fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With Shoutcast data, the title is the item title, two line breaks and the song title (or
     * just the item title if the song title is empty), and the status block lists online state,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are always blank here, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, Track shoutcastTrack) {
        // Track.empty() is compared by reference, so only that exact instance counts as no data.
        if (shoutcastTrack != null && shoutcastTrack != Track.empty()) {
            String nl = System.getProperty("line.separator");
            if (shoutcastTrack.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + shoutcastTrack.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String serverState = (shoutcastTrack.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            int currentListeners = shoutcastTrack.currentListeners;
            int uniqueListeners = shoutcastTrack.uniqueListeners;
            int peakListeners = shoutcastTrack.peakListeners;
            int maxListeners = shoutcastTrack.maxListeners;
            int bitrate = shoutcastTrack.bitrate;

            serverState += nl;
            serverState += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + nl;
            serverState += getString(R.string.metadata_peak_listeners, peakListeners) + nl;
            serverState += getString(R.string.metadata_max_listeners, maxListeners) + nl;
            serverState += getString(R.string.metadata_bitrate, bitrate);

            trackInfoShoutcast = serverState;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs are built here once per id and reused until removeDialog; onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog fileInfoDialog = new ProgressDialog(this);
                dialog = fileInfoDialog;
                fileInfoDialog.setMessage(getString(R.string.getting_track_info));
                fileInfoDialog.setIndeterminate(true);
                fileInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // "Go to current track" is visible only when the service holds this same playlist and it
        // has a current index.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(serviceHasPlaylist && trackIndex != -1);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that need refreshing; a spinner requested
        // before the menu existed is started here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Creates the adapter the first time, passing this activity as all three listeners, and
     * afterwards only swaps in the new playlist and the cache. It then scrolls to the "listIndex"
     * saved by savePreferences.
     */
    private void refreshAdapter() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast30813);
                recyclerView.setAdapter(adapter);
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        adapter.setCacheSnapshot(audioCache);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start-on-connect plays track 0 only when the service is stopped, or paused
            // on another playlist; the flag is cleared either way.
            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this list's cache key, sort, play and
     * repeat modes and episode activity, then asks it to expand from the resource arrays and save
     * the result; the reply is PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30813_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.cacheKey = "Podcast30813/podcast_playlist_762730_483435_30813";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.playMode = currentPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.pelvemex.Dobson.Podcast30813_Episode";
        Podcast30813_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30813_track_files);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30813_track_titles);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30813_track_descriptions);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30813_track_types);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME", "Podcast30813_playlist.json");
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.SAVE", null, this, Podcast30813_PlaylistManager.class);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME", "Podcast30813_playlist.json");
        Podcast30813_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.LOAD", null, this, Podcast30813_PlaylistManager.class);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME", "Podcast30813_playlist.json");
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // No fully visible row (for example while the list is empty) is stored as row 0.
            int firstCompleteVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No position means no row is fully visible, for example while the list is empty.
            if (firstCompleteVisibleIndex == RecyclerView.NO_POSITION) {
                firstCompleteVisibleIndex = 0; // Make sure we always have a valid value
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteVisibleIndex);
                    if (playlist != null) {
                        // Writes the list position plus the playlist's playback state and current
                        // index; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Explains the request, then on "yes" opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles; "no" or cancel clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeIntent.setData(Uri.parse("package:com.pelvemex.Dobson"));
                        startActivityForResult(writeIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast30813.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The list view and layout manager are set up before anything can call refreshAdapter. Saved
     * state restores the info dialog fields, status text and refresh flags. When the manager is
     * idle, an expandable playlist is loaded from the saved file and a fixed one is built from
     * resource arrays; while it is busy, its current list is shown until its broadcast replaces
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30813_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = ActivityResources.getDefaultSourceId(this);
        }

        boolean initialLoad = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                initialLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnConnect = false;

        if (!Podcast30813_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30813_track_types, R.array.Podcast30813_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A pending info lookup or open info dialog loads with a maximum age of 0;
                // otherwise one day is allowed.
                loadPlaylist(showingTrackInfo || initialLoad ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.cacheKey = "Podcast30813/podcast_playlist_762730_483435_30813";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Podcast30813_track_files, R.array.Podcast30813_track_titles, R.array.Podcast30813_track_descriptions, R.array.Podcast30813_track_types);
                trackBuilder.sortMode = Playlist.SortMode.MANUAL;
                trackBuilder.playMode = currentPlayMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.pelvemex.Dobson.Podcast30813_Episode";
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags were already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30813_track_types, R.array.Podcast30813_track_files);
                needRefresh = playlistExpandable;
            }
            // The manager's list is shown until its reply replaces it.
            playlist = Podcast30813_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) refreshAdapter();
            if (Podcast30813_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the four receivers; each step is skipped when already
     * done, so a repeated onStart makes no duplicate bindings or registrations.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.pelvemex.Dobson.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ERROR");
            // The default category is added to each filter, so broadcasts are matched on that
            // category as well as their action.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvemex.Dobson.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvemex.Dobson.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvemex.Dobson.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart. The playlist is saved first unless the manager is already saving or
     * expanding it, the sync task is cancelled, and the adapter drops the cache before the cache
     * service is unbound.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (Podcast30813_PlaylistManager.isSavingOrExpanding(this)) {
                // Already being saved or expanded
            } else {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saving on every pause keeps the list position and the current track stored even if the
        // process is killed afterwards.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Keys here must match the ones read back in onCreate; "GettingTrackInfo" is written only
     * while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists the manager's last status decides what happens on return: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onAppRestart();
            LoadStatus status = Podcast30813_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A running lookup is cancelled so it cannot report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Request codes 1, 2 and 3 match the sound types set in saveAs; on a grant the pending track
     * is set as that sound. The pending request is cleared afterwards in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            } default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
