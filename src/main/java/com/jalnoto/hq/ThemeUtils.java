/*
 * Reads theme attributes in two ways: obtainStyledAttributes for colours, recycling the TypedArray
 * in finally, and Theme.resolveAttribute for resource ids. A caller resolves an overlay id with
 * getAttrResourceId and wraps its context with getThemedContext. It then reads text colours from
 * that wrapped context, so they come from the overlay and not from the screen's own theme.
 */
package com.jalnoto.hq;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme. The screens use it to tint the player
 * controls like the toolbar (attr toolbar_theme).
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour the theme gives attr, or 0 when the theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getColor(0, 0);
		}
		finally
		{
			// Runs in finally, so the array returns to the pool even when getColor throws for a
			// value that is not a colour.
			values.recycle();
		}
	}

	/**
	 * The resource id (for example a theme overlay) the theme gives attr, or 0 when unset.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is that of the final
		// resource; a false result means the attribute is unset.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * context with the theme themeResId laid over its own.
	 */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of themed (the toolbar's title colour for a toolbar theme).
	 */
	public static int getPrimaryTextColor(Context themed)
	{
		// White is returned when the theme sets no primary text colour.
		return getTextColor(themed, android.R.attr.textColorPrimary, 0xffffffff);
	}

	/**
	 * The secondary text colour of themed, or fallbackColor when the theme has none.
	 */
	public static int getSecondaryTextColor(Context themed, int fallbackColor)
	{
		return getTextColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getTextColor(Context themed, int attr, int fallbackColor)
	{
		TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
		try
		{
			ColorStateList colors = values.getColorStateList(0);
			// A state list collapses to its default colour; a plain colour attribute also comes
			// back as a one-colour list.
			return colors != null ? colors.getDefaultColor() : fallbackColor;
		}
		finally
		{
			values.recycle();
		}
	}
}
