/*
 * Holds the mutable state of one cache entry. AudioCacheMap also keeps the package-private size
 * and temporary download path here.
 */
package com.jalnoto.hq;

/**
 * One record of an AudioCacheMap: whether the track's file is in the cache, the name of that file
 * in the cache directory, and what is happening to the track.
 */
public class CacheItem
{
	/**
	 * NONE is the idle state: nothing is queued, downloading or playing. A record whose file is
	 * gone is reset to it, and so is a cached record that is asked for again.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
	
	public boolean cached;
	/**
	 * Starts as an empty string rather than null, so a new record always has a file name.
	 */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	
	/**
	 * Kept by AudioCacheMap: the size given by setSize and the path a download is written to.
	 */
	int size;
	String tempPath = "";
	
	/**
	 * A new record that stands for "no entry": not cached, no file, NONE.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
	
	/**
	 * Copies every field, including the package-private ones. The strings are immutable, so
	 * changes to the copy never reach the original.
	 */
	CacheItem copy()
	{
		final CacheItem item = new CacheItem();
		item.cached = this.cached;
		item.fileName = this.fileName;
		item.state = this.state;
		item.size = this.size;
		item.tempPath = this.tempPath;
		return item;
	}
}
