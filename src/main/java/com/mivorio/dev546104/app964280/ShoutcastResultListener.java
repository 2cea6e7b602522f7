package com.mivorio.dev546104.app964280;

/**
 * Shows the fetched playlist as track info for the given item.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
	final Audio524023 audio;

	final AudioItem item;

	ShoutcastResultListener(Audio524023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;

	}

	@Override
	public final void onResult(LoadedPlaylist playlist) {
		audio.showTrackInfo(item, playlist);
	}

	@Override
	public final void onError(String result, int trackNumber) {
		// Only statuses -3 and -1 keep the result text; all others are ignored.
		if (trackNumber == -3 || trackNumber == -1) {
			audio.lastBadHtml = result;
		}
	}
}
