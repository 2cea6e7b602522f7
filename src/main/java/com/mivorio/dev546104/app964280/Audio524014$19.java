package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524014$19 implements Runnable {
    final Audio524014 owner;

    Audio524014$19(Audio524014 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
