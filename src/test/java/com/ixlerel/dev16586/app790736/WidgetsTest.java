/*
 * Checks three widgets. ColumnGridLayoutManager's span count is checked in landscape and portrait,
 * and before and after the list is laid out. The detaching list must let go of its adapter when it
 * leaves the window. Glide's decode format must come from the module that the manifest declares.
 */
package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * The grid layout manager's span count, the detaching list and the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Lays out a list of the given width with a grid of at least minSpans columns in a screen.
     */
    private static ColumnGridLayoutManager grid(int width, int minSpans, boolean layOut) {
        // Each call makes its own activity and puts the list in a FrameLayout at the given width
        // and 100 px high. When layOut is set, it measures, lays out and dispatches a global
        // layout so the manager can recompute its spans from the real width.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, minSpans);
        list.setLayoutManager(grid);
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list, new FrameLayout.LayoutParams(width, 100));
        if (layOut) {
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, width, 100);
            list.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        return grid;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void inLandscapeTheColumnWidthNearestTheScreenShareWins() {
        // screen 640 / 2 = 320; a 1280 wide list: 2 give 640, 3 give 426, 4 give 320, 5 give 256.
        assertEquals(4, grid(1280, 2, true).getSpanCount());
        // 1000 wide: 3 give 333 (delta 13), 4 give 250 (delta 70): it stops at 3.
        assertEquals(3, grid(1000, 2, true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void inPortraitTheMinimumStays() {
        // In portrait the same 1280-wide list keeps the minimum of 2 spans.
        assertEquals(2, grid(1280, 2, true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void aListNotYetLaidOutIsCountedOnceItIs() {
        // Before any layout the minimum of 2 stands; once the list is laid out 1280 wide and a
        // global layout is dispatched, it gives 4, as in the landscape case.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        activity.setContentView(list);
        assertEquals(2, grid.getSpanCount());
        list.layout(0, 0, 1280, 100);
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    public void theListDropsItsAdapterWhenDetached() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, 0));
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        // Replacing the content view detaches the list, which must then return a null adapter.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so reflection with setAccessible reads the format of the
        // Glide instance built for the application.
        final Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
