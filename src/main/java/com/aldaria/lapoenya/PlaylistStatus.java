/*
 * Loading, expanding and saving each have a running value plus values for their outcomes, errors
 * and cancellations among them.
 */
package com.aldaria.lapoenya;

/**
 * Where a playlist manager is with its playlist file. The managers keep it in their preferences.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
