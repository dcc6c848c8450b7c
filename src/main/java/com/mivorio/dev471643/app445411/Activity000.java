/*
 * Builds a plain list of screen titles from string resources and, on a tap, starts the activity
 * whose class name is the package name joined to the matching entry of SCREENS.
 */
package com.mivorio.dev471643.app445411;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen ("activity 000"): lists the playlist screens; a tap opens one. */
public class Activity000 extends AppCompatActivity {

	/**
	 * Index-parallel to TITLES: row i shows TITLES[i] and opens SCREENS[i], so both arrays must
	 * keep the same order and length.
	 */
	private static final String[] SCREENS = { "Audio50967", "Audio51032", "Audio51057", "Audio51063",
			"Audio51085", "Audio51143", "Audio51172", "Audio51274" };
	private static final int[] TITLES = { R.string.Audio50967_activity_title, R.string.Audio51032_activity_title,
			R.string.Audio51057_activity_title, R.string.Audio51063_activity_title, R.string.Audio51085_activity_title,
			R.string.Audio51143_activity_title, R.string.Audio51172_activity_title, R.string.Audio51274_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position picks the class by name: tapping the first row starts
				// getPackageName() + ".Audio50967".
				startActivity(new Intent().setClassName(Activity000.this, getPackageName() + "." + SCREENS[position]));
			}
		});
		// The list built in code is the whole content view.
		setContentView(list);
	}
}
