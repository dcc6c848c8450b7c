package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The jobs of a playlist screen, tested through the screen as the launcher opens it: AudioService and
 * the screen's playlist manager are bound and started as Android would, the shadowed MediaPlayer
 * knows every track the screen plays, and the stand-in server answers for localhost:8765 with the
 * shipped lists' remote tracks, feed and live stream (stubs/server/data). A screen's test class
 * extends it with its screen class, and adds what the screen does its own way; the helpers below
 * drive the screen through its views and menus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	protected static final String P = "com.mivorio.dev471643.app445411.";
	/** Every track plays this long under the shadowed MediaPlayer (ms). */
	protected static final int TRACK_MS = 10000;
	protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;

	protected StandInServer server;

	private final Class<? extends MivorioActivity> screenClass;
	protected Application app;
	protected AudioService service;
	protected ActivityController<? extends MivorioActivity> controller;
	/** Every screen the test opened, closed after it (the local broadcasts outlive a test). */
	private final List<ActivityController<? extends MivorioActivity>> opened = new ArrayList<>();
	protected MivorioActivity screen;
	/** The intents that started services other than AudioService, in order (those services don't run). */
	protected final List<Intent> otherServices = new ArrayList<>();

	protected ScreenTestBase(Class<? extends MivorioActivity> screenClass) {
		this.screenClass = screenClass;
	}

	/**
	 * Serves stubs/server/data as localhost:8765, where the shipped lists' remote tracks, feed and live
	 * stream are, until the test ends. The server takes a free port and the app's HTTP requests reach it
	 * as their proxy, so test runs side by side don't contend for port 8765.
	 */
	private void startServer() throws Exception {
		File data = new File("stubs/server/data");
		server = new StandInServer(0).serveDirectory(data);
		server.stream("/stream", Files.readAllBytes(new File(data, "live.wav").toPath()), "audio/wav", "Tone Radio", 128,
				100);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	@Before
	public void setUpServices() throws Exception {
		startServer();
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10);
			}
		});
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, AudioService.class), service.onBind(bind));
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends MivorioActivity> screen : opened) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		service.onDestroy();
		server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	/** Opens the screen from the launcher, with extra launch intent extras, and lays it out. */
	protected MivorioActivity open(Intent extras) {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		String title = app.getString(resource(screenClass.getSimpleName() + "_activity_title", "string"));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		opened.add(controller);
		screen = controller.get();
		idle(0);
		return screen;
	}

	protected MivorioActivity open() {
		return open(null);
	}

	protected int resource(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	/** Runs what is due on the main looper after ms more, delivers the service intents, and lays out the window. */
	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		runServices();
		if (screen != null) {
			View window = screen.getWindow().getDecorView();
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 1600);
		}
	}

	/**
	 * Delivers the intents the screen started: AudioService's to the bound service, a playlist manager's
	 * to a new manager, which handles it at once; the others are kept in otherServices.
	 */
	protected void runServices() {
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			String name = intent.getComponent().getClassName();
			if (AudioService.class.getName().equals(name)) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				try {
					Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			} else {
				otherServices.add(intent);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	protected RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	protected PlaylistAdapter adapter() {
		return (PlaylistAdapter) list().getAdapter();
	}

	/** The first row whose track is of this kind. */
	protected int row(AudioItem.Source kind) {
		for (int i = 0; i < adapter().getItemCount(); i++) {
			if (adapter().getItem(i).source == kind) {
				return i;
			}
		}
		throw new AssertionError("no " + kind + " track on " + screenClass.getSimpleName());
	}

	protected View rowView(int row) {
		return list().findViewHolderForAdapterPosition(row).itemView;
	}

	protected String rowTitle(int row) {
		return ((TextView) rowView(row).findViewById(R.id.track_row_title)).getText().toString();
	}

	protected void tapRow(int row) {
		rowView(row).performClick();
		idle(100);
	}

	/** Long-presses a row and picks the context menu entry of that group (1-4, 6); false if there is none. */
	protected boolean chooseFromRowMenu(int row, int group) {
		assertTrue(rowView(row).performLongClick());
		AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menuDialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
				shadowOf(menuDialog).clickOnItem(i);
				idle(100);
				return true;
			}
		}
		menuDialog.dismiss();
		return false;
	}

	protected void click(int viewId) {
		assertTrue(screen.findViewById(viewId).performClick());
		idle(100);
	}

	/** The toolbar's menu, as the screen made and prepared it. */
	protected Menu menu() {
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		screen.invalidateOptionsMenu();
		idle(0);
		return toolbar.getMenu();
	}

	/** Picks a toolbar menu item (also one in a submenu). */
	protected void chooseFromMenu(int itemId) {
		Menu menu = menu();
		assertNotNull(menu.findItem(itemId));
		menu.performIdentifierAction(itemId, 0);
		idle(100);
	}

	protected String text(int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	protected boolean shown(int viewId) {
		return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text of the ACTION_SEND the screen started last. */
	protected String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the screen's latest dialog. */
	protected void pressDialogButton(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
		idle(100);
	}

	/** The screen's latest dialog, if it shows. */
	protected Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Idles until the condition holds (background tasks post their results), for at most 5 s. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private String name() {
		return screenClass.getSimpleName();
	}

	// The list, refresh offered only for an expandable list, volume keys, the ad slot, the controls in
	// the toolbar's colours.
	@Test
	public void opensFromTheLauncherWithItsTracksAndIdleControls() {
		open();
		int count = adapter().getItemCount();
		assertTrue(count > 0);
		assertEquals(count, list().getChildCount());
		for (int i = 0; i < count; i++) {
			assertEquals(adapter().getItem(i).title, rowTitle(i));
			assertFalse(rowView(i).isActivated());
		}
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		boolean expandable = Playlist.isExpandable(app, resource(name() + "_track_types", "array"),
				resource(name() + "_track_files", "array"));
		assertEquals(expandable, menu().findItem(R.id.refresh) != null);
		assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
		assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
		int primary = ThemeUtils.resolveColor(screen, R.attr.colorPrimary);
		assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls)
				.getBackground()).getColor());
		int accent = controlsColor();
		assertEquals(accent, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
		assertEquals(accent, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
	}

	/** The colour of the controls' text on the toolbar-coloured bar: the toolbar theme's text colour (white). */
	protected int controlsColor() {
		int accent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(screen,
				ThemeUtils.getAttributeResourceId(screen, R.attr.toolbar_theme)));
		assertEquals(0xFFFFFFFF, accent);
		return accent;
	}

	// A tap plays; play, pause, stop, seek; controls, times, title and row follow the service.
	@Test
	public void aTapPlaysAndTheControlsFollowTheService() {
		open();
		int row = row(AudioItem.Source.ASSET);
		String title = adapter().getItem(row).title;
		tapRow(row);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertEquals(TimeFormatter.format(TRACK_MS), text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(rowView(row).isActivated());
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(TRACK_MS, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle(0);
		assertEquals("0:04", text(R.id.time_current));
		assertTrue(Math.abs(service.getPosition() - 4000) < 200);
		idle(1000);
		assertTrue(seekBar.getProgress() >= 4900);

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		int visibility = screen.findViewById(R.id.time_current).getVisibility();
		idle(500);
		assertTrue(visibility != screen.findViewById(R.id.time_current).getVisibility()); // blinks while paused

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertTrue(shown(R.id.pause));
		assertTrue(shown(R.id.time_current));

		chooseFromMenu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	// Previous and next through the service, which has the screen's list from the start.
	@Test
	public void previousAndNext() {
		open();
		click(R.id.next);
		assertEquals(adapter().getItem(0).title, service.getCurrentItem().title);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		click(R.id.next);
		assertEquals(adapter().getItem(1).title, service.getCurrentItem().title);
		assertEquals(adapter().getItem(1).title, text(R.id.track_title));
		assertTrue(rowView(1).isActivated());
		assertFalse(rowView(0).isActivated());
		click(R.id.prev);
		assertEquals(adapter().getItem(0).title, service.getCurrentItem().title);
		assertTrue(rowView(0).isActivated());
	}

	// Shuffle and repeat from the indicators (with toasts) and the menu, kept for the next screen opened.
	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), toast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), toast());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), toast());
		chooseFromMenu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		chooseFromMenu(R.id.shuffle_mode_off);
		chooseFromMenu(R.id.shuffle_mode_on);
		assertEquals(app.getString(R.string.repeat_is_off), toast()); // the menu shows no toast

		open();
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	// Go to current track, share what is playing, share a track.
	@Test
	public void goToCurrentTrackAndShare() {
		open();
		chooseFromMenu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), toast());
		chooseFromMenu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());

		int row = row(AudioItem.Source.ASSET);
		String listening = app.getString(R.string.listening_to, adapter().getItem(row).title);
		tapRow(row);
		chooseFromMenu(R.id.share);
		assertEquals(listening, sharedText());
		assertTrue(chooseFromRowMenu(row, 4));
		assertEquals(listening, sharedText());
	}

	// The track-info dialog of a live stream (its server's status page), an asset and a remote file.
	@Test
	public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
		for (AudioItem.Source kind : new AudioItem.Source[] { AudioItem.Source.LIVE_STREAM, AudioItem.Source.ASSET,
				AudioItem.Source.REMOTE_FILE }) {
			// A screen each time: Robolectric prepares a managed dialog only when it first creates it.
			open();
			AudioItem item = adapter().getItem(row(kind));
			if (kind == AudioItem.Source.REMOTE_FILE) {
				DataSource file = DataSource.toDataSource(item.uri);
				ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
				ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
				ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
			}
			Dialog info = openTrackInfo(row(kind));
			String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
			assertTrue(kind + ": " + title, title.startsWith(item.title));
			assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
			String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
			assertEquals(kind == AudioItem.Source.LIVE_STREAM, status.contains(app.getString(R.string.metadata_bitrate, 128)));
			trackInfoShown(item, info);
			pressDialogButton(POSITIVE);
			assertNull(shownDialog());
		}
	}

	// A stream whose status page could not be had is not asked for again, even once its server answers.
	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		open();
		int row = row(AudioItem.Source.LIVE_STREAM);
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			assertEquals(View.GONE, trackInfo(row).findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		assertEquals(View.GONE, trackInfo(row).findViewById(R.id.shoutcast_text).getVisibility());
	}

	private Dialog trackInfo(int row) throws InterruptedException {
		Dialog info = openTrackInfo(row);
		pressDialogButton(POSITIVE);
		// Robolectric prepares a managed dialog only when it makes it; Android prepares it on each show.
		screen.removeDialog(2);
		return info;
	}

	/** Chooses "Track info" on the row and waits for its dialog. */
	private Dialog openTrackInfo(int row) throws InterruptedException {
		assertTrue(chooseFromRowMenu(row, 6));
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Dialog dialog = shownDialog();
				return dialog != null && dialog.findViewById(R.id.title_text) != null;
			}
		});
		return shownDialog();
	}

	/**
	 * What else a screen's track-info dialog shows for the item; most screens: a stream's current song
	 * goes under its title, and the remote file's tags show (the asset has none).
	 */
	protected void trackInfoShown(AudioItem item, Dialog info) {
		String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		assertEquals(item.source == AudioItem.Source.LIVE_STREAM, title.endsWith("\n\nTone Radio"));
		boolean tagged = item.source == AudioItem.Source.REMOTE_FILE;
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text }) {
			assertEquals(tagged ? View.VISIBLE : View.GONE, info.findViewById(id).getVisibility());
		}
		if (tagged) {
			assertEquals("Sox", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		}
	}

	// A track-info request still running when the screen is recreated (turned, say) comes to an end
	// there, also while an expandable list is loading anew.
	@Test
	public void aTrackInfoRequestEndsOnTheRecreatedScreen() throws Exception {
		open();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				// The request stays running.
			}
		});
		assertTrue(chooseFromRowMenu(row(AudioItem.Source.ASSET), 6));
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.recreate();
		screen = controller.get();
		// Robolectric restores no managed dialog; Android shows the progress dialog again, as here.
		screen.showDialog(3);
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Dialog progress = shadowOf(screen).getDialogById(3);
				return progress == null || !progress.isShowing();
			}
		});
	}

	// Ringtone, notification and alarm sound, with the write-settings and storage permission flows.
	@Test
	public void setAsRingtoneNotificationOrAlarmWithThePermissionFlows() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		int asset = row(AudioItem.Source.ASSET);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(chooseFromRowMenu(asset, 2));
		pressDialogButton(POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle(0);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { 0 });
		idle(0);
		assertSound(adapter().getItem(asset), 2);

		assertTrue(chooseFromRowMenu(asset, 3));
		assertSound(adapter().getItem(asset), 4);
		assertTrue(chooseFromRowMenu(asset, 1));
		assertSound(adapter().getItem(asset), 1);
		assertTrue(chooseFromRowMenu(row(AudioItem.Source.LIVE_STREAM), 3));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
		assertNull(started(SetRingtoneService.class));
	}

	/** Takes the first intent that started that service, or null. */
	protected Intent started(Class<?> serviceClass) {
		for (Intent intent : otherServices) {
			if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
				otherServices.remove(intent);
				return intent;
			}
		}
		return null;
	}

	private void assertSound(AudioItem item, int type) {
		Intent set = started(SetRingtoneService.class);
		assertTrue(item.isSameAs((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)));
		assertEquals(name(), set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals(type, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
	}

	// The launch intent's AutoPlayTrack plays that track.
	@Test
	public void autoPlaysTheTrackTheLaunchIntentNames() {
		int row = 1;
		open(new Intent().putExtra("AutoPlayTrack", row));
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals(adapter().getItem(row).title, service.getCurrentItem().title);
		assertTrue(rowView(row).isActivated());
	}

	// Leaving before the service has connected lets go of the binding, so a return binds anew.
	@Test
	public void leavingBeforeTheServiceConnectsUnbinds() {
		int bound = shadowOf(app).getBoundServiceConnections().size();
		controller = Robolectric.buildActivity(screenClass).create().start();
		opened.add(controller);
		controller.stop();
		idle(0);
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	// Up returns to the launcher; playback goes on.
	@Test
	public void upReturnsToTheLauncherAndPlaybackGoesOn() {
		open();
		tapRow(0);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		idle(1000);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
	}
}
