/*
 * Reports a track-info failure: it removes the activity's dialog 3, then shows a long toast with
 * the unable-to-get-track-info string.
 */
package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio524045 audio;
	
	TrackInfoErrorRunnable(final Audio524045 activity)
	{
		audio = activity;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
