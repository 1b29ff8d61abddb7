/*
 * Supplies a ViewPager with two fixed pages, a date view at position 0 and a time view at position
 * 1. Each page's key object is the view itself: instantiateItem adds it to the container,
 * destroyItem removes it, and isViewFromObject compares by identity.
 */
package com.belrazo.binder.task;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;

import java.util.List;
import java.util.Vector;

public class DateTimePagerAdapter extends PagerAdapter {
    private final List<View> views = new Vector<View>();

    public DateTimePagerAdapter(View date, View time) {
        this.views.add(0, date);
        this.views.add(1, time);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the view itself as the page
        // key.
        return view == (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // The base implementation reports POSITION_UNCHANGED, so notifyDataSetChanged does not
        // re-create the pages.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 1 gets the date title.
        if (position == 1)
            return ApplicationDelegate.getString(R.string.Time);
        else
            return ApplicationDelegate.getString(R.string.Date);
    }
}
