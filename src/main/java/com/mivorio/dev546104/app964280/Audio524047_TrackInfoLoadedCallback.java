package com.mivorio.dev546104.app964280;

final class Audio524047_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio524047 this$0;
    final AudioItem val$item;

    Audio524047_TrackInfoLoadedCallback(Audio524047 app, AudioItem audioitem) {
        this.this$0 = app;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.infoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        // updateInfoStr runs only after every info field is set, and before dialog 2 is shown.
        this$0.updateInfoStr();
        this$0.showingTrackInfo = true;
        this$0.clearPendingItem();
        this$0.showDialog(2);
    }
}
