/*
 * Plain mutable record of one uri's cache state; empty() hands out one shared instance, so a
 * caller that writes to it changes it for every other caller of empty().
 */
package com.mivorio.dev230101.app214460;

/**
 * Cache entry of one uri: its download status and the name of its file in the cache directory.
 */
public class CacheItem {

    enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    Status status = Status.NONE;
    String fileName;
    int size;
    int priority;

    static CacheItem empty() {
        return EMPTY;
    }
}
