package com.mivorio.dev471643.app445411;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the app was built with: there are no ads
 * here, so the screens' ad slot is hidden and a refresh has nothing to reload.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Loads an ad into the screen's ad slot: with no ads, hides the slot (null: no slot). */
	public static void load(Context context, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Called when a screen comes back; reloads the ads shown. */
	public static void refresh() {
	}
}
