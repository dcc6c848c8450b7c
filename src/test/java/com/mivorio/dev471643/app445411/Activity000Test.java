/*
 * Starts Activity000 under Robolectric and takes its list from the content view. It checks that
 * the list has eight labelled entries, and that tapping each one starts the activity class named
 * after that screen in the app's package.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

	@Test
	public void listsTheEightScreensAndATapOpensOne() {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		// Expects the ListView to be the content view's first child.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		String[] screens = { "Audio50967", "Audio51032", "Audio51057", "Audio51063", "Audio51085", "Audio51143",
				"Audio51172", "Audio51274" };
		assertEquals(screens.length, list.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// substring(5) drops "Audio", so "Audio50967" must be labelled "Audio 50967".
			assertEquals("Audio " + screens[i].substring(5), list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(home.getPackageName() + "." + screens[i], started.getComponent().getClassName());
		}
	}
}
