package com.mivorio.dev471643.app445411;

import android.content.Context;

/** The app's name, for share texts that have nothing playing to name. */
public final class AppLabels {

	private AppLabels() {
	}

	/** The string resource of the app's label (0 if the label is plain text). */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The label that resource holds; for -1 (not looked up) or 0, the app's label however given. */
	public static String getLabel(Context context, int resId) {
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
