package com.mivorio.dev546104.app964280;

/**
 * Passes a loaded playlist on to showTrackInfo for this item.
 */
final class Audio524017_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Audio524017 owner;
    final AudioItem item;

    Audio524017_ShoutcastResultListener(Audio524017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedPlaylist playlist) {
        owner.showTrackInfo(item, playlist);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        // Only error codes -3 and -1 record the filename; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = filename;
        }
    }
}
