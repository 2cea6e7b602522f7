/*
 * Closes the owner's dialog 3, then tells the user with a long toast that the track info could not
 * be fetched.
 */
package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524047_TrackInfoFailedRunnable implements Runnable {
    final Audio524047 owner;

    Audio524047_TrackInfoFailedRunnable(Audio524047 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
