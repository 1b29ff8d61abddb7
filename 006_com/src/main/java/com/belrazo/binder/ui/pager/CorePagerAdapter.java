/*
 * Feeds a support-library ViewPager with one PageFragment per EntityBase in mPagesList. reload
 * swaps in a copy of the new list and notifies the pager, which then asks getItemPosition whether
 * each live fragment can stay; a fragment is kept only if its page is still at the same index,
 * otherwise it is dropped and getItem builds a new one. getItem hands mPageControl to each new
 * fragment, and setPrimaryItem hands it again to each newly shown fragment while also moving the
 * user-visible hint.
 */
package com.belrazo.binder.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class CorePagerAdapter extends FragmentStatePagerAdapter {
    private final static Logger logger = LoggerFactory.getLogger(CorePagerAdapter.class);
    /**
     * Index in this list is the pager position used by getItem, getCount and getItemPosition.
     */
    protected List<EntityBase> mPagesList = new ArrayList<>();
    private boolean mPageChangedByCode;

    private Fragment mCurrentPrimaryItem;

    protected IPageControl mPageControl;

    public CorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * A null list only logs and returns, keeping the current pages and skipping notification;
     * otherwise reloading [A, B] over [X] leaves exactly [A, B].
     */
    public void reload(List<EntityBase> allPages) {
        logger.debug("reload allPages={}", allPages);
        if (allPages == null){
            logger.error("reload(), no pages");
            return;
        }
        List<EntityBase> pages = new ArrayList<>(allPages);
        if (!mPagesList.isEmpty()) {
            mPagesList.clear();
        }
        mPagesList.addAll(pages);
        // Makes the ViewPager call getItemPosition for every live fragment and recreate those that
        // answer POSITION_NONE.
        super.notifyDataSetChanged();
    }

    public List<EntityBase> getPages() {
        return mPagesList;
    }

    /**
     * Returns null for any position outside 0..size-1; with three pages, position 3 or -1 gives
     * null.
     */
    public EntityBase getPage(int position) {
        if (mPagesList != null && mPagesList.size() > position && position >= 0) {
            return mPagesList.get(position);
        }
        return null;
    }

    /**
     * Linear scan comparing with equals; returns the first matching index, or -1 for a null or
     * absent page.
     */
    public int getPagePosition(EntityBase page) {
        logger.debug("getPagePosition page={}", page);
        if (page == null) {
            return -1;
        }
        if (mPagesList != null) {
            for (int i = 0; i < mPagesList.size(); i++) {
                EntityBase entity = mPagesList.get(i);
                if (entity != null && entity.equals(page)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Looks one step ahead; with three pages, position 2 becomes 3 and returns null, so the last
     * page has no next.
     */
    public EntityBase getNextPage(int position) {
        if (mPagesList == null)
            return null;
        position++;
        if (position >= 0 && position < mPagesList.size()) {
            return mPagesList.get(position);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase entity = getPage(position);
        if (entity == null) {
            logger.error("getItem(), no page at {}", position);
            // A blank Fragment keeps the pager supplied with a non-null item when the position has
            // no page.
            return new Fragment();
        }

        PageFragment fragment = PageFragment.newInstance(entity, position);
        fragment.setPageControl(mPageControl);
        return fragment;
    }

    /**
     * Keeps a fragment only when its page is found and the position it reports equals the page's
     * current index; a page moved from index 1 to 2 gives POSITION_NONE, so a fresh fragment is
     * built for index 2.
     */
    @Override
    public int getItemPosition(Object object) {
        if (mPagesList == null) {
            return PagerAdapter.POSITION_NONE;
        }
        if (!(object instanceof PageFragment)) {
            return PagerAdapter.POSITION_NONE;
        }
        PageFragment f = (PageFragment) object;
        EntityBase page = f.getPage();
        if (page == null) {
            return PagerAdapter.POSITION_NONE;
        }
        // indexOf uses equals, the same match rule as getPagePosition.
        int index = mPagesList.indexOf(page);
        int oldIndex = f.getPagePosition();
        if (index != -1 && oldIndex == index) {
            return PagerAdapter.POSITION_UNCHANGED;
        } else {
            return PagerAdapter.POSITION_NONE;
        }
    }

    @Override
    public int getCount() {
        if (mPagesList == null) {
            return 0;
        }
        return mPagesList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        Log.w("CorePagerAdapter", "setPrimaryItem(), position="+ position + " object=" + object);;
        if (object == null) {
            return;
        }
        // The cast relies on every item coming from getItem, which returns only Fragment
        // instances.
        final Fragment fragment = (Fragment) object;
        // Hints change only when the shown fragment changes: the old one is marked hidden, the new
        // one visible.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
            // Passes the current page control again so a control set after the fragment was
            // created still reaches the page being shown.
            if (mCurrentPrimaryItem instanceof PageFragment) {
                Log.w("CorePagerAdapter", "mCurrentPrimaryItem isn't null!");
                ((PageFragment) mCurrentPrimaryItem).setPageControl(mPageControl);
            }
        }
    }

    public Fragment getPrimaryItem() {
        return mCurrentPrimaryItem;
    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }
}
