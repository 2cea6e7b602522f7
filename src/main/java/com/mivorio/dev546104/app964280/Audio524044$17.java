package com.mivorio.dev546104.app964280;

final class Audio524044$17 implements TrackInfoCallback {
	final Audio524044 outer;
	final AudioItem item;

	Audio524044$17(Audio524044 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Tag fields are filled from the track info. Title and location always come from the item,
		// and the comment is always cleared.
		outer.removeDialog(3);
		Audio524044.access$5300(outer);
		outer.tagTitle = item.title;
		if (trackInfo != null) {
			outer.tagArtist = trackInfo.artist;
			outer.tagAlbum = trackInfo.album;
			outer.tagGenre = trackInfo.genre;
		} else {
			// Without track info, artist, album and genre are set to empty rather than left as
			// before.
			outer.tagArtist = "";
			outer.tagAlbum = "";
			outer.tagGenre = "";
		}
		outer.tagComment = "";
		outer.tagLocation = item.location;
		Audio524044.access$5100(outer);
		// tagsReady is set before dialog 2 is shown.
		outer.tagsReady = true;
		Audio524044.access$5500(outer);
		outer.showDialog(2);
	}
}
