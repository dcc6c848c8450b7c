/*
 * When run, removes one of the owner's dialogs, then shows a long toast with a fixed string
 * resource.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51063ErrorRunnable implements Runnable {
	final Audio51063	owner;

	Audio51063ErrorRunnable(Audio51063 owner) {
		this.owner = owner;
		return;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();

		return;
	}

}
