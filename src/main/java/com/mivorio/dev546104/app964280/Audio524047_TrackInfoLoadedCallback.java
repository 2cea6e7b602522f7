/*
 * Fills the owner's track-info fields once a lookup for one item returns: title and description
 * come from the item, and artist, album and year come from the lookup result. It then closes
 * dialog 3, clears the owner's pending lookup task and pending item, and shows dialog 2.
 */
package com.mivorio.dev546104.app964280;

final class Audio524047_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio524047 owner;
    final AudioItem item;

    Audio524047_TrackInfoLoadedCallback(Audio524047 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.infoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track do not carry over.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }
}
