package com.mivorio.dev230101.app214460;

import java.util.LinkedHashMap;

/**
 * First form: entries of uri to CacheItem. Issue 5 completes it.
 */
public class AudioCacheMap {

    interface DeleteFileListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public DeleteFileListener deleteFileListener;
    public AudioCacheController.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, DeleteFileListener deleteFileListener) {
        this.deleteFileListener = deleteFileListener;
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    void mergeFrom(AudioCacheMap other) {
    }

    void setPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        entry(key).size = size;
        setStatus(key, status);
    }

    String getDirectory() {
        return "";
    }

    String createFileName(String uri) {
        return "";
    }

    void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    String getFileName(String key) {
        return getItem(key).fileName;
    }

    String getFilePath(String key) {
        return getDirectory() + "/" + getFileName(key);
    }
}
