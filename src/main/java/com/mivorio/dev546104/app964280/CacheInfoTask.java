package com.mivorio.dev546104.app964280;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file: execute(uri) with the path of a cached file or the http url of a
 * remote one.
 */
final class CacheInfoTask extends TagInfoTask<String> {
    CacheInfoTask(TrackInfoCallback callback, Runnable fallback, Runnable failure) {
        super(callback, fallback, failure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
