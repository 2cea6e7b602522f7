package com.mivorio.dev546104.app964280;

final class Audio524047_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Audio524047 this$0;
    final AudioItem val$item;

    Audio524047_ShoutcastResultListener(Audio524047 audio524047, AudioItem audioitem) {
        this.this$0 = audio524047;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(LoadedPlaylist loadedplaylist) {
        this$0.showTrackInfo(val$item, loadedplaylist);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastErrorHtml. All other status codes are
        // ignored.
        if (code == -3 || code == -1) {
            this$0.lastErrorHtml = message;
        }
    }
}
