package com.mivorio.dev546104.app964280;

final class Audio524010$18 implements Runnable {
    final Audio524010 owner;
    final AudioItem item;

    Audio524010$18(final Audio524010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfoTask();
        owner.clearPendingItem();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
