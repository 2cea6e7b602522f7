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
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastErrorHtml. All other status codes are
        // ignored.
        if (code == -3 || code == -1) {
            owner.lastErrorHtml = message;
        }
    }
}
