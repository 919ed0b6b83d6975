/*
 * Names each stage of loading, expanding and saving a playlist, with in-progress, success, error
 * and cancelled outcomes.
 */
package com.brabevik.sholawatnabi;

/**
 * The state of a playlist manager's last operation, persisted by name.
 */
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
