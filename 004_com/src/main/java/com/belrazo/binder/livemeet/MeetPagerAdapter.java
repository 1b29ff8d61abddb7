/*
 * Builds one LayerPageFragment for each page of a binder file source for a view pager. It also
 * keeps a reference to the last desktop-share page it built a fragment for.
 */
package com.belrazo.binder.livemeet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageType;
import com.belrazo.binder.pageview.PageViewPagerAdapter;
import com.belrazo.binder.util.Logger;

public class MeetPagerAdapter extends PageViewPagerAdapter {
    private static final String LOG_TAG = null;
    private Page desktopSharePage;

    public MeetPagerAdapter(FragmentManager fm, BinderFileSource source) {
        super(fm, source);
    }

    @Override
    public Fragment getItem(int i) {
        Page page = super.getPage(i);
        // A missing page still yields an empty Fragment, so the pager gets an item for that
        // position.
        if (page == null) {
            Logger.warn(LOG_TAG, "getItem() - page is null");
            return new Fragment();
        }

        if (page.getType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            desktopSharePage = page;
        }

        // Each fragment is keyed by the page id and shares the inherited pageProvider.
        return LayerPageFragment.newInstance(page.getId(), pageProvider);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
}
