package com.mivorio.dev546104.app964280;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a toast. The track-info fields stay unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio524048 activity;
	
	TrackInfoErrorRunnable(final Audio524048 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
