package com.mivorio.dev546104.app964280;

/**
 * Forwards Shoutcast playlist results to the Audio524045 activity for the given item.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener
{
	final Audio524045 audio;
	final AudioItem item;
	
	ShoutcastResultListener(final Audio524045 activity, final AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadedPlaylist playlist)
	{
		audio.processShoutcastPlaylist(item, playlist);
	}

	@Override
	public final void onError(String msg, int state)
	{			
		// Only states -3 and -1 keep the message in lastBadHtml. Other states are dropped.
		if (state == -3 || state == -1)
			audio.lastBadHtml = msg;
	}
}
