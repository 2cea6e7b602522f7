/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records its PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read progress from other components without holding the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which a later expand or save
 * request takes as its input, so a load or setCurrentPlaylist must come before those actions.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the running
 * worker checks after each step.
 */
package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524046_PlaylistManager extends IntentService {
    /**
     * The EXTRA_ keys use a different prefix from the ACTION_ and BROADCAST_ constants, which all
     * begin with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.action.LOAD";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_SAVED = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.action.SAVE";
    private static final String PREFS_NAME = "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with the static getters and
     * setters; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read or set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio524046_PlaylistManager() {
        super("Audio524046_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which only tests age when it is
     * above zero; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio524046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on the FRESH path; on STALE, failure, exception or cancellation it
     * returns null with the status already set, and onHandleIntent tells these cases apart by the
     * cancel flags and the status field.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        //Load playlist from the given file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadStatus;
            try {
                // The time is taken before load() so that a slow read does not add its own
                // duration to the measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A playlist older than the allowed maximum age is stale
                    if (maxAgeMillis > 0) {
                        // For example, with now 10000, a timestamp of 2000 and a max of 5000, age
                        // is 8000 and the playlist is STALE; a timestamp later than now gives a
                        // negative age and is also treated as stale.
                        final long age = now - loader.timestamp;
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return loadedPlaylist;
                        }
                    }

                    loadedPlaylist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts BROADCAST_LOADED and
                    // sets currentPlaylist.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, this returns null and leaves the status at
                // whatever the caller set, normally LOADING.
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                loadStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(loadStatus);
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; a stored value comes only from saveStatus
     * writing an enum name, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers can match every ACTION_ and BROADCAST_ string of this service by this prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets SAVING itself because the expand path calls it directly without the SAVE branch having
     * set the status first.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        //Save playlist to the given file
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        // Reaching SAVED returns early; only an IOException falls through to the ERROR_SAVING
        // report below.
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the static status readers see the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the value of the status field, so callers must call setStatus before this to report
     * the right failure.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because an expand request can go on to save its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Don't cancel a save operation
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so observers see the request even if it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //Maximum age defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a playlist that finished loading before the
                    // cancel flag was seen is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        onPlaylistLoaded(playlist, filename);
                    } else {
                        // Notify interested parties
                        Intent failureIntent = new Intent();
                        failureIntent.setAction(BROADCAST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist.
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        failureIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(failureIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a setCurrentPlaylist call from elsewhere during
                // the expansion does not change the source halfway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // These resource ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns the save off here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING if saving was requested.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that came in before the work starts stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        //Track arrays come from the app's resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.creator = sourcePlaylist.creator;
                                expander.link = sourcePlaylist.link;
                                // The new playlist keeps the source's id, title and metadata, but
                                // its tracks come only from the four resource arrays.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a builder cancelled mid-build reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then onPlaylistExpanded replaces
                        // currentPlaylist, so a save that follows writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        onPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds right now; if nothing was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets the
     * expanded playlist.
     */
    private void onPlaylistExpanded(Playlist playlist) {
        //Publish the expanded playlist and notify interested parties
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After the flags are set, the work in progress sees them and ends with a
                // CANCELLED status; the cancel intent still goes on to the queue through super,
                // where onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Publishes currentPlaylist before the broadcast, and only for a non-null playlist, so
     * BROADCAST_LOADED always comes with a usable current playlist.
     */
    private void onPlaylistLoaded(Playlist playlist, String filename) {
        //Publish the loaded playlist and notify interested parties
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
}
