/*
 * RecyclerView subclass whose three constructors hand their arguments straight to the parent; the
 * only added behaviour runs when the view leaves its window.
 */
package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings("unused")
/**
 * Sets the adapter to null when the view is detached from its window.
 */
public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int layout_recycler_view) {
        super(context, attrs, layout_recycler_view);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the views already shown, so nothing is kept for a
        // later adapter.
        swapAdapter(null, true);
    }
}
