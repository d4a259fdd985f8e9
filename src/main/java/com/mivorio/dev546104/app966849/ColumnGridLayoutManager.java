/*
 * Keeps a GridLayoutManager's span count matched to its RecyclerView's width. The first span count
 * set is kept in columns as the base; on each attach, computeSpanCount either raises it toward a
 * target column width or, if the view has no width yet, registers a LayoutListener that reruns the
 * computation after layout. The attached view is held only weakly and dropped on detach.
 */
package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    /**
     * Weak so the manager does not keep a detached view alive; while empty, computeSpanCount
     * returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            ViewTreeObserver observer;

            final View view = recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer = view.getViewTreeObserver();
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer = view.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager manager = (GridLayoutManager)recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(columns));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int initialCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return initialCount;

        // Defaults to the initial count
        int newCount = initialCount;

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is done
            LayoutListener layoutListener = new LayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            Context context = recyclerView.getContext();
            if (ThemeUtils.useAdaptiveColumns(context)) {
                // Ideal column width
                int viewWidth = recyclerView.getWidth();
                // Example: base 2 and target width 1000 give an ideal of 500; on a 1600 pixel
                // view, 2 columns are 800 wide (off by 300), 3 are 533 (off by 33), 4 are 400 (off
                // by 100), and since 100 exceeds the last 33 the loop stops with 3.
                int idealWidth = ThemeUtils.getTargetWidth(context) / initialCount;

                // Try to find a match
                int minDistance = Integer.MAX_VALUE;
                int lastDistance = Integer.MAX_VALUE;
                // Only counts from the base up to base plus 8 are tried, so the result is never
                // below the base; without adaptive columns the base is returned as is.
                for (int test = 0; test < 9; ++test) {
                    int change = initialCount + test;
                    int columnWidth = viewWidth / change;
                    int distance = Math.abs(columnWidth - idealWidth);
                    if (distance < minDistance) {
                        // Closer
                        newCount = change;
                        minDistance = distance;
                    } else if (distance > lastDistance) {
                        // Not going to be any better
                        break;
                    }
                    lastDistance = distance;
                }
            } else {
                int viewWidth = recyclerView.getWidth();
            }
        }
        return newCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Each attach stores the new view and recomputes the count from the base, so a changed
        // width or setting takes effect.
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The first count, the constructor's, stays the base that each adaptive count starts from.
        if (columns == 0) columns = spanCount;
    }
}
