/*
 * Dismisses the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    private final Audio51143 activity;
    
    TrackInfoErrorRunnable(Audio51143 activity)
    {
        this.activity = activity;
    }
    
	@Override
	public void run()
	{
		activity.removeDialog(3); // progress dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
