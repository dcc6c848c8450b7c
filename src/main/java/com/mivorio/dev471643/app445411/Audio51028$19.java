/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51028$19 implements Runnable {
  final Audio51028 owner;
  Audio51028$19(Audio51028 owner) {
  	this.owner = owner;
  }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
