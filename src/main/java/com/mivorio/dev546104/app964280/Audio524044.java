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

public class Audio524044 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Load, expand and save all use this file, so they read and write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio524044_playlist.json";
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * True while the track info dialog (2) shows its fields; set by the lookup's helpers.
     */
    boolean tagsReady;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    private final Handler handler = new Handler();

    int trackInfoScrollY;
    private View trackInfoView;
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagGenre;
    /**
     * The stream's status lines; empty for a track's tags.
     */
    String tagComment;
    /**
     * The item's description, shown in the dialog's description section.
     */
    String tagDescription;
    /**
     * Item whose info is being looked up.
     */
    AudioItem pendingItem;
    /**
     * uri of the last live stream whose status page could not be read; written by the stream
     * info's result listener, and such a stream is not looked up again.
     */
    volatile String lastBadUrl;
    /**
     * Non-null only while a track info lookup runs.
     */
    TrackInfoTask currentTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524044_activity_title);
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
    public void onTrackClick(int position) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0) return;
        playTrack(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The row offers the track info only: the adapter's entries have no job on this screen.
        menu.clear();
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524044_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The playlist holds an entry to expand, so it always comes through the playlist manager:
        // a saved playlist up to one day old is loaded, else the arrays are expanded. When the
        // manager is already loading, the playlist arrives later through its broadcast.
        if (!Audio524044_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = Audio524044_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        } else if (Audio524044_PlaylistManager.isExpanding(this)) {
            // Playlist expansion is in progress
            showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio524044));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final ProgressDialog progressDialog;
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tagsReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                tagsReady = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running. removeDialog discards the dialog, so
                        // the next showDialog(3) builds and prepares it again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section is hidden together with its heading and separator line when its
                // text is null or empty. The title always shows, falling back to
                // track_has_no_title. This screen reads no year.
                if (tagsReady) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String title = tagTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                    showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, tagArtist);
                    showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, tagAlbum);
                    showInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, tagGenre);
                    showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                    showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, tagComment);
                    showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                            tagDescription);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll is applied after the ScrollView has been laid out with
                    // the new text.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;

            case 3:
                // This runs each time the progress dialog is prepared, so the lookup starts here.
                // Its helpers fill the fields and swap this dialog for dialog 2: the stream's
                // status (ShoutcastResultListener), a track's tags (TrackInfoLoadedCallback), the
                // title and description alone when there is no info (TrackInfoFallbackRunnable), or
                // a toast when the lookup fails (TrackInfoFailedRunnable).
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (!item.uri.equals(lastBadUrl)) {
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastResultListener(this, item),
                                    new TrackInfoFallbackRunnable(this, item), new TrackInfoFailedRunnable(this));
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            trackInfoFetched(item, LoadedPlaylist.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        Runnable fallback = new TrackInfoFallbackRunnable(this, item),
                                failure = new TrackInfoFailedRunnable(this);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback, fallback, failure);
                            currentTask = task;
                            try {
                                // Asset names are relative to the playlist's asset folder.
                                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoFetched(item, LoadedPlaylist.empty());
                            }
                        } else {
                            CacheInfoTask task = new CacheInfoTask(callback, fallback, failure);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up. The removal is posted
                    // because this code runs while the dialog is being prepared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a live stream's status, or the title and description alone for LoadedPlaylist.empty().
     * Task state is cleared at once; the dialog swap is posted, since this also runs while dialog
     * 3 is being prepared.
     */
    void trackInfoFetched(final AudioItem item, final LoadedPlaylist info) {
        clearTrackInfoTask();
        clearPendingItem();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                applyTrackInfo(item, info);
                resetTrackInfoScroll();
                tagsReady = true;
                showDialog(2);
            }
        });
    }

    private void applyTrackInfo(AudioItem item, LoadedPlaylist info) {
        // This is an identity comparison, so only the instance returned by empty() means no info.
        if (info == LoadedPlaylist.empty()) {
            tagTitle = item.title;
            tagComment = "";
        } else {
            // Example: item title "Radio One" with stream title "Live Set" gives "Radio One", a
            // blank line, then "Live Set".
            String separator = System.getProperty("line.separator");
            tagTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines in this order: status, current/unique listeners, peak, max, bitrate.
            tagComment = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        tagArtist = "";
        tagAlbum = "";
        tagGenre = "";
        tagDescription = item.description;
    }

    /**
     * The lookup has ended: no task runs any more.
     */
    void clearTrackInfoTask() {
        currentTask = null;
    }

    /**
     * The lookup has ended: no item waits for its info.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its state dropped when the activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * No play command is sent when no service is bound.
     */
    private void playTrack(int index) {
        playlist.setCurrentIndex(index);

        final AudioService thisService = audioService;
        if (thisService == null) return;

        thisService.setPlaylist(playlist);
        thisService.resumePosition = 0;
        thisService.setAutoPlay(false);
        Intent intent = new Intent(thisService.getPlayAction(),
                null, this, thisService.getClass());
        intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
        startService(intent);
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio524044_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = getClass().getName();
        // The playlist is handed over through a static before the service starts. The resource
        // array ids in the extras name the arrays to expand from.
        Audio524044_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524044_track_files);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524044_track_titles);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524044_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524044_track_types);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only refresh is offered here; this screen has no share, track, mode or stop actions.
        for (int itemId : new int[] {R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop}) {
            menu.removeItem(itemId);
        }

        // A refresh requested before the menu existed (startProgressWhenReady) is applied as soon
        // as the item is found.
        refreshItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            showRefreshItem();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Also clears any pending request, so a later onCreateOptionsMenu won't start progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu. With one, it is applied now and the flag is cleared.
     */
    private void showRefreshItem() {
        boolean startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getGroupId()) {
            case 6:
                pendingItem = playlist.getItem(item.getItemId());
                showDialog(3);
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect to service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app964280.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
            bindService(startIntent, conn, BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio524044_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(Audio524044_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Audio524044_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(Audio524044_PlaylistManager.BROADCAST_ERROR);
            intentFilter.addAction("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is still saving, so a second SAVE is not started on the same
        // file.
        if (!Audio524044_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // bindRequested is cleared along with serviceBound so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(conn);
            serviceBound = false;
            bindRequested = false;
        }
        // The receiver field is nulled after unregistering, because onStart registers a receiver
        // only when its field is null.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        hideRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.action.SAVE",
                null, this, Audio524044_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from the same static, so it must be set before
        // startService.
        Audio524044_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context applicationContext, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                // The player changed track or state: the rows show it.
                refreshList();
            } else if (Audio524044_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio524044_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loadedPlaylist = Audio524044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    refreshList();
                }
                // Stops the refresh progress whether or not a playlist was delivered.
                hideRefreshItem();
            } else if (Audio524044_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to expanding.
                expandPlaylist();
            } else if (Audio524044_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(Audio524044_PlaylistManager.EXTRA_STATUS);
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusString)) {
                    hideRefreshItem();
                }
            }
        }
    }

    static final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {

        final Audio524044 outer;
        final AudioItem item;

        ShoutcastResultListener(Audio524044 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(final LoadedPlaylist result) {
            // Hands the loaded playlist to the outer object together with the item it was requested
            // for.
            outer.trackInfoFetched(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only the codes NO_STATUS_PAGE and NO_STATUS store the url as lastBadUrl. Other codes
            // are ignored.
            if (code == ShoutcastInfoTask.NO_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS) {
                outer.lastBadUrl = url;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio524044 outer;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio524044 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Tag fields are filled from the track info. Title and description always come from the
            // item, and the comment is always cleared.
            outer.removeDialog(3);
            outer.clearTrackInfoTask();
            outer.tagTitle = item.title;
            if (trackInfo != null) {
                outer.tagArtist = trackInfo.artist;
                outer.tagAlbum = trackInfo.album;
                outer.tagGenre = trackInfo.genre;
            } else {
                // Without track info, artist, album and genre are set to empty rather than left as
                // before.
                outer.tagArtist = "";
                outer.tagAlbum = "";
                outer.tagGenre = "";
            }
            outer.tagComment = "";
            outer.tagDescription = item.description;
            outer.resetTrackInfoScroll();
            // tagsReady is set before dialog 2 is shown.
            outer.tagsReady = true;
            outer.clearPendingItem();
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio524044 outer;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio524044 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills the tags with only the item's title and description. Artist, album, genre and
            // comment are left empty.
            outer.removeDialog(3);
            outer.clearTrackInfoTask();
            outer.clearPendingItem();
            outer.tagTitle = item.title;
            outer.tagArtist = "";
            outer.tagAlbum = "";
            outer.tagGenre = "";
            outer.tagComment = "";
            outer.tagDescription = item.description;
            outer.resetTrackInfoScroll();
            // tagsReady is set before dialog 2 is shown, as with track info.
            outer.tagsReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio524044 outer;

        TrackInfoFailedRunnable(Audio524044 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and shows a toast. No tags are set and tagsReady is not changed.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
