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
        Audio524010.access$5300(owner);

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
       Audio524010.access$5100(owner);
        owner.showTrackInfo = true;
        Audio524010.access$5500(owner);
        owner.showDialog(2);
    }
}
