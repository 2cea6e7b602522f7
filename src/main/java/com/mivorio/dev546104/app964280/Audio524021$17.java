package com.mivorio.dev546104.app964280;

final class Audio524021$17 implements TrackInfoCallback {
	final Audio524021 audio;
	Audio524021$17(final Audio524021 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}


	final AudioItem item;
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// When trackInfo is null, artist, album and year are blanked, so values from an earlier
		// track never show. The Shoutcast field is always blanked. All fields are set before
		// showDialog(2).
		audio.removeDialog(3);

		audio.dismissLoadingDialog();
		audio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackDescription();
		audio.showingTrackInfo = true;
		audio.adjustTrackInfoScreen();
		audio.showDialog(2);
	}
}
