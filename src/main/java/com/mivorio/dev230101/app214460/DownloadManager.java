/*
 * Opens a connection to the uri, rejects unwanted content types, then copies the body into the
 * file, reporting the byte count to the callback every getBufferSize() bytes. The callback's
 * publishProgress doubles as the cancel check, so a cancel can only happen at a report point. Any
 * path that does not reach a complete, uncancelled end deletes the file, including exceptions.
 */
package com.mivorio.dev230101.app214460;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a uri into a file, reporting progress to a callback that can cancel the transfer.
 */
public class DownloadManager {

    interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** Content length, or -1 when the server sends none. */
        void setTotalBytes(long total);

        /** Returns true when the download is cancelled. */
        boolean publishProgress(long progressBytes);
    }

    /**
     * Returns false when the callback cancelled the download. A cancelled or failed download
     * leaves no file behind. A response type in unacceptableMimeTypes (compared without its
     * parameters) and an HTTP error status throw IOException.
     */
    static boolean download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        boolean complete = false;
        try {
            String type = connection.getContentType();
            // getContentType opens the connection; the type is cut at its first ';', trimmed and
            // lowercased, so "Text/HTML; charset=utf-8" is checked as "text/html".
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type + " for " + url);
            callback.setTotalBytes(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Reports once at least getBufferSize() bytes have arrived since the last
                    // report, however many reads that took.
                    if (progress - reported >= callback.getBufferSize()) {
                        reported = progress;
                        if (callback.publishProgress(progress))
                            return false;
                    }
                }
                // Sends a last report for bytes left over since the previous one: with a buffer
                // size of 4096 and 10000 bytes read as 8192 then 1808, the loop reported 8192 and
                // 10000 is reported here; a cancel at this point still discards the file.
                complete = reported == progress || !callback.publishProgress(progress);
            }
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
            // The inner try has already closed the output stream by now, so the partial file can
            // be removed.
            if (!complete)
                file.delete();
        }
        return complete;
    }
}
