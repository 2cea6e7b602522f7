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
	public final void onError(String url, int errorCode) {
		// Only the error codes NO_STATUS_PAGE and NO_STATUS keep the url; all others are ignored.
		if (errorCode == ShoutcastInfoTask.NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_STATUS) {
			audio.lastBadUrl = url;
		}
	}
}
