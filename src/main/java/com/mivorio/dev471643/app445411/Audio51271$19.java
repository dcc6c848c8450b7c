package com.mivorio.dev471643.app445411;

import android.widget.Toast;

final class Audio51271$19
    implements Runnable
{

    final Audio51271 this$0;

    Audio51271$19(Audio51271 audio51271)
    {
        this$0 = audio51271;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
