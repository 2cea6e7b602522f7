package com.mivorio.dev546104.app964280;

final class Audio524021$18 implements Runnable {
	final Audio524021 audio;
	Audio524021$18(final Audio524021 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}


	final AudioItem item;
	@Override
	public final void run() {
		// This is the same as the null-trackInfo case in Audio524021$17, except that
		// adjustTrackInfoScreen runs before the fields are set.
		audio.removeDialog(3);

		audio.dismissLoadingDialog();
		audio.adjustTrackInfoScreen();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackDescription();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
