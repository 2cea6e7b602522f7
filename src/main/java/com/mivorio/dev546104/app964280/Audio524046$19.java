package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524046$19
        implements Runnable {

    private final Audio524046 outer;

    Audio524046$19(Audio524046 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the message is shown. A duration of 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                1
        ).show();
    }
}
