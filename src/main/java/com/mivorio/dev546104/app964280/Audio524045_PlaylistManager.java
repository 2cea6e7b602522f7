/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in a volatile status field
 * and copied into SharedPreferences, so the static helpers can read it without a service instance.
 * EXPAND and SAVE work on the static current playlist, which a successful LOAD or EXPAND
 * broadcast, or setCurrentPlaylist, must set first. CANCEL is acted on in onStartCommand on the
 * main thread, where it marks the running loader or expander so that work in progress ends as
 * cancelled.
 */
package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524045_PlaylistManager extends IntentService {



    /*------------------------------ Constants -------------------------------------------------*/

    public static final String ACTION_PREFIX = "com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app964280.PlaylistManager.extra.";

    /**
     * onHandleIntent and onStartCommand compare incoming actions against these strings, so callers
     * must use the constants rather than retyping them; ACTION_LOAD, for example, is ACTION_PREFIX
     * followed by "action.LOAD".
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * This flag is honoured only when EXTRA_FILENAME is not the empty string; with no filename at
     * all it stays true, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist, and an absent value
     * means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Error broadcasts put the PlaylistStatus name in this extra, for example "NOT_FOUND" or
     * "STALE".
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The status is stored under PREF_STATUS as the enum name, so readStatus can parse it back
     * with valueOf.
     */
    private static final String PREFS = "com.mivorio.dev546104.app964280.Audio524045.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";




    /*------------------------------ Members ---------------------------------------------------*/

    private static Playlist currentPlaylist;

    /**
     * onStartCommand sets this on the main thread and the worker thread reads it, so it is
     * volatile. Once set it is not cleared, so later LOAD or EXPAND intents handled by the same
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The same field holds the loader for reads and for writes; onDestroy and onStartCommand mark
     * whichever one it holds at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * This starts as UNKNOWN for each new instance, while the copy in preferences keeps the last
     * value written by any earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * This is assigned in onCreate, which runs before any intent is handled, so every broadcast
     * helper can use it. The broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    


    /*------------------------------ Constructors ----------------------------------------------*/
    
    public Audio524045_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio524045_PlaylistManager");
    }




    /*------------------------------ Methods (static) ------------------------------------------*/

    static Intent createLoadIntent(Context ctxt, String filename) {
        // This builds an explicit intent for this service. A max age of 0 turns off the staleness
        // check, so a load started this way accepts data of any age.
        Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio524045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * This returns UNKNOWN when no status has been stored yet; otherwise it gives back the last
     * value written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This lets other components provide the playlist that later EXPAND or SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }




    /*------------------------------ Methods (non-static) ------------------------------------*/

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(
                this
                );
    }
    
    @Override
    public void onDestroy() {
        // While a save is running the loader is writing, so it is left alone here; a read in
        // progress is marked CANCELLED instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the read starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                String broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
                // A null filename sends ERROR with no filename extra, while an empty one sends it
                // with the empty string.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The check runs after the load returns, so a CANCEL that arrived during the
                    // read wins even if data was read. A cancelled expander left over from an
                    // earlier EXPAND also makes this load count as cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastAction = BROADCAST_PLAYLIST_LOADED;
                            broadcastPlaylist(broadcastAction, playlist, filename);
                        } else {
                            // At this point loadPlaylist has already set STALE, NOT_FOUND or
                            // ERROR_LOADING, and that name is what the broadcast carries.
                            broadcastExtraError(broadcastAction, status.name(), filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local once, so a change to it made during
                // expansion does not affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Each id defaults to 0, so callers must supply all four array ids for
                    // getStringArray to find the resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before the build starts returns without building and
                    // does not reach the status check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.name
                            );
                            if (expander != null) {
                                // The four arrays are handed to addTracks in this order, and the
                                // builder also takes the directories and title of the source
                                // playlist, keeping its id and name.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.dataDir = playlist.dataDir;
                                expander.thumbnailDir = playlist.thumbnailDir;
                                expander.trackDir = playlist.trackDir;
                                expander.title = playlist.title;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypesArray).build();
                            }
                        }
                    }
                    // If no expander was created (resources were null), expanded stays null and
                    // this ends as ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // broadcastPlaylist also stores the expanded playlist as
                            // currentPlaylist, so the save below and any later SAVE intent write
                            // the expanded version.
                            AudioService.onPlaylistExpanded(expanded);
                            broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, expanded, null);
                            if (save) {
                                // The save runs on this same worker call, so the status goes from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with a
                                // separate broadcast for each outcome.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and then again inside savePlaylist; a null current playlist
                // leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so it can mark
            // work that onHandleIntent is still running. The CANCEL intent is still passed to
            // super, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, startFlags, startId);
    }



    /**
     * This returns null when the data is stale, cancelled, failed or missing, and sets the
     * matching status. Only the FRESH path builds a playlist and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age. Example: with a max of 86,400,000 ms and timestamp 90,000,000 ms
                // before now, the age is greater than the max and the data is STALE. A negative
                // age, meaning a timestamp in the future, also counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING and null
                // is returned; the caller then sees loader.isCancelled() and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less skips the age test, so any timestamp is accepted.
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            // Data older than the allowed age counts as stale.
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails at once with ERROR_SAVING and writes nothing.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for writing. onDestroy leaves it alone while the status is
        // SAVING, and a CANCEL does not stop the write.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set only after save returns normally, and the broadcast carries the
                // filename.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field and the preference are both updated, so callers in this service and the static
     * readers see the same value. Error broadcasts read the field, so this must run before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * These read the stored preference rather than the field, so they work from any component
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.EXPANDING);
    }



    /*------------------------------ Broadcast methods -----------------------------------------*/

    private void broadcastPlaylist(String action, Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sending a loaded or expanded playlist also makes it the current one. Both callers check
        // that playlist is non-null first, because its id is read below.
        currentPlaylist = playlist;
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status sent is the current field value, so callers set the final status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        broadcastExtraError(
                BROADCAST_ERROR,
                status.name(),
                filename,
                playlistId
        );
    }

    private void broadcastExtraError(String action, String status, String filename) {
        broadcastExtraError(action, status, filename, null);
    }

    /**
     * Null filename and id are left out of the intent, so receivers must allow for those extras
     * being absent.
     */
    private void broadcastExtraError(String action, String status, String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }




    /*------------------------------ Save methods ----------------------------------------------*/

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new value is stored
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

}
