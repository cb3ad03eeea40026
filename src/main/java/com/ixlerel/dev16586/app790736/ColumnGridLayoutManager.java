package com.ixlerel.dev16586.app790736;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, picks the column count whose column width is nearest the screen width divided by
 * the minimum count. In portrait, the minimum is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Has no initializer, which would reset a value stored by setSpanCount during the superclass
     * constructor. It holds the last count set; the minimum is kept apart.
     */
    protected int spanCount;
    private final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minSpanCount = spanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = this.recyclerRef.get();
        if (null == recyclerView) {
            return minSpanCount;
        }

        // A width of 0 means the view is not laid out yet. The listener repeats the calculation
        // once a width exists.
        if (recyclerView.getWidth() == 0) {
            // not laid out yet; recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int recyclerViewWidth = recyclerView.getWidth();

            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // Tries minSpanCount through minSpanCount + 8.
            final int maxSpans = 9;
            // A minimum of 0 here would divide by zero.
            final int standardScreenWidth = screenWidth / minSpanCount;

            // pick the span count whose column width is closest to the standard column width
            int actualSpanCount = minSpanCount;
            int absDelta = Integer.MAX_VALUE;
            int lastAbsDelta = absDelta;
            for (int i = 0; i < maxSpans; i++) {
                final int spanCount = minSpanCount + i;
                final int actualColumnWidth = recyclerViewWidth / spanCount;
                final int delta = actualColumnWidth - standardScreenWidth;
                final int absoluteDelta = Math.abs(delta);
                if (absoluteDelta < absDelta) {
                    absDelta = absoluteDelta;
                    actualSpanCount = spanCount;
                } else {
                    // Column width only shrinks as the count rises, so a growing delta means no
                    // better count follows. Example: screen 1200, minimum 3, target 400, view
                    // 1200. Count 3 gives delta 0 and count 4 gives 100, so the loop stops at 3.
                    if (absoluteDelta > lastAbsDelta) {
                        break;
                    }
                }
                lastAbsDelta = absoluteDelta;
            }

            return actualSpanCount;
        } else {
            return minSpanCount;
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on its first call, so it recalculates only once.
            // removeGlobalOnLayoutListener is the name used before API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Assumes the view's layout manager is a GridLayoutManager. If it has been detached,
            // recyclerRef is empty and the minimum is set.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(minSpanCount));
        }
    }
}
