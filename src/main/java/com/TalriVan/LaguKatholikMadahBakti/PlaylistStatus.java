package com.TalriVan.LaguKatholikMadahBakti;

/**
 * The status a playlist manager persists under the key STATUS of its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * LOADING, EXPANDING and SAVING are the in-progress states; each has a matching error state.
     */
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
