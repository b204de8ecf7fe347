/*
 * Schedules a repeating tick on the main looper. Each run of the loop calls the tick and then
 * queues itself again one interval later, for as long as running is set. stop clears the flag and
 * removes any queued run.
 */
package com.jalnoto.hq;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL ms, from start until stop. The screens
 * flip the visibility of their time label in it while the player is paused.
 */
public final class BlinkTimer
{
	private static final long BLINK_INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running = false;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			// The flag also stops the loop when the tick itself calls stop: the run queued just
			// after the tick finds the flag false and ends.
			if (running)
			{
				tick.run();
				handler.postDelayed(this, BLINK_INTERVAL);
			}
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * The first tick comes one interval after the call. A timer that is already running keeps its
	 * single schedule.
	 */
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, BLINK_INTERVAL);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
