/*
 * Runs playlist jobs one intent at a time on a worker thread: a load reads a saved playlist file
 * and checks its age, an expand rebuilds the in-memory playlist from string-array resources, and a
 * save writes that playlist to a file. Each step records a LoadStatus both in a field and in
 * private shared preferences, so other components can poll it through the static helpers, and each
 * outcome goes out as a broadcast. Load and expand leave their result in a static field shared
 * across instances. Cancel requests take effect as they arrive in onStartCommand, not in queue
 * order.
 */
package com.pelvemex.Dobson;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30813_PlaylistManager extends IntentService {
    
    /**
     * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name, so the status must be set before either is sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private static final String ACTION_LOAD = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = "com.pelvemex.Dobson.Podcast30813.PlaylistManager.broadcast.ERROR";

    /**
     * The persisted status lives in this private preferences file under the STATUS key, and
     * readStatus opens the same file, so writer and readers must share these constants.
     */
    private static final String managerSharedPreferencesFile = "com.pelvemex.Dobson.Podcast30813.PlaylistManager";
    private static final String managerPrefStatus = "STATUS";
    
    private static final String extraStatus = "com.pelvemex.Dobson.PlaylistManager.extra.STATUS";
    private static final String extraFileName = "com.pelvemex.Dobson.PlaylistManager.extra.FILENAME";
    private static final String extraMaxAgeMillisecs = "com.pelvemex.Dobson.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String extraPlaylistId = "com.pelvemex.Dobson.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraFilesResId = "com.pelvemex.Dobson.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.pelvemex.Dobson.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.pelvemex.Dobson.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.pelvemex.Dobson.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.pelvemex.Dobson.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives this service instance and is shared with other classes
     * through getLoadedPlaylist and setLoadedPlaylist. A successful load or expand replaces it,
     * and a save writes whatever it holds.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * The storage and the expander of the current job are volatile because onStartCommand and
     * onDestroy run on the main thread and mark them cancelled while the worker thread is still
     * using them.
     */
    private volatile Playlist.PlaylistStorage store;

    private volatile Playlist.PlaylistExpander expander;
    
    // Flag to set if this Service is cancelled while in the middle of something.
    private volatile boolean cancelled;

    public Podcast30813_PlaylistManager() {
        super("Podcast30813_PlaylistManager");
    }
    
    /**
     * Returns null until a load or expand succeeds or setLoadedPlaylist assigns a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * load sets no status here, so the caller decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Create a new PlaylistStorage instance.
        store = new Playlist.PlaylistStorage();

        if (store != null) {
            try {
        
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                
                store.readFile(this, filename);

                // A cancelled read matches neither branch and leaves the status at LOADING;
                // onHandleIntent then sees store.isCancelled() and sets CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                                
                    // Get any Playlist that isn't stale.
                    long elapsedMillisecs = now - store.lastModified;
                    
                    // A maxAgeMillisecs of zero or less turns the age check off. A negative
                    // elapsed time, meaning lastModified is later than now, also counts as stale.
                    // With the default of one day and a file 25 hours old, elapsed is 90000000,
                    // which is stale.
                    if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
                        // It is stale.
                        setStatus(LoadStatus.STALE);                            
                    }
                    else {
                        // Only a file within the age limit is parsed, and it is marked FRESH after
                        // parsing.
                        playlist = store.parsePlaylist(this);
                        
                        setStatus(LoadStatus.FRESH);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Playlist hasn't been saved yet.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }
    
    /**
     * Reads the status that setStatus persisted, so a caller needs only a context and not the
     * service itself; with no stored value the result is UNKNOWN. setStatus always stores name(),
     * so valueOf maps the text back to the same constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs = 
                    context.getSharedPreferences(managerSharedPreferencesFile, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(managerPrefStatus)) {
                loadStatus = LoadStatus.valueOf(prefs.getString(managerPrefStatus, LoadStatus.UNKNOWN.name()));
            }
        }
        return(loadStatus);
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * On success the playlist is written and PLAYLIST_SAVED is broadcast with the file name. A
     * null playlist, a null or empty file name, or an IOException during the write all fall
     * through to ERROR_SAVING and an error broadcast that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // Create a new PlaylistStorage instance.
            store = new Playlist.PlaylistStorage(playlist);
            
            if (store == null) {
                return;
            }
            try {
                
                store.writeFile(this, filename);

                // Set before the broadcast, so a receiver that calls readStatus already sees
                // SAVED.
                setStatus(LoadStatus.SAVED);

                // Broadcast that the Playlist has been saved.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(extraFileName, filename);
                sendBroadcast(savedIntent);
                
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step. commit() writes synchronously on the calling
     * thread, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus loadStatus) {
        status = loadStatus;
        SharedPreferences prefs =
                    getSharedPreferences(managerSharedPreferencesFile, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(managerPrefStatus, loadStatus.name());
                editor.commit(); 
            }
        }
    }
    
    /**
     * Sends the current status name as an extra, and adds the file name and playlist id only when
     * they are non-null, so load errors carry the file and expand errors carry the source playlist
     * id.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast indicating that an error occurred
        // while doing the work.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extraStatus, status.name());
        if (filename != null) {
            errorIntent.putExtra(extraFileName, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(extraPlaylistId, playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from activities
     * whether or not the service is running. They report the last status written, which stays in
     * the preferences file after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus currStatus = readStatus(context);
        return(currStatus == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus currStatus = readStatus(context);
        return(currStatus == LoadStatus.LOADING || currStatus == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus currStatus = readStatus(context);
        return(currStatus == LoadStatus.SAVING || currStatus == LoadStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the storage job is left to finish; otherwise a pending or running storage
        // job is marked CANCELLED. A pending or running expander is cancelled whatever the status
        // is.
        if (status != LoadStatus.SAVING) {
            // A save in progress is not cancelled.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A load sets LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and one of three broadcasts follows: loaded, not loaded with that
            // status, or an error on cancel.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(extraFileName);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name skips the read and is reported as ERROR_LOADING.
                // Cancellation is tested before the result, because a cancelled read also returns
                // null and would otherwise be reported as not loaded.
                if (filename != null && !"".equals(filename)) {
                    // Attempt to load the file to create a Playlist from.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                    // If the load was cancelled, send an appropriate error broadcast.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        
                        // The Playlist is fresh, so simply broadcast that it's been loaded.
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers can fetch it with getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(extraFileName, filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // The Playlist wasn't loaded because there were errors loading
                        // or there isn't a saved Playlist or it's stale.  Send a broadcast
                        // indicating that the Playlist wasn't loaded.

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                        notLoadedIntent.putExtra(extraStatus, status.name());
                        notLoadedIntent.putExtra(extraFileName, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // No file name was given.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // An expand builds a new playlist from the loaded one and four string arrays whose
                // resource ids arrive as extras. It then replaces the static playlist with the
                // result and can save it afterwards.
                setStatus(LoadStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist loadedPlaylistForExpanding = null;

                String sourcePlaylistId = null;

                // Read once into a local, so a concurrent setLoadedPlaylist cannot change the
                // source mid-expansion; the source id is kept for the error broadcasts.
                loadedPlaylistForExpanding = loadedPlaylist;

                if (loadedPlaylistForExpanding != null) {
                    sourcePlaylistId = loadedPlaylistForExpanding.playlistId;

                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                    String fileName = intent.getStringExtra(extraFileName);
                    // The save runs only when the flag is set and the name is not empty. A null
                    // name also passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    
                    // A cancel that arrived before this point skips the expansion and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistForExpanding.playlistId);
                    }
                    else {
                        // Get a reference to this application's resources.
                        if (loadedPlaylistForExpanding != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // Attempt to expand the loaded Playlist into a new Playlist.
                                expander = 
                                    new Playlist.PlaylistExpander(
                                        loadedPlaylistForExpanding.playlistId,
                                        loadedPlaylistForExpanding.title
                                    );
                                if (expander != null) {
                                    // Read the arrays of metadata.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander is built with the source id and title, then
                                    // takes the source's lastModified, description and track type,
                                    // and its title field is overwritten with the source subtitle.
                                    expander.lastModified = loadedPlaylistForExpanding.lastModified;
                                    expander.description = loadedPlaylistForExpanding.description;
                                    expander.title = loadedPlaylistForExpanding.subtitle;
                                    expander.trackType = loadedPlaylistForExpanding.trackType;
                                    playlist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // If the expansion was cancelled, send an appropriate error broadcast.
                    if (expander != null && expander.isCancelled()){
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (playlist != null) {
                        // On success the static playlist is replaced before its new id is
                        // broadcast, and the optional save runs last, so the status then moves
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(extraPlaylistId, playlist.playlistId);
                            sendBroadcast(expandedIntent);
                            
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                    }
                    else if (!cancelled) {
                        // The Playlist wasn't expanded because there were errors.  
                        // Send a broadcast indicating that the Playlist wasn't expanded.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        // The !cancelled guard on this branch keeps a job already reported as
                        // CANCELLED_EXPANDING above from getting a second error broadcast.
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // There is no loaded Playlist to expand.  
                    // Send a broadcast indicating that an error occurred.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // sourcePlaylistId is still null here, so this error broadcast carries no
                    // playlist id.
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A save writes whatever the static playlist holds; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                String fileName = intent.getStringExtra(extraFileName);
                savePlaylist(loadedPlaylist, fileName);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
                /*
                 * Do nothing. The onStartCommand method handles the cancel request.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it joins the worker queue, so a
        // cancel reaches a job that is still running instead of waiting behind it. The cancel
        // intent is still passed to super and later reaches onHandleIntent, which does nothing
        // with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, the flag stays true for the rest of this instance's life.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
// End class Podcast30813_PlaylistManager
