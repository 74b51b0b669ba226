/*
 * Turns a ViewPager into one that advances itself. startAutoScroll posts scrollRunnable on the
 * handler, and each run moves one page and reposts itself after interval, until stopAutoScroll or
 * a touch removes it. A DurationScroller is placed into ViewPager's private scroller by
 * reflection, so automatic moves take autoScrollDurationFactor times the usual animation time
 * while user swipes keep their normal speed. A touch down pauses the cycle, and an up or cancel
 * restarts it if auto scroll was on. In TO_PARENT mode, dragging past the first or last page hands
 * the touch back to the parent.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page every interval while auto scroll is on, and pauses
 * while touched.
 */
public class AutoScrollViewPager extends ViewPager {

    public static final int SLIDE_BORDER_MODE_NONE = 0;
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    /**
     * Delay in milliseconds, used both before the first automatic move and between later ones.
     */
    private long interval = 1500;
    private int slideBorderMode = SLIDE_BORDER_MODE_NONE;
    private boolean isCycle = true;
    private boolean isBorderAnimation = true;
    /**
     * Records whether auto scroll is wanted so a finished touch can resume it; a touch down
     * removes the callbacks but leaves this flag set.
     */
    private boolean isAutoScroll;
    private double autoScrollDurationFactor = 1;
    private float downX;
    private DurationScroller scroller;
    private final Handler handler = new Handler();

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // A null adapter counts as zero pages; with zero or one page nothing moves, but the
            // runnable still reposts itself, so the cycle keeps ticking.
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                // The factor is set only around setCurrentItem because the scroll starts inside
                // that call; it is then reset so user flings keep normal timing. With factor 3, a
                // scroll the pager asks to take 200 ms takes 600 ms.
                scroller.factor = autoScrollDurationFactor;
                if (next < count) {
                    setCurrentItem(next, true);
                } else if (isCycle) {
                    setCurrentItem(0, isBorderAnimation);
                }
                scroller.factor = 1;
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroller();
    }

    /**
     * If the reflective swap throws, the exception is swallowed and the pager keeps its own
     * scroller, so the duration factor then has no effect.
     */
    private void setScroller() {
        scroller = new DurationScroller(getContext());
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
        }
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        // Removing first keeps repeated calls from stacking runnables and restarts the delay from
        // now.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollRunnable);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    public void setAutoScrollDurationFactor(double factor) {
        autoScrollDurationFactor = factor;
    }

    public void setBorderAnimation(boolean isBorderAnimation) {
        this.isBorderAnimation = isBorderAnimation;
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Kept so the drag direction can be compared on later events.
            downX = ev.getX();
            handler.removeCallbacks(scrollRunnable);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isAutoScroll) {
            startAutoScroll();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // This runs after super, so it overrides any intercept request made by the pager's own
        // drag handling.
        if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && getAdapter() != null && getParent() != null) {
            int current = getCurrentItem();
            // On page 0 a finger to the right of its start pulls before the first page; on the
            // last page a finger to the left pulls past the end.
            if ((current == 0 && ev.getX() > downX) || (current == getAdapter().getCount() - 1 && ev.getX() < downX)) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return handled;
    }

    private static class DurationScroller extends Scroller {
        double factor = 1;

        DurationScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is scaled and truncated to int; the factor is 1 except during
            // an automatic move.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
