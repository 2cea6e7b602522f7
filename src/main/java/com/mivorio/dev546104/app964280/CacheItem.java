package com.mivorio.dev546104.app964280;

/**
 * Record of one track in an AudioCacheMap, kept under the track's url.
 */
public class CacheItem {
    /**
     * The download states are set by AudioCacheService, the playback states by the screens.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /**
         * PLAYING, STREAMING, PAUSED or STOPPED, the states the screens' cache sync sets.
         */
        public boolean isPlayback() {
            return compareTo(PLAYING) >= 0 && compareTo(STOPPED) <= 0;
        }
    }

    // True while the downloaded file is kept on disk
    public boolean cached;
    // Name of the downloaded file in the cache directory (AudioCacheService.getFilePath gives its path)
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // Playback progress of the track, reset by the screens' "reset progress" menu entry
    public int progress;

    /**
     * A record that is in no map: no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
