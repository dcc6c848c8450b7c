/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio51057 activity;

    TrackInfoErrorTask(Audio51057 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
