/*
 * Supplies the live meet pager with a LiveMeetPageFragment for each page of the board provider.
 * When no page exists at a position, it returns an empty Fragment and logs an error. It also
 * remembers the most recent desktop share page it has built.
 */
package com.belrazo.binder.livemeet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.pageview.PagesPagerAdapter;
import com.belrazo.binder.util.Logger;

public class MeetPagerAdapter extends PagesPagerAdapter {

    private static final String TAG = null;

    private PageItem desktopSharePage;

    public MeetPagerAdapter(FragmentManager fm, BoardBase provider) {
        super(fm, provider);

    }

    @Override
    public Fragment getItem(int position) {

        PageItem page = super.getPage(position);
        if(page == null) {
            Logger.error(TAG, "getItem() - page is null");
            // A blank Fragment stands in for the missing page, so the pager always gets a fragment
            // back.
            return new Fragment();
        }

        if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            // Overwritten each time a desktop share page is built, so it holds the latest such
            // page.
            desktopSharePage = page;
        }

        return LiveMeetPageFragment.newInstance(page.getPageKey(), pageProvider);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
}
