/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast text left blank. It first removes dialog 3 and clears the activity's
 * track-info task and pending item, then fills the fields, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev546104.app964280;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio524048 activity;
	final AudioItem item;
	
	TrackInfoEmptyRunnable(final Audio524048 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		
		activity.clearTrackInfoTask();
		// The pending item is let go before the fields change.
		activity.clearPendingItem();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
