package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One dot a page of the current category of an emoji pager (its adapter being an
 * {@link EmojIconPagerAdapter}); the dot of the current page is selected.
 */
public class EmojIconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    public EmojIconPageIndicator(Context context) {
        this(context, null);
    }

    public EmojIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        updateDots(viewPager.getCurrentItem());
    }

    private void updateDots(int position) {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        if (!(adapter instanceof EmojIconPagerAdapter) || adapter.getCount() == 0) {
            return;
        }
        EmojIconPagerAdapter iconAdapter = (EmojIconPagerAdapter) adapter;
        int count = iconAdapter.getIndicatorCount(position);
        int selected = position - iconAdapter.getOffset(position);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(iconAdapter.getIconResId(i));
            dot.setPadding(padding, padding, padding, padding);
            dot.setSelected(i == selected);
            addView(dot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateDots(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
