package com.mivorio.dev546104.app964280;

final class Audio524044$18 implements Runnable {
	final Audio524044 outer;
	final AudioItem item;

	Audio524044$18(Audio524044 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the tags with only the item's title and location. Artist, album, genre and comment
		// are left empty.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearPendingItem();
		outer.tagTitle = item.title;
		outer.tagArtist = "";
		outer.tagAlbum = "";
		outer.tagGenre = "";
		outer.tagComment = "";
		outer.tagLocation = item.description;
		outer.resetTrackInfoScroll();
		// tagsReady is set before dialog 2 is shown, as with track info.
		outer.tagsReady = true;
		outer.showDialog(2);
	}
}
