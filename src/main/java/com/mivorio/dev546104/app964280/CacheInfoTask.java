package com.mivorio.dev546104.app964280;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file: execute(uri) with the http url of a remote one; a track the
 * download cache keeps is read from its kept file in the app, as AudioService plays it.
 */
final class CacheInfoTask extends TagInfoTask<String> {
    CacheInfoTask(TrackInfoCallback callback, Runnable fallback, Runnable failure) {
        super(callback, fallback, failure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        String source = AudioCacheMap.getSource(uri);
        // A kept file is opened in the app; the form with headers passes the url to the media server
        if (source.equals(uri)) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(source);
        }
    }
}
