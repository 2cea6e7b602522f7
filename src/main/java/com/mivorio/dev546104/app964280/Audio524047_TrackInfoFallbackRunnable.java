package com.mivorio.dev546104.app964280;

final class Audio524047_TrackInfoFallbackRunnable implements Runnable {
    final Audio524047 this$0;
    final AudioItem val$item;

    Audio524047_TrackInfoFallbackRunnable(Audio524047 app, AudioItem audioitem) {
        this.this$0 = app;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearPendingItem();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.updateInfoStr();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
