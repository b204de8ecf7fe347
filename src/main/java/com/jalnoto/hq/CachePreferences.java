/*
 * Holds two fixed cache settings that the cache code reads through static calls; both always
 * return true.
 */
package com.jalnoto.hq;

/**
 * The audio cache settings. The app has no settings screen, so both are fixed: downloaded tracks
 * are kept in the cache, and tracks still QUEUED when a list is checked are downloaded again.
 */
public final class CachePreferences
{
	private CachePreferences()
	{
	}
	
	/**
	 * When false nothing is downloaded or deleted, and cached flags count as invalid.
	 */
	public static boolean isCacheAllDownloads()
	{
		return true;
	}
	
	/**
	 * When true, records left QUEUED are downloaded again.
	 */
	public static boolean isQueueDownloadEnabled()
	{
		return true;
	}
}
