/*
 * Names each stage of loading, expanding and saving a playlist together with its outcomes, so the
 * last stage reached can be kept across restarts.
 */
package com.mivorio.dev230101.app214460;

/**
 * Step the playlist manager last reached. Stored in preferences by name, so a constant must not be
 * renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
