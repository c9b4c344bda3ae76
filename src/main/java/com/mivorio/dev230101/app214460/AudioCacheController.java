/*
 * Declares the operations a cache client can use: start or delete downloads by uri, query cache
 * entries and where their files live, and change an entry's priority, status, size or persistence,
 * with StatusListener reporting each status change by key.
 */
package com.mivorio.dev230101.app214460;

/**
 * What a client may ask of the audio cache.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String uri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);

    boolean downloadWithDefaults(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getCacheItem(String uri);

    boolean isCached(String uri);

    boolean isFileCached(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getCacheDirectory();

    void setItemPriority(String key, int priority);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemStatusAndSize(String key, int size, CacheItem.Status status);

    void setItemPersistent(String key, boolean persistent);
}
