package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;


import org.junit.Test;


/**
 * Audio51274's jobs (ScreenTestBase), and what this screen does its own way. Its list holds the stand-in
 * server's podcast feed, so it is expandable: its playlist manager builds, saves and loads it.
 */
public class Audio51274Test extends ScreenTestBase {

	/** While set, the started services wait. */
	private boolean holdServices;

	public Audio51274Test() {
		super(Audio51274.class);
	}

	@Override
	protected void runServices() {
		if (!holdServices) {
			super.runServices();
		}
	}

	/** Its controls take the toolbar colour's contrast colour: light text, a little see-through. */
	@Override
	protected int controlsColor() {
		return 0xDFFFFFFF;
	}

	// The list and refresh on an expandable list: the first start expands the feed into tracks and saves the list;
	// refresh expands it again, with the refresh item's progress shown until the list is back.
	@Test
	public void theFeedIsExpandedOnFirstStartAndOnRefresh() {
		open();
		assertEquals(5, adapter().getItemCount());
		assertEquals("Episode 2", rowTitle(4));
		assertEquals(PlaylistStatus.SAVED, Audio51274_PlaylistManager.readStatus(app));

		holdServices = true;
		chooseFromMenu(R.id.refresh);
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio51274_PlaylistManager.readStatus(app));
		holdServices = false;
		idle(0);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio51274_PlaylistManager.readStatus(app));
		assertEquals(5, adapter().getItemCount());
	}

	// Its auto-play gate: the launch intent's track plays only while the service plays or prepares (or is
	// paused on another list) when the list arrives; an idle service is left alone.
	@Test
	@Override
	public void autoPlaysTheTrackTheLaunchIntentNames() {
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

		tapRow(0);
		controller.pause().stop().destroy();
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals(adapter().getItem(1).title, service.getCurrentItem().title);
		assertTrue(rowView(1).isActivated());
	}
}
