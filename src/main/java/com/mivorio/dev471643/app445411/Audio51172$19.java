/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51172$19 implements Runnable {
    final Audio51172 owner;

    Audio51172$19(Audio51172 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
