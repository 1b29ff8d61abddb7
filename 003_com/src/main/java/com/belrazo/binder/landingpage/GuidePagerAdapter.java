/*
 * ViewPager adapter for four onboarding story layouts framed by an empty placeholder page at each
 * end, so the pager has six positions. Story pages are inflated on demand and registered with
 * ViewRecycler under this adapter; removed pages are recycled before leaving the container.
 */
package com.belrazo.binder.landingpage;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ViewRecycler;

public class GuidePagerAdapter extends PagerAdapter {

    /**
     * Position p from 1 to 4 shows pageLayoutIds[p - 1].
     */
    private int[] pageLayoutIds = {R.layout.layout_story_page0, R.layout.layout_story_page1, R.layout.layout_story_page2,
            R.layout.layout_story_page3};
    private Context context;

    public GuidePagerAdapter(Context c){
        this.context = c;
    }


    @Override
    public int getCount() {
        // story pages plus an empty page at each end
        return pageLayoutIds.length + 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page's key object is the view itself, as instantiateItem returns it.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        switch (position) {
            case 0:
            // 5 equals pageLayoutIds.length + 1; adding a layout means moving this case too.
            case 5:
                view = new View(context);
                ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
                lp.width = ViewPager.LayoutParams.WRAP_CONTENT;
                lp.height = ViewPager.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(lp);
                break;
            default:
                int layoutId = pageLayoutIds[position-1];
                view = LayoutInflater.from(context).inflate(layoutId, null);
                // Registered against this adapter so ViewRecycler.releaseViews(adapter), called in
                // LandingPageFragment.onDestroy, can free them.
                ViewRecycler.registerView(this, view);
                break;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        AndroidUtils.recycleView(view);
        container.removeView(view);
    }
}
