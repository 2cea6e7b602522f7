/*
 * Fills the owner's track-info fields from the fetched result plus the item's title and
 * description, clears the pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app964280;

final class Audio524018_TrackInfoLoadedCallback implements TrackInfoCallback
{
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, matching the fallback runnable.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }

    final Audio524018 owner;
    final AudioItem item;

     
    Audio524018_TrackInfoLoadedCallback(Audio524018 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
