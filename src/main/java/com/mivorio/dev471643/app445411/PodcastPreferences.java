package com.mivorio.dev471643.app445411;

import android.content.Context;

/** The player settings the screens read. */
public class PodcastPreferences {

	/** The player kind: AudioService streams each track from its location, the one kind there is. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
