package com.mivorio.dev471643.app445411;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the playlist screens: sets the screen's layout, makes its toolbar the action bar,
 * gives Up to the parent screen, and tells the screen its toolbar colour and when to load ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** How long after creation the screen is asked to load its ads again. */
	private static final long AD_LOAD_DELAY = 3000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called from onCreate, so the screen's views exist after super.onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens that Up may return to; the first one declared in the manifest wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Whether Up is offered: the screens ask an {@link ActivityHelper}. */
	protected abstract boolean isParentReachable();

	/** Whether the layout's R.id.toolbar becomes the action bar (the theme has none). */
	protected abstract boolean isToolbarEnabled();

	/**
	 * The toolbar's colours, once the screen has its views: the background for the controls (-1:
	 * keep theirs) and the foreground (-1: take it from ?attr/toolbar_theme).
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's onCreate has inflated its controls by now.
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Called once, a while after the screen is created; the screens load their ads again. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screens end their onCreateOptionsMenu here, after inflating their menu (all pass false
	 * for withBaseItems; the base has no items of its own). Returns true: the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up: back to the parent screen, reusing it where it is still open below this one. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(ActivityHelper.getParentIntent(this)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Finds a screen's parent among the class names it gives; the screens keep one in a static field. */
	public static class ActivityHelper {

		/**
		 * Whether one of the activity's parent class names is an activity of this app. The style
		 * names the parent's look; the parents here have one look, so it selects nothing.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			return getParentIntent(activity) != null;
		}

		/** An intent for the first of the activity's parent class names that is declared, or null. */
		static Intent getParentIntent(MivorioActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(activity, name);
				if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
					return intent;
				}
			}
			return null;
		}
	}
}
