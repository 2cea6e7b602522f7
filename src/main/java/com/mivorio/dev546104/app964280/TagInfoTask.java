package com.mivorio.dev546104.app964280;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album, year and genre tags with MediaMetadataRetriever for the tag
 * callback. A file with none of them gets the fallback, one that cannot be read the failure.
 */
abstract class TagInfoTask<Source> extends TrackInfoTask<Source, TrackInfo> {
    private final TrackInfoCallback callback;

    TagInfoTask(TrackInfoCallback callback, Runnable fallback, Runnable failure) {
        super(fallback, failure);
        this.callback = callback;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, Source source);

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean tagged = info.artist != null || info.album != null || info.year != null
                    || info.genre != null;
            return tagged ? info : null;
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
    }

    @Override
    final void onFound(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
