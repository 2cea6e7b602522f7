/*
 * Receives the track-info result for one AudioItem and turns it into Audio524017's info dialog. It
 * closes the progress dialog and clears the finished task, takes title and description from the
 * item and artist, album and year from the result, blanking those three when the result is null
 * and always blanking the Shoutcast field, then shows the dialog.
 */
package com.mivorio.dev546104.app964280;

final class Audio524017_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio524017 owner;
    final AudioItem item;

    Audio524017_TrackInfoLoadedCallback(Audio524017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio524017.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All fields are assigned before the info dialog is shown, so its prepare step sees this
        // item's values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(Audio524017.DIALOG_TRACK_INFO);
    }
}
