package com.pelvemex.Dobson;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles one request at a time on a worker thread. The status is kept in a
 * field and in SharedPreferences, so the static helpers can read it from any component, even after
 * this instance has stopped.
 */
public class Podcast30812_PlaylistManager extends IntentService {

    public Podcast30812_PlaylistManager() {
        super("Podcast30812_PlaylistManager");
    }

    // Broadcasts: the action field indicates the broadcast and
    // additional data is stored in the intent's extra data.

    // Action:  com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.ERROR
    // Extra:   STATUS (LoadStatus) - required
    // Extra:   FILENAME - optional
    // Extra:   PLAYLIST_ID - optional

    // Action:  com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_LOADED
    // Extra:   FILENAME - the file from which the playlist was loaded

    // Action:  com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
    // Extra:   STATUS (LoadStatus)
    // Extra:   FILENAME - the file that was requested

    // Action:  com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_EXPANDED
    // Extra:   PLAYLIST_ID - the ID of the playlist

    // Action:  com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_SAVED
    // Extra:   FILENAME - the file in which the playlist was saved

    // Intent actions that the client can call:

    public static final String ACTION_LOAD =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_ERROR =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.ERROR";

    public static final String PLAYLIST_LOADED =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED =
            "com.pelvemex.Dobson.Podcast30812.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_STATUS =
            "com.pelvemex.Dobson.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME =
            "com.pelvemex.Dobson.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.pelvemex.Dobson.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECONDS =
            "com.pelvemex.Dobson.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.pelvemex.Dobson.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.pelvemex.Dobson.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvemex.Dobson.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvemex.Dobson.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvemex.Dobson.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The name of the SharedPreferences that we use to
    // save shared data used across multiple instances of this service:

    private static final String SHARED_DATA_NAME = "com.pelvemex.Dobson.Podcast30812.PlaylistManager";

    // The current playlist being used in the app.

    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these on the worker thread.
     */
    private volatile LoadStatus status =
            LoadStatus.UNKNOWN;

    /**
     * Replaced for each load, save or expand, so a cancel on the main thread reaches whichever
     * task is current.
     */
    private volatile Playlist.PlaylistStorage storageTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    /**
     * Nothing in this class sets it back to false, so once a cancel arrives, every later load or
     * expand handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Shared by every instance of the service. LOAD and EXPAND replace it only when they succeed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Renaming a LoadStatus constant makes
     * valueOf throw for a name stored under the old one.
     */
    static LoadStatus getStatus(ContextWrapper cw) {
        // Check if the shared preferences have a record of
        // the status set by a previous instance of this service.

        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences(SHARED_DATA_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                String statusName = prefs.getString(key, LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == LoadStatus.EXPANDING;
    }

    /**
     * Reads the preferences on every call, so the result reflects whichever instance wrote last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short. Reads, and writes
        // made while the status is something else, are cancelled.
        if (status != LoadStatus.SAVING) {
            if (storageTask != null && (storageTask.isPending() || storageTask.isRunning()) ) {
                // Tell the storage task to stop what it's doing.
                storageTask.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }

        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            // Tell the expand task to stop what it's doing.
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            // Load the named file into a new playlist and keep
            // it as the current playlist.

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Look for a maximum age value in the request.
            // The default is 24 hours.

            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

            // The default maximum age is one day. Zero or a negative
            // value disables the age check in loadPlaylist. A null or empty filename skips loading
            // and reports ERROR_LOADING.
            if ( filename != null && !"".equals(filename) ) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the read, so a cancel that arrives during loading
                // discards even a parsed playlist and leaves the current one unchanged.
                if (cancelled || (storageTask != null && storageTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast an intent to the service's client saying
                        // that a (re)loaded playlist is ready to use.

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Could not load the playlist.  Broadcast an intent to the
                    // service's client saying that the attempted playlist update failed.

                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist: NOT_FOUND, STALE, ERROR_LOADING, or
                    // FRESH when parsing gave no playlist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    this.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);

            // Expand the current brief playlist using the string arrays
            // whose resource ids are given in the request.

            Playlist playlist = null;
            Resources res = null;
            boolean save = false;
            String filename = null;

            // Get the current playlist.

            Playlist briefPlaylist = currentPlaylist;

            if (briefPlaylist != null) {

                String briefPlaylistID = briefPlaylist.playlistId;

                // All four array ids must be supplied. A missing one defaults to 0, which
                // getStringArray cannot resolve.
                int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Check if the service was called with a true value for
                // saving the expanded playlist after expanding.

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename turns saving off. A null filename still sets save, and
                // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                if (!"".equals(filename)) {
                    boolean saveParam = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (saveParam)
                        save = true;
                }

                // A cancel received before expansion starts is reported without touching the
                // resources.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, briefPlaylist.playlistId);
                }
                else if (briefPlaylist != null) {
                    // Get the resources holding the string arrays.
                    res = getResources();

                    if (res != null) {
                        // Stored in the field before expand() runs so onStartCommand and onDestroy
                        // can cancel it mid-expansion.
                        expandTask =
                                new Playlist.PlaylistExpander(briefPlaylist.playlistId, briefPlaylist.title);

                        if (expandTask != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // The header fields are copied from the brief playlist. Only the
                            // tracks come from the resource arrays.
                            expandTask.description = briefPlaylist.description;
                            expandTask.link = briefPlaylist.link;
                            expandTask.author = briefPlaylist.author;
                            expandTask.imageUrl = briefPlaylist.imageUrl;

                            // Get the results, the expanded playlist.
                            playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the expand task has been cancelled,
                // report the cancellation instead of a result.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, briefPlaylistID);
                }
                else if (playlist != null) {
                    // Save the status as LoadStatus.EXPANDED.
                    setStatus(LoadStatus.EXPANDED);

                    if (playlist != null) {
                        // Broadcast an intent to the service's client saying
                        // that the new playlist is ready to use.

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, and before the broadcast so receivers see the
                        // expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        this.sendBroadcast(expandedIntent);
                    }

                    // Runs after the broadcast, so the status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if ( save )
                        savePlaylist(playlist, filename);
                }
                else if (!cancelled) {
                    // Could not expand the playlist.  Save the status as
                    // LoadStatus.ERROR_EXPANDING.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, briefPlaylistID);
                }
            }
            else {
                // There is no current playlist to expand.
                setStatus(LoadStatus.ERROR_EXPANDING);
                // There is no playlist, so no id is reported.
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // Save the current playlist to the given file name.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a missing filename ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction()) ) {
            // Tell this service (and any tasks it may be running)
            // to cancel.
            cancelled = true;

            if (storageTask != null)
                storageTask.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();

            // stopSelf() without a start id ends the service even with requests still queued. The
            // cancel intent itself reaches onHandleIntent only as a no-op.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled. The reason is left in
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storageTask = new Playlist.PlaylistStorage();

        if ( storageTask != null ) {
            try
            {
                // Taken before the read so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                storageTask.readFile(this, filename);
                // If the storage task was cancelled or failed then exit
                // without creating a new playlist.
                if (storageTask.isCancelled() || storageTask.hasFailed()) {
                    // A NULL playlist is returned. A failed read is reported as ERROR_LOADING.
                    if (storageTask.hasFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                }
                else {
                    // Read the file's last modification date.
                    long modificationTime = storageTask.lastModified;
                    // Example: with maxAge 86,400,000 and a file modified 3,600,000 ms ago, age is
                    // 3,600,000 and the file is fresh. A modification time in the future gives a
                    // negative age, which is STALE.
                    long age = now - modificationTime;

                    // With a positive maximum age, a playlist whose
                    // modification date is in the future or older than
                    // the maximum age is STALE and is not returned.
                    if ( maxAge <= 0 || (age >= 0 && age <= maxAge) ) {
                        // Get the playlist that was read and set the
                        // status to FRESH.
                        playlist = storageTask.parsePlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                    else {
                        // The file exists but is too old.
                        setStatus(LoadStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException exception) {
                // Caught before IOException because FileNotFoundException is its subclass.
                // Swapping the two catches will not compile.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Otherwise it reports ERROR_SAVING,
     * with the filename in the error only if it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(LoadStatus.SAVING);

            // Replaces any reader, so a later cancel targets this write. onDestroy leaves it alone
            // while the status is SAVING.
            storageTask = new Playlist.PlaylistStorage(playlist);

            if (storageTask != null) {
                try {
                    storageTask.writeFile(this, filename);
                    setStatus(LoadStatus.SAVED);

                    // Broadcast an intent saying that the playlist
                    // has now been saved.

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(savedIntent);
                }
                catch (IOException exception) {
                    // Failed saving the playlist to a file.
                    exception.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus newStatus) {
        // Save the new status in this service and in the
        // shared preferences.
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(SHARED_DATA_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status at the time of the call, so callers must set the status
     * first.
     */
    private void broadcastError(String filename, String playlistID) {
        // Broadcast an intent to the service's client saying
        // that an error occurred.

        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        this.sendBroadcast(errorIntent);
    }
}
