package com.mivorio.dev546104.app964280;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows one playlist. Its arrays hold an entry to expand, so the list is loaded or expanded by
 * Audio524046_PlaylistManager and arrives through its broadcasts while the screen is started. A
 * tapped track is played by AudioService, which the screen binds while started.
 */
public class Audio524046 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. It is read in onPrepareDialog.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Written by the stream info's result listener (ShoutcastResultListener) with the url of a live
     * stream whose status page could not be read. A live-stream uri equal to it skips the stream
     * fetch.
     */
    volatile String lastBadUrl;
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;

    private AudioService audioService;

    /**
     * Created while the activity is constructed, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }

    };

    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * The same index is used for the playlist and the adapter, so both must list tracks in the
     * same order. Nothing is sent when the service is not connected.
     */
    private void playTrack(final int index) {
        playlist.setCurrentIndex(index);
        if (audioService != null) {
            // The whole playlist goes to the service with the index, so the service plays from
            // this activity's list even if it held another one.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
            startService(i);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524046_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524046_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // If the manager is already loading or expanding, no new job is started here. Its result
        // arrives through PlaylistManagerReceiver. A maximum age of 24 * 3600 * 1000 =
        // 86,400,000 ms accepts a saved playlist up to one day old.
        if (!Audio524046_PlaylistManager.isLoading(this)) {
            loadPlaylist(24 * 3600 * 1000);
        } else if (Audio524046_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // The row offers the track info only: the adapter's entries have no job on this screen.
        menu.clear();
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Group 6 shows the track info.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() == 6) {
            // pendingItem has to be set before showDialog(3), because
            // onPrepareDialog reads it to start the fetch.
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524046));
        } else {
            final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            pa.setPlaylist(playlist);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // serviceBindRequested stops a second bind while one is still pending. onStop clears it
        // together with serviceBound.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The START action intent is used only to bind. The service is bound with
                // BIND_AUTO_CREATE rather than started.
                Intent i = new Intent(
                        "com.mivorio.dev546104.app964280.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
                i.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The receiver goes through LocalBroadcastManager. It is registered in onStart and
        // unregistered in onStop, so the list reacts only while the activity is visible.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.ERROR");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop, unless the manager is already saving or expanding and
        // will write the file itself.
        if (!Audio524046_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            // onServiceDisconnected does not run on a normal unbind, so both flags are cleared
            // here and the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // This also clears startProgressPending, so a spinner requested while stopped is not shown
        // later.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only refresh is offered here; this screen has no share, track, mode or stop actions.
        for (int itemId : new int[] { R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode,
                R.id.stop }) {
            menu.removeItem(itemId);
        }
        // A spinner requested before the menu existed is shown now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressPending) {
            showRefreshAction();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // the menu isn't ready yet; show the progress once it is
            startProgressPending = true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Shown while track info loads. Cancelling stops the task and removes the dialog, so
            // the next request creates a fresh one.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(Audio524046.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    Audio524046.this.removeDialog(3);
                                }
                            }
                        }
                );
                break;
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it. Closing the dialog in
                // either way clears showingTrackInfo.
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView = i.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(Audio524046.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = b.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Empty or null text hides its heading, line and text.
     */
    private void showInfoSection(final int labelId, final int lineId, final int textId, final String text) {
        final int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(labelId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(text);
        tv.setVisibility(visibility);
    }

    /**
     * For id 3, the fetch that matches the item is started through this screen's helpers: the
     * stream's status (ShoutcastResultListener), a track's tags (TrackInfoLoadedCallback), the title
     * and description alone when there is no info (TrackInfoFallbackRunnable), a toast when the
     * lookup fails (TrackInfoFailedRunnable). A live stream whose uri equals lastBadUrl gets empty
     * info at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (item.uri.equals(lastBadUrl)) {
                            onTrackPlaylistResult(item, LoadedPlaylist.empty());
                        } else {
                            final ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastResultListener(this, item),
                                    new TrackInfoFallbackRunnable(this, item), new TrackInfoFailedRunnable(this));
                            currentTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    } else {
                        final TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        final Runnable fallback = new TrackInfoFallbackRunnable(this, item);
                        final Runnable failure = new TrackInfoFailedRunnable(this);
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback, fallback, failure);
                            currentTask = assetTask;
                            try {
                                // An asset is opened from the playlist's folder: "music" and
                                // "a.mp3" give "music/a.mp3".
                                assetTask.execute(this.getAssets().openFd(playlist.folder + "/" + item.uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                onTrackPlaylistResult(item, LoadedPlaylist.empty());
                            }
                        } else {
                            final CacheInfoTask cacheInfoTask = new CacheInfoTask(callback, fallback, failure);
                            currentTask = cacheInfoTask;
                            cacheInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the removal is posted so it runs after this prepare
                    // call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            case 2:
                // A missing title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    final boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                    tv.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                    showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                            trackInfoShoutcast);
                    showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                            trackInfoDescription);
                    // The dialog is scrolled to the top after layout, once the text is set.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                return;
        }
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.action.SAVE",
                null,
                this,
                Audio524046_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
                "Audio524046_playlist.json"
        );
        // The playlist is registered with the manager before the SAVE service is started.
        Audio524046_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist with this screen's name and id, registers it, and asks the manager
     * to expand it from the resource arrays and save the result. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio524046_PlaylistManager.class
        );
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = getClass().getName();
        Audio524046_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524046_track_files
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524046_track_titles
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524046_track_descriptions
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524046_track_types
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
                "Audio524046_playlist.json"
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * maxAge is in milliseconds, and one day is 86,400,000.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = Audio524046_PlaylistManager.createLoadIntent(this, "Audio524046_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(loadIntent);
    }

    /**
     * Loaded and expanded playlists redraw the list. An expanded one is saved by the manager
     * through SAVE_AFTER_EXPANDING; a missing one is expanded from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                // The player changed track or state: the rows show it.
                refreshPlaylistAdapter();
            } else if ("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist p = Audio524046_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    refreshPlaylistAdapter();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app964280.Audio524046.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra(
                        "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS"
                );
                // Only ERROR_EXPANDING hides the spinner.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusValue)) {
                    hideRefreshAction();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The stream info's result (ShoutcastResultListener), or no info for a stream already known to
     * have no readable status page or for an asset that is not packaged. onPrepareDialog calls this
     * while dialog 3 is being prepared, so the dialog work is posted to handler. The pending state
     * is cleared first, so a new request is not mistaken for this one.
     */
    void onTrackPlaylistResult(final AudioItem item, final LoadedPlaylist result) {
        clearTrackInfoTask();
        clearPendingItem();
        handler.post(new Runnable() {

            @Override
            public void run() {

                removeDialog(3);

                String shoutcastInfo = "";
                // LoadedPlaylist.empty(), compared by reference, shows only the item's title with
                // no stream lines.
                if (result != LoadedPlaylist.empty()) {
                    final String lineSep = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    shoutcastInfo = getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep
                            + getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are always blank here, so the dialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * The lookup behind the progress dialog has ended: no task runs any more.
     */
    void clearTrackInfoTask() {
        currentTask = null;
    }

    /**
     * The info dialog is reused, so new info opens it scrolled to the top, at the title.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The screen no longer waits for an item's info, so a later prepare of dialog 3 starts none.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    static final class ShoutcastResultListener
            implements ShoutcastInfoTask.ResultListener {

        private final Audio524046 outer;
        private final AudioItem item;

        ShoutcastResultListener(Audio524046 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(LoadedPlaylist result) {
            outer.onTrackPlaylistResult(
                    item,
                    result
            );
        }

        @Override
        public final void onError(String url, int code) {
            // Only the codes NO_STATUS_PAGE and NO_STATUS store the url in lastBadUrl. Every other
            // code is ignored here.
            if (code == ShoutcastInfoTask.NO_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS) {
                outer.lastBadUrl = url;
            }
        }
    }

    static final class TrackInfoLoadedCallback
            implements TrackInfoCallback {

        private final Audio524046 outer;
        private final AudioItem item;

        TrackInfoLoadedCallback(Audio524046 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
            outer.removeDialog(3);
            outer.clearTrackInfoTask();
            outer.trackInfoTitle = item.title;
            // With no TrackInfo, the artist, album and year are cleared, so values from a previously
            // shown track never appear.
            if (trackInfo == null) {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            } else {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.clearPendingItem();
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallbackRunnable
            implements Runnable {

        private final Audio524046 outer;
        private final AudioItem item;

        TrackInfoFallbackRunnable(Audio524046 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback when no track information is available. Every metadata field except the title
            // and description is blanked, so the dialog shows no values left over from an earlier
            // track.
            outer.removeDialog(3);
            outer.clearTrackInfoTask();
            outer.clearPendingItem();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailedRunnable
            implements Runnable {

        private final Audio524046 outer;

        TrackInfoFailedRunnable(Audio524046 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the message is shown.
            outer.removeDialog(3);
            Toast.makeText(
                    outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

}
