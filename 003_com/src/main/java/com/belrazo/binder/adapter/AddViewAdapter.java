/*
 * Splits a list of app types into pages of eight cells for a ViewPager, each page shown as a
 * four-column grid backed by its own AppGridAdapter. setAppTypes rebuilds every page from a sorted
 * copy of the list. It adds APP_MORE when a more-button listener is configured and pads the last
 * page with APP_INVALID. All pages share one item click listener.
 */
package com.belrazo.binder.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.apps.AppManager.AppType;
import com.belrazo.binder.widget.ItemSizeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddViewAdapter extends PagerAdapter implements ItemSizeSource {
    private AdapterView.OnItemClickListener itemClickListener;
    private List<AppGridAdapter> pages;

    public AddViewAdapter(List<AppType> appTypes, AdapterView.OnItemClickListener listener) {
        this.pages = new ArrayList();
        this.itemClickListener = listener;
        setAppTypes(appTypes);
    }

    public void setAppTypes(List<AppType> appTypes) {
        if (appTypes == null) {
            return;
        }
        this.pages.clear();
        // Copied so adding APP_MORE and sorting leave the caller's list untouched.
        List<AppType> sortTypes = new ArrayList(appTypes);
        if (SDKFeatureConfig.getInstance().getMoreButtonClickListener() != null) {
            sortTypes.add(AppType.APP_MORE);
        }
        Collections.sort(sortTypes);
        // Rounds up so a partial page still gets one: 10 types give ceil(10 / 8) = 2 pages.
        int pageCount = (int) Math.ceil((((double) sortTypes.size()) * 1.0d) / 8.0d);
        for (int i = 0; i < pageCount; i++) {
            List<AppType> pageItems = new ArrayList();
            for (int j = 0; j < 8; j++) {
                // i * 4 * 2 is the page's first index; for 10 types page 1 takes indices 8 and 9.
                if (((i * 4) * 2) + j < sortTypes.size()) {
                    pageItems.add(sortTypes.get(((i * 4) * 2) + j));
                }
            }
            addPage(pageItems, 8);
        }
    }

    // POSITION_NONE: pages are always recreated on notifyDataSetChanged
    public int getItemPosition(Object object) {
        return -2;
    }

    /**
     * Fills the list in place with APP_INVALID until it holds perPageCount entries, so every grid
     * has eight cells; page 1 above gets six.
     */
    private void addPage(List<AppType> items, int perPageCount) {
        if (items.size() < perPageCount) {
            for (int i = items.size(); i < perPageCount; i++) {
                items.add(AppType.APP_INVALID);
            }
        }
        this.pages.add(new AppGridAdapter(items));
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        GridView gridView = (GridView) View.inflate(container.getContext(), R.layout.layout_addview_gridview, null);
        // Four columns with eight cells give two rows per page.
        gridView.setNumColumns(4);
        gridView.setAdapter(this.pages.get(position));
        gridView.setOnItemClickListener(this.itemClickListener);
        container.addView(gridView);
        return gridView;
    }

    public int getCount() {
        return this.pages.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int getItemWidth(int position) {
        return R.drawable.add_page_indicator;
    }
}
