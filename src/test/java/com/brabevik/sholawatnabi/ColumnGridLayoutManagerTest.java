/*
 * Checks how ColumnGridLayoutManager scales its given span count with the width of its
 * RecyclerView. The cases are a wide view, reattachment, a missing view, a view laid out late, and
 * a resource flag that turns adapting off.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import java.lang.ref.WeakReference;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** At xxhdpi the reference width of 360dp is 1080 pixels, as in the example of calculateSpanCount. */
@Config(qualifiers = "xxhdpi")
public class ColumnGridLayoutManagerTest extends AppTestCase {

    /**
     * recyclerViewRef is set directly, so calculateSpanCount sees the laid-out view without
     * waiting for a window attach.
     */
    private static ColumnGridLayoutManager laidOut(Context context, int width) {
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(manager);
        view.layout(0, 0, width, 100);
        manager.recyclerViewRef = new WeakReference<>(view);
        return manager;
    }

    @Test
    public void theWorkedExampleGivesFourColumns() {
        // At xxhdpi, 1440 px is 480dp, and 3 × 480 / 360 gives 4 columns; 1080 px is exactly
        // 360dp, which keeps 3.
        assertEquals(4, laidOut(app, 1440).calculateSpanCount(3));
        assertEquals(3, laidOut(app, 1080).calculateSpanCount(3));
    }

    @Test
    public void aReattachedGridKeepsItsCount() {
        ColumnGridLayoutManager manager = laidOut(app, 1440);
        RecyclerView view = manager.recyclerViewRef.get();
        manager.onAttachedToWindow(view);
        // A second attach must not scale the count again, so it stays 4 rather than growing.
        manager.onAttachedToWindow(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void withoutAViewTheGivenCountStays() {
        // No view has been recorded, so there is no width to scale by and the given count is
        // returned.
        assertEquals(3, new ColumnGridLayoutManager(app, 3).calculateSpanCount(3));
    }

    @Test
    public void aViewWithoutWidthIsCountedAgainAfterLayout() {
        ColumnGridLayoutManager manager = laidOut(app, 0);
        // A zero width cannot be scaled, so the given 3 stays until a layout pass supplies a
        // width.
        assertEquals(3, manager.calculateSpanCount(3));
        RecyclerView view = manager.recyclerViewRef.get();
        view.layout(0, 0, 1440, 100);
        // Dispatching the global layout lets the manager recount once the view is 1440 px wide.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void withAdaptingOffTheGivenCountStays() {
        Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Only adapt_columns reads as false; every other boolean resource keeps its real
                // value.
                return id != R.bool.adapt_columns && super.getBoolean(id);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        assertEquals(3, laidOut(context, 1440).calculateSpanCount(3));
    }
}
