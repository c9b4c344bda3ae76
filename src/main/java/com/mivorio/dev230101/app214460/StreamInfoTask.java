/*
 * Runs on the AsyncTask worker thread: it resolves the page address from the stream URL, reads the
 * whole page and hands the parsed result to the StreamInfoCallback on the main thread.
 */
package com.mivorio.dev230101.app214460;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream's server from its /7.html page. The server answers a
 * browser's request with the page and any other with the stream, so the request names a browser
 * agent.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private final StreamInfoCallback callback;

    StreamInfoTask(StreamInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Gives the ShoutcastInfo, or null when the page cannot be had or read.
     */
    @Override
    protected Object doInBackground(String... params) {
        try {
            // An absolute path keeps the stream URL's scheme, host and port and replaces only its
            // path with /7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // A cancelled task stops reading early; AsyncTask then skips onPostExecute, so the
                // partial page is never reported.
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                return ShoutcastInfo.parse(bytes.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException, so it too gives null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onStreamInfoLoaded((ShoutcastInfo) result);
    }
}
