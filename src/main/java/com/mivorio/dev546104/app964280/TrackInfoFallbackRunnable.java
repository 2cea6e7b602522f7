package com.mivorio.dev546104.app964280;

/**
 * Same outcome as a null result in TrackInfoLoadedCallback. Here clearPendingItem runs
 * before the fields change instead of after.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio524045 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Audio524045 activity, final AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
