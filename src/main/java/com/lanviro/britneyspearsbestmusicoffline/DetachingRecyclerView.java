/*
 * A RecyclerView that, once it leaves the window, swaps its adapter for null so the view stops
 * holding it. The three constructors pass straight through to the platform ones.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already laid out as the adapter is cleared.
        swapAdapter(null, true);
    }
}
