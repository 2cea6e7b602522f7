package com.mivorio.dev546104.app964280;

/**
 * Records the URL in lastBadUrl only for error codes -3 and -1; other codes are ignored.
 */
final class Audio524018_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener
{
    
    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            owner.lastBadUrl = s;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onResult(LoadedPlaylist dataresult)
    {
        // Hands the downloaded data and the item it was requested for to the owner.
        owner.showTrackInfoNow(item, dataresult);
    }

    final Audio524018 owner;
    final AudioItem item;

     
    Audio524018_ShoutcastResultListener(Audio524018 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
