/*
 * Background intent service that loads a saved cache map from a JSON file in the app's private
 * storage. read does the file reading and parsing and is also used by AudioCacheUpdater.
 * onHandleIntent stores the result with AudioCacheService.putCache and reports the outcome in a
 * local broadcast whose action ends with the result name.
 */
package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files directory, registers the map with
 * AudioCacheService under that name and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast
 * that carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it cannot be
     * read as a cache map.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The whole file is buffered as bytes and decoded once, so a multi-byte UTF-8 character
        // split across two 8192-byte reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        // The map has no delete listener, so any file deleted by an eviction while the entries are
        // read in goes unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.readJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is passed through unchanged, and is false when the request lacked it,
        // so the receiver decides what to do with the loaded map.
        broadcast.putExtra("com.mivorio.dev230101.app214460.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
