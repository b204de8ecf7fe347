/*
 * Draws request codes from one process-wide atomic counter, so calls from any thread get distinct
 * values: 1, then 2, and so on.
 */
package com.jalnoto.hq;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so two PendingIntents never
 * replace each other's extras.
 */
public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger(0);

	private RequestCodes()
	{
	}

	public static int nextCode()
	{
		return lastCode.incrementAndGet();
	}
}
