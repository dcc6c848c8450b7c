package com.mivorio.dev471643.app445411;

import android.widget.Toast;

// Reports that the track info could not be obtained.

final class Audio51241$19 implements Runnable {
    final Audio51241 owner;

    Audio51241$19(final Audio51241 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
				// This dismisses the same dialog the success paths remove, so it does not stay
				// open after the failure.
				owner.removeDialog(3);
				Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
