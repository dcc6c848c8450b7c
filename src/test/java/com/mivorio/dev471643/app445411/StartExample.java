package com.mivorio.dev471643.app445411;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start example (not part of the test run): starts the launcher, or the screen named by
 * -Dscreen=AudioNNNNN, under Robolectric, prints what its window shows and writes a PNG of it to
 * target/screen-NAME.png. See README.md. Meanwhile the stand-in server serves stubs/server/data on
 * localhost:8765, where the shipped playlists' remote tracks and live stream are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		byte[] live = Files.readAllBytes(new File("stubs/server/data/live.wav").toPath());
		try (StandInServer server = new StandInServer(8765).serveDirectory(new File("stubs/server/data"))) {
			server.stream("/stream", live, "audio/wav", "Tone Radio", 128, 100);
			show();
		}
	}

	private void show() throws Exception {
		// As Android would, binding the player reaches a running AudioService.
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class),
				service.onBind(bind));
		String name = System.getProperty("screen", "Activity000");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
		Activity activity = Robolectric.setupActivity(type);
		ShadowLooper.idleMainLooper();
		// As Android would, a playlist manager the screen starts handles its request (an expandable list loads).
		for (Intent started = shadowOf(app).getNextStartedService(); started != null;
				started = shadowOf(app).getNextStartedService()) {
			String manager = started.getComponent().getClassName();
			if (manager.endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService(Class.forName(manager).asSubclass(IntentService.class), started).create()
						.handleIntent();
				ShadowLooper.idleMainLooper();
			}
		}
		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		System.out.println("== " + name + ": " + activity.getTitle());
		print(window);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
