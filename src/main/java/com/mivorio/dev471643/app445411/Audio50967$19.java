/*
 * Runnable holding only the activity, which serves both to remove the dialog and as the Context
 * for the unable_to_get_track_info toast.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio50967$19 implements Runnable {
   final Audio50967 outer;

   Audio50967$19(Audio50967 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Closes dialog 3 and shows a long toast.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
