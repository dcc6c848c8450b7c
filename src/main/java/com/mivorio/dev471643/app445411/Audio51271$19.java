/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast on the owner.
 */
package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51271$19
    implements Runnable
{

    final Audio51271 owner;

    Audio51271$19(Audio51271 audio51271)
    {
        owner = audio51271;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
