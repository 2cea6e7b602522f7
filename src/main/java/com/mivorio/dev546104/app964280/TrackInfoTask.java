package com.mivorio.dev546104.app964280;

import android.os.AsyncTask;

/**
 * A lookup behind the track info dialog; the screen holds the running one to cancel it. Found
 * info goes to the subclass's listener. Without info the task runs the screen's fallback (the
 * dialog with the item's title and description only), and when the lookup fails, the screen's
 * failure runnable (a toast). All of them run on the main thread; a cancelled task runs none.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Runnable fallback;
    private final Runnable failure;
    /** Set in the background when the lookup failed rather than found no info. */
    boolean failed;

    TrackInfoTask(Runnable fallback, Runnable failure) {
        this.fallback = fallback;
        this.failure = failure;
    }

    /** Hands the info found to the screen's listener. */
    abstract void onFound(Result info);

    @Override
    protected void onPostExecute(Result info) {
        if (info != null) {
            onFound(info);
        } else if (failed) {
            failure.run();
        } else {
            fallback.run();
        }
    }
}
