/*
 * Shows track info built only from the item's own title and description, after closing dialog 3
 * and clearing the owner's track info task and pending item.
 */
package com.mivorio.dev546104.app964280;

final class Audio524047_TrackInfoFallbackRunnable implements Runnable {
    final Audio524047 owner;
    final AudioItem item;

    Audio524047_TrackInfoFallbackRunnable(Audio524047 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingItem();
        owner.infoTitle = item.title;
        // Artist, album, year and stream fields are blanked so none keeps a value left from an
        // earlier track.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
