/*
 * A RecyclerView that clears its adapter when it is detached from the window, so the adapter no
 * longer stays attached to a view that is off screen.
 */
package com.mivorio.dev471643.app445411;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views while the adapter is
        // cleared.
        swapAdapter(null, true);
    }
}
