/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51081$19 implements Runnable {
    final Audio51081 audio;
    
    Audio51081$19(Audio51081 activity) {
        audio=activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
