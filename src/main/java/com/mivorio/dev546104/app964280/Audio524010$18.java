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

        Audio524010.access$5300(owner);
        Audio524010.access$5500(owner);

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio524010.access$5100(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
