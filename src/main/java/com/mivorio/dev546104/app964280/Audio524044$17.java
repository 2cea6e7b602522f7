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
		outer.clearTrackInfoTask();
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
		outer.tagLocation = item.description;
		outer.resetTrackInfoScroll();
		// tagsReady is set before dialog 2 is shown.
		outer.tagsReady = true;
		outer.clearPendingItem();
		outer.showDialog(2);
	}
}
