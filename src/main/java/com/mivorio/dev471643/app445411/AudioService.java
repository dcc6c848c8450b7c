package com.mivorio.dev471643.app445411;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service. */
public class AudioService extends Service {

	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
