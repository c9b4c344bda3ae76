/*
 * Tests the track info dialog for asset, file and live-stream tracks, the progress dialog shown
 * while info loads, and ShoutcastInfo.parse. info() reads the dialog as the title plus five
 * section texts, asserting that each heading and line follow their text's visibility, so one list
 * comparison covers the whole dialog. Each test chooses "Track info" on a row and runs the host so
 * loading finishes before reading. Metadata is registered on the shadow retriever before selection
 * so the load picks it up.
 */
package com.mivorio.dev230101.app214460;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Each row holds heading, line and text ids. The row order fixes positions 1 to 5 of the
     * info() list: artist, album, year, shoutcast, description.
     */
    private static final int[][] SECTIONS = {
        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
        {R.id.album_heading, R.id.album_line, R.id.album_text},
        {R.id.year_heading, R.id.year_line, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text}};

    private final Host host = new Host();

    private static void select(Audio20790 screen, int index) {
        Host.choose(screen, index, "Track info");
    }

    /** The info dialog's title, then each section's text, null where it is hidden with its heading and line. */
    private static List<String> info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        for (int[] ids : SECTIONS) {
            TextView text = dialog.findViewById(ids[2]);
            // Visibility is taken from the text view alone. The heading and line must match it, so
            // a section that is only partly hidden fails.
            boolean shown = text.getVisibility() == View.VISIBLE;
            assertEquals(shown, dialog.findViewById(ids[0]).getVisibility() == View.VISIBLE);
            assertEquals(shown, dialog.findViewById(ids[1]).getVisibility() == View.VISIBLE);
            texts.add(shown ? text.getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void assetTrackShowsItsMetadataAndDescription() throws IOException {
        Audio20790 screen = host.launch().get();
        AssetFileDescriptor afd = screen.getAssets().openFd("bell.ogg");
        // The transform keys the asset descriptor by its offset, so metadata registered on this
        // source is found when the same asset's descriptor is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Bell tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");

        select(screen, 0);
        host.run();
        // Album and shoutcast stay hidden because neither has a value. The description comes from
        // the track itself, not from metadata.
        assertEquals(asList("Bell tone", "Sox", null, "2024", null, "A short bell tone."), info());
    }

    @Test
    public void fileTrackShowsTheMetadataOfItsPath() throws IOException {
        // No file is written at this path; the metadata is registered for the path string alone.
        String path = new File(host.app.getFilesDir(), "tone.ogg").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Tests");

        select(host.launchSaved("file", path).get(), 0);
        host.run();
        assertEquals(asList("Tone", null, "Tests", null, null, "About 0"), info());
    }

    @Test
    public void liveStreamShowsTheServersStatisticsAndNoneOnceAFetchFailed() throws IOException {
        // Port 0 lets ShoutcastServer pick its own port. It runs on its own thread so it can serve
        // while the test blocks.
        ShoutcastServer server = new ShoutcastServer(0, new File("src/main/assets/bell.ogg"));
        new Thread(server).start();
        Audio20790 screen = host.launchSaved("stream", "http://127.0.0.1:" + server.getPort() + "/;").get();
        // This extra client reads up to the end of the first response line and stays connected
        // while info loads. That is why the server reports one listener. The socket closes after
        // the run.
        try (Socket listener = new Socket("127.0.0.1", server.getPort())) {
            listener.getOutputStream().write("GET /; HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            InputStream in = listener.getInputStream();
            while (in.read() != '\n');
            select(screen, 0);
            host.run();
        }
        String n = System.lineSeparator();
        // The shoutcast section joins the server's status fields with the platform line separator,
        // so the expected text is built the same way.
        assertEquals(asList("Track 0" + n + n + "bell", null, null, null, "Stream is online" + n + "Listeners: 1 (1 unique)"
                + n + "Peak listeners: 1" + n + "Maximum listeners: 32" + n + "Bitrate: 128 kbps", "About 0"), info());

        // With the server closed, the next fetch fails and the dialog falls back to title and
        // description only.
        server.close();
        List<String> plain = asList("Track 0", null, null, null, null, "About 0");
        select(screen, 0);
        host.run();
        assertEquals(plain, info());
        // Straight after the failed fetch, selecting again leaves pendingLoader null before run,
        // and the dialog still shows the plain sections.
        select(screen, 0);
        assertNull(screen.pendingLoader);
        host.run();
        assertEquals(plain, info());
    }

    @Test
    public void progressCanBeCancelledIsDismissedForAMissingAssetAndStateSurvivesRecreation() throws IOException {
        // Two asset rows are saved, and the second names an asset that doesn't exist.
        ActivityController<Audio20790> controller = host.launchSaved("asset", "bell.ogg", "asset", "missing.ogg");
        select(controller.get(), 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog clears pendingItem and keeps any info dialog from opening
        // afterward. The latest dialog is still the cancelled one.
        progress.cancel();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(controller.get().pendingItem);

        // The missing asset shows the progress dialog, and running the host dismisses it without
        // showing info.
        select(controller.get(), 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        List<String> expected = asList("Track 0", null, null, null, null, "About 0");
        // Recreating mid-load, and again after the dialog is shown, must still end with the same
        // info dialog. The pending state has to survive the activity's restart.
        select(controller.get(), 0);
        controller.recreate();
        host.run();
        assertEquals(expected, info());
        controller.recreate();
        host.run();
        assertEquals(expected, info());
    }

    @Test
    public void statusPageParsesItsLineAndRejectsOtherPages() {
        // Fields go in the order current, status, peak, max, unique, bitrate, and everything after
        // the sixth comma is the title, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,32,4,128,Song, with comma</body></html>");
        assertEquals(asList(3, 1, 5, 32, 4, 128, "Song, with comma"), asList(info.currentListeners, info.onlineStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
        // A body without html tags is still parsed. An empty trailing field gives an empty title.
        assertEquals("", ShoutcastInfo.parse("<body>0,0,0,32,0,64,</body>").getSongTitle());
        // Fewer than seven fields, or a non-numeric count, make parse return null.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,5,32</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>three,1,5,32,4,128,Song</body></html>"));
    }
}
