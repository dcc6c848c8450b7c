/*
 * Checks the Up button of a screen built on MivorioActivity. Screen lists an unknown class and
 * then the first class of activity_000_classes as its parents, while Orphan lists only the unknown
 * class. Robolectric sets each screen up, and the test then reads the action bar's display options
 * and clicks the home item to see which activity, if any, is started.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

	/** A screen as the playlist screens are written, whose parents are the given class names. */
	public static class Screen extends MivorioActivity {
		/**
		 * One helper shared by every Screen and Orphan instance; isParentReachable asks it about
		 * the calling activity.
		 */
		private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

		String[] parents() {
			// The second parent comes from the resource array, so it follows whichever class the
			// array declares first; the assertion below expects Activity000.
			String[] declared = getResources().getStringArray(R.array.activity_000_classes);
			return new String[] { getPackageName() + ".NoSuchScreen", declared[0] };
		}

		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected String getActivityTitleForAnalytics() { return "Screen"; }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() { return parents(); }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {}
	}

	/** A screen whose only parent is not an activity of the app. */
	public static class Orphan extends Screen {
		/**
		 * With only the unknown class left, no parent can be reached.
		 */
		@Override String[] parents() { return new String[] { getPackageName() + ".NoSuchScreen" }; }
	}

	@Test
	public void upReturnsToTheFirstDeclaredParentAndIsOnlyOfferedWhenThereIsOne() {
		Screen screen = Robolectric.setupActivity(Screen.class);
		// Home-as-up is shown because one of the two parents resolves to an activity.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		// Both flags together bring an existing parent instance forward instead of stacking a new
		// one, and the screen finishes.
		int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(reuse, up.getFlags() & reuse);
		assertTrue(screen.isFinishing());

		Orphan orphan = Robolectric.setupActivity(Orphan.class);
		// Without a reachable parent the arrow is hidden, and clicking home starts nothing and
		// leaves the screen open.
		assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(orphan).clickMenuItem(android.R.id.home);
		assertNull(shadowOf(orphan).getNextStartedActivity());
		assertFalse(orphan.isFinishing());
	}
}
