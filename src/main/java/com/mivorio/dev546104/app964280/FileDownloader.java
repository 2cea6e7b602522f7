/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving a URL's
 * content to a file or into a directory and reporting each step as local broadcasts.
 * onHandleIntent reads the request extras, records the URI and timestamp in volatile fields, and
 * calls downloadFile, which holds a Wi-Fi lock while DownloadTask copies the data and a
 * ProgressListener sends PROGRESS events. CANCEL intents are matched in onStartCommand on the main
 * thread against those fields, so they reach the running request instead of waiting in the queue.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Loads files from the Internet in URL to given filesystem path
 * <p>
 * Events go out as DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED; each copies the
 * request's extras first, then sets FROM_URI so the real value wins over a copied one.
 */
public class FileDownloader extends IntentService {
    /**
     * Listener of the latest download, replaced for each request so that onStartCommand and
     * onDestroy can flag it from another thread.
     */
    ProgressListener listener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These three are written on the worker thread and read in onStartCommand on the main thread,
     * hence volatile; none is cleared when a request ends.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurred. If
     * the target exists and overwrite is false, the existing file is returned with no download and
     * no DOWNLOADING event, and onHandleIntent then reports it as DOWNLOADED.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File dstFile = null;

        if (fromUri != null && toPath != null) {
            dstFile = new File(toPath);

            // A directory target gets a file name guessed from the URL, placed inside that
            // directory.
            if (dstFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null) {
                    dstFile = new File(dstFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            if (overwrite || !dstFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);

                        // A failed acquire is only logged; the download goes on without the lock.
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException undex) {
                            undex.printStackTrace();
                        }
                    }

                    // Broadcast event
                    String filepath = dstFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (sourceIntent != null) {
                        intent.putExtras(sourceIntent.getExtras());
                    }

                    intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(intent);

                    // Stored in the field before the download starts so that a CANCEL arriving
                    // during it can set the listener's flag.
                    listener = new ProgressListener(fromUri, new Intent(sourceIntent));
                    DownloadTask.download(fromUri, dstFile, accept, unacceptableMimeTypes, listener);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    broadcastError(fromUri, ioex.getMessage(), sourceIntent);
                    dstFile = null;
                } finally {
                    // isHeld guards the case where acquire threw and the lock was never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return dstFile;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMsg, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both so that a download still running at destruction stops reporting and is not
        // announced as DOWNLOADED.
        cancelled = true;

        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev546104.app964280.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // fromUri and timestamp are set before cancelled is reset, so a CANCEL from here on is
        // matched against this request.
        fromUri = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app964280.extra.TIMESTAMP", 0);
        // A cancel holds for the request it matched only.
        cancelled = false;
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app964280.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.OVERWRITE", true);

        // FROM_URI may be null in this ERROR event.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancel reports no DOWNLOADED even if a file came
            // back; onStartCommand has sent its CANCELLED.
            if (!cancelled) {
                if (downloadedFile != null) {
                    // Broadcast event
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        downloadedIntent.putExtras(intent.getExtras());
                    }

                    downloadedIntent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", downloadedFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(downloadedIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.mivorio.dev546104.app964280.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
                    long intentTimestamp = intent.getLongExtra("com.mivorio.dev546104.app964280.extra.TIMESTAMP", 0);
                    // A zero on either side always passes. Example: with a running request stamped
                    // 1000, a cancel stamped 900 is older and ignored, while one stamped 1000 or
                    // 1200 applies.
                    boolean timestampOk = intentTimestamp==0 || timestamp==0 || intentTimestamp >= timestamp;

                    // A cancel without FROM_URI matches whatever fromUri holds, even when idle;
                    // CANCELLED then carries null before any request, or otherwise the latest
                    // request's URI. An empty URI never matches.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOk)) {
                        cancelled = true;

                        if (listener != null) {
                            listener.cancelled = true;
                        }

                        broadcastCancelled(fromUri, intent);
                    }
                }
            }
        }

        // The superclass queues every intent, CANCEL included, which is why onHandleIntent returns
        // early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the request's URI and a copy of its intent so that PROGRESS events match the other
     * events; its cancelled flag is set from other threads.
     */
    final class ProgressListener implements DownloadTask.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: 100 MB total gives 5 MB chunks; 10 MB gives 512 KB, so the 2 MB floor applies;
         * with totalBytes still 0 it is also 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * Returns true once flagged, telling DownloadTask the request was cancelled; no PROGRESS
         * is sent after that.
         */
        @Override
        public final boolean onProgress(long bytesSoFar) {
            if (!cancelled) {
                broadcastProgress(bytesSoFar, sourceIntent);
            }

            return cancelled;
        }

        private void broadcastProgress(long bytesSoFar, Intent sourceIntent) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }

            intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.PROGRESS_BYTES", bytesSoFar);
            // Holds the last value given to setTotalBytes, or 0 if it was never called.
            intent.putExtra("com.mivorio.dev546104.app964280.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
