// Stand-in for com.github.smarteist:autoimageslider (not served by any registry here): an image slider: a ViewPager (child 0) over the adapter's pages, dot indicator, auto-cycle.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {
    public static final int AUTO_CYCLE_DIRECTION_RIGHT = 0;
    public static final int AUTO_CYCLE_DIRECTION_LEFT = 1;
    public static final int AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2;

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean indicatorEnabled = true;
    private int indicatorSelectedColor = Color.WHITE;
    private int indicatorUnselectedColor = Color.GRAY;
    private IndicatorAnimationType indicatorAnimation = IndicatorAnimationType.WORM;
    private SliderAnimations sliderTransformAnimation = SliderAnimations.SIMPLETRANSFORMATION;
    private int autoCycleDirection = AUTO_CYCLE_DIRECTION_RIGHT;
    private boolean flipBackward = false;
    private long scrollTimeInMillis = 2000L;
    private boolean autoCycle = false;
    private boolean cycleStarted = false;

    private final Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                slideToNextPosition();
            } finally {
                if (autoCycle) {
                    handler.postDelayed(this, scrollTimeInMillis);
                }
            }
        }
    };

    public SliderView(Context context) {
        super(context);
        viewPager = new ViewPager(context);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        viewPager.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        invalidate();
    }

    public void setIndicatorEnabled(boolean enabled) {
        this.indicatorEnabled = enabled;
        invalidate();
    }

    /**
     * Stored only: the dots in dispatchDraw never animate, unlike the library, whose indicator
     * animates between pages.
     */
    public void setIndicatorAnimation(IndicatorAnimationType animation) {
        this.indicatorAnimation = animation;
    }

    /**
     * Stored only: no page transformer is set on the ViewPager, so pages always use its plain
     * slide, unlike the library, which applies the chosen transform animation.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
        this.sliderTransformAnimation = animation;
    }

    /** 0: to the right (next page), 1: to the left, 2: back and forth. */
    public void setAutoCycleDirection(int direction) {
        this.autoCycleDirection = direction;
    }

    public void setIndicatorSelectedColor(int color) {
        this.indicatorSelectedColor = color;
        invalidate();
    }

    public void setIndicatorUnselectedColor(int color) {
        this.indicatorUnselectedColor = color;
        invalidate();
    }

    public void setScrollTimeInSec(int seconds) {
        this.scrollTimeInMillis = seconds * 1000L;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
    }

    /** Moves to the next page every scroll time, on the main looper, while auto-cycle is on. */
    public void startAutoCycle() {
        cycleStarted = true;
        handler.removeCallbacks(cycleRunnable);
        handler.postDelayed(cycleRunnable, scrollTimeInMillis);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycleStarted) {
            handler.removeCallbacks(cycleRunnable);
            handler.postDelayed(cycleRunnable, scrollTimeInMillis);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycleRunnable);
        super.onDetachedFromWindow();
    }

    private void slideToNextPosition() {
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count < 2) return;
        int current = viewPager.getCurrentItem();
        int next;
        if (autoCycleDirection == AUTO_CYCLE_DIRECTION_LEFT) {
            next = current == 0 ? count - 1 : current - 1;
        } else if (autoCycleDirection == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH) {
            if (current == count - 1) {
                flipBackward = true;
            } else if (current == 0) {
                flipBackward = false;
            }
            next = flipBackward ? current - 1 : current + 1;
        } else {
            next = (current + 1) % count;
        }
        viewPager.setCurrentItem(next, true);
    }

    /** Draws the page dots over the bottom of the pages. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (!indicatorEnabled || count < 2) return;
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float gap = 8 * density;
        float width = count * radius * 2 + (count - 1) * gap;
        float x = (getWidth() - width) / 2f + radius;
        float y = getHeight() - 12 * density;
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            indicatorPaint.setColor(i == current ? indicatorSelectedColor : indicatorUnselectedColor);
            canvas.drawCircle(x, y, radius, indicatorPaint);
            x += radius * 2 + gap;
        }
    }
}
