/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action: a load reads
 * a file through Playlist.PlaylistLoader and checks its age, an expand rebuilds the static
 * currentPlaylist with tracks from string-array resources through Playlist.PlaylistBuilder and can
 * chain a save, and a save writes currentPlaylist back through the loader. Every status change
 * goes through setStatus, which keeps a volatile copy in the service and persists the name in
 * private SharedPreferences, so static helpers can read progress without a service instance.
 * Cancel requests are acted on in onStartCommand on the main thread, so they reach the job in
 * progress instead of waiting behind it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio524014_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result broadcast goes through it, so the broadcasts stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError also copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
     * the worker is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request, and checked by onHandleIntent before an expand and after a
     * load.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives any one service instance; it is the input for expand and save, and is
     * replaced by a successful load or expand or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Prefix of the action and broadcast names; getActionPrefix exposes it so receivers can match
     * the broadcasts.
     */
    private static final String ACTION_INTENT_PREFIX = "com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app964280.PlaylistManager.";

    static final String PRIVATE_PREFERENCE_KEY = "com.mivorio.dev546104.app964280.Audio524014.PlaylistManager";
    private static final String PRIVATE_STATUS_KEY = "STATUS";

    private static final String ACTION_SAVE = ACTION_INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_INTENT_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_INTENT_PREFIX + "action.EXPAND";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no age extra.
     */
    private static final int MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Result broadcasts; each one carries CATEGORY_DEFAULT and the extras named above.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_INTENT_PREFIX + "broadcast.ERROR";

    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public Audio524014_PlaylistManager() {
        super("Audio524014_PlaylistManager");
    }

    /**
     * Builds the intent that asks this service to load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it is delivered only to this service, with the action
        // chosen by onHandleIntent.
        Intent intent = new Intent(Audio524014_PlaylistManager.ACTION_LOAD, null, context, Audio524014_PlaylistManager.class);

        // Extras.
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_FILENAME, filename);

        // No age limit: load the cache file however old it is.
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is
     * cancelled or failed after open. A cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from the main thread can flag it while
        // load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;

        try {
            // Snapshot the current time.
            long currentMilliseconds = System.currentTimeMillis();

            // Open the file and load its header.
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // If a time-to-live was specified, make sure cache file isn't stale.
                long fileMilliseconds = currentMilliseconds - playlistLoader.timestamp;
                // Age check runs only when maxAgeMilliseconds is positive. With the one-day
                // default, a file written 25 hours ago gives 90,000,000 > 86,400,000, and one
                // stamped an hour ahead gives -3,600,000 < 0; both become STALE.
                if (maxAgeMilliseconds > 0 && (fileMilliseconds < 0 || fileMilliseconds > maxAgeMilliseconds)) {
                    // Older than the allowed age, or dated in the future.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Define the playlist when successful.
                playlist = playlistLoader.toPlaylist(this);
                // FRESH is persisted before AudioService receives the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the volatile field, so any context can call it;
     * UNKNOWN when nothing has been stored yet. saveStatus stores enum names, which valueOf
     * accepts.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio524014_PlaylistManager.PRIVATE_PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio524014_PlaylistManager.PRIVATE_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(Audio524014_PlaylistManager.PRIVATE_STATUS_KEY, status.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_INTENT_PREFIX;
    }

    /**
     * Lets other code supply the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio524014_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a save with nothing loaded, or a null or empty filename
        // fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field; because status is already SAVING, onDestroy will not cancel this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            // Save the selected playlist.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

            // Returning here skips the error reporting that follows for the IOException path.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory copy and the stored copy are updated together, so the error broadcasts and
     * getStatus report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PRIVATE_STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, value.name());
        // commit writes synchronously; setStatus is only called from the worker thread, so this
        // blocks no UI.
        editor.commit();
    }

    /**
     * Callers set the failing status first, since its name is what receivers use to tell the
     * failures apart; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so they reflect the last operation even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any intent reaches onHandleIntent, so broadcaster is
        // set before the first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion; a save is left to complete.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled regardless of status, including during the build of an expand
        // that would chain a save.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread, one Intent at a time.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before validation, so isLoadingOrExpanding is true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the one-day limit; createLoadIntent passes 0, which disables
            // the check.
            long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);  // A day should be enough ...
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, millisecs);
            // Checked after loadPlaylist returns: a cancel flag set even after a successful read
            // yields CANCELLED_LOADING and an error broadcast instead of the loaded broadcast.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Successful load?
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast the loaded playlist.
                    Intent anIntent = new Intent();
                    anIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    anIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Published before the broadcast so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;

                    anIntent.putExtra(EXTRA_FILENAME, filename);
                    anIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(anIntent);
                }
                return;
            }

            // Reached when loadPlaylist returned null; status then holds its reason, such as
            // STALE, NOT_FOUND or ERROR_LOADING, and is sent with the filename.
            Intent anIntent = new Intent();
            anIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            anIntent.addCategory(Intent.CATEGORY_DEFAULT);

            anIntent.putExtra(EXTRA_STATUS, status.name());
            anIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(anIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            // Expand works on currentPlaylist, so a load or setCurrentPlaylist has to come first.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            // 0 is not a valid resource id, so getStringArray throws for any of the four that a
            // caller leaves out.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it as ERROR_SAVING after
            // the expanded broadcast.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A pending cancel stops the expand before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Builder keeps the source id and folder, so the expanded playlist has the
                    // same id as the one it replaces.
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copy the source playlist's details into the builder.
                        playlistExpander.name = sourcePlaylist.name;
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.type = sourcePlaylist.type;
                        playlistExpander.count = sourcePlaylist.count;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build wins even if build returned a playlist, which is then
            // discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, which is also published through
                // currentPlaylist and the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast the expanded playlist.
                if (expandedPlaylist != null) {
                    Intent anIntent = new Intent();
                    anIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    anIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaces the source playlist, so a later save or expand uses the expanded
                    // tracks.
                    currentPlaylist = expandedPlaylist;

                    anIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(anIntent);
                }
                // The chained save moves the persisted status on to SAVED or ERROR_SAVING and
                // sends a second broadcast after the expanded one.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded or expanded yet, this is null and savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread for every start request, before super queues the intent for the
     * worker; that is why a cancel can reach a load or expand already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag checked by onHandleIntent when loading or expanding.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the service to stop once started; onDestroy then cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // Every intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
