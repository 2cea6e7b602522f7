package com.mivorio.dev546104.app964280;

final class Audio524010$16 implements ShoutcastInfoTask.ResultListener {
    final Audio524010 owner;
    final AudioItem item;

   Audio524010$16(final Audio524010 owner,  AudioItem item) {
       this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedPlaylist loadedPlaylist) {
        // Only the Shoutcast status codes -3 and -1 below store the text as the stream title.
        owner.trackInfoFetched(item, loadedPlaylist);
    }

    @Override
    public final void onError(String shoutcastInfo, int icyMeta) {
        // Any other code leaves streamTitle unchanged.
        if (icyMeta == -3 || icyMeta == -1) {
            owner.streamTitle = shoutcastInfo;
        }
    }
}
