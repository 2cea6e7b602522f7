/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * static helpers can report loading, saving or expanding from any context without an instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A loaded
 * or expanded playlist also becomes the static current playlist that EXPAND and SAVE read. CANCEL
 * is acted on in onStartCommand, on the main thread, by flagging the service and cancelling the
 * loader or builder the worker is using.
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

/**
 * Intents are queued and handled one at a time on a single worker thread; onStartCommand acts on
 * CANCEL before it reaches that queue.
 */
public class Audio524023_PlaylistManager extends IntentService {

    /**
     * LOAD needs EXTRA_FILENAME, EXPAND needs the four resource-id extras and a current playlist,
     * and SAVE writes the current playlist to EXTRA_FILENAME.
     */
    public static final String ACTION_LOAD =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.CANCEL";

    /**
     * Failed and cancelled LOAD, EXPAND and SAVE requests use BROADCAST_ERROR with EXTRA_STATUS,
     * except a load that finishes without a playlist, which uses PLAYLIST_NOT_LOADED.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers
     * must use these constants rather than rebuilding the strings.
     */
    public static final String EXTRA_FILENAME =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
    /**
     * In milliseconds; when absent, LOAD uses 24 h (86,400,000), while createLoadIntent sends 0,
     * which accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS =
    "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";

    /**
     * Created in onCreate; each broadcast goes through it and stays inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the worker through setStatus and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader or builder the worker is using, published so onStartCommand and onDestroy on the
     * main thread can cancel it; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so it outlives any one service instance; set when a playlist is loaded or expanded,
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public static final String PREFS_NAME =
    "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager";
    /**
     * Key under PREFS_NAME that holds the name of the last status.
     */
    private static final String STATUS = "STATUS";

    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    /**
     * Reads the persisted status rather than the field, so it works without an instance; a missing
     * key gives UNKNOWN, and a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String status = PlaylistStatus.UNKNOWN.name();
            if (preferences.contains(STATUS)) {
                status = preferences.getString(STATUS, status);
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    /**
     * These checks read the committed preference, so they reflect the last setStatus call even
     * from other components.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio524023_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio524023_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method uses it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the file is read so the static checks see the load while it
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 3600L * 1000L);
                Playlist result = null;
                // A null or empty filename skips the read and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked three ways because CANCEL can arrive on the main
                    // thread at any point: the service flag, the loader's state, or the builder;
                    // any of them turns the outcome into CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (builder == null || !builder.isCancelled())) {
                        if (result != null) {
                            broadcastPlaylistLoaded(filename, result);
                        } else {
                            // The load was not cancelled but gave no playlist. The status is
                            // whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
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
                // Local copy of the static playlist, so a concurrent setCurrentPlaylist cannot
                // swap the source mid-expansion.
                Playlist source = currentPlaylist;
                String playlistId = null;
                if (source != null) {
                    playlistId = source.id;
                    // All four ids must name string arrays; a missing extra gives 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not the empty string; with a
                    // null filename it is still read, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(expandedFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    if (!cancelled && source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Published in the field before the arrays are read, so a CANCEL
                            // arriving during addTracks or build can reach it.
                            builder = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // The id, title and these fields come from the source; the tracks
                                // come from the four arrays.
                                builder.creator = source.creator;
                                builder.location = source.location;
                                builder.description = source.description;
                                builder.imageUrl = source.imageUrl;
                                expanded = builder.addTracks(files, titles, desc, types).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    // Checked after build, since a CANCEL may cancel the builder while tracks are
                    // being added.
                    if (builder == null || !builder.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, receivers and currentPlaylist get the expanded one.
                            AudioService.onPlaylistExpanded(expanded);
                            // This also replaces currentPlaylist before the broadcast goes out.
                            broadcastPlaylistExpanded(source, expanded);
                            if (saveAfterExpanding) {
                                // Runs in the same worker call, so SAVED or ERROR_SAVING then
                                // replaces EXPANDED as the status.
                                savePlaylist(expanded, expandedFilename);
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
                    // Reached when no playlist has been loaded or set; playlistId is still null,
                    // so the error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be inside load or build; the flag
                // and the two cancel calls are what the worker checks afterwards.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, leading to onDestroy; the CANCEL intent still goes to
                // super below and is ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader so the save is not marked cancelled; any other
        // pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio524023_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 makes the load accept the
     * file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio524023_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * A maxAgeMillisecs of 0 or less accepts any age. Example: a file written 2 h ago has
     * age 7,200,000, which is within 86,400,000, so it loads as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null when the outcome sets its own status (FRESH or STALE) or the read was
        // cancelled, so only failures are applied after the try.
        PlaylistStatus newStatus = null;
        Playlist result = null;
        // Published before load, so CANCEL or onDestroy can mark it cancelled mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the read, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null and does not change the status here.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: a file stamped 30 h before now has age 108,000,000; with the
                        // default 86,400,000 it is STALE and null is returned.
                        long age = now - loader.timestamp;
                        // a positive maximum age rejects files that are older (or dated in the future)
                        if (maxAgeMillisecs <= 0L ||
                                (age >= 0L && age <= maxAgeMillisecs)) {
                            result = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent checks for
                            // cancellation and broadcasts.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to keep
                // NOT_FOUND apart from ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Success returns early after SAVED and its broadcast; every other path falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy sees this loader, and it skips cancelling it while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value as soon
                // as setStatus returns; it runs on the worker thread for every status change.
                editor.commit();
            }
        }
    }

    /**
     * Both copies change together: the field feeds this instance's broadcasts and onDestroy, and
     * the preference feeds the static checks.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS, value);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist result) {
        if (result != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist already get the new
            // playlist.
            setCurrentPlaylist(result);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist source, Playlist result) {
        if (result != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as for loads: receivers of the expanded broadcast find the expanded
            // playlist current.
            setCurrentPlaylist(result);
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null and is then left out; EXTRA_STATUS takes the current status,
     * so setStatus must be called first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
