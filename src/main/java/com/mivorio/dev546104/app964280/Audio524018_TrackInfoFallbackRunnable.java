/*
 * Handles track info that could not be fetched: it dismisses dialog 3, clears the pending task and
 * item, blanks artist, album, year and shoutcast, keeps only the item's title and description, and
 * shows dialog 2.
 */
package com.mivorio.dev546104.app964280;

final class Audio524018_TrackInfoFallbackRunnable implements Runnable
{
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio524018 owner;
    final AudioItem item;

     
    Audio524018_TrackInfoFallbackRunnable(Audio524018 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
