package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524044$19 implements Runnable {
	final Audio524044 outer;

	Audio524044$19(Audio524044 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast. No tags are set and tagsReady is not changed.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
