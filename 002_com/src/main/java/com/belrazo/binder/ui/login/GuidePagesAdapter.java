package com.belrazo.binder.ui.login;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;

/**
 * The login screen's story pages, framed by a blank page at each end that LoginActivity bounces
 * off (the story layouts are the ones the older client's landing page shows).
 */
public class GuidePagesAdapter extends PagerAdapter {

    private final int[] pageLayoutIds = {R.layout.layout_story_page0, R.layout.layout_story_page1,
            R.layout.layout_story_page2, R.layout.layout_story_page3};
    private final Context context;

    public GuidePagesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // story pages plus a blank page at each end
        return pageLayoutIds.length + 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position == 0 || position == getCount() - 1) {
            view = new View(context);
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            lp.width = ViewPager.LayoutParams.WRAP_CONTENT;
            lp.height = ViewPager.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);
        } else {
            view = LayoutInflater.from(context).inflate(pageLayoutIds[position - 1], null);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
