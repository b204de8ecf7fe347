/*
 * Reads the theme's primary colour and formats colours as hex text.
 */
package com.jalnoto.hq;

import android.content.Context;

import java.util.Locale;

/**
 * The app's theme colour and its display form.
 */
public final class ColorUtils
{
	private ColorUtils()
	{
	}

	/**
	 * The theme's primary colour (attr colorPrimary).
	 */
	public static int getDefaultColor(Context context)
	{
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * The colour as text, "#RRGGBB".
	 */
	public static String getDisplayName(Context context, int color)
	{
		// The mask drops the alpha byte: for example, 0xFF3366CC becomes "#3366CC".
		return String.format(Locale.US, "#%06X", color & 0xffffff);
	}
}
