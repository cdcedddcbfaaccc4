/*
 * A ViewPager that pages forward on a timer and, when the user drags past either end, jumps to the
 * opposite end. startTimer posts a one-shot runnable that moves to the next item. The
 * onPageScrolled callback that follows re-posts it, so paging repeats every ms milliseconds until
 * stopTimer or detachment clears the handler and runnable. currentPosition is shared by the
 * adapter listener, the page listener, the timer and touch interception, and each of them writes
 * it before calling setCurrentItem.
 */
package com.zalvomex.carousel;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HorizontalCarousel extends ViewPager {

    private static final String TAG = HorizontalCarousel.class.getSimpleName();
    private Handler handler;
    private Runnable runnable;

    public HorizontalCarousel(Context context) {
        super(context);
        init();
    }

    public HorizontalCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        addOnAdapterChangeListener((ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) -> {
            // Only a SimpleCarouselAdapter with more than one page triggers the jump, and it is
            // applied 300 ms later rather than during the adapter change.
            if (newAdapter instanceof SimpleCarouselAdapter && newAdapter.getCount() > 1) {
                viewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        currentPosition = 15;
                        setCurrentItem(currentPosition);
                    }
                }, 300);
            }
        });
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps currentPosition in step with manual swipes, so the next timer tick
                // advances from the page the user left.
                currentPosition = position;
                // Any scroll restarts the auto-advance delay
                if (handler != null && runnable != null && ms > 0) {
                    // This re-post is what makes the timer repeat; with ms of zero or less, or
                    // after stopTimer nulls the fields, no further tick is scheduled.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, ms);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void stopTimer() {
        // Nulling both fields also stops onPageScrolled from re-posting, so the carousel stays
        // still until startTimer is called again.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    private int ms;

    public void startTimer(int ms) {
        // Stored for onPageScrolled, which reuses it for every later restart of the delay.
        this.ms = ms;
        initTimer(ms);
    }

    private void initTimer(int ms) {
        // Cancels a tick still pending from an earlier start, so restarting does not leave an
        // extra tick queued on the old handler.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        runnable = new Runnable() {

            @Override
            public void run() {
                if (getAdapter() != null && getAdapter().getCount() > 0) {
                    // Example with 5 pages: from item 4 the counter becomes 5, reaches the count
                    // and wraps to 0.
                    currentPosition++;
                    if (currentPosition >= getAdapter().getCount()) {
                        currentPosition = 0;
                    }
                    if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                    setCurrentItem(currentPosition, true);

                }
            }
        };
        handler.postDelayed(runnable, ms);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            // Clears the timer so a queued tick cannot page a detached view; startTimer must be
            // called again after reattaching.
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onDetachedFromWindow: ", e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float touchX = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Records where the gesture began; MOVE compares against it to tell the drag
                // direction.
                mStartDragX = touchX;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Wrap around when dragging past either end
                if (mStartDragX < touchX && getCurrentItem() == 0) {
                    // Moving the finger right on item 0 jumps to the last item, e.g. item 4 of 5;
                    // the other branch jumps from the last item back to 0.
                    currentPosition = getAdapter().getCount() - 1;
                    setCurrentItem(currentPosition);
                } else if (mStartDragX > touchX && getCurrentItem() == getAdapter().getCount() - 1) {
                    currentPosition = 0;
                    setCurrentItem(0);
                }
            }
        }
        // The superclass still receives every event, so normal swiping goes on after any wrap
        // jump.
        return super.onInterceptTouchEvent(ev);
    }

    private float mStartDragX;
    private int currentPosition;
}
