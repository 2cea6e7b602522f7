package com.mivorio.dev546104.app964280;

/**
 * The download cache as its users see it; AudioCacheService implements it.
 */
public interface AudioCacheManager {
    /**
     * Told of every state change of an item in the cache map it is attached to.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
