package com.mivorio.dev546104.app964280;

final class Audio524046$18
        implements Runnable {

    private final Audio524046 outer;
    private final AudioItem item;

    Audio524046$18(Audio524046 this$0, AudioItem pItem) {
        outer = this$0;
        item = pItem;
    }

    @Override
    public final void run() {
        // Fallback when no track information is available. Every metadata field except the title
        // and description is blanked, so the dialog shows no values left over from an earlier
        // track.
        outer.removeDialog(3);
        outer.onRefreshListPositions();
        outer.onRefreshActiveList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.handleTrackInfoImage();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
