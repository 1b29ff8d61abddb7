package com.belrazo.binder.ui.pager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.focus.FocusPageView;
import com.belrazo.binder.ui.page.overlay.OverlayPageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own entity list and creates one PageFragment per entry. It also tracks the primary
 * fragment for BinderPager.
 */
public class PageAdapter extends FragmentStatePagerAdapter
{

	private static final String LOG_TAG = PageAdapter.class.getSimpleName();

	private List<Entity> pages;
	private Fragment currentFragment;
	protected PageControl pageViewListener;

	/**
	 * Reload all of the pages
	 *
	 * @param allPages
	 *            the pages to reload
	 */
	public final void setPages(final List<Entity> allPages)
	{

		Log.d(LOG_TAG, "reload allPages=" + allPages);
		// A null list is ignored and the old pages stay. Otherwise the entries are copied, so
		// later changes to the caller's list are not seen.
		if (allPages == null)
		{
			Log.e(LOG_TAG, "reload(), no pages");
			return;
		}
		pages.clear();
		pages.addAll(allPages);
		// This makes ViewPager call getItemPosition for every live fragment.
		super.notifyDataSetChanged();
	}

	/**
	 * Get the specified page in the given position. Note: This might return a null
	 *
	 * @param position
	 *            the position of the page to query.
	 * @return nullable
	 */
	public final Entity getPage(final int position)
	{
		// Negative or too-large positions return null instead of throwing.
		if ((pages.size() > position) && (position >= 0))
		{
			return pages.get(position);
		}
		return null;
	}

	/**
	 * Get the page position of the specified page.
	 *
	 * @param page
	 *            the page to query
	 * @return the positing of this page
	 */
	public final int getPagePosition(Entity page)
	{
		Log.d(LOG_TAG, "getPagePosition page=" + page);
		if (page == null)
		{
			return -1;
		}
		// This is the only access that locks the list.
		synchronized (pages)
		{
			for (int i = 0; i < pages.size(); i++)
			{
				Entity curEnt = pages.get(i);
				if (curEnt != null && curEnt.equals(page))
					return i;
			}
			return -1;
		}
	}


	public PageAdapter(FragmentManager fm) {
		super(fm);
		this.pages = new ArrayList<>();
	}

	@Override
	public Fragment getItem(int position) {
		Entity page = getPage(position);
		if (page == null) {
			Log.e(LOG_TAG, "getItem(), no page at {}", position);
			// An empty Fragment stands in when no entity exists at the position.
			return new Fragment();
		}
		PageFragment fragment = PageFragment.newInstance(page, position);
		fragment.setPageControl(pageViewListener);
		return fragment;
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// A placeholder item holds no entity, so it is always recreated.
		if (!(object instanceof PageFragment)) {
			return POSITION_NONE;
		}
		PageFragment fragment = (PageFragment) object;
		Entity page = fragment.getEntity();
		if(page == null){
			// there is no data assigned to this page.
			return POSITION_NONE;
		}
		int newPosition = pages.indexOf(page);
		int oldPosition = fragment.getPosition();
		// Example: a page moved from index 2 to 3 returns POSITION_NONE, so it is rebuilt with its
		// new position.
		if (newPosition == -1 || oldPosition != newPosition) {
			// the page was removed or moved, so its fragment has to be recreated.
			return POSITION_NONE;
		}
		return POSITION_UNCHANGED;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (object == null) {
			return;
		}
		Fragment fragment = (Fragment) object;
		// Hints flip only when the primary fragment changes, and the old fragment is hidden before
		// the new one is shown.
		if (!fragment.equals(currentFragment)) {
			if (currentFragment != null) {
				currentFragment.setUserVisibleHint(false);
			}
			fragment.setUserVisibleHint(true);
			currentFragment = fragment;
			if (currentFragment instanceof PageFragment) {
				PageFragment pageFragment = (PageFragment) currentFragment;
				pageFragment.setPageControl(pageViewListener);
				boolean useFocus = pageFragment.pageView instanceof FocusPageView || pageFragment.pageView instanceof OverlayPageView;

				if (((PageFragment) currentFragment).pageView != null) {
					((PageFragment) currentFragment).pageView.requestRender();
				}
			}

		}
	}

	/**
	 * @return the current fragment displaying in this adapter
	 */
	public final Fragment getCurrentFragment() {
		return currentFragment;
	}
}
