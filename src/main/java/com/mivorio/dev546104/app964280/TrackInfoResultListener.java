package com.mivorio.dev546104.app964280;

/**
 * Forwards loader results to the activity.
 */
final class TrackInfoResultListener implements ShoutcastInfoTask.ResultListener {
	final Audio524048 activity;
	final AudioItem item;
	
	TrackInfoResultListener(final Audio524048 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(final LoadedPlaylist loadedPlaylist) {
		activity.handleTrackInfoResult(item, loadedPlaylist);
	}

	@Override
	public void onError(final String url, final int code) {
		// A stream whose status page cannot be read is remembered, so it is not looked up again;
		// one whose server cannot be reached is tried again next time.
		switch (code) {
			case ShoutcastInfoTask.NO_STATUS_PAGE:
			case ShoutcastInfoTask.NO_STATUS:
				activity.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
