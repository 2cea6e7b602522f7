package com.mivorio.dev546104.app964280;

/**
 * Swaps dialog 3 for dialog 2 once track info arrives.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio524045 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio524045 activity, final AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.save();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping the previous item's
		// values.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoViewValues();
		audio.showingTrackInfo = true;
		audio.saveInfoBeforeBreakOrJump();							
		audio.showDialog(2);
	}
}
