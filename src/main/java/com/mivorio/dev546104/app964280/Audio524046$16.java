package com.mivorio.dev546104.app964280;

final class Audio524046$16
        implements ShoutcastInfoTask.ResultListener {

    private final Audio524046 outer;
    private final AudioItem item;

    Audio524046$16(Audio524046 this$0, AudioItem pItem) {
        outer = this$0;
        item = pItem;
    }

    @Override
    public final void onResult(LoadedPlaylist result) {
        outer.onTrackPlaylistResult(
                item,
                result
        );
    }

    @Override
    public final void onError(String jsonErrorMsg, int minutesWait) {
        // Only codes -3 and -1 store the message in lastErrorMessage. Every other value, including
        // a positive wait, is ignored here.
        if (minutesWait == -3 || minutesWait == -1) {
            outer.lastErrorMessage = jsonErrorMsg;
        }
    }
}
