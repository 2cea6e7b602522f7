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
    public final void onError(String url, int errorCode) {
        // Only the error codes NO_STATUS_PAGE and NO_STATUS record the url; any other code is
        // ignored.
        if (errorCode == ShoutcastInfoTask.NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_STATUS) {
            owner.lastBadUrl = url;
        }
    }
}
