/*
 * Runnable that swaps the progress dialog for the track-info dialog, using only data already on
 * the item, after clearing the owner's running task and pending item.
 */
package com.mivorio.dev546104.app964280;

/**
 * Shows the dialog with only the item's title and description; artist, album, year and shoutcast
 * are blanked.
 */
final class Audio524017_TrackInfoFallbackRunnable implements Runnable {
    final Audio524017 owner;
    final AudioItem item;

    Audio524017_TrackInfoFallbackRunnable(Audio524017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio524017.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.clearPendingItem();

        // All six info fields are set before the flag and showDialog, so the dialog opens only
        // once they hold this item's values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio524017.DIALOG_TRACK_INFO);
    }
}
