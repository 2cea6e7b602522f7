package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524047_TrackInfoFailedRunnable implements Runnable {
    final Audio524047 this$0;

    Audio524047_TrackInfoFailedRunnable(Audio524047 audio524047) {
        this.this$0 = audio524047;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
