/*
 * Tests setting a track as the ringtone, notification sound or alarm sound from the long-press
 * menu of Audio20790. The flow runs through the write-settings and storage-permission prompts into
 * SetRingtoneService, which changes the default sound URIs. Before each test, launch() mounts
 * external storage, grants the storage permission, opens the screen and records every local
 * broadcast of the set or error action. Assertions on broadcasts therefore see the service's
 * results in the order they arrived. The helpers call host.run() after acting, so queued work has
 * finished before the next assertion.
 */
package com.mivorio.dev230101.app214460;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The receiver listens only for these two actions, so broadcasts is always a sequence of SET
     * and ERROR.
     */
    private static final String SET = SetRingtoneService.BROADCAST_RINGTONE_SET, ERROR = SetRingtoneService.BROADCAST_ERROR;
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * These labels have to match the menu text exactly, because tests compare them with
     * Host.entries and pass them to Host.choose.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound", ALARM = "Set as alarm sound";
    private final Host host = new Host();
    /**
     * Appended to by the receiver in arrival order and never cleared, so one set done twice shows
     * up as two entries.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio20790 screen;

    @Before
    public void launch() {
        // Mounted by default so that choices reach the service; the toast test unmounts storage
        // later to hit the no-storage branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so that most tests skip the permission prompt; the storage test denies
        // it again to drive the rationale and request paths.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen = host.launch().get();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // With this category the filter also matches intents that carry the default category;
        // intents with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Draining the host after the choice lets any dialog, toast, service run and broadcast it
     * triggers happen before the caller asserts.
     */
    private void choose(int row, String entry) {
        Host.choose(screen, row, entry);
        host.run();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package. MODE_ERRORED makes the
     * choice bring up the permission dialog, and MODE_ALLOWED lets it go on.
     */
    private void setCanWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * The message is checked first, so a different dialog fails the test instead of being clicked
     * through.
     */
    private void clickPositive(String message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /**
     * Starts SetRingtoneService directly with a FILE-type AudioItem, bypassing the screen, so any
     * path can be tried, including one that doesn't exist.
     */
    private void setSound(File file, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Own", file.getPath(), null, TrackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        host.run();
    }

    /**
     * Resolves the current default URI for the type and returns the full content behind it, so
     * callers can compare it byte for byte.
     */
    private byte[] sound(int type) throws Exception {
        try (InputStream in = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, type))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void longPressOffersTheRingtoneOnlyWithAPhoneRadio() {
        // Row 0 is opened while the default phone radio is present, and row 1 after the phone type
        // is set to none. The ringtone entry then disappears and the other four entries stay in
        // order.
        assertEquals(Arrays.asList(RINGTONE, NOTIFICATION, ALARM, "Track info", "Play"), Host.entries(Host.longPress(screen, 0)));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(NOTIFICATION, ALARM, "Track info", "Play"), Host.entries(Host.longPress(screen, 1)));
    }

    @Test
    public void writeSettingsDialogOpensTheSystemScreenAndGoesOnWithTheGrant() {
        // Once the op is errored, choosing notification must show the write-settings rationale.
        // Its positive button starts the system screen for a result.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(1, NOTIFICATION);
        clickPositive(screen.getString(R.string.write_settings_permission_request));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
        // The grant is given before RESULT_OK (-1) is delivered, so the screen's recheck passes
        // and exactly one SET follows.
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(started.intent, -1, null);
        host.run();
        assertEquals(Arrays.asList(SET), broadcasts);
    }

    @Test
    public void storagePermissionShowsTheRationaleOrTheRequestAndTheAnswerGoesOnOrDrops() {
        // Denied with rationale true, the alarm choice first shows the rationale dialog and then
        // requests with code 3. Granting (0) completes that set.
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, ALARM);
        clickPositive(screen.getString(R.string.file_save_permission_request));
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {0});
        host.run();
        // With rationale false the request goes out immediately with code 1. Denying it (-1) drops
        // the ringtone set, so broadcasts keep the single SET from the alarm and no default
        // ringtone exists.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(0, RINGTONE);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {-1});
        host.run();
        assertEquals(Arrays.asList(SET), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void theServiceCopiesAnAssetOrAFileAndMakesItTheDefaultOrBroadcastsAnError() throws Exception {
        // Row 0's asset must come out byte for byte as the default ringtone. A FILE item with
        // bytes 1, 2, 3 must likewise become the notification sound.
        choose(0, RINGTONE);
        assertArrayEquals(screen.getAssets().open("bell.ogg").readAllBytes(), sound(TYPE_RINGTONE));
        File file = new File(host.app.getFilesDir(), "own.ogg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        setSound(file, TYPE_NOTIFICATION);
        assertArrayEquals(new byte[] {1, 2, 3}, sound(TYPE_NOTIFICATION));
        // A path with no file yields ERROR and leaves the alarm unset, which makes the sequence
        // SET, SET, ERROR.
        setSound(new File(host.app.getFilesDir(), "gone.ogg"), TYPE_ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertEquals(Arrays.asList(SET, SET, ERROR), broadcasts);
    }

    @Test
    public void liveStreamsMissingStorageAndRingtonesWithoutAPhoneGiveToasts() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((TrackAdapter) list.getAdapter()).getItem(2).type = TrackType.STREAM;
        choose(2, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
        // The menu is built while the phone radio exists and the radio is removed before item 0 is
        // clicked. The wifi toast then shows that the phone check also runs at click time.
        ShadowAlertDialog menu = Host.longPress(screen, 0);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu.clickOnItem(0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage unmounted the alarm choice gives the no-storage toast. The final run
        // confirms that none of the three refusals broadcast anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(1, ALARM);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());
        host.run();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void eachEntrySetsItsOwnSoundType() {
        String[] entries = {RINGTONE, NOTIFICATION, ALARM}, titles = {"Bell", "Whistle", "Hello"};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Row i is chosen with entry i, so Bell becomes the ringtone, Whistle the notification
        // sound and Hello the alarm sound.
        for (int i = 0; i < 3; i++)
            choose(i, entries[i]);
        for (int i = 0; i < 3; i++) {
            // Queries the media row behind each default URI for its title, relative folder and the
            // three IS_ flags, in the order listed in columns.
            try (Cursor row = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]), columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(titles[i], row.getString(0));
                assertEquals(folders[i], row.getString(1));
                // Columns 2 to 4 are IS_RINGTONE, IS_NOTIFICATION and IS_ALARM, in the same order
                // as types, so only the flag at j == i is 1. For example, the Whistle row must
                // read 0, 1, 0.
                for (int j = 0; j < 3; j++)
                    assertEquals(i == j ? 1 : 0, row.getInt(2 + j));
            }
        }
    }
}
