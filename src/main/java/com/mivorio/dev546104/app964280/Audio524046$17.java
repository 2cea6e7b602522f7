package com.mivorio.dev546104.app964280;

final class Audio524046$17
        implements TrackInfoCallback {

    private final Audio524046 outer;
    private final AudioItem item;

    Audio524046$17(Audio524046 this$0, AudioItem pItem) {
        outer = this$0;
        item = pItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.onRefreshListPositions();
        outer.trackInfoTitle = item.title;
        // With no TrackInfo, the artist, album and year are cleared, so values from a previously
        // shown track never appear.
        if (trackInfo == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.handleTrackInfoImage();
        outer.showingTrackInfo = true;
        outer.onRefreshActiveList();
        outer.showDialog(2);
    }
}
