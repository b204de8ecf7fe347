/*
 * Static banner-ad hooks that do nothing: loadBannerAd and refreshAdState return at once, so
 * callers get no banner and need no setup or teardown.
 */
package com.jalnoto.hq;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' entry to banner ads. The ad service behind it is not part of this app and is not
 * rebuilt: this class loads nothing, and the banner container stays empty.
 */
public final class AdManager
{
	/**
	 * Private, so the class is reached only through its static methods.
	 */
	private AdManager()
	{
	}

	/**
	 * Would fill container (may be null) with a banner for activity. Loads nothing.
	 */
	public static void loadBannerAd(Activity activity, LinearLayout container)
	{
	}

	/**
	 * Called when a screen restarts, so that a new banner may be requested. Does nothing.
	 */
	public static void refreshAdState()
	{
	}
}
