package com.mivorio.dev546104.app964280;

final class Audio524047_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Audio524047 owner;
    final AudioItem item;

    Audio524047_ShoutcastResultListener(Audio524047 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedPlaylist loadedPlaylist) {
        owner.showTrackInfo(item, loadedPlaylist);
    }

    @Override
    public final void onError(String url, int code) {
        // A stream whose status page cannot be read is remembered, so it is not looked up again;
        // one whose server cannot be reached is tried again next time.
        if (code == ShoutcastInfoTask.NO_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS) {
            owner.lastBadUrl = url;
        }
    }
}
