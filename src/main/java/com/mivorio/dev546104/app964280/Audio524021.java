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
 * Playlist screen. Its arrays hold an entry to expand, so the list always comes through the
 * playlist manager service and its broadcasts; a tapped track is handed to AudioService.
 */
public class Audio524021 extends MivorioActivity
        implements PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static final String PLAYLIST_FILENAME = "Audio524021_playlist.json";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    private boolean bindRequested = false;

    private AudioService audioService;
    private boolean serviceBound = false;

    private Playlist playlist;

    private final Handler handler = new Handler();

    private boolean startProgressWhenReady;

    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Url of a live stream whose status page could not be read; written by the stream info's
     * result listener, and that stream is not looked up again.
     */
    volatile String lastBadUrl;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    static private MivorioActivity.ParentReachabilityChecker parentChecker =
            new MivorioActivity.ParentReachabilityChecker();

    private MenuItem refreshItem;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The playlist is handed over through a static field before the service starts, and the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.action.SAVE", null,
                this, Audio524021_PlaylistManager.class);
        intent.putExtra(Audio524021_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio524021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio524021));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Builds an empty playlist carrying the id, then asks the manager to fill it from
     * the four resource arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, where the refresh animation stops.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524021_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = getClass().getName();
        Audio524021_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524021_track_files);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524021_track_titles);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524021_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524021_track_types);
        intent.putExtra(Audio524021_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Until the menu exists there is no refresh item to animate. startProgressWhenReady then tells
     * onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The argument is sent as the maximum age, in milliseconds, of a saved playlist the manager
     * may use. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = Audio524021_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields from the item and the stream status.
    private void fillTrackInfo(AudioItem item, LoadedPlaylist info) {
        String shoutcastText;
        // Status lines appear only for loaded stream info; the shared empty instance counts as no
        // info. For example, title "Radio" and song "Tune" give "Radio", two line separators, then
        // "Tune".
        if (info != LoadedPlaylist.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            shoutcastText = getString(info.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so those rows stay hidden in the info
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The stream info's result (ShoutcastResultListener), or no info for a stream already known to
     * have no readable status page or for an asset that is not packaged. Can be reached while dialog
     * 3 is being prepared, so the dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist parsedPlaylist) {
        clearTrackInfoTask();
        clearPendingItem();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed rather than dismissed. The next lookup then
                // creates and prepares it anew, and that is what starts the lookup.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, parsedPlaylist);
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * The lookup behind the progress dialog has ended: no task runs any more.
     */
    void clearTrackInfoTask() {
        metadataTask = null;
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

    /**
     * The menu item id carries the track index and the group id selects the action: 6 the track
     * info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524021_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // While the playlist manager is already loading or expanding, no new load is started; its
        // broadcast will deliver the playlist. 86400000 ms is 24 hours.
        if (!Audio524021_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist(86400000);
        } else if (Audio524021_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in a field so onPrepareDialog can reach its rows.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling tears down only while a task is running. The dialog is
                        // removed so that a later lookup starts from onPrepareDialog again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only refresh is offered here; this screen has no share, track, mode or stop actions.
        for (int itemId : new int[] {R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode,
                R.id.stop}) {
            menu.removeItem(itemId);
        }

        // Keeping a reference to the refresh item lets a deferred animation start now.
        refreshItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and its references dropped. The audio service is unbound in
        // onStop, not here.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            requestPlaylistExpand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showInfoRow(int headingId, int lineId, int textId, String text) {
        // A row, with its heading and line, is shown only when its text is non-empty.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Runs every time a managed dialog is shown: dialog 2 is filled from the fields, and dialog 3
     * starts the lookup of pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                            trackInfoShoutcast);
                    showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                            trackInfoDescription);
                    // The scroll is applied in a posted runnable because the ScrollView has no
                    // content height until the text is laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog is what starts the metadata lookup, through this
                // screen's helpers: the stream's status (ShoutcastResultListener), a track's tags
                // (TrackInfoLoadedCallback), the title and description alone when there is no info
                // (TrackInfoFallbackRunnable), a toast when it fails (TrackInfoFailedRunnable).
                final AudioItem newItem = pendingItem;
                // A dialog cannot be removed while it is being prepared, so the removal is posted.
                if (newItem == null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                } else if (newItem.type.isLiveStream()) {
                    // A live url equal to lastBadUrl is not fetched again, and the dialog opens
                    // with no stream info.
                    if (!newItem.uri.equals(lastBadUrl)) {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastResultListener(this, newItem),
                                new TrackInfoFallbackRunnable(this, newItem), new TrackInfoFailedRunnable(this));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(newItem.uri);
                    } else {
                        showTrackInfo(newItem, LoadedPlaylist.empty());
                    }
                } else {
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, newItem);
                    Runnable fallback = new TrackInfoFallbackRunnable(this, newItem),
                            failure = new TrackInfoFailedRunnable(this);
                    if (newItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback, fallback, failure);
                        metadataTask = assetTask;
                        try {
                            // An asset is opened from the playlist's folder.
                            assetTask.execute(getAssets().openFd(playlist.folder + "/" + newItem.uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            showTrackInfo(newItem, LoadedPlaylist.empty());
                        }
                    } else {
                        CacheInfoTask cacheInfoTask = new CacheInfoTask(callback, fallback, failure);
                        metadataTask = cacheInfoTask;
                        cacheInfoTask.execute(newItem.uri);
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // bindRequested stops a second bind while the first connection is still pending. Both
        // flags are cleared on unbind in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app964280.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The receiver goes through LocalBroadcastManager; it is registered once per start and
        // removed in onStop.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio524021_PlaylistManager.PLAYLIST_LOADED);
            filter.addAction(Audio524021_PlaylistManager.PLAYLIST_NOT_LOADED);
            filter.addAction("com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.ERROR");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (!Audio524021_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // This also clears any deferred start of the refresh animation.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524021_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id here matches the one handled in onContextItemSelected; the info entry needs
        // a non-null item. The adapter's entries have no job on this screen.
        menu.clear();
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The index is stored on the playlist first, so the service starts from it.
     */
    private void playTrack(int index) {
        playlist.setCurrentIndex(index);

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                // The player changed track or state: the rows show it.
                refreshList();
            } else if (Audio524021_PlaylistManager.PLAYLIST_LOADED.equals(action)
                    || "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist = Audio524021_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                }

                stopRefreshAnimation();
            } else if (Audio524021_PlaylistManager.PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved playlist, expansion from the resource arrays is requested
                // instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra(Audio524021_PlaylistManager.EXTRA_STATUS);
                // Only ERROR_EXPANDING is acted on.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(value)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    static final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
        final Audio524021 audio;
        ShoutcastResultListener(final Audio524021 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }


        final AudioItem item;
        @Override
        public final void onResult(final LoadedPlaylist shoutcastPlaylist) {
            audio.showTrackInfo(item, shoutcastPlaylist);
        }

        @Override
        public final void onError(final String url, final int errorType) {
            // Only these two error types record the url as lastBadUrl. Other errors are ignored.
            if (errorType == ShoutcastInfoTask.NO_STATUS_PAGE || errorType == ShoutcastInfoTask.NO_STATUS) {
                audio.lastBadUrl = url;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio524021 audio;
        TrackInfoLoadedCallback(final Audio524021 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }


        final AudioItem item;
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // When trackInfo is null, artist, album and year are blanked, so values from an earlier
            // track never show. The Shoutcast field is always blanked. All fields are set before
            // showDialog(DIALOG_TRACK_INFO).
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            audio.clearTrackInfoTask();
            audio.trackInfoTitle = item.title;
            if(trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.clearPendingItem();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio524021 audio;
        TrackInfoFallbackRunnable(final Audio524021 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }


        final AudioItem item;
        @Override
        public final void run() {
            // This is the same as the null-trackInfo case in TrackInfoLoadedCallback, except that
            // clearPendingItem runs before the fields are set.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            audio.clearTrackInfoTask();
            audio.clearPendingItem();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio524021 audio;
        TrackInfoFailedRunnable(final Audio524021 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public final void run() {
            // This shows a long toast instead of the track info dialog.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
