/*
 * Callback for state changes on cache records, keyed by the track's uri.
 */
package com.jalnoto.hq;

/**
 * Told of every state set on a cache record.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
