/*
 * A frame holding a ViewPager and a SlideIndicatorGroup that follows the current page. When an
 * adapter with at least two pages is set, a Handler moves to the next page every two seconds,
 * wrapping back to the first. The first touch on the pager sets isTouched, and nothing in this
 * class clears it, so the automatic changes stop from then on. The repeating runnable keeps
 * re-posting itself until the view is detached.
 */
package com.zenbenex.cbline.fragments.premium;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenbenex.cbline.adapters.ViewPagerAdapter;

import ru.nortevel.cbline.R;

public class SlideView extends FrameLayout {

    private ViewPagerAdapter slideAdapter;
    private ViewPager viewPager;
    private SlideIndicatorGroup imageIndicatorGroup;
    private static final int CHANGING_DELAY = 2000;
    private Handler handler = new Handler();
    private Runnable pageChanger = new Runnable() {
        @Override
        public void run() {
            if (!isTouched){
                // The modulo wraps to the start: with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount(), true);
            }

            // Re-posts itself even when paused by a touch; only onDetachedFromWindow ends the
            // loop.
            handler.postDelayed(pageChanger, CHANGING_DELAY);
        }
    };
    protected boolean isTouched;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.lay_slide_container, this);
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouched = true;
                // Returning false leaves the event to the ViewPager, so swiping still works.
                return false;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onSlideSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        imageIndicatorGroup = view.findViewById(R.id.indicatorGroup);
    }

    /**
     * addSlides adds its pages to the adapter set here, which must then be a ViewPagerAdapter.
     */
    public void setAdapter(PagerAdapter adapter) {
        // Any other PagerAdapter is shown, but slideAdapter stays null, and addSlides would then
        // throw.
        if (adapter instanceof ViewPagerAdapter)
            slideAdapter = (ViewPagerAdapter) adapter;
        viewPager.setAdapter(adapter);
        imageIndicatorGroup.setupImageIndicators(adapter.getCount(), 0);
        // The loop starts only with two or more pages, so the runnable never computes a modulo by
        // zero or cycles a single page.
        if (viewPager.getAdapter().getCount() > 1) {
            viewPager.setCurrentItem(0);
            handler.postDelayed(pageChanger, CHANGING_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the page loop so no callbacks run after the view is gone.
        handler.removeCallbacks(pageChanger);
    }

    protected void onSlideSelected(int position) {
        checkInicator(position);
    }

    /**
     * The indicators are rebuilt after the adapter change, with the current page kept checked.
     */
    public void addSlides(Fragment fragment, String messages, Bundle bundle) {
        slideAdapter.addFragment(fragment, messages, bundle);
        slideAdapter.notifyDataSetChanged();
        setupImageIndicators(slideAdapter.getCount(), viewPager.getCurrentItem());
    }

    void checkInicator(int position) {
        imageIndicatorGroup.checkInicator(position);
    }

    void setupImageIndicators(final int imageCount, final int position) {
        // Posting defers the rebuild until after the current message has finished on the looper of
        // the calling thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                imageIndicatorGroup.setupImageIndicators(imageCount, position);
            }
        });
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
