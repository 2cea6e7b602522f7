/*
 * Reads the tags of a track packaged as an asset by handing the retriever the asset's file
 * descriptor.
 */
package com.mivorio.dev546104.app964280;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track packaged as an asset: execute(getAssets().openFd(name)).
 */
final class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoCallback callback, Runnable fallback, Runnable failure) {
        super(callback, fallback, failure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // The offset and length limit reading to the asset's bytes within the package file it
        // shares.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
