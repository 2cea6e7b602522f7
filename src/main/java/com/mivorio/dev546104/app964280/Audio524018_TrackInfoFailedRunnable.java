/*
 * When a track info lookup fails, this removes the owner's progress dialog 3 and shows a long
 * toast in place of the info dialog.
 */
package com.mivorio.dev546104.app964280;

import android.widget.Toast;

final class Audio524018_TrackInfoFailedRunnable implements Runnable
{
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio524018 owner;

     
    Audio524018_TrackInfoFailedRunnable(Audio524018 owner)
    {
        this.owner = owner;
    }
}
