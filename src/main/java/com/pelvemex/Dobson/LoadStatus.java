/*
 * Renaming or removing a constant breaks values already stored by their name.
 */
package com.pelvemex.Dobson;

/**
 * The status of a playlist manager. It travels by name() in preferences and broadcast extras.
 */
public enum LoadStatus
{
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
