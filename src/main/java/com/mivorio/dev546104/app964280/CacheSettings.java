package com.mivorio.dev546104.app964280;

/**
 * Switches of the download cache.
 */
public class CacheSettings {
    /**
     * Caching master switch: with it on, tracks are downloaded and deleted and the screens keep
     * the downloaded files' records; off, AudioCacheService downloads nothing and the screens
     * clear every kept flag.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * With it on, the screens' cache sync starts the download of each item left QUEUED (e.g. by
     * a saved cache index).
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
