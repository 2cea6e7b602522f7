package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524021$19 implements Runnable {
	final Audio524021 audio;
	Audio524021$19(final Audio524021 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// This shows a long toast instead of the track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
