/*
 * Lists the loading, expanding and saving phases, each with its running, success, error and
 * cancelled outcomes, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.jalnoto.hq;

/**
 * What a playlist manager last did to its playlist. The managers persist and broadcast it by
 * name(), and read it back with valueOf, so the constant names must not change.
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
