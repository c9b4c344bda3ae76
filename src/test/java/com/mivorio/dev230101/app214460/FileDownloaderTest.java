/*
 * Tests the download service end to end against a local TestServer. Each test starts the service
 * with intents built by download and cancel, lets Host settle the app, then checks three things:
 * the broadcasts captured by record, the file left on disk, and what the server saw. Extras and
 * broadcast actions are built by putting X or B in front of a short name. The cancel test uses
 * Host.startPending instead of run, so the download is still in flight when the cancels arrive.
 */
package com.mivorio.dev230101.app214460;

import static com.mivorio.dev230101.app214460.TestServer.names;
import static com.mivorio.dev230101.app214460.TestServer.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String X = "com.mivorio.dev230101.app214460.extra.";
    private static final String B = "com.mivorio.dev230101.app214460.FileDownloader.broadcast.";
    /**
     * A new Host ends the services of any earlier one and resets shared singletons, so it must
     * exist before a test starts anything.
     */
    private final Host host = new Host();

    /**
     * A null toPath is still put as an extra, and the second half of the first test relies on that
     * to get an error.
     */
    private Intent download(String url, String toPath) {
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", toPath);
    }

    /**
     * The timestamp decides whether a cancel is recent enough for the download it targets: in the
     * cancel test, 4000 leaves a download dated 5000 running and 5000 stops it.
     */
    private Intent cancel(String url, long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrlsNameWithProgressEveryBufferSize() throws Exception {
        // The returned list fills as the named broadcasts arrive, and the test clears and reuses
        // it.
        List<Intent> got = record(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR");
        try (TestServer server = new TestServer("audio/ogg", 3 << 20, -1)) {
            File dir = host.app.getFilesDir();
            host.app.startService(download(server.url("song.ogg"), dir.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*"));
            host.run();
            File file = new File(dir, "song.ogg");
            assertEquals(3 << 20, file.length());
            assertEquals("audio/*", server.accept);
            // 3 << 20 = 3145728 bytes give two PROGRESS broadcasts. The second of them, third
            // overall, carries the full size.
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), names(got));
            assertEquals(3L << 20, got.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));

            got.clear();
            // Three more starts follow. An existing file with OVERWRITE false reports DOWNLOADED
            // without a new request, while a null path and an intent with no extras each end in
            // ERROR.
            host.app.startService(download(server.url("song.ogg"), file.getPath()).putExtra(X + "OVERWRITE", false));
            host.app.startService(download(server.url("song.ogg"), null));
            host.app.startService(new Intent(host.app, FileDownloader.class));
            host.run();
            // Still one request, so the second start fetched nothing.
            assertEquals(1, server.requests.get());
            assertEquals(Arrays.asList("DOWNLOADED", "ERROR", "ERROR"), names(got));
            // The first ERROR is the one for the null path, which follows DOWNLOADED in start
            // order.
            assertEquals("Invalid parameters", got.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        }
    }

    @Test
    public void refusedTypeEndsInErrorAndLeavesNoFile() throws Exception {
        List<Intent> got = record(B + "DOWNLOADED", B + "ERROR");
        // The server answers with text/html plus a charset parameter, and the refused list holds
        // bare "text/html". The ERROR shows the parameter does not let the type through.
        try (TestServer server = new TestServer("text/html; charset=utf-8", 100, -1)) {
            File file = new File(host.app.getFilesDir(), "page.ogg");
            host.app.startService(download(server.url("page"), file.getPath())
                    .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
            host.run();
            assertEquals(Arrays.asList("ERROR"), names(got));
            assertFalse(file.exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyForItsUrlOrNoneAndNotWhenOlder() throws Exception {
        List<Intent> got = record(B + "DOWNLOADED", B + "CANCELLED", B + "ERROR");
        // The same scenario runs twice, once cancelling by URL and once with a bare cancel intent.
        for (boolean byUrl : new boolean[] {true, false}) {
            try (TestServer server = new TestServer("audio/ogg", 1000, 10)) {
                String url = server.url("song.ogg");
                File file = new File(host.app.getFilesDir(), "song.ogg");
                host.app.startService(download(url, file.getPath()).putExtra(X + "TIMESTAMP", 5000L));
                // startPending delivers the start without settling the app, and requested.await
                // blocks until the download's request reaches the server, so the cancels below
                // meet a download under way.
                host.startPending();
                server.requested.await();
                // Neither cancel matches: one names another URL, the other is dated 4000, older
                // than the download's 5000. Idling the main looper would deliver any broadcast
                // they caused, and none arrives.
                host.app.startService(cancel(server.url("other.ogg"), 6000L));
                host.app.startService(cancel(url, 4000L));
                host.startPending();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(got.isEmpty());

                // Without a URI, or with no extras at all, a cancel stops whatever runs.
                host.app.startService(byUrl ? cancel(url, 5000L) : new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
                host.startPending();
                // The server is let go only after the cancel, so the download cannot complete
                // before it is stopped.
                server.release.countDown();
                host.run();
                assertTrue(names(got).contains("CANCELLED"));
                assertFalse(names(got).contains("ERROR") || names(got).contains("DOWNLOADED"));
                // The partial file is gone, and Host no longer holds the service because it
                // stopped itself for its last start.
                assertFalse(file.exists() || host.isRunning(FileDownloader.class));
                got.clear();
            }
        }
    }
}
