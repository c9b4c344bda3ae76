/*
 * Foreground intent service that saves a registered cache map as JSON in the app's private
 * storage. onStartCommand puts the service in the foreground before IntentService queues the
 * intent. onHandleIntent then takes the map from AudioCacheService, writes it with write and
 * broadcasts the outcome. AudioCacheUpdater also uses write and startForeground.
 */
package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files
 * directory and answers with a SAVED or ERROR broadcast that carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Saver and updater are started with startForegroundService, so each start goes to the
     * foreground at once, on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE without append replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // toJson holds the map's lock while it builds the JSON, so the text is one consistent
            // snapshot even while other threads change the map. UTF-8 matches what
            // AudioCacheLoader.read decodes.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + fileName, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, before the intent is queued, so each start meets the
        // foreground requirement even while an earlier intent is still being handled.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The result starts as ERROR, so a file name with no registered map writes nothing and
        // reports ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                // The failure is only logged, and the ERROR broadcast still goes out.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
