package com.mivorio.dev471643.app445411;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop (the paused time blinks). */
public class BlinkController {

	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick;

	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking at once; does nothing while already running. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	/** Stops ticking; the screen makes its view visible again. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
