/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field shared with callers, and each outcome is reported
 * through in-process local broadcasts. Every status change goes both to a volatile field and to
 * private SharedPreferences, so the static is* helpers can read progress from any Context. Cancel
 * requests act at once in onStartCommand on the main thread by flagging the live loader and
 * builder, and onHandleIntent checks those flags after its work finishes. Expand needs a playlist
 * already set by a load or by setLoadedPlaylist, and save writes whatever playlist is currently
 * held.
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

public class Audio524010_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev546104.app964280.Audio524010";
    private static final String PACKAGE_ = PACKAGE + ".";
    private static final String ACTION_ = PACKAGE_ + "PlaylistManager.action.";
    private static final String BROADCAST = PACKAGE_ + "PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.";
    /**
     * Actions handled by this service. The names built on BROADCAST below are the actions of the
     * result broadcasts it sends.
     */
    static final String ACTION_LOAD = ACTION_ + "LOAD";
    static final String ACTION_EXPAND = ACTION_ + "EXPAND";
    static final String ACTION_SAVE = ACTION_ + "SAVE";
    static final String ACTION_CANCEL = ACTION_ + "CANCEL";
    static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    static final String ERROR = BROADCAST + "ERROR";
    /**
     * Names the private preferences file whose STATUS key holds a PlaylistStatus name.
     */
    private static final String PLAYLIST_PREFERENCES = PACKAGE_ + "PlaylistManager";
    private static final String PLAYLIST_PREF_STATUS = "STATUS";

    /**
     * Static, so the result outlives this service instance and can be read or replaced by callers
     * within the process.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in progress so that onStartCommand and onDestroy, running on the main thread,
     * can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio524010_PlaylistManager() {
        super("Audio524010_PlaylistManager");
    }


    public static String getPrefix() {
        return PACKAGE_;
    }

    /**
     * Reads the persisted status rather than asking a running service, so it reflects the last
     * value written by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_PREF_STATUS))
            value = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return value;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio524010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra uses the one-day default of 86400000 ms instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets callers install a playlist for a later expand or save without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio524010_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is deliberately not cancelled when the service is destroyed; only a
        // load or an expansion is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // A load is cancelled by setting the loader's state directly, while the builder is
            // stopped through cancel().
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service, and it is then passed straight
        // to super.
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here instead of being queued, because queued intents only run
            // after the current job ends, too late to reach the live loader or builder.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        // super queues every intent, cancel included, for onHandleIntent. There ACTION_CANCEL
        // matches no branch and does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so observers see progress even
                // for a request that then fails.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked only after the load returns, so a cancel that
                    // arrives mid-load discards its result. The builder may be left over from an
                    // earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before the broadcast so that receivers can
                            // call getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the status left by loadPlaylist: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the expansion working on one playlist even if the static is
                // replaced meanwhile.
                final Playlist loadedPlaylist = Audio524010_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String id = loadedPlaylist.id;

                    // Callers must supply all four array ids, since getStringArray throws
                    // Resources.NotFoundException for an id that is not found, such as the default
                    // 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so with the flag set, savePlaylist later
                    // rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // Stored in the field before the tracks are added, so a cancel or
                            // onDestroy during addTracks or build can reach it.
                            builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (builder == null)
                                playlist = null;
                            else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = loadedPlaylist.description;
                                builder.imageUrl = loadedPlaylist.imageUrl;
                                builder.creator = loadedPlaylist.creator;
                                builder.link = loadedPlaylist.link;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancel takes precedence over a null result, so a cancelled build
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the static is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio524010_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, fileName);
                    }

                } else {
                    // No playlist was loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static holds, and a null playlist ends in ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, fileName);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Because the status is SAVING here, onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
        } else {
            try {
                // A successful save returns right after the SAVED broadcast, and an IOException
                // falls through to the error report below.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so every caller sets the failing status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves this instance, and the preference serves readStatus in any Context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_PREF_STATUS, status);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. A cancel leaves
     * the status unchanged; a file that holds no playlist is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Each load gets a new loader, replacing any earlier one, including one left by a save.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // The start time is taken before loading. For example, with the one-day limit, a
            // timestamp 25 hours earlier gives an age of 90000000 ms, which is above 86400000, so
            // the result is STALE. A timestamp later than the start gives a negative age, which is
            // also STALE.
            long startTime = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            long age = startTime - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }
}
