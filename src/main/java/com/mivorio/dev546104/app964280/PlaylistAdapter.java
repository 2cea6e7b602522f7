package com.mivorio.dev546104.app964280;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track: its title (bold for the playlist's current track),
 * its description and its state: the player's for the track it plays, else that of its record in
 * the shared cache index (see getState). A tap on a row goes to the screen's
 * OnTrackClickListener. A long press opens the row's context menu: the adapter adds the entries
 * that state allows, with the action as group id and the track index as item id (as the screens'
 * onContextItemSelected reads them), then the screen's ContextMenuListener adds its own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    // The cache index every screen selects in AudioCacheService
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    public interface OnTrackClickListener {
        // index is the row's adapter position, RecyclerView.NO_POSITION (-1) for a row being removed
        void onTrackClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The track at index, null when there is none.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cacheItem = getCacheItem(item);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The idle states (NONE, READY) show nothing, or "Downloaded" while the file is kept.
        String[] states = context.getResources().getStringArray(R.array.cache_states);
        String state = states[getState(item, cacheItem).ordinal()];
        holder.state.setText(state.length() == 0 && cacheItem.cached
                ? states[CacheItem.CacheState.DOWNLOADED.ordinal()] : state);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * The player's state for its current track while it plays or is paused; a playback state left
     * in any other track's record (after a stop, the end of the list, another track) shows as
     * stopped; a download whose file is no longer kept shows as idle; otherwise the record's state.
     */
    private static CacheItem.CacheState getState(AudioItem item, CacheItem cacheItem) {
        AudioService player = AudioService.instance;
        if (player != null && item.isSameAs(player.getCurrentItem()) && !player.isStopped()) {
            return player.isPaused() ? CacheItem.CacheState.PAUSED
                    : player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED && !cacheItem.cached) {
            return CacheItem.CacheState.NONE;
        }
        return cacheItem.state.isPlayback() ? CacheItem.CacheState.STOPPED : cacheItem.state;
    }

    /**
     * Playing or streaming: pause and stop; otherwise play (from the packaged or downloaded file)
     * or play stream (a live stream or a remote file not downloaded), and stop when paused. Reset
     * position while playing or paused, or when a position is stored (not for live streams). For
     * a downloadable file: cancel download while downloading (FileDownloader cancels only the
     * running download), else delete the kept file, else, unless queued, download and play, and
     * download.
     */
    private void createContextMenu(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item != null) {
            CacheItem cacheItem = getCacheItem(item);
            CacheItem.CacheState state = getState(item, cacheItem);
            boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
            boolean started = playing || state == CacheItem.CacheState.PAUSED;
            if (playing) {
                menu.add(CONTEXT_MENU_PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
            } else if (item.isRemote() && !cacheItem.cached) {
                menu.add(CONTEXT_MENU_PLAY_STREAM, index, 0, R.string.audio_context_menu_play_stream);
            } else {
                menu.add(CONTEXT_MENU_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
            }
            if (started) {
                menu.add(CONTEXT_MENU_STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
            }
            if ((started || cacheItem.progress > 0) && !item.type.isLiveStream()) {
                menu.add(CONTEXT_MENU_RESET_TRACK_POSITION, index, 0, R.string.audio_context_menu_reset_position);
            }
            if (item.isDownloadable()) {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(CONTEXT_MENU_DELETE_CACHED_TRACK, index, 0, R.string.audio_context_menu_delete_cached);
                } else if (cacheItem.state != CacheItem.CacheState.QUEUED) {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK, index, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
        menuListener.onCreateTrackContextMenu(menu, index);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            createContextMenu(menu, getAdapterPosition());
        }
    }
}
