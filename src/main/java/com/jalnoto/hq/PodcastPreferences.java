/*
 * Supplies player settings to the podcast screens as fixed answers; getPlayerType returns STREAM
 * whatever context is passed.
 */
package com.jalnoto.hq;

import android.content.Context;

/**
 * Player settings of the podcast screens.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The player type the screens pass on to AudioService. There is one type only.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
