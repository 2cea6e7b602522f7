package com.mivorio.dev546104.app964280;

/**
 * Receives the tags AssetInfoTask and CacheInfoTask found, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
