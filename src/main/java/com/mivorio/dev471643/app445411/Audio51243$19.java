/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51243$19 implements Runnable {
    private final Audio51243 activity;

    Audio51243$19(Audio51243 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
