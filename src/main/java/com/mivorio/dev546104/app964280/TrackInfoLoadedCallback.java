/*
 * Fills the activity's track-info fields from a TrackInfo result, clears the pending task and
 * item, resets the scroll, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app964280;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio524023 audio;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio524023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only title and description filled and the
		// other fields blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(2);
	}
}
