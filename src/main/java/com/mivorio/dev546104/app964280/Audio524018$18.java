package com.mivorio.dev546104.app964280;

final class Audio524018$18 implements Runnable
{
    
    @Override
    public final void run()
    {
        // Same steps as the lookup result, but without a lookup. Only the item's title and
        // description are filled; every other field is blank.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.dismissLoadingState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio524018 owner;
    final AudioItem item;

     
    Audio524018$18( Audio524018 audio524018_1,  AudioItem audioitem)
    {
        owner = audio524018_1;
        item = audioitem;
    }
}
