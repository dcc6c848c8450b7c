package com.mivorio.dev471643.app445411;

/** Where a playlist manager is with its saved playlist; the names are stored and broadcast. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
