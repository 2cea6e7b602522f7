package com.mivorio.dev546104.app964280;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the status of a live stream from its Shoutcast server: execute(streamUrl). The server shows
 * it on the page 7.html beside the stream (for a stream at the server's root, /7.html), whose body
 * holds seven comma separated fields: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 * <p>
 * A readable page goes to the listener's onResult. A page that cannot be read goes to its onError
 * with the stream url and the code NO_STATUS or NO_STATUS_PAGE, which the screens remember so as
 * not to fetch that url again, then to the fallback. A server that cannot be reached goes to
 * onError with UNREACHABLE, then to the failure.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, LoadedPlaylist> {
    /** The page does not hold the status fields. */
    static final int NO_STATUS = -1;
    /** The server cannot be reached. */
    static final int UNREACHABLE = -2;
    /** The server answers without a status page (an HTTP error). */
    static final int NO_STATUS_PAGE = -3;

    /**
     * Receives the stream's status, or the url and code of a lookup that failed, on the main
     * thread.
     */
    interface ResultListener {
        void onResult(LoadedPlaylist loadedPlaylist);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int code;

    ShoutcastInfoTask(ResultListener listener, Runnable fallback, Runnable failure) {
        super(fallback, failure);
        this.listener = listener;
    }

    @Override
    protected LoadedPlaylist doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html")
                    .openConnection();
            // A Shoutcast server shows the page to browsers only; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = NO_STATUS_PAGE;
                    return null;
                }
                Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                LoadedPlaylist info = parse(page.hasNext() ? page.next() : "");
                if (info == null) {
                    code = NO_STATUS;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = UNREACHABLE;
            failed = true;
            return null;
        }
    }

    /** The status the page's text shows once its tags are dropped; null when it shows none. */
    static LoadedPlaylist parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            LoadedPlaylist info = new LoadedPlaylist(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadedPlaylist info) {
        if (info == null) {
            listener.onError(url, code);
        }
        super.onPostExecute(info);
    }

    @Override
    void onFound(LoadedPlaylist info) {
        listener.onResult(info);
    }
}
