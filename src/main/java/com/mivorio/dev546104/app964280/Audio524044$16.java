package com.mivorio.dev546104.app964280;

final class Audio524044$16 implements ShoutcastInfoTask.ResultListener {

	final Audio524044 outer;
	final AudioItem item;

	Audio524044$16(Audio524044 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadedPlaylist result) {
		// Hands the loaded playlist to the outer object together with the item it was requested
		// for.
		outer.trackInfoFetched(item, result);
	}

	@Override
	public final void onError(String description, int info) {
		// Only info codes -3 and -1 store the description as errorMessage. Other codes are
		// ignored.
		if (info == -3 || info == -1) {
			outer.errorMessage = description;
		}
	}
}
