/*
 * Pager adapter for the meeting's pages. Each position with a page becomes a LivePageFragment, and
 * a blank Fragment stands in when no page exists at that position. While building fragments it
 * also records the most recently built screen-share BinderPage.
 */
package com.belrazo.meetsdk.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.util.Log;

public class MeetPagerAdapter extends CorePagerAdapter {
    private static final String TAG = MeetPagerAdapter.class.getSimpleName();
    private BinderPage screenSharePage;

    public MeetPagerAdapter(FragmentManager fragmentManager, IPageControl pageControl) {
        super(fragmentManager);
        // Stores the control in mPageControl, a field this class does not declare.
        this.mPageControl = pageControl;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position=" + position);
        EntityBase page = this.getPage(position);
        if (page == null) {
            Log.e(TAG, "getItem fail to get Page!");
            // An empty placeholder keeps the pager from receiving null; the error log records the
            // missing page.
            return new Fragment();
        } else {
            if (page instanceof BinderPage) {
                BinderPage binderPage = (BinderPage)page;
                if (binderPage.isScreenShare()) {
                    // Overwritten each time a screen-share page's fragment is built, so it holds
                    // the last one seen; other pages leave it unchanged.
                    this.screenSharePage = binderPage;
                }
            }

            return LivePageFragment.newInstance(page, position);
        }
    }
}
