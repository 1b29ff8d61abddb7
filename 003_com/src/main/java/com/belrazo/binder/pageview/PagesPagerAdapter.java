/*
 * Backs the detail pager with one PageFragment for each entry in its own copy of the page list,
 * keyed by the group key for page groups and by the page key otherwise. getItemPosition keeps a
 * fragment only while its page still sits at the index it was built for, so reordering or removal
 * re-creates fragments. setPrimaryItem tracks the visible fragment and swaps the primary flag when
 * it changes.
 */
package com.belrazo.binder.pageview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FragmentStatePagerAdapter} for page detail view pager.
 */
public class PagesPagerAdapter extends FragmentStatePagerAdapter {

    protected BoardBase pageProvider;
    /**
     * Owned list: setPages copies the entries in, so later changes to the caller's list do not
     * reach the pager until setPages is called again.
     */
    private List<PageItem> pages;
    private Fragment currentFragment;

    public PagesPagerAdapter(FragmentManager fm, BoardBase pageProvider) {
        super(fm);
        this.pages = new ArrayList<>();
        this.pageProvider = pageProvider;
    }

    /**
     * A null list is logged and ignored, and the previous pages stay.
     */
    public void setPages(List<PageItem> pages) {
        if (pages == null) {
            Logger.error("PagesViewPagerAdapter", "reload(), no pages");
            return;
        }

        if (!this.pages.isEmpty()) {
            this.pages.clear();
        }
        this.pages.addAll(pages);

        super.notifyDataSetChanged();
    }

    public PageItem getPage(int index) {

        // An index that is negative or out of range gives null; with 5 pages, index 5 returns
        // null.
        if (pages != null && pages.size() > index && index >= 0) {
            return pages.get(index);
        }

        return null;
    }

    @Override
    public Fragment getItem(int index) {
        PageItem page = getPage(index);
        if (page == null) {
            Logger.error("PagesViewPagerAdapter", "getItem() - page is null");
            // A blank Fragment is returned for a position with no page, so the pager never
            // receives null.
            return new Fragment();
        }

        String key = null;
        boolean isPageGroup = false;
        if (page instanceof PageGroupItem) {
            key  = ((PageGroupItem) page).getPageGroupKey();
            isPageGroup = true;
        } else {
            key = page.getPageKey();
        }
        PageFragment fragment = PageFragment.newInstance(key, index, isPageGroup);
        fragment.setPageManager(pageProvider);

        return fragment;
    }


    @Override
    public int getItemPosition(Object object) {
        if (pages == null) {
            return POSITION_NONE;
        }
        if (!(object instanceof PageFragment)) {
            return POSITION_NONE;
        }

        PageFragment fragment = ((PageFragment) object);
        PageItem mypage = fragment.getBoardPage();
        if (mypage == null) {
            return POSITION_NONE;
        }
        // A fragment built at index 2 whose page has moved to 3 returns POSITION_NONE and is
        // rebuilt. indexOf depends on how PageItem defines equality.
        int index = pages.indexOf(mypage);
        int originalIndex = fragment.getPageIndex();
        if (index == -1 || originalIndex != index) {
            return POSITION_NONE;
        }

        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        if (pages == null) {
            return 0;
        }

        return pages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Logger.debug("PagesViewPagerAdapter", "setPrimaryItem position=" + position + " object=" + object);
        if (object == null) {
            return;
        }

        Fragment fragment = (Fragment)object;
        // Flags are toggled only when the primary object changes, so repeated calls for the same
        // fragment do nothing.
        if (fragment != currentFragment) {
            if (currentFragment instanceof PageFragment) {
                ((PageFragment)currentFragment).setNotPrimary();
            }
            if (fragment instanceof PageFragment) {
                ((PageFragment)fragment).setPrimary();
            }
            currentFragment = fragment;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
