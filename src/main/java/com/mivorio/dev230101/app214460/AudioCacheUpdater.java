/*
 * Foreground intent service that records a finished download in a saved cache map. It prefers the
 * live map registered with AudioCacheService. Otherwise it loads the file with
 * AudioCacheLoader.read, or starts an empty map when there is no file. It then updates the key,
 * writes the map with AudioCacheSaver.write and broadcasts the result with every extra it
 * received.
 */
package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * downloaded, under PATH's file name, in the map registered for AUDIO_CACHE_FILENAME or else in
 * that file, and the file is saved. Answers with a SAVED or ERROR broadcast that carries the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // A file that exists but cannot be parsed throws IOException to the outer
                    // catch, so nothing is written and ERROR is reported.
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, the written file holds only this key.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, because file names are resolved against
            // AudioCacheMap's shared directory; a PATH of dir/x.mp3 stores x.mp3.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // On the live registered map, setStatus also notifies its status listener.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every incoming extra, including KEY and PATH, is copied, so a receiver can tell which
        // download this answer belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
