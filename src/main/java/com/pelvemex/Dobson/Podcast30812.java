/*
 * Shows a podcast episode list and drives playback, downloads, sharing, ringtone setting and
 * track-info lookups for it. The list's Playlist comes either from Podcast30812_PlaylistManager,
 * through LOAD, EXPAND and SAVE intents whose results arrive as broadcasts in
 * PlaylistManagerReceiver, or is built straight from resource arrays when it cannot be expanded.
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop undoes
 * all of this in reverse. CacheSyncTask runs after each bind, cache load and player state change,
 * and brings each cache entry in line with what the player is doing. Context menu items carry an
 * action in their group id and the track index in their item id. Ringtone requests wait in
 * pendingType and pendingTrackIndex while permission prompts are open.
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
import android.content.pm.ActivityInfo;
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
import java.util.Date;

/**
 * Podcast episode list with playback, download and track info support.
 */
public class Podcast30812 extends AndromoActivity
    implements View.OnClickListener,
        PodcastListAdapter.TrackClickListener,
        PodcastListAdapter.TrackMenuListener {


    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it, onCreate restores it, and onPrepareDialog applies it after layout; showTrackInfo resets
     * it to 0 so each new lookup starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Orientation that the OK and cancel handlers of dialog 2 restore. It starts as UNSPECIFIED,
     * so unless saveOrientation has run, dismissing the dialog requests an unspecified
     * orientation.
     */
    int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Text for the title section of dialog 2. showTrackInfo sets it and it is saved across
     * recreation. An empty or null value shows the track_has_no_title string instead.
     */
    String trackInfoTitle;
    /**
     * Album, artist and year sections of dialog 2. showTrackInfo sets all three to "", and an
     * empty value hides the section's heading, divider line and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line server status text that showTrackInfo builds from a Track's status and listener
     * counts. It is empty when the lookup returned no track, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up. Context group 6 sets it before showDialog(3);
     * showTrackInfo, cancelling dialog 3, a failed asset open and onDestroy clear it. It is saved
     * as "GettingTrackInfo" so a recreated activity reopens the lookup.
     */
    AudioItem pendingAudioItem;
    /**
     * Loader started by onPrepareDialog(3). It is cancelled when dialog 3 is cancelled or the
     * activity is destroyed, and showTrackInfo sets it back to null when results arrive.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Uri compared by isNewHtml. A live stream whose uri equals this value skips the network
     * loader and shows an empty Track. It is volatile because it may be read from other threads,
     * and is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Layout inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position. It is null until dialog 2 has been created.
     */
    private View trackInfoView;
    /**
     * Most recently started cache sync. Each start overwrites this field without cancelling the
     * earlier task, so onStop can cancel only the newest one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist shown in the list and handed to the audio service. Manager broadcasts replace it,
     * and it is published to the detail screen through
     * Podcast30812_PlaylistManager.setCurrentPlaylist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheItems;
    /**
     * Default play mode read from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playbackSource = PlaybackMode.STREAM;
    /**
     * Found lazily on the first POSITION_CHANGED broadcast. onStop sets it to null so the next
     * broadcast looks it up in the current layout again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * One toast reused by setRepeatMode, so quick taps on the repeat control update a single
     * toast's text instead of stacking several toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Service obtained from the binder's serviceRef in onServiceConnected. It stays null until
     * then, and onDestroy sets it back to null, so almost every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while registered. onStart registers only the null ones,
     * and onStop unregisters them and sets them to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static helper shared by all instances. isParentReachable uses it to decide whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * cacheBound becomes true on connect and false on disconnect. cacheBinding is set when
     * bindService is called and is cleared only in onStop. onStop unbinds when either flag is
     * true.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * True while dialog 2 shows track info. Its OK and cancel handlers clear it. It is saved so a
     * recreated activity reopens the dialog and forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads or builds the list, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing as soon as the service binds or refreshList finds the
     * player idle. Either place resets the flag after it fires.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Source id used for the share fallback text. It stays -1 until onCreate asks
     * ActivityResources for the default.
     */
    int sourceId = -1;
    /**
     * -1 means no ringtone request is pending. The type is the sound type 1 to 3 and also the
     * permission request code.
     */
    private int pendingType = -1;
    /**
     * Track index for the pending ringtone request. It is set and cleared together with
     * pendingType, and -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives.
     * startAudioService binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * These flags gate context groups 1 to 3. While a flag is false, the matching selection is
     * consumed and nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Static gate for the download and download-and-play context entries.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * shareEnabled controls the share entry in the context menu. shareVisible controls whether the
     * toolbar share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    // Timer to blink views, used to make time marker blink
    private boolean textBlinkOn = false;
    /**
     * Created in onCreate with a runnable that flips the time marker between visible and invisible
     * on each run.
     */
    private BlinkHelper textBlinker;
    /**
     * Darker toolbar colour reported by onToolbarSwatchReady. A reported value of -1 leaves it
     * unchanged.
     */
    private int toolbarSwatch;

    /**
     * Set in onCreate. Many methods and receivers call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the options menu is created and while the menu has no
     * refresh action. showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;


    /**
     * Last text passed to setStatusText. It is saved and restored so the title view shows the same
     * text after recreation.
     */
    private String statusText;
    /**
     * Looked up lazily. playTrack and onStop set it to null so the next setStatusText finds the
     * view again.
     */
    private TextView trackTitleView;
    /**
     * Handler bound to the thread that constructs the activity. Track-info callbacks post their
     * dialog work through it so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate. It stays -1 when no default display is available.
     */
    private int rotation = -1;


    /**
     * Updates the seek bar and time marker once a second while playing.
     */
    private Runnable seekUpdater = new Runnable() {
        // Reads the service position and mirrors it on the seek bar and time marker. It then
        // reposts itself through the seek bar after 1000 ms only while the service is playing, so
        // the loop ends by itself on pause or stop.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none. The marker then shows "0:00"
                    // instead of a formatted -1.
                    if (pos == -1) {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.formatMillis(pos));
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service behind a reference. If get() returns null, audioService
            // stays null and the playlist block is skipped, although audioBound is still set.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                // Compares the service's playlist with ours to decide who owns it. If the service
                // holds a non-empty copy of the same playlist, we adopt the service's object so
                // index and state are shared. A different non-empty playlist is left untouched. A
                // null or empty one is replaced with ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Now that the player is known, a new cache sync runs so row labels match it. Any
                // earlier task in the field is overwritten without being cancelled.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // A refresh that asked for autoplay before the service was bound is carried out
                // once, then cleared.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the options menu because the visibility of goto_current_track depends on
            // audioService.
            supportInvalidateOptionsMenu();
        }
        // Only the bound flag is cleared here. audioService keeps its last reference, so null
        // checks elsewhere still pass after an unexpected disconnect.
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;
            // Loads this screen's own cache file. The service later broadcasts LOADED with this
            // filename, and the cache receiver answers with another sync.
            audioCacheService.loadCache("Podcast30812_cache.dat");
            // Turns on cache use only when the service is already playing this same playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            // Gives the adapter the service as its cache snapshot so each row can show its
            // download state.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSnapshot(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }
        // On disconnect the adapter's snapshot is dropped so rows stop reading from a service that
        // is gone.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheItems = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSnapshot(null);
        }
    };


    /**
     * Get the text that describes what's now playing as a string.
     * <p>
     * Shows the title with artist, album and date where available,
     * followed by the URL. Without a title, shows the URL alone.
     *
     * @param item AudioItem holding info for now playing
     * @return String describing now playing, useful for sharing and showing to user
     */
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (artist, album, date) uri" with only the parts that exist. For example,
        // title "T", artist "A", no album and a parseable date give "T (A, <short date>) uri".
        // Title "T" with album "B" only gives "T (B) uri". Without a title the uri alone is used.
        String desc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // A date the parser cannot read is left out.
                Date msgDate = (date != null && date.length() > 0) ? DateParser.parse(date) : null;
                boolean hasDate = (msgDate != null);
                desc = title;
                // The parentheses are added only when at least one of artist, album or date is
                // present. Title "T" alone gives "T uri".
                if (hasArtist || hasAlbum || hasDate) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) desc += ", " + album;
                        if (hasDate) {
                            // Reformat date string
                            desc += ", " + DateUtils.formatDateTime(this, msgDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);

                        }
                    }
                    else if (hasAlbum) {
                        desc += album;
                        if (hasDate) {
                            // Reformat date string
                            desc += ", " + DateUtils.formatDateTime(this, msgDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        // Reformat date string
                        desc += DateUtils.formatDateTime(this, msgDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    desc += ")";
                }
                // desc already holds the non-empty title here, so a space always separates it from
                // the uri.
                if (desc.length() > 0) desc += " ";
                desc += item.uri;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Whatever desc holds, even "", is passed as the argument of the listening_to string
        // resource.
        return getString(R.string.listening_to, desc);
    }


    /**
     * Set specified file as a ringtone, asking for storage permission first if needed.
     * @param type 1 ringtone, 2 notification sound, 3 alarm sound
     * @param itemIndex the index of the AudioItem
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        // The request is stored first because the user's answer arrives later, in the dialog
        // callbacks, in onRequestPermissionsResult or in onActivityResult.
        pendingType = type;
        pendingTrackIndex = itemIndex;
        String requiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permission = ContextCompat.checkSelfPermission(this, requiredPermission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, our own yes/no dialog comes first.
            // Yes leads to the system prompt, while No, any other button or the back key clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission)) {
                // Explain to user why we need to write the permission.
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes: Let system ask for permission
                                        String[] permissions = new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // The request code is the pending type 1 to 3, so
                                        // onRequestPermissionsResult can tell which kind of sound
                                        // was asked for.
                                        ActivityCompat.requestPermissions(Podcast30812.this,
                                                permissions,
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No: if the user said no, cancel and don't ask again
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            }
            else {
                // Ask for permission
                String[] permissions = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Without a rationale the system prompt appears at once, again using the type as
                // request code.
                ActivityCompat.requestPermissions(Podcast30812.this,
                        permissions,
                        type);
            }
        }
        else {
            // With storage permission already granted, the request runs now. Codes 1, 2 and 3 map
            // to ringtone, notification and alarm. Any other type does nothing, but the pending
            // state is still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the manager service to load the stored JSON playlist and accept it only if it is
     * younger than maxAgeMillis. DateUtils.DAY_IN_MILLIS is 86,400,000 ms, and 0 accepts no stored
     * copy. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.LOAD", null,
                this, Podcast30812_PlaylistManager.class);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME", "Podcast30812_playlist.json");
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Records the requested orientation so the OK and cancel handlers of dialog 2 can put it back.
     */
    void saveOrientation() {
        savedOrientation = getRequestedOrientation();
    }


    /**
     * Pins the screen to its current orientation by ignoring the sensor until savedOrientation is
     * restored.
     */
    void setOrientationNoSensor() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }


    /**
     * Called when a background task completes a track info query.
     */
    void showTrackInfo(final AudioItem theItem, final Track track) {
        // The pending lookup is cleared before posting, so a save that happens in between no
        // longer records it as in progress. The UI work is posted to the handler because this
        // method is a callback from the lookup.
        pendingTrackTask = null;
        pendingAudioItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the managed progress dialog entirely, so it is neither shown again nor
                // restored after recreation.
                removeDialog(3);
                // A null result and the shared empty Track are treated alike: only the item's
                // title is shown, with no status text.
                if (track == null || track == Track.empty()) {
                    trackInfoTitle = theItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newLine = System.getProperty("line.separator");
                    // A found song title goes under the item title after a blank line. Item "Show"
                    // and song "Tune" give "Show", an empty line, then "Tune".
                    if (track.getSongTitle().length() > 0) {
                        trackInfoTitle = theItem.title + newLine + newLine + track.getSongTitle();
                    }
                    else {
                        trackInfoTitle = theItem.title;
                    }
                    String desc = "";
                    // Any non-zero serverStatus counts as online. Each further figure goes on its
                    // own line, formatted by a string resource.
                    desc += track.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    desc += newLine + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                    desc += newLine + getString(R.string.metadata_peak_listeners, track.peakListeners);
                    desc += newLine + getString(R.string.metadata_max_listeners, track.maxListeners);
                    desc += newLine + getString(R.string.metadata_bitrate, track.bitrate);
                    trackInfoShoutcast = desc;
                }
                // These sections are cleared on every lookup so values from an earlier item cannot
                // show for this one.
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoDescription = theItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showDialog(2) runs onPrepareDialog, which fills the dialog from the fields set
                // just above.
                showDialog(2);
                isNewHtml(theItem.uri);
            }
        });
    }


    /**
     * Applies the mode to the service and the playlist, stores it, then shows the confirmation.
     * The options menu passes null, which stores the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // Repeat mode goes into the SoundBoardActivity preferences file under REPEAT_MODE as the
        // enum name.
        SharedPreferences prefs = getSharedPreferences("com.pelvemex.Dobson.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            if (confirmation != null && confirmation.length() > 0) {
                // The toast is created once with empty text and reused, so its text is replaced on
                // each call.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(confirmation);
                    toast.show();
                }
            }
        }
    }


    /**
     * Show a permission dialog, with builtin back key and event handling.
     *
     * @param message a message to show to user
     * @param onClickListener user choice callback
     * @param onCancelListener back key callback
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The back key goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    /**
     * Returns true for any non-null uri that differs from lastBadHtml. While lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String nextUrl) {
        return nextUrl != null && !nextUrl.equals(lastBadHtml);
    }


    /**
     * Stores the request, then offers the system write-settings screen for this package. Its
     * result returns to onActivityResult under request code 50, where the permission is checked
     * again.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingType = type;
        pendingTrackIndex = pos;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelvemex.Dobson"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No: if the user said no, cancel and don't ask again
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Hand the playlist to the audio service, carrying over the service's
     * current track and playback state.
     */
    private void adoptServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, keeping the service's current track and playback
        // state. Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureLoaded runs before any playlist comparison.
                Playlist.ensureLoaded();
                // When the service's playlist does not match ours, it is compared with the new
                // one. A different playlist means the service is playing something else, so we
                // return without taking it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the new playlist,
                    // first as an item and then by uri. For example, an episode moved from index 3
                    // to 5 by a refresh is found at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied whenever the service had a playlist, even when the
                // index was not carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the playlists match. The service then
            // takes the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    /**
     * Check whether the cached file for a URL exists on disk.
     */
    private boolean isCacheFilePresent(String url) {
        // The checks are ordered so getPath is called only with a service present and a non-empty
        // url.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }


    /**
     * Set text shown in the trackTitleView.
     *
     * @param text text set in status view
     */
    private void setStatusText(String text) {
        // The text is stored before the view lookup, so it survives and is saved even while the
        // view is not found.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
    * Play a specific track.
    *
    * @param trackIndex idx of the song to play
    */
    private void playTrack(int trackIndex) {
        // The playlist index moves first, but the item comes from the adapter. A missing adapter
        // or item, or a null audioService, leaves the index moved and starts nothing.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem theItem = null;
        if (adapter != null) {
            theItem = adapter.getItem(trackIndex);
        }

        if (theItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                // The play intent goes to the service's own class and action, with the track
                // index. It is used both to start and, if needed, to rebind.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast30812.this, audioService.getClass());
                intent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // If this item has a stored playback position, play back from there
                    int seekPosition = audioCacheService.getProgress(theItem.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.pelvemex.Dobson.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(intent);
                // The title view is forgotten so the next setStatusText looks it up again.
                trackTitleView = null;
                // Rebinds when the service reference exists but the connection has dropped, using
                // the same play intent.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }


    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, item
     * present, not a live stream, and a phone radio (checked for the ringtone type only). Each
     * failure shows its own toast.
     */
    private void setAsRingtone(final int itemIndex, final int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem theItem = null;
                if (playlist.isValidIndex(itemIndex)) theItem = playlist.getItem(itemIndex);
                if (theItem != null) {
                    boolean ok = true;
                    if (theItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        ok = false;
                    }
                    else {
                        // Ringtones need a device with a phone radio.
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone.
                        // A missing manager is treated as having a phone.
                        boolean hasPhone = !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            ok = false;
                        }
                    }
                    if (ok) {
                        // SetRingtoneService does the work and reports back with RINGTONE_SET or
                        // ERROR broadcasts, which SetRingtoneReceiver receives.
                        Intent intent = new Intent(Podcast30812.this, SetRingtoneService.class);
                        intent.putExtra("com.pelvemex.Dobson.SetRingtoneService.AUDIO_ITEM", theItem);
                        intent.putExtra("com.pelvemex.Dobson.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.pelvemex.Dobson.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Podcast30812.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast30812.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Takes RingtoneManager type constants, not the 1 to 3 request codes. Any other value throws
     * IllegalArgumentException, which is why setAsRingtone passes only the three known constants.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return name;
    }


    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Cause playlist to be created by PlaylistManager if it is new,
     * otherwise to be updated.
     */
    private void expandPlaylist() {
        // Builds an empty playlist with manual sort, repeat off and the detail screen's class. It
        // publishes that playlist as the manager's current one, then sends EXPAND with the
        // resource array ids. The result comes back as PLAYLIST_EXPANDED or as an ERROR carrying
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30812_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        // The same cache key is used in onCreate's resource branch, so both ways of building the
        // playlist share it.
        expander.cacheKey = "Podcast30812/podcast_playlist_762730_483435_30812";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.playMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.pelvemex.Dobson.Podcast30812_Episode";
        Playlist newPlaylist = expander.build();
        Podcast30812_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30812_track_files);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30812_track_titles);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30812_track_descriptions);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30812_track_types);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME", "Podcast30812_playlist.json");
        // Asks the manager to save the playlist after expanding it, to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner on the refresh action until the expanded or error broadcast hides it.
        showRefreshProgress();
    }


    /**
     * Get track list from playlist and set up the list to show it.
     * <p>
     * If a refresh is pending and the service has a track, starts playing the first item.
     */
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only rebinds the playlist and cache
        // snapshot. It then scrolls to the "listIndex" saved by savePlaybackState, or to 0 if none
        // was saved.
        if (recyclerView != null) {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PodcastListAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast30812);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) adapter.setCacheSnapshot(audioCacheService);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // Autoplay on refresh starts track 0 when the player is stopped, or when it is paused
            // on another playlist; && binds tighter than ||. The flag is cleared whether or not
            // playback started.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }

        }
    }


    /**
     * Get shuffle mode for new playlists.
     * @return play mode for new playlists
     */
    private Playlist.PlayMode getPlaybackMode() {
        Playlist.PlayMode mode = Playlist.PlayMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlayMode();
            }
            else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Save list position, player state and current track in preferences.
     */
    private void savePlaybackState() {
        // Does nothing before the layout manager exists. NO_POSITION, for example on an empty
        // list, is stored as 0.
        if (layoutManager != null) {
            // Save list view index in preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save list view index
                    editor.putInt("listIndex", index);
                    // Stores the playback state as its enum name, plus the current index, which
                    // may be -1.
                    if (playlist != null) {
                        // Save current track and playback status
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only when the service is bound and holds the same playlist as this screen. Receivers
     * and the prev/next controls use it to decide whether the service's state concerns this list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the answer is true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }


    /**
     * Indicate that the playlist is being refreshed.
     */
    private void showRefreshProgress() {
        // Replaces the refresh icon with the refresh_progress layout. If the menu does not exist
        // yet, the request is remembered and onCreateOptionsMenu shows it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }


    /**
     * Indicate refreshing the playlist has completed.
     */
    private void hideRefreshProgress() {
        // Also clears the pending flag, so a menu created later does not show progress that has
        // already ended.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }


    /**
     * Cause playlist to be saved by PlaylistManager.
     */
    private void savePlaylist() {
        // Publishes this screen's playlist as the manager's current one, then asks the manager to
        // save it to the JSON file.
        Intent intent = new Intent("com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.SAVE", null,
                this, Podcast30812_PlaylistManager.class);
        intent.putExtra("com.pelvemex.Dobson.PlaylistManager.extra.FILENAME", "Podcast30812_playlist.json");
        Podcast30812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Binds rather than starts the service, with the START action and player type extra. The two
     * flags stop repeated calls from onStart and the cache receiver from binding twice.
     */
    private void startAudioService() {
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent intent = new Intent("com.pelvemex.Dobson.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * User selected a track; opens the episode screen for it.
     *
     * @param idx 0 based index of the selected track
     */
    @Override
    public final void onTrackClick(int idx) {
        // Negative indexes are ignored. The playlist is published before launch because the detail
        // screen reads it from the manager, and the launch goes through AdHelper.launchAfterAd
        // with an IntentLauncher.
        if (idx >= 0) {
            Intent intent = new Intent(Podcast30812.this, Podcast30812_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", idx);
            // Set static playlist for detail screen to access.
            Podcast30812_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.launchAfterAd(Podcast30812.this, new IntentLauncher(this, intent));
        }
    }


    /**
     * Populate the context menu of a playlist item.
     * <p>
     * Menu items are added depending on the cache state of the item and
     * on whether it is the track currently in the player.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected reads back. Without a valid index nothing is added. Without the
        // cache service only share and track info are offered.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem theItem = playlist.getItem(index);
            if (theItem != null) {
                menu.setHeaderTitle(theItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // First branch: a remote item that is not local and not cached, so its entries
                // depend on its cache state.
                if (theItem != null &&
                        theItem.isRemote() && !theItem.isLocal() &&
                        !audioCacheService.isCached(theItem.uri)) {
                    String url;
                    boolean allowDownload;
                    CacheItem.CacheState state;
                    if (downloadOptionsEnabled) {
                        // Add menu options to download file
                        url =  theItem.uri;
                        allowDownload = false;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(url);
                            // Download is offered unless the item is already queued, downloading,
                            // downloaded or playing. Download-and-play is further held back while
                            // the item is streaming.
                            allowDownload = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (allowDownload) {
                            if (audioCacheService.getState(theItem.uri) != CacheItem.CacheState.STREAMING) {
                                // Item can be downloaded and played as soon as download is complete
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            // Normal menu option to download file
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Look up whether item is being downloaded
                    boolean allowCancelDownload = false;
                    url = theItem.uri;
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(url);
                        // Cancel is offered only while the item is downloading.
                        allowCancelDownload = state == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (allowCancelDownload) menu.add(13, index, 0,
                            R.string.audio_context_menu_cancel_download);

                    // Look up whether this file can be streamed
                    boolean allowStream = false;
                    url = theItem.uri;
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(url);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        allowStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (allowStream) menu.add(14, index, 0,
                        R.string.audio_context_menu_stream);
                    // The item is current only when the service holds this same playlist and the
                    // index is that playlist's current one.
                    boolean serviceHasPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = serviceHasPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // The current item gets stop while playing or paused, and rewind when the
                    // player position is past 0. Any other item gets rewind only when it has a
                    // saved position above 0.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }

                    }
                    else if (audioCacheService.getProgress(theItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Second branch: a cached or local item. Here the playlist's own playbackState
                    // is used rather than the service's flags.
                    boolean serviceHasPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = serviceHasPlaylist && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this is the current item and it is playing. Pause
                    // appears while playing or preparing, and stop whenever the state is not
                    // stopped.
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(theItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items that have a cached copy.
                    if (theItem != null && audioCacheService.isCached(theItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Track info is offered for every item; group 6 opens dialog 3, which looks it up.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }


    /**
     * Get descriptive string to identify activity.
     *
     * @return a title string suitable for identifying the activity in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title that names this screen for analytics.
        return getString(R.string.Podcast30812_activity_title);
    }


    /**
     * Get descriptive string to identify activity type.
     *
     * @return a string suitable for identifying a group or category to
     * which this activity belongs. It is used in analytics.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false.
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
    * Return true if this is an activity for a detail screen.
    *
    * @return false, this is a list screen
    */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is ignored and the permission is checked again instead.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With write access granted and a request still pending, the flow resumes,
                    // which may now ask for storage permission. Without write access the request
                    // is dropped.
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingType, pendingTrackIndex);
                    }
                }
                else {
                    // if the user said no, cancel and don't ask again
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * User clicked one of the player controls.
     *
     *  @param v view that was tapped
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            String confirmation;
            // Play hands the playlist to the service and plays its current index, or index 0
            // without a playlist. Unlike playTrack, it sends no stored seek position.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast30812.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Podcast30812.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast30812.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, prev goes to the service. Otherwise
                // only the playlist's index moves, and the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Podcast30812.this, audioService.getClass());
                        startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Podcast30812.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors prev: the service skips when it holds this playlist, and otherwise
                // the playlist advances locally with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            Podcast30812.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Podcast30812.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlayMode mode = getPlaybackMode();
                if (mode == Playlist.PlayMode.SEQUENTIAL) {
                    mode = Playlist.PlayMode.SHUFFLE;
                    confirmation = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.PlayMode.SEQUENTIAL;
                    confirmation = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step. Without a playlist the mode counts as OFF, so the first tap
                // selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        confirmation = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, confirmation);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        confirmation = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, confirmation);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        confirmation = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, confirmation);
                        break;
                }
            }
        }
    }


    /**
    * Take action when user selects a context menu item.
    * @param item selected context menu item
    * @return true if we handle the menu item, false lets it percolate to parents
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. -1 marks items not added
        // there, and those go to the superclass.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need write-settings access first and then storage permission
                    // inside setRingtoneWithPermission. The group number doubles as the pending
                    // type. Each group reports handled even when its allowed flag is false.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem theItem = playlist.getItem(index);
                            if (theItem != null) {
                                // The share text comes from describeNowPlaying. If it is empty,
                                // the configured source name is shared instead.
                                String message = describeNowPlaying(theItem);
                                if (message.length() == 0) {
                                    String storedName = ActivityResources.getSourceName(this, sourceId);
                                    message = getString(R.string.listening_to, storedName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);

                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(Podcast30812.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast30812.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads pendingAudioItem to start the lookup.
                            pendingAudioItem = theItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);
                        // Download-and-play is limited to remote items that are not live streams.
                        // With the service bound the call goes direct, and otherwise a DOWNLOAD
                        // intent carries AUTOPLAY true. The later DOWNLOADED or ALREADY_IN_CACHE
                        // broadcast starts playback.
                        if (theItem != null && theItem.isRemote() && !theItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(theItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null && theItem.isRemote() && !theItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download passes false where download-and-play passes true,
                                // matching the AUTOPLAY extra in the intent fallback.
                                audioCacheService.download(theItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            audioCacheService.cancelDownload(theItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Stream and play both go through playTrack, which resumes from a stored
                    // bookmark if one exists.
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause is sent only when the chosen row is the service's current track on
                    // this playlist.
                    if (audioService != null && playlist != null) {
                        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = serviceHasPlaylist && playlist.isCurrentIndex(index);

                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Podcast30812.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = serviceHasPlaylist && playlist.isCurrentIndex(index);

                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Podcast30812.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = serviceHasPlaylist && playlist.isCurrentIndex(index);
                        boolean success = false;
                        // For the current track, the player seeks to 0 and its bookmark is
                        // cleared. For any other track only the bookmark is cleared. The list is
                        // redrawn so the rows lose their progress marks.
                        if (isCurrentItem) {
                            // Tell the audioService to reset the position and keep playing
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        }
                        else if (audioCacheService != null) {
                            // Just clear bookmark because stream is not playing
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service, or else through a DELETE
                                // intent. The DELETED broadcast then shows a toast when the uri
                                // belongs to this playlist.
                                audioCacheService.deleteItem(theItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", theItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
    * Initialize activity for first use.
    * @param savedInstanceState bundle used to save activity state between instances of activity
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30812_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which the fixed-size hint lets it
        // assume.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(sourceId == -1) {
            sourceId = ActivityResources.getDefaultSourceId(this);
        }

        // Each run shows the marker if textBlinkOn is set and hides it otherwise, then flips the
        // flag, so runs alternate between hidden and shown.
        textBlinker = new BlinkHelper(new Runnable() {
            public void run() {
                // Toggle visibility of the time marker
                if (timeCurrentView != null) {
                    if (textBlinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkOn = !textBlinkOn;
                }
            }
        } );

        boolean showTrackInfo = false;
        // Restores the track-info state. The local showTrackInfo becomes true when a lookup was in
        // progress or the dialog was open before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = pendingAudioItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded through the manager, and any
        // other playlist is built here from the resource arrays and shown at once.
        if (!Podcast30812_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load playlist from storage, or build it from resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30812_track_types,
                    R.array.Podcast30812_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean forceRefresh = showTrackInfo || showingTrackInfo;
                // The maximum age is one day. Track info that was open or still being fetched
                // before recreation forces a maximum age of 0, so no stored copy is old enough to
                // accept.
                loadPlaylist(forceRefresh ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Builds the playlist directly, with the same cache key, sort, repeat and detail
                // class that expandPlaylist uses.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.cacheKey = "Podcast30812/podcast_playlist_762730_483435_30812";
                Playlist.Builder resourceExpander = expander.addTracks(this, R.array.Podcast30812_track_files,
                        R.array.Podcast30812_track_titles,
                        R.array.Podcast30812_track_descriptions,
                        R.array.Podcast30812_track_types);
                resourceExpander.sortMode = Playlist.SortMode.MANUAL;
                resourceExpander.playMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = "com.pelvemex.Dobson.Podcast30812_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start works out expandability again and a
            // restored start keeps the saved flags. The chained assignment gives needRefreshAction
            // and playlistExpandable the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30812_track_types,
                        R.array.Podcast30812_track_files);
            }
            // The manager's list is shown until its reply replaces it.
            playlist = Podcast30812_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshList();

            // If the manager is expanding, the spinner is shown. It is deferred until the menu
            // exists, if needed.
            if (Podcast30812_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the lookup progress. Managed dialogs are
        // created once per id until removeDialog drops them, and onPrepareDialog refreshes them
        // before each show.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both mark the info as no longer shown and restore
                                // savedOrientation.
                                showingTrackInfo = false;
                                setRequestedOrientation(savedOrientation);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                                setRequestedOrientation(savedOrientation);
                            }
                        })
                        .create();
                break;
            case 3: {
                // Indeterminate progress while the lookup runs. Cancelling stops the loader,
                // clears the pending item and removes the dialog, but only when a loader exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When visible, the share action is always shown in the toolbar with the share icon.
        // Otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only when needRefreshAction is set. Progress requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any lookup still running and drops the references the lookup results would have
        // updated.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the detail screen for the current track only when the service holds this
                // playlist and it has a current index. Otherwise a toast says there is no current
                // track.
                if (playlist != null && audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (serviceHasPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast30812_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast30812_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position and state before asking the manager to rebuild the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. Without one they report unhandled and go to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // With an active service, the text is "listening to <now playing>" (skipped when
                // empty or equal to no_track) plus the current uri. Without one, the playlist's
                // current item is described. The source name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityResources.getSourceName(this, sourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayMode mode = Playlist.PlayMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayMode mode = Playlist.PlayMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass sees the item only when no case above handled it.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
    * Called when we go to pause our activity; saves list and playback state.
    */
    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the screen pauses.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }


    /**
     * Prepare a dialog for showing on screen.
     * <p>
     * Dialog 2 shows the track info; dialog 3 is the progress dialog that
     * starts the track info query.
     *
     * @param id the id of the dialog previously registered
     * @param dialog the concrete dialog associated with the id that can be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }


                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description each show or hide their heading,
                // divider line and text together, depending on whether the field is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }


                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }


                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }



                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Until then, the scroll view could not reach trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingAudioItem. Live streams use TrackInfoLoader
            // unless their uri equals lastBadHtml, in which case an empty Track is shown at once.
            if (pendingAudioItem != null) {
                final AudioItem theItem = pendingAudioItem;
                if (theItem.trackType.isLiveStream()) {
                    if (isNewHtml(theItem.uri)) {
                        pendingAudioItem = theItem;
                        TrackInfoLoader.TrackInfoListener eventListener = new PodcastTrackListener(this, theItem);
                        TrackInfoLoader shoutcastTask = new TrackInfoLoader(eventListener);
                        pendingTrackTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { theItem.uri });
                    }
                    else {
                        showTrackInfo(theItem, Track.empty());
                    }
                }
                else {
                    pendingAudioItem = theItem;
                    TrackInfoCallback eventListener = new PodcastTrackInfoCallback(this, theItem);

                    // Asset items are opened from the app's assets, with playlist.audioFolder in
                    // front when it is set. Folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                    if (theItem.isAsset()) {
                        AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(eventListener);
                        pendingTrackTask = assetTask;
                        try {
                            String path = theItem.uri;
                            String folder = playlist.audioFolder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new PodcastInfoRefreshTask(this, theItem));
                            }
                        }
                    }
                    else {
                        // Any other item is looked up from its uri by UrlTrackInfoLoader.
                        UrlTrackInfoLoader urlTask = new UrlTrackInfoLoader(eventListener);
                        pendingTrackTask = urlTask;
                        urlTask.execute(new String[] { theItem.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }


    /**
     * Chance to modify standard menu before it's shown.
     * @param menu object to modify before showing on screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible under the same condition that onOptionsItemSelected
        // checks: the service holds this playlist and it has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(serviceHasPlaylist && currentIndex != -1);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Callback to let an activity know result of a permission request.
     *
     * @param requestCode the code passed to requestPermissions() method
     * @param permissions list of permission requested
     * @param grantResults array with PERMISSION_DENIED or PERMISSION_GRANTED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification and
        // alarm. An empty results array means the request was cancelled, so nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the track index stored before the prompt.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, and for unrelated
        // request codes too.
        pendingTrackIndex = -1;
        pendingType = -1;
    }


    /**
     * Called when we are returning to this activity; reloads or expands
     * the playlist depending on the manager's status.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. Status EXPANDED rebuilds the
        // playlist, SAVED reloads the stored copy if it is under a day old, and other statuses do
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onAppRestart();

            LoadStatus status = Podcast30812_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is left to the superclass, because onCreate already reads the saved bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state. onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Save track info and UI state so the activity can be recreated later.
     *
     * @param outState bundle used to save activity state between instances of activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is in progress, so onCreate can tell
        // whether to reopen dialog 3.
        if (pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing. onCreate falls back to 0
        // when the key is absent.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }


    /**
     * Called when we become visible; binds the services and registers
     * the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so changes made in the preferences
        // screen take effect.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Binds the cache service once. The connection callback then loads this screen's cache
        // file.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.pelvemex.Dobson.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // Cache service broadcasts: downloads finished or already present, status changes,
            // deletions, cache loads, cancellations and errors.
            IntentFilter filter = new IntentFilter(
                    "com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.pelvemex.Dobson.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track changes and
            // errors.
            IntentFilter filter = new IntentFilter(
                    "com.pelvemex.Dobson.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvemex.Dobson.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvemex.Dobson.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvemex.Dobson.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager replies. Registering in onStart means replies that arrive while the
        // screen is stopped are not received; onRestart and onCreate ask again.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
    }


    /**
    * Called when we become hidden; unbinds services and unregisters receivers.
    */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Podcast30812_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter's snapshot is dropped before unbinding the cache service, so rows do not
        // read from it afterwards.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSnapshot(null);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are forgotten so they are looked up again after the next start. The refresh
        // spinner is hidden because the receiver that would end it is gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        // A reported dark colour of -1 leaves toolbarSwatch as it was.
        if (primaryDarkColor != -1)  toolbarSwatch = primaryDarkColor;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }


    /**
     * Receiver to listen for cache updates.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String fromUri;

            String action = intent.getAction();
            // A status change just redraws the rows, which read their state from the cache
            // snapshot.
            if ("com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Acts only on uris that belong to this playlist. With AUTOPLAY set, the service
                // is given this playlist and told to play that index. startAudioService then binds
                // if not already bound.
                fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        if (intent.getBooleanExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false)) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // Start playing downloaded track
                            Intent intentToSend = new Intent("com.pelvemex.Dobson.audio.action.PLAY", null,
                                    Podcast30812.this, AudioService.class);
                            intentToSend.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", index);
                            intentToSend.putExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 2);
                            startService(intentToSend);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.pelvemex.Dobson.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a toast only when the deleted uri belongs to this playlist.
                fromUri = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int position = -1;
                    if (playlist != null) position = playlist.indexOfUri(fromUri);
                    if (position != -1) {
                        Toast.makeText(Podcast30812.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.pelvemex.Dobson.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the load of this screen's cache file triggers a sync and redraw; loads of
                // other files are ignored.
                String filename = intent.getStringExtra("com.pelvemex.Dobson.extra.FILENAME");
                if (filename != null && filename.equals("Podcast30812_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();

                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.pelvemex.Dobson.AudioCache.broadcast.ERROR".equals(action)) {
                // Shows the service's error message when it is non-empty.
                String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30812.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Receiver to update the list, seek bar and status text as the
     * audio service reports changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;

            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another screen's playback does not change this list.
            if (isPlayingPlaylist()) {
                if ("com.pelvemex.Dobson.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvemex.Dobson.extra.STATE");
                    int playerType = intent.getIntExtra("com.pelvemex.Dobson.extra.PLAYER_TYPE", 0);
                    // The rows' labels follow the player through the cache entries, which the
                    // sync marks playing, streaming, paused or stopped.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelvemex.Dobson.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar's maximum is the service's duration and its progress is the
                    // broadcast position, which defaults to 0. For example, 30000 ms into a 120000
                    // ms track gives a quarter of the bar.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pelvemex.Dobson.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.formatMillis(seekPosition));
                        }
                    }
                }
                else if ("com.pelvemex.Dobson.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The title view shows the service's current now-playing text.
                    setStatusText(audioService.getNowPlayingText());
                }
                else if ("com.pelvemex.Dobson.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.pelvemex.Dobson.broadcast.ERROR".equals(action)) {
                    // An error message replaces the status text.
                    String message = intent.getStringExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }


    /**
     * Brings the cache entries of the playlist in line with the player state
     * in the background; refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {


        /**
         * Raw AsyncTask. doInBackground returns a Boolean that is true when any cache entry
         * changed.
         */
        public CacheSyncTask() {
            super();
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            // The result is never null, because doInBackground always returns a Boolean. The list
            // is redrawn only when something changed and the task was not cancelled.
            boolean shouldSave = (Boolean) result;
            if (!isCancelled() && shouldSave && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected final Object doInBackground(Object[] notUsed) {
            // Takes the playlist reference once, so a playlist swapped in by a broadcast does not
            // change under the loop.
            final Playlist playlist = Podcast30812.this.playlist;
            boolean needSave;
            if (playlist != null && audioCacheService != null) {
                boolean keepStaleEntries = CachePolicy.isEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as the current track.
                    AudioItem currentItem = serviceHasPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    needSave = false;
                    // The loop checks isCancelled on each pass and stops early once onStop cancels
                    // it.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            String url = theItem.uri;
                            boolean isCurrentTrack = theItem.isSameItem(currentItem);
                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.get(url);
                                // Clear the keep flag unless the file is kept on disk
                                if (cacheItem.complete && !(keepStaleEntries && isCacheFilePresent(url))) {
                                    audioCacheService.setComplete(url, false);
                                    needSave = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote item that is not a live
                                // stream is requested again.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Re-queue a queued item if option specified
                                    if (theItem.isRemote() && !theItem.trackType.isLiveStream()) {
                                        audioCacheService.download(theItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    needSave = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused, even if it had no entry before. These writes
                            // set needSave every time, so a sync during playback always ends in a
                            // redraw.
                            if (serviceHasPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        needSave = true;
                                    }
                                    else {
                                        audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        needSave = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    needSave = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the complete marks are reconciled; the play states
                    // are left as they are.
                    int count = playlist.size();
                    needSave = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            String url = theItem.uri;
                            if (audioCacheService.contains(url)
                                    && audioCacheService.get(url).complete
                                    && !(keepStaleEntries && isCacheFilePresent(url))) {
                                audioCacheService.setComplete(url, false);
                                needSave = true;
                            }
                        }
                    }
                }
            }
            else {
                needSave = false;
            }
            return new Boolean(needSave);
        }

    }


    /**
     * Receives the broadcasts sent when a ringtone has been set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.Dobson.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pelvemex.Dobson.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Updates UI when the playlist manager finishes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handle events from the playlist manager:
     * <ul>
     * <li><b>PLAYLIST_LOADED</b> - use loaded playlist, update UI and save it</li>
     * <li><b>PLAYLIST_NOT_LOADED</b> - expand the playlist</li>
     * <li><b>PLAYLIST_EXPANDED</b> - use expanded playlist and update UI</li>
     * </ul>
    *
    * @param context holds runtime state of application
    * @param intent holds information on what activity to activate
    */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            Playlist playlist;
            Playlist.PlayMode playMode;

            action = intent.getAction();
            if ("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared before the field is replaced, so this checks the service against the
                // old playlist. It is true when the service has no playlist or holds the old one.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Podcast30812.this.playlist));
                // A loaded playlist always gets repeat OFF and the current result of
                // getPlaybackMode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                playMode = getPlaybackMode();
                playlist = Podcast30812_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The local variable playlist shadows the field, hence the qualified
                    // Podcast30812.this.playlist.
                    Podcast30812.this.playlist = playlist;
                    Podcast30812.this.playlist.repeatMode = mode;
                    Podcast30812.this.playlist.playMode = playMode;
                    // adoptServicePlaylist carries over the service's track and state before the
                    // list is redrawn.
                    adoptServicePlaylist(Podcast30812.this.playlist);

                    refreshList();
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    // A service that was following the old playlist is given the new object in its
                    // place.
                    if (isServicePlaylist) {
                        // Update playlist property to match internal copy
                        audioService.setPlaylist(Podcast30812.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored copy, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Podcast30812.this.playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                playMode = getPlaybackMode();
                playlist = Podcast30812_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast30812.this.playlist = playlist;
                    Podcast30812.this.playlist.repeatMode = mode;
                    Podcast30812.this.playlist.playMode = playMode;
                    adoptServicePlaylist(Podcast30812.this.playlist);

                    refreshList();

                    if (isServicePlaylist) {
                        // Update playlist property to match internal copy
                        audioService.setPlaylist(Podcast30812.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager reported no playlist.
                hideRefreshProgress();
            }
            else if ("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error carries a LoadStatus name. valueOf throws IllegalArgumentException for
                // a name that matches no constant. Only ERROR_EXPANDING is acted on, by hiding the
                // refresh spinner.
                String value = intent.getStringExtra("com.pelvemex.Dobson.PlaylistManager.extra.STATUS");
                if (value != null) {
                    LoadStatus status = LoadStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

}
