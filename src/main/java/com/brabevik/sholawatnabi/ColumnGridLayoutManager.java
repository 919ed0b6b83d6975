/*
 * Adapts a grid's column count to the RecyclerView's width, so columns come close to a target
 * width: the reference width from DisplayUtils divided by the requested span count. The requested
 * count is kept apart from the count in use. On attach, the count is recomputed. If the view has
 * no width yet, a one-shot global layout listener recomputes it after layout.
 */
package com.brabevik.sholawatnabi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the count last passed to setSpanCount; recalculations use it as the base, never a
     * computed count.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(
            final Context context,
            final int initialSpanCount) {

        super(context, initialSpanCount);

    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // This is the older name of the same removal, for API levels below Jelly Bean; the
                // listener is removed first, so it runs only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Holds the count asked for, which recalculations start from; computed counts bypass it.
        this.spanCount = spanCount;
    }

    /**
     * Tries counts upward from the default and keeps the closest column width. Example: a
     * reference width of 1080 and a default of 3 give a target of 360; a 2000-pixel view gives
     * differences of 306, 140, 40, 27, then 75, so the result is 6.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if(recyclerView == null) {
            return defaultSpanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        // A zero width means the view is not laid out yet; the default is used until the listener
        // runs.
        if(recyclerViewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if(!DisplayUtils.shouldAdaptColumns(context)) {
            return defaultSpanCount;
        }

        int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;


        int smallestSpanCount = defaultSpanCount;
        int smallestWidthDifference = Integer.MAX_VALUE;

        // tries up to nine span counts and stops once the column width moves away from the target
        int offset = 0;
        while(offset < 9) {
            int currentSpanCount = defaultSpanCount + offset;
            int measuredColumnWidth = recyclerViewWidth / currentSpanCount;
            int measuredColumnWidthDifference = Math.abs(measuredColumnWidth - targetColumnWidth);

            if(measuredColumnWidthDifference < smallestWidthDifference) {
                smallestWidthDifference = measuredColumnWidthDifference;
                smallestSpanCount = currentSpanCount;
            } else if(measuredColumnWidthDifference > smallestWidthDifference) {
                return smallestSpanCount;
            }

            ++offset;
        }

        return smallestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, later calculations return the default count.
        this.recyclerViewRef = new WeakReference<>(null);
    }

}
