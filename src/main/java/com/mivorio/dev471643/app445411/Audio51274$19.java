/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51274$19
		implements Runnable
{
	final Audio51274 audio;

	Audio51274$19(Audio51274 paramAudio)
	{
		this.audio = paramAudio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
