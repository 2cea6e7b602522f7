/*
 * Removes dialog 3 of the activity and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio524023 audio;

	TrackInfoFailedRunnable(Audio524023 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
