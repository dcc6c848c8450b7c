package com.mivorio.dev471643.app445411;

/** How the player gets its audio: STREAM, from the track's location as it plays. */
public enum PlayerType {
	STREAM
}
