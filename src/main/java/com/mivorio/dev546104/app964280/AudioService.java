package com.mivorio.dev546104.app964280;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service, as far as the playlist managers need it: its playback states and the
 * notifications a manager sends when it has loaded or expanded a playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The running service, or null while none runs.
     */
    static AudioService instance;

    Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        replacePlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        replacePlaylist(expanded);
    }

    /**
     * Called on a manager's worker thread: the running service's playlist is replaced by the given
     * one when both are the same playlist.
     */
    private static void replacePlaylist(Playlist newPlaylist) {
        AudioService service = instance;
        if (service != null && newPlaylist != null) {
            synchronized (Playlist.getLock()) {
                if (newPlaylist.isSamePlaylist(service.playlist)) {
                    service.playlist = newPlaylist;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
