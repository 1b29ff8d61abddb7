/*
 * Feeds a ViewPager with one PageFragment per Page held in an in-memory list. Each fragment is
 * created from the page id and position and given the shared BinderFileSource. The list is created
 * lazily, so before the first setPages or addPage the adapter reports zero pages and lookups
 * return null or -1. Only setPages calls notifyDataSetChanged; after insertPage, addPage,
 * removePage or clearPages the caller must call it for the pager to see the change. setPrimaryItem
 * tracks the visible fragment and switches which PageFragment is active.
 */
package com.belrazo.binder.pageview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PageViewPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = PageViewPagerAdapter.class.getSimpleName();

    protected BinderFileSource pageProvider;
    private List<Page> pages;
    private Fragment currentFragment;
    public PageViewPagerAdapter(FragmentManager fm, BinderFileSource pageProvider) {
        super(fm);
        this.pageProvider = pageProvider;
    }

    /**
     * Compares with Page.isSame, not equals, and returns the first match.
     */
    public int indexOfPage(Page page) {
        if (pages == null || pages.isEmpty() || page == null)
            return -1;

        for (int i = 0; i < pages.size(); i++) {
            if (page.isSame(pages.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * Appends to the existing list instead of replacing it, so passing the same list twice doubles
     * every page. The logged count is the size of the argument, not the new total.
     */
    public void setPages(List<Page> list) {
        if (pages == null)
            pages = new ArrayList<Page>();
        pages.addAll(list);
        notifyDataSetChanged();
        Logger.debug(TAG, "setBoardPages(), page count: " + list.size());
    }


    public Page getPage(int pos) {
        if (pages != null && pages.size() > pos && pos >= 0) {
            return pages.get(pos);
        }
        return null;
    }

    /**
     * Does nothing before the list exists. An out-of-range position, including pages.size(),
     * appends at the end.
     */
    public void insertPage(int pos, Page page){
        if(pages != null) {
            if(pos >= 0 && pos < pages.size()) {
                pages.add(pos, page);
            } else {
                pages.add(page);
            }
        }
    }

    public Page getNextPage(int pos) {
        if (pages == null)
            return null;

        // Returns the page after pos. With three pages, getNextPage(2) is null and getNextPage(-1)
        // returns page 0.
        pos++;
        if (pos >= 0 && pos < pages.size()) {
            return pages.get(pos);
        }

        return null;
    }


    @Override
    public Fragment getItem(int pos) {
        Page page = this.getPage(pos);
        // A position with no page yields an empty placeholder Fragment instead of throwing.
        if(page == null) {
            Logger.error(TAG, "getItem() - page is null");
            return new Fragment();
        }
        PageFragment listener = PageFragment.newInstance(page.getId(), pos);
        listener.setPageManager(pageProvider);
        return listener;
    }

    @Override
    public int getItemPosition(Object object) {
        if (pages == null || !(object instanceof PageFragment))
            return POSITION_NONE;

        PageFragment fragment = (PageFragment) object;
        Page page = fragment.getBoardPage();
        if (page == null)
            return POSITION_NONE;

        // Uses equals through indexOf, unlike indexOfPage. A fragment keeps its place only if its
        // page is still at the index it was created for; a moved or removed page returns
        // POSITION_NONE and the pager rebuilds it.
        int index = pages.indexOf(page);
        int pageIndex = fragment.getPageIndex();
        if (index != -1 && pageIndex == index) {
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }


    @Override
    public int getCount() {
        if (pages == null)
            return 0;
        else
            return pages.size();
    }

    /**
     * Activates the newly shown page fragment and deactivates the previous one.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Logger.debug(TAG, "setPrimaryItem position=" + position + " object=" + object);

        if (object == null)
            return;

        Fragment newFragment = (Fragment) object;
        // The pager calls setPrimaryItem repeatedly for the same item, so this acts only when the
        // fragment changes. The old PageFragment is deactivated before the new one is activated.
        if (newFragment != currentFragment) {
            // old fragment
            if (currentFragment instanceof PageFragment) {
                ((PageFragment) currentFragment).deactivatePage();
            }

            // new fragment
            if (newFragment instanceof PageFragment) {
                ((PageFragment) newFragment).activatePage();

            }

            currentFragment = newFragment;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void addPage(Page page) {
        if (pages == null)
            pages = new ArrayList<Page>();

        if (pages != null) {
            pages.add(page);
        }
    }


    public void removePage(int pos) {
        // Positions past the end are ignored.
        if ((pages != null) && (pos <= pages.size() - 1)) {
            pages.remove(pos);
        }
    }


    public void clearPages() {
        if (pages != null) {
            pages.clear();
            // Setting the list to null returns the adapter to its starting state, so insertPage
            // does nothing until setPages or addPage creates the list again.
            pages = null;
        }
    }
}
