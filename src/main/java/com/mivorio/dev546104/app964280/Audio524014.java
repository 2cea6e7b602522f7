/*
 * The screen works with Audio524014_PlaylistManager by sending it intents and hearing back on
 * local broadcasts, and playlists pass both ways through the manager's static current-playlist
 * field. A track info request moves through two managed dialogs: the context menu stores
 * pendingItem and shows the progress dialog, and that dialog's onPrepareDialog starts a stream,
 * asset or cache task wired to this screen's helper classes. Those helpers write the trackInfo
 * fields, clear metadataTask and pendingItem, and replace the progress dialog with the info
 * dialog, which updateTrackInfoDisplay fills. Binding and receiver registration begin in onStart
 * and end in onStop, which also saves the playlist.
 */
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
 * Playlist screen. Its playlist comes through the playlist manager service and its broadcasts:
 * loaded from the saved file while that is fresh, else expanded from the resource arrays, and
 * saved when the screen stops. A tapped track is played by AudioService, and the row context menu
 * shows a track's info.
 */
public class Audio524014 extends MivorioActivity
        implements PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Load, expand and save all use this name, so they read and write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio524014_playlist.json";

    /**
     * Managed dialog ids for showDialog and removeDialog; preparing DIALOG_GETTING_TRACK_INFO is
     * what starts a lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart binds only once;
     * onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * Set only by the receiver, from the manager's static field; playTrack, the context menu and
     * the lookup read it from here.
     */
    private Playlist playlist;

    /**
     * Created with the activity on the main thread, so every runnable posted here runs where the
     * dialogs live.
     */
    private final Handler handler = new Handler();

    /**
     * True when the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean startProgressWhenReady;

    private View trackInfoView;
    /**
     * Set by a helper just before the info dialog is shown and cleared when it is dismissed;
     * updateTrackInfoDisplay does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Reset to 0 before each show and applied after layout by updateTrackInfoDisplay.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are written by fillTrackInfo or the helper classes; a null or empty
     * value hides its row, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item chosen from the context menu, read when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Non-null while a lookup task runs; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Url whose stream info is not fetched again.
     */
    volatile String lastBadUrl;

    /**
     * Non-null only while registered; onStart registers a receiver only when this is null, and
     * onStop nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one checker instance is shared by every instance of this screen.
     */
    static private MivorioActivity.ParentReachabilityChecker parentChecker =
            new MivorioActivity.ParentReachabilityChecker();

    /**
     * Null until onCreateOptionsMenu runs; until then the animation helpers only set
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to this app's ServiceBinder, and its serviceRef yields the
            // AudioService instance.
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
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.action.SAVE", null,
                this, Audio524014_PlaylistManager.class);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio524014_PlaylistManager.setCurrentPlaylist(playlist);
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
                    R.layout.audio_list_row_audio524014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Builds an empty playlist carrying the id, then asks the manager to fill it from the four
     * resource arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * where the refresh animation stops.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524014_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = getClass().getName();
        Audio524014_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audio524014_track_files);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audio524014_track_titles);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio524014_track_descriptions);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio524014_track_types);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Example: called from onCreate before the menu exists, refreshItem is null, so the flag
        // becomes true and onCreateOptionsMenu runs this again; with the menu present the view
        // expands and the flag ends false.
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
        // Clearing the flag also drops an animation still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // The manager builds the load intent; only the max age, in milliseconds, is added here.
        Intent intent = Audio524014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        intent.putExtra(Audio524014_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    // Fills the track info fields from the item and the stream status.
    private void fillTrackInfo(AudioItem item, LoadedPlaylist info) {
        String shoutcastText;
        // An identity check: only the instance returned by empty() skips the status lines and the
        // song title.
        if (info != LoadedPlaylist.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "A" with song title "B" gives "A", a blank line, then "B"; an
            // empty song title leaves just "A".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        // A stream's status has no tags or year, so those rows stay hidden.
        trackInfoYear = "";
        // A null or empty description hides the description row.
        trackInfoDescription = item.description;
    }

    /**
     * Task state is cleared at once; the dialog swap is posted, since this also runs while dialog
     * 3 is being prepared.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist parsedPlaylist) {
        // Cleared synchronously, so a cancel of the progress dialog before the posted runnable
        // runs finds no task and does nothing; the runnable still removes the dialog.
        clearTrackInfoLookup();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog discards the progress dialog, so the next showDialog builds and
                // prepares it again and starts a fresh lookup.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, parsedPlaylist);
                resetTrackInfoScroll();
                // Set before showDialog so onPrepareDialog's call to updateTrackInfoDisplay writes
                // these values into the view.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * The lookup behind the progress dialog is over: its task and item are let go.
     */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes the fields into the info dialog's view. Each of the five rows, with its heading and
     * line, is shown only when its text is non-empty.
     */
    void updateTrackInfoDisplay() {
        // trackInfoView stays null until the info dialog is first built in onCreateDialog.
        if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // Example: a null or "" title shows track_has_no_title; any other title is shown as it
            // is.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title));
            showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
            // The scroll is applied in a posted runnable because the ScrollView has no content
            // height until the text is laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        // Null and "" both hide the row; a text of one space still counts and is shown.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * The menu item id carries the track index and the group id selects the action.
     * onCreateTrackContextMenu adds group 6, the track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // The item id is the track index from onCreateTrackContextMenu; the lookup itself
            // starts in onPrepareDialog.
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers the receiver with it and onStop unregisters
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524014_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the size of the list view itself, which lets RecyclerView skip
        // relaying out the whole view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // No second load starts while the manager is busy; if it is expanding, the spinner shows
        // and the result still arrives by broadcast.
        if (!Audio524014_PlaylistManager.isLoadingOrExpanding(this)) {
            // 86400000 ms is 24 hours.
            loadPlaylist(86400000);
        } else if (Audio524014_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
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
                // The info view is kept in a field so updateTrackInfoDisplay can reach its rows.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag makes updateTrackInfoDisplay skip until a
                                // helper sets it again before the next show.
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
                // Indeterminate because the lookup tasks report no progress to this dialog.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup runs; removeDialog discards the dialog, so the
                        // next show rebuilds it and starts a new lookup.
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
        // Ids this screen does not build go to the superclass.
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Of the shared menu only refresh has a job on this screen.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        menu.removeItem(R.id.stop);

        // Keeping a reference to the refresh item lets a deferred animation start now.
        refreshItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so none of its helpers runs after the screen is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Cleared even when no task ran, so no lookup can start from this item later.
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always expands from the arrays, however fresh the saved file is.
            requestPlaylistExpand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time a managed dialog is shown. Preparing the progress dialog is what starts the
     * metadata lookup through this screen's helpers.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the view only when showingTrackInfo is set; otherwise the view keeps its
                // old contents.
                updateTrackInfoDisplay();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem newItem = pendingItem;
                // With no pending item there is nothing to look up; the removal is posted because
                // this code runs while the dialog is being prepared.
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
                        // Stored before execute so the cancel listener and onDestroy can stop it.
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(newItem.uri);
                    } else {
                        // The empty() result makes fillTrackInfo show only the title and
                        // description.
                        showTrackInfo(newItem, LoadedPlaylist.empty());
                    }
                } else {
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, newItem);
                    Runnable fallback = new TrackInfoFallbackRunnable(this, newItem);
                    Runnable failure = new TrackInfoFailedRunnable(this);
                    if (newItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback, fallback, failure);
                        metadataTask = assetTask;
                        try {
                            // An asset is opened in its playlist's folder.
                            assetTask.execute(getAssets().openFd(playlist.folder + "/" + newItem.uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The task was stored but never started; showTrackInfo clears it along
                            // with pendingItem.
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

        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before onServiceConnected does not bind
            // again.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app964280.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The manager's broadcasts go through LocalBroadcastManager and carry the default category.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.ERROR");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // No save starts while the manager reports saving or expanding; an expansion started here
        // also saves its own result to the same file.
        if (!Audio524014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            // Nulled because onStart registers a receiver only when this field is null.
            playlistReceiver = null;
        }
        // Collapses the spinner and drops any deferred start while the screen is not visible.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524014_activity_title);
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
        // A negative index names no track, so it never reaches playlist.setCurrentIndex.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The adapter's entries have no job on this screen; the group id here matches the one
        // handled in onContextItemSelected.
        menu.clear();
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Group 6 marks the info action and the item id carries the index; for example the row
            // at index 4 adds item id 4 in group 6.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The index is stored on the playlist first, so the service starts from it.
     */
    private void playTrack(int index) {
        playlist.setCurrentIndex(index);

        // With no bound service no play command is sent, though the index stays in the playlist
        // that onStop saves.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            // Action and class both come from the bound service, so the intent reaches that same
            // service type; the index extra names the track.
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
            } else if ("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist = Audio524014_PlaylistManager.getCurrentPlaylist();
                // A null handoff keeps the current playlist and list, but the spinner still stops.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the arrays are expanded, which also starts the
                // spinner.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev546104.app964280.Audio524014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on.
                String value = intent.getStringExtra(Audio524014_PlaylistManager.EXTRA_STATUS);
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(value)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    static final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
        final Audio524014 owner;
        final AudioItem item;

        ShoutcastResultListener(Audio524014 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(LoadedPlaylist playlist) {
            // Goes through showTrackInfo, which clears the lookup state and posts the dialog swap.
            owner.showTrackInfo(item, playlist);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only NO_STATUS_PAGE and NO_STATUS record the url; any other code is ignored.
            if (errorCode == ShoutcastInfoTask.NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_STATUS) {
                owner.lastBadUrl = url;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio524014 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio524014 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first; the fields set below then feed the info dialog.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.clearTrackInfoLookup();

            owner.trackInfoTitle = item.title;
            // A null trackInfo gives empty tags, so the artist, album and year rows are hidden.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // All fields are assigned before the dialog's view is filled and the dialog is shown,
            // so both show this item's values.
            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            owner.updateTrackInfoDisplay();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio524014 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio524014 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Ends like a loaded callback with no tags: the info dialog shows only title and
            // description.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.clearTrackInfoLookup();
            owner.updateTrackInfoDisplay();

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio524014 owner;

        TrackInfoFailedRunnable(Audio524014 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; no info dialog opens, and a long toast reports the
            // failure.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
