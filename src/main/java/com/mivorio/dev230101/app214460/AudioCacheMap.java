/*
 * Holds the download cache's entries in an access-ordered LinkedHashMap, so every get, and every
 * put through entry, moves a key to the recent end, and eviction removes the least recently
 * touched key. Public methods lock the map object. Setters create missing entries through entry,
 * while getters return CacheItem.empty() and add nothing. toJson and readJson convert to and from
 * the JSON that AudioCacheSaver writes and AudioCacheLoader reads. The static directory set by
 * init locates every file.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries of uri to CacheItem, least recently used first. Beyond its capacity the eldest
 * entry goes, and its downloaded file is deleted. Files live in one directory shared by all maps.
 */
public class AudioCacheMap {

    interface DeleteFileListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0 evicts each entry as soon as it is put: the size becomes 1, which exceeds 0, so
     * the new entry is itself the eldest and goes, and the map stays empty even when written to.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Shared by all maps and set only by init, so init must run before any file path is built or
     * any evicted file deleted.
     */
    private static String directory = "";

    public DeleteFileListener deleteFileListener;
    public AudioCacheController.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteFileListener deleteFileListener) {
        this.deleteFileListener = deleteFileListener;
        // The third argument selects access order. Example with capacity 2: put a, put b, get a,
        // then put c leaves a and c, because b was touched least recently.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every insertion, so at most one entry goes per put, and nothing
                // goes while the size is within the capacity.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // Only a downloaded entry with a file name has a file to delete. The entry itself
                // is removed either way, and the listener learns whether the delete worked.
                if (item.downloaded && item.fileName != null) {
                    File file = new File(directory, item.fileName);
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteFileListener != null)
                        AudioCacheMap.this.deleteFileListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                }
                return true;
            }
        };
    }

    /**
     * Sets the download directory: the app's external files directory, or its files directory
     * when there is no external storage.
     */
    static void init(Context context) {
        File dir = context.getExternalFilesDir(null);
        directory = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * containsKey does not count as an access, so checking a key leaves the eviction order
     * unchanged.
     */
    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A hit counts as an access and moves the key to the recent end.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the map's lock. Creating an entry is an insertion and may evict the eldest
     * entry and its file.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener runs while the lock is held, and it hears of every status set, including one
     * that creates the entry.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Copies in the entries of other whose keys this map lacks; entries of this map stay as they
     * are.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The snapshot is taken under other's lock, which is released before this map's lock
            // is taken, so the two locks are never held together.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Existing keys are skipped. Fields are copied into a fresh item, so the two maps
                // never share a CacheItem. New keys go in at the recent end in the snapshot's
                // order and may evict older entries.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = entry(entry.getKey());
                    item.downloaded = from.downloaded;
                    item.status = from.status;
                    item.fileName = from.fileName;
                    item.size = from.size;
                    item.priority = from.priority;
                }
            }
        }
    }

    synchronized void setPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        entry(key).size = size;
        // setStatus takes the same lock again, which Java's reentrant monitors allow, and it
        // notifies the listener after the size is set.
        setStatus(key, status);
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The file name the uri suggests, prefixed with the uri's hash when another entry already
     * uses that name.
     */
    synchronized String createFileName(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // An entry for the same uri does not count, so asking again for one uri gives the same
            // name. For example, if another uri already uses the name a.mp3, this uri gets its
            // hash in hex, an underscore and a.mp3.
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName))
                return Integer.toHexString(uri.hashCode()) + "_" + name;
        }
        return name;
    }

    synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Empty when the uri has no file name.
     */
    String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName != null ? new File(directory, fileName).getPath() : "";
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // putOpt leaves fileName out when it is null, and readJson's optString with a null
            // fallback turns the missing key back into null.
            entries.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .putOpt("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("size", item.size)
                    .put("priority", item.priority));
        }
        return new JSONObject().put("items", entries);
    }

    synchronized void readJson(JSONObject json) throws JSONException {
        JSONArray entries = json.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Entries are written least recent first and read back in array order, so a save and
            // load keeps the eviction order. Keys already in the map are overwritten, and keys
            // absent from the JSON stay.
            CacheItem item = entry(entry.getString("uri"));
            item.fileName = entry.optString("fileName", null);
            item.downloaded = entry.getBoolean("downloaded");
            // valueOf throws IllegalArgumentException for an unknown name, which
            // AudioCacheLoader.read turns into an IOException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.size = entry.getInt("size");
            item.priority = entry.getInt("priority");
        }
    }
}
