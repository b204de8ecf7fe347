/*
 * Cooperative cancellation flag: the worker has to check isCancelled itself.
 */
package com.jalnoto.hq;

/**
 * Lets one thread ask work running on another thread to stop.
 */
public interface CancelToken
{
	void cancel();
	
	boolean isCancelled();
}
