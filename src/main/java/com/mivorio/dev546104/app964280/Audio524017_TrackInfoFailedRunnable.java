/*
 * Runnable for the owner screen: it closes the getting-track-info dialog and shows a long toast
 * saying that track info could not be fetched.
 */
package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524017_TrackInfoFailedRunnable implements Runnable {
    final Audio524017 owner;

    Audio524017_TrackInfoFailedRunnable(Audio524017 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio524017.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
