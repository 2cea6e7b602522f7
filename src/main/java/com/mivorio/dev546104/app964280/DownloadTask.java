package com.mivorio.dev546104.app964280;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url over HTTP into a file.
 */
public class DownloadTask {
    public interface DownloadListener {
        /**
         * The length the server gives, or 0 when it gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Called after each chunk and at the end with the bytes read so far; true cancels.
         */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * Sends acceptHeader (when given) as the Accept header. Only a 200 answer whose content type is
     * not in unacceptableMimeTypes is kept; any other answer throws an IOException naming it. The
     * body is written to dst + ".part" and renamed to dst when complete; a cancel or a failure
     * removes it and leaves dst as it was.
     */
    static void download(String fromUri, File dst, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        File part = new File(dst.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!listener.onProgress(bytes) && !part.renameTo(dst)) {
                throw new IOException("Unable to save " + dst);
            }
        } finally {
            connection.disconnect();
            part.delete();
        }
    }
}
