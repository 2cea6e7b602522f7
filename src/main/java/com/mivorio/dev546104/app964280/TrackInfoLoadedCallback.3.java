package com.mivorio.dev546104.app964280;

/**
 * Fills the activity's track-info fields from the item and the looked-up info, then shows dialog
 * 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio524048 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio524048 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		
		// The old track info is cleared before new values are written.
		activity.unloadTrackInfo();
		
		activity.trackInfoTitle = item.title;
		
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.loadTrackImages();
		activity.showingTrackInfo = true;
		activity.cancelTrackInfoTimeout();
		
		activity.showDialog(2);
	}
}
