/*
 * Single-flag cancel token. The flag is volatile, so a cancel on one thread is seen by the
 * worker's next check.
 */
package com.jalnoto.hq;

public class CancelTokenImpl implements CancelToken
{
	private volatile boolean cancelled;
	
	public CancelTokenImpl()
	{
	}
	
	@Override
	public void cancel()
	{
		this.cancelled = true;
	}
	
	@Override
	public boolean isCancelled()
	{
		return this.cancelled;
	}
}
