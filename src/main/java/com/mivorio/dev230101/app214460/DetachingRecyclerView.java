package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when it's not attached to the window.
 */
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


    /**
     * Nothing here restores the adapter when the view is attached again, so whoever reattaches it
     * must set an adapter before it shows items.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter so it no longer holds on to this view.
        swapAdapter(null, true);
    }
}
