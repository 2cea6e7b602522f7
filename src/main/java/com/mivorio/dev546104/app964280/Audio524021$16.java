package com.mivorio.dev546104.app964280;

final class Audio524021$16 implements ShoutcastInfoTask.ResultListener {
	final Audio524021 audio;
	Audio524021$16(final Audio524021 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}


	final AudioItem item;
	@Override
	public final void onResult(final LoadedPlaylist shoutcastPlaylist) {
		audio.showTrackInfo(item, shoutcastPlaylist);
	}
	
	@Override
	public final void onError(final String url, final int errorType) {
		// Only these two error types record the url as lastBadUrl. Other errors are ignored.
		if(
				errorType==-3
				||  errorType==-1) {
			audio.lastBadUrl = url;
		}
	}
}
