/*
 * Keeps the flat list of pages and files shown by the pager and builds one PageFragment per entry
 * through FragmentStatePagerAdapter. reload replaces the whole list and notifies the pager, after
 * which getItemPosition keeps a fragment only when its page still sits at the index it was built
 * for, so moved or removed pages are rebuilt by getItem. setPrimaryItem tracks the visible
 * fragment, switches visibility hints, hands it the page control and tells the listener.
 */
package com.belrazo.binder.ui.pager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Support page scroll and page adding/removing, implementation base on FragmentStatePagerAdapter.
 */
public class CorePagerAdapter extends FragmentStatePagerAdapter {

    private static final String logTag = CorePagerAdapter.class.getSimpleName();
    private OnPrimaryItemChangedListener primaryItemChangedListener;
    /**
     * The last fragment passed to setPrimaryItem; it can be a plain Fragment when getItem had no
     * page for its position.
     */
    private Fragment primaryFragment;
    /**
     * Flat list in display order, where pager position i shows entry i; it is changed in place,
     * never reassigned, so the synchronized blocks always lock the same object.
     */
    protected final List<EntityBase> mPagesList = new ArrayList<>();

    /**
     * Given to each fragment in getItem and setPrimaryItem; it must be set before a web or
     * location page becomes primary, since setPrimaryItem calls it without a null check.
     */
    protected IPageControl mPageControl;

    /**
     * Constructor with FragmentManager
     *
     * @param fm {@link FragmentManager} implementation instance
     */
    public CorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * get OnPrimaryItemChangedListener
     *
     * @return
     */
    public OnPrimaryItemChangedListener getOnPrimaryItemChangedListener() {
        return primaryItemChangedListener;
    }

    /**
     * set OnPrimaryItemChangedListener
     *
     * @param listener
     */
    public void setOnPrimaryItemChangedListener(OnPrimaryItemChangedListener listener) {
        this.primaryItemChangedListener = listener;
    }

    /**
     * Reload data
     *
     * @param pageList EntityBase list
     */
    public void reload(List<EntityBase> pageList) {
        Log.d(logTag, "reload allPages=" + pageList);
        if (pageList == null) {
            Log.e(logTag, "reload(), no pages");
            return;
        }

        // The incoming list is copied, so later changes to the caller's list do not reach the
        // pager until the next reload.
        List<EntityBase> pages = new ArrayList<>(pageList);
        mPagesList.clear();
        mPagesList.addAll(pages);
        // Makes the pager call getItemPosition for each live fragment to decide which ones to
        // keep.
        super.notifyDataSetChanged();
    }

    /**
     * get Pages list
     *
     * @return
     */
    public List<EntityBase> getPages() {
        // Returns the live list, not a copy, so its contents change on the next reload.
        return mPagesList;
    }

    /**
     * Get an EntityBase by position index.
     *
     * @param index
     * @return null or {@link EntityBase} object
     */
    public EntityBase getPage(int index) {
        // Indexes outside 0 to size minus 1 give null instead of throwing.
        if (mPagesList.size() > index && index >= 0) {
            return mPagesList.get(index);
        }
        return null;
    }

    /**
     * Get the position index of an EntityBase item.
     *
     * @param page
     * @return -1 or index in binder pager page list
     */
    public int getPagePosition(EntityBase page) {
        Log.d(logTag, "getPagePosition page=" + page);
        if (page == null) {
            return -1;
        }
        // The first entry that matches is returned, so equal duplicates resolve to the lowest
        // position.
        synchronized (mPagesList) {
            // entries are compared with equals()
            for (int i = 0; i < mPagesList.size(); i++) {
                EntityBase item = mPagesList.get(i);
                if (item != null && item.equals(page)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Get the 1-based index of an EntityBase item within its file's pages.
     *
     * @param page
     * @return -1 for null, otherwise at least 1
     */
    public int getPageNumber(EntityBase page) {
        if (page == null) {
            return -1;
        }

        // Counts entries from the file's first page up to and including the given page, so for
        // [p1, p2, p3] of one file, p3 gives 3. If the page is not found after the first page, the
        // count runs to the end of the list; a non-page entity, a page without a file, or a first
        // page not in the list gives 1.
        int count = 0;
        if (page instanceof BinderPage) {
            BinderPage binderpage = (BinderPage) page;
            BinderFile binderFile = binderpage.getFile();

            // count from the first page of the file
            if (binderFile != null) {
                BinderPage firstPage = binderFile.getFirstPage();
                synchronized (mPagesList) {
                    // Locking the same list again inside getPagePosition is allowed because Java
                    // monitors are reentrant.
                    int index = getPagePosition(firstPage);
                    if (index != -1) {
                        for (int i = index; i < mPagesList.size(); i++) {
                            count++;
                            EntityBase item = mPagesList.get(i);
                            if (item != null && item.equals(page)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase page = getPage(position);
        if (page == null) {
            Log.e(logTag, "getItem(), no page at {}", position);
            // A position with no entry yields an empty Fragment, so the pager still gets an item.
            return new Fragment();
        }
        PageFragment fragment = PageFragment.newInstance(page, position);
        fragment.setPageControl(mPageControl);
        return fragment;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (!(object instanceof PageFragment)) {
            return POSITION_NONE;
        }
        PageFragment pageFragment = (PageFragment) object;
        EntityBase page = pageFragment.getPage();
        if (page == null) {
            return POSITION_NONE;
        }

        // A fragment stays only if its page is found by equals at the index it was created with;
        // otherwise POSITION_NONE makes the pager destroy it and build a new one. After entry 0 is
        // deleted, the page that was at index 2 moves to 1 and is rebuilt.
        int newIndex = mPagesList.indexOf(page);
        int oldIndex = pageFragment.getPagePosition();
        if (newIndex != -1 && oldIndex == newIndex) {
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mPagesList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager may call this repeatedly with the same fragment, so the identity check below
        // makes the rest run only when the visible fragment changes.
        super.setPrimaryItem(container, position, object);
        if (object == null) {
            return;
        }

        final Fragment fragment = (Fragment) object;
        if (fragment.equals(primaryFragment)) {
            return;
        }

        if (primaryFragment != null) {
            // Only the outgoing and incoming fragments have their visibility hints changed.
            primaryFragment.setUserVisibleHint(false);
        }
        fragment.setUserVisibleHint(true);

        primaryFragment = fragment;

        if (primaryFragment instanceof PageFragment) {
            PageFragment binderPageFragment = ((PageFragment) primaryFragment);
            binderPageFragment.setPageControl(mPageControl);
            // Web and location pages show the action panel when they become primary.
            if (binderPageFragment.isWebPage() || binderPageFragment.isLocationPage()) {
                mPageControl.showActionPanel();
            }

            ((PageFragment) primaryFragment).setPrimary(true);
        }
        if (primaryItemChangedListener != null) {
            primaryItemChangedListener.onPrimaryItemChanged();
        }

    }

    /**
     * Null until setPrimaryItem has received a fragment.
     */
    public Fragment getPrimaryItem() {
        return primaryFragment;
    }

    public void setPageControl(IPageControl mPageControl) {
        this.mPageControl = mPageControl;
    }

    /**
     * Call back interface
     */
    public interface OnPrimaryItemChangedListener {

        /**
         * on primary item changed callback
         */
        void onPrimaryItemChanged();
    }

}
