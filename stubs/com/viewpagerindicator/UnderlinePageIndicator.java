// Stand-in for ViewPagerIndicator (com.viewpagerindicator; the served one is built for the old
// support ViewPager): UnderlinePageIndicator, for the AndroidX ViewPager.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A bar one page wide under the current page, following the pager as it scrolls. With fades on
 * (the default) the bar fades out 300 ms after the pager settles and shows again when it scrolls.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {
    private static final int FADE_DELAY_MS = 300;
    private static final int FADE_FRAME_MS = 30;
    private static final int FADE_STEP = 255 * FADE_FRAME_MS / 400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int scrollState;
    private int currentPage;
    private float positionOffset;
    private boolean fades = true;

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fades) {
                return;
            }
            int alpha = Math.max(paint.getAlpha() - FADE_STEP, 0);
            paint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_FRAME_MS);
            }
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff33b5e5);
    }

    public void setFades(boolean fades) {
        if (fades == this.fades) {
            return;
        }
        this.fades = fades;
        if (fades) {
            post(fadeRunnable);
        } else {
            removeCallbacks(fadeRunnable);
            paint.setAlpha(0xff);
            invalidate();
        }
    }

    /** Takes the pager's page-change listener; a later listener set on the pager must pass the changes on. */
    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        view.setOnPageChangeListener(this);
        invalidate();
        post(() -> {
            if (fades) {
                post(fadeRunnable);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (currentPage + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        if (fades) {
            if (positionOffsetPixels > 0) {
                removeCallbacks(fadeRunnable);
                paint.setAlpha(0xff);
            } else if (scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
                postDelayed(fadeRunnable, FADE_DELAY_MS);
            }
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
            fadeRunnable.run();
        }
    }
}
