/*
 * Resolves a theme attribute to a style resource, reads that style's primary text colour and
 * forces the controls' fixed alpha onto it. Callers chain getThemeResourceId, getPrimaryTextColor
 * and toTintColor in that order.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the toolbar theme for tinting the player controls.
 */
final class ThemeUtils
{

	private ThemeUtils()
	{
	}

	/**
	 * The theme resource an attribute such as R.attr.toolbar_theme points to, or 0.
	 */
	static int getThemeResourceId(Context ctx, int attr)
	{
		TypedValue tv = new TypedValue();
		// resolveRefs is true, so a chain of references is followed to its end. An attribute the
		// theme lacks gives 0.
		if (!ctx.getTheme().resolveAttribute(attr, tv, true))
			return 0;
		return tv.resourceId;
	}

	/**
	 * The theme's textColorPrimary (the default colour of a state list), white when unset.
	 */
	static int getPrimaryTextColor(Context ctx, int themeResId)
	{
		TypedArray a = ctx.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
		try
		{
			return a.getColor(0, Color.WHITE);
		}
		finally
		{
			// Recycled in finally, so the array goes back even if reading the colour throws.
			a.recycle();
		}
	}

	/**
	 * The colour with the controls' alpha of 0xDF, so the tint is never fully transparent.
	 */
	static int toTintColor(int color)
	{
		// Keeps the RGB bits and replaces the alpha byte: 0x80123456 becomes 0xDF123456.
		return (color & 0x00FFFFFF) | 0xDF000000;
	}
}
