/*
 * A Gallery that scales each cover by its distance from the centre and reports its position to an
 * AbsListView.OnScrollListener. Reports come from three places: selection changes, finger scrolls,
 * and a runnable posted after each layout pass. A flag keeps that runnable to one pending post.
 * reportScroll reads the adapter and listener when it runs and does nothing until both are set.
 */
package com.zenbenex.cbline.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Horizontal cover picker. Covers shrink with their distance from the centre. A Gallery has no
 * scroll listener of its own, so the one given here (a pager) hears of every change of selection,
 * scroll and layout, with a null view and the Gallery's visible range.
 */
public class CoverFlow extends Gallery {

    /**
     * Scale of a cover one cover width or more away from the centre.
     */
    private static final float MIN_SCALE = 0.8f;

    private AbsListView.OnScrollListener onScrollListener;
    /**
     * True while scrollReport waits in the message queue, so repeated layouts post it only once.
     */
    private boolean scrollReportPosted;

    /**
     * Clears the flag before reporting, so the next layout can post again.
     */
    private final Runnable scrollReport = new Runnable() {
        @Override
        public void run() {
            scrollReportPosted = false;
            reportScroll();
        }
    };

    public CoverFlow(Context context) {
        super(context);
        init();
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without this the Gallery never calls getChildStaticTransformation, and the covers would
        // not scale.
        setStaticTransformationsEnabled(true);
        // The Gallery's own listener slot reports selection changes here.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reportScroll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The listener (a DataPagerAsync) gets onScroll(null, first, visible, total) whenever the
     * covers move, so the next page is asked for as the end comes near. Null stops the reports.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    private void reportScroll() {
        SpinnerAdapter adapter = getAdapter();
        if (onScrollListener == null || adapter == null) {
            return;
        }
        int first = getFirstVisiblePosition();
        int visible = getChildCount();
        // The selected cover counts as seen even before it has a child view.
        int selected = getSelectedItemPosition();
        // Example: first visible 3, two children, selected 6. Then 6 - 3 + 1 = 4, so four items
        // count as visible.
        if (selected != INVALID_POSITION && selected - first + 1 > visible) {
            visible = selected - first + 1;
        }
        onScrollListener.onScroll(null, first, visible, adapter.getCount());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handled = super.onScroll(e1, e2, distanceX, distanceY);
        reportScroll();
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reported after the layout pass, so a page that arrives at once does not change the
        // adapter in the middle of it.
        if (onScrollListener != null && !scrollReportPosted) {
            scrollReportPosted = true;
            // Posting delays the report until the current layout pass has finished.
            post(scrollReport);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending report so it can't run after detach, and resets the flag so a later
        // attach can post again.
        removeCallbacks(scrollReport);
        scrollReportPosted = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // The Gallery sets the alpha of unselected covers; the scale goes on top of it.
        super.getChildStaticTransformation(child, t);
        int width = child.getWidth();
        int height = child.getHeight();
        // A child that has not been laid out keeps the Gallery's transformation with no scale; its
        // width would also divide by zero below.
        if (width == 0) {
            return true;
        }
        // Centre of the padded content area, in the same coordinates as child.getLeft().
        int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCenter = child.getLeft() + width / 2;
        // Distance counted in cover widths and capped at 1. For example, a 200-pixel cover whose
        // centre is 100 pixels off gives 0.5.
        float distance = Math.min(1f, Math.abs(childCenter - center) / (float) width);
        // Falls in a straight line from 1 at the centre to MIN_SCALE at one width away; a distance
        // of 0.5 gives 1 - 0.2 * 0.5 = 0.9.
        float scale = 1f - (1f - MIN_SCALE) * distance;

        Matrix matrix = t.getMatrix();
        // Scales around the cover's own centre, so the cover shrinks in place without moving.
        matrix.setScale(scale, scale, width / 2f, height / 2f);
        // TYPE_BOTH applies the matrix as well as the alpha.
        t.setTransformationType(Transformation.TYPE_BOTH);
        return true;
    }
}
