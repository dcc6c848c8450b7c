/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

    final class Audio51085$19 implements Runnable {
    final Audio51085 audio;

    Audio51085$19(Audio51085 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
