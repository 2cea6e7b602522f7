/*
 * Shows track info for an item from its own title and description only, first clearing the pending
 * task and item, blanking artist, album, year and Shoutcast fields, then swapping dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev546104.app964280;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio524023 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio524023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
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
