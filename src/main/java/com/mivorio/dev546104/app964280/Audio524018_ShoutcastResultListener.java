package com.mivorio.dev546104.app964280;

/**
 * Records the URL in lastBadUrl only for the error codes NO_STATUS_PAGE and NO_STATUS; other codes
 * are ignored.
 */
final class Audio524018_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener
{
    
    @Override
    public final void onError(String url, int errorCode)
    {
        if(errorCode == ShoutcastInfoTask.NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_STATUS)
        {
            owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(LoadedPlaylist playlist)
    {
        // Hands the downloaded data and the item it was requested for to the owner.
        owner.showTrackInfo(item, playlist);
    }

    final Audio524018 owner;
    final AudioItem item;

     
    Audio524018_ShoutcastResultListener(Audio524018 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
