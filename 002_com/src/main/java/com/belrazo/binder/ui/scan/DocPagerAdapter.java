/*
 * Feeds a ViewPager one full-size ImageView per image file path, decoding the file when a page is
 * created and removing the view when it is destroyed. The ImageView itself is the page's key
 * object, which is why isViewFromObject compares identity. getItemPosition always returns
 * POSITION_NONE, so after notifyDataSetChanged every existing page is dropped and rebuilt from the
 * current list.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(21)
class DocPagerAdapter extends PagerAdapter {

    private List<String> mPages = new ArrayList<>();
    private Context mContext;
    private int mChildCount = 0;

    DocPagerAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list as given, and null becomes an empty list so getCount returns 0;
     * callers need notifyDataSetChanged for the pager to show the new pages.
     */
    void setPages(List<String> pages) {
        if (pages == null) {
            mPages = new ArrayList<>();
        } else {
            mPages = pages;
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void notifyDataSetChanged() {
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Decoded on the calling thread each time the page is created; a file that fails to decode
        // leaves the ImageView empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(mPages.get(position)));

        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ImageView) object);
    }

    /**
     * position must be within 0 to getCount() - 1.
     */
    String getPage(int position) {
        return mPages.get(position);
    }
}
