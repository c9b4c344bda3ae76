/*
 * Checks that a fresh launch shows three rows titled Bell, Whistle and Hello, and that the
 * playlist manager then reports SAVED and has written Audio20790_playlist.json into the files
 * directory.
 */
package com.mivorio.dev230101.app214460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {

    @Test
    public void freshInstallListsTheThreeTracksThroughThePlaylistManager() {
        Host host = new Host();
        Audio20790 screen = host.launch().get();

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // The RecyclerView only creates view holders once it is measured and laid out. Without
        // this, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = {"Bell", "Whistle", "Hello"};
        for (int i = 0; i < titles.length; i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        assertEquals(PlaylistStatus.SAVED, Audio20790_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio20790_playlist.json").exists());
    }
}
