/*
 * Draws one dot per adapter page, red for the pager's current item and white for the rest.
 * setupWithViewPager moves the page listener and data observer to the new pager and to whatever
 * adapter it holds at that moment. refresh then recounts the dots and remeasures.
 */
package com.github.vivchar.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the ViewPagerIndicator library (com.github.vivchar), which no registry serves:
 * a row of dots, one per page of the pager given to setupWithViewPager, the current page's dot
 * in red and the others in white.
 */
public class ViewPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private ViewPager pager;
    private int count;
    private int selected;

    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selected = position;
            invalidate();
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    private PagerAdapter observed;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        if (observed != null) {
            observed.unregisterDataSetObserver(dataObserver);
            observed = null;
        }
        pager = viewPager;
        pager.addOnPageChangeListener(pageListener);
        if (pager.getAdapter() != null) {
            observed = pager.getAdapter();
            observed.registerDataSetObserver(dataObserver);
        }
        refresh();
    }

    private void refresh() {
        count = observed != null ? observed.getCount() : 0;
        selected = pager != null ? pager.getCurrentItem() : 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - count * radius * 4) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? 0xFFE50914 : 0xFFFFFFFF);
            canvas.drawCircle(left + radius * (4 * i + 2), getHeight() / 2f, radius, paint);
        }
    }
}
