/*
 * Names the stages of loading, expanding and saving a playlist, with their outcomes, as one value.
 */
package com.garvevik.construction;

/** The playlist manager's last state, kept in its preferences. */
enum PlaylistStatus {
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
