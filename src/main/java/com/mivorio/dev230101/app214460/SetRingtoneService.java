/*
 * Copies a track, taken from the app's assets or from a file path, into the public ringtone,
 * notification or alarm directory through the media store, then makes the new media entry the
 * system default for that sound type. onHandleIntent runs on the IntentService's worker thread and
 * handles one intent at a time. It calls setSound and reports the outcome as a local broadcast:
 * success when setSound returns, the error action when it throws an IOException or any
 * RuntimeException.
 */
package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service that sets a track as the default ringtone, notification sound or alarm sound. The track
 * is copied to shared storage and registered with the media store first.
 */
public class SetRingtoneService extends IntentService {

    /** The track, an AudioItem */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app214460.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; null or empty is the assets' root */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app214460.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app214460.SetRingtoneService.RINGTONE_TYPE";

    /**
     * The track is now the default sound of its type
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app214460.SetRingtoneService.RINGTONE_SET";
    /**
     * The track could not be set
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214460.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        try {
            // A missing extra gives a null item, which fails on item.uri inside setSound and so
            // ends in the error broadcast.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type extra defaults to 0, which matches none of the three RingtoneManager
            // types, so setSound's default branch throws and the error broadcast is sent.
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // An intent filter must list every category the intent carries, so receivers of these
        // broadcasts need CATEGORY_DEFAULT in their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, so bell.ogg looks up "ogg"; a name with no
        // dot gives lastIndexOf -1 and the whole name is looked up. An unknown extension stores a
        // null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(flag, true);
        // Before API 29 the media store takes the file's path in shared storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // The source is opened before the media store row is inserted, so a missing asset or file
        // throws before any entry is created. Assets are resolved under the playlist's folder
        // through item.assetPath; other tracks are read from item.uri as a local path.
        try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new FileInputStream(item.uri)) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the provider refuses the row; this becomes an IOException and
            // so the error broadcast.
            if (uri == null)
                throw new IOException("Could not register " + name);
            // The output stream is closed before the default is changed, so the default is set
            // only after the whole copy is written.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            // Changing the default sound writes a system setting; without permission to write
            // settings this throws a SecurityException, a RuntimeException that onHandleIntent
            // turns into the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }
}
