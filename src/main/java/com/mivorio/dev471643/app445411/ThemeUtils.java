package com.mivorio.dev471643.app445411;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls from the themes: the toolbar's theme overlay
 * (?attr/toolbar_theme) gives the foreground, and its colorPrimary the background.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour that attribute has in the context's theme (0 if it has none). */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The resource (e.g. a style) that attribute names in the context's theme, 0 if it names none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with a theme overlay on top of its theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The foreground colour of a themed context: its primary text colour. */
	public static int getAccentColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary colour of a themed context: the foreground blended toward its background. */
	public static int getSecondaryColor(Context themed, int foreground) {
		return getSecondaryColor(resolveColor(themed, R.attr.colorPrimary), foreground);
	}

	/** The background colour (colorPrimary) of the context's theme with the theme overlay on top. */
	public static int getToolbarStyle(Context context, int themeResId) {
		return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
	}

	/** A foreground for that background: near-white on dark colours, near-black on light ones. */
	public static int getContrastColor(int background) {
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return luminance < 0.5 ? 0xDFFFFFFF : 0xDF000000;
	}

	/** The foreground halfway toward the background, for controls that are off. */
	public static int getSecondaryColor(int background, int foreground) {
		return Color.argb(Color.alpha(foreground), (Color.red(background) + Color.red(foreground)) / 2,
				(Color.green(background) + Color.green(foreground)) / 2,
				(Color.blue(background) + Color.blue(foreground)) / 2);
	}
}
