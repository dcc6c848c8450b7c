package com.mivorio.dev471643.app445411;

import android.widget.Toast;

/**
 * Notifies that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio51151 audio;

	/**
	 * @param pActivity User interface
	 */
	TrackInfoErrorRunnable(Audio51151 pActivity)
	{
		audio = pActivity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
