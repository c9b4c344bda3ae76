package com.mivorio.dev230101.app214460;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * First form; issue 5 completes it.
 */
public class DownloadManager {

    interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long total);

        boolean publishProgress(long progressBytes);
    }

    static File download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        throw new IOException("Downloads are not available yet");
    }
}
