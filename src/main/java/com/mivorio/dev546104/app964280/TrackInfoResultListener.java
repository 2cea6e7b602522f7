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
	public void onError(final String error, final int errorType) {
		// Only error types -3 and -1 keep the error text. All others are ignored.
		switch (errorType) {
			case -3:
			case -1:
				activity.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
