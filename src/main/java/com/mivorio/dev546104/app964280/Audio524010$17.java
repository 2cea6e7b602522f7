package com.mivorio.dev546104.app964280;

final class Audio524010$17 implements TrackInfoCallback {
    final Audio524010 owner;
    final AudioItem item;

    Audio524010$17(final Audio524010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens with the fields set
        // below.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();

        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
           owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
       owner.resetTrackInfoScroll();
        owner.showTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }
}
