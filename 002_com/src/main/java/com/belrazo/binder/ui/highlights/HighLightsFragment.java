/*
 * Hosts the highlights screen: a ViewPager with three child fragments (tracking list, mentions,
 * to-dos) switched through a drop-down filter list. The filter list holds Latest, Bookmarks,
 * Mentions and, when branding enables it, To-Dos. Latest and Bookmarks both show the tracking-list
 * page with a different static filter type, while the other entries map to their own pages. The
 * chosen filter index is saved in shared preferences, restored when the views are built, and used
 * to mark the checked row when the menu opens. A presenter is created in onCreate, given this view
 * in onCreateViewLazy, and then detached and cleaned up in onDestroyView and onDestroy.
 */
package com.belrazo.binder.ui.highlights;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.LazyFragment;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.trackinglist.TrackingListFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HighLightsFragment extends LazyFragment implements View.OnClickListener, HighLightsFragmentView {

    private static final String TAG = HighLightsFragment.class.getSimpleName();
    private HighLightsPresenter presenter;
    /**
     * Becomes true once the fragment starts while its visibility hint is true, and is reset to the
     * current hint on stop.
     */
    private boolean userVisible;

    private ViewPager viewPager;
    private ViewGroup filterLayout;
    private TextView filterView;
    private ImageView dropdownIcon;
    private ListView filterList;

    private HighLightsPagerAdapter pagerAdapter;
    private HighLightsFilterListAdapter filterAdapter;

    /**
     * Maps a page index to a fragment class name. Its size is the pager's page count, so the three
     * entries give three pages.
     */
    private SparseArray<String> fragmentClasses = new SparseArray(3);
    public static final int TAB_TRACKING_LIST = 0;
    public static final int TAB_MENTION_ME = 1;
    public static final int TAB_TODOS = 2;

    /**
     * Name of the preferences file and key that hold the last selected filter index, which is not
     * the same as the page index.
     */
    public static final String PREF_HIGHLIGHT_SELECT_POSITION = "highlight_select_position";
    public static final String PREF_KEY_SELECT_POSITION = "select_position";

    public static HighLightsFragment newInstance() {
        return new HighLightsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the presenter and
        // subscriptions created below survive when the activity is recreated.
        super.setRetainInstance(true);

        // Resets the shared tracking-list filter to Latest; initViews later applies the stored
        // selection.
        TrackingListFragment.setFilterType(0);
        initFragmentClasses();

        presenter = new HighLightsPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(R.layout.fragment_highlights);
        initViews();

        if (presenter != null) {
            // The presenter receives the view only after setContentView and initViews have run.
            presenter.onViewCreate(this);
        }
    }

    @Override
    protected void onFragmentStartLazy() {
        super.onFragmentStartLazy();

        // Net effect is userVisible = userVisible || getUserVisibleHint(); the flag changes only
        // when it was false and the hint is true.
        if (userVisible != getUserVisibleHint()) {
            userVisible = true;
        }
    }

    @Override
    protected void onFragmentStopLazy() {
        super.onFragmentStopLazy();
        userVisible = getUserVisibleHint();
    }

    public void initViews() {

        // Views are found through the base fragment's findViewById, which needs the content view
        // set in onCreateViewLazy.
        filterView = (TextView) super.findViewById(R.id.highlights_filter);
        filterView.setOnClickListener(this);

        dropdownIcon = (ImageView) super.findViewById(R.id.iv_binder_dropdown);
        dropdownIcon.setOnClickListener(this);

        filterList = (ListView) super.findViewById(R.id.filter_list);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                onFilterItemSelected(adapterView, view, position, l);
            }
        });

        List<String> mFilterTextList = new ArrayList<>();
        mFilterTextList.add(getString(R.string.Latest));
        mFilterTextList.add(getString(R.string.Bookmarks));
        mFilterTextList.add(getString(R.string.Mentions));

        // To-Dos is added only when branding enables it; without it the list has three rows and
        // index 3 cannot be picked.
        if (Branding.getInstance().hasTodo()) {
            mFilterTextList.add(getString(R.string.To_Dos));
        }

        filterAdapter = new HighLightsFilterListAdapter(getActivity());
        filterAdapter.addAll(mFilterTextList);
        filterList.setAdapter(filterAdapter);

        filterLayout = (ViewGroup) super.findViewById(R.id.filter_layout);
        // Tapping the filter layout itself closes the menu and turns the arrow back.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterLayout.setVisibility(View.GONE);
                updateDropdownArrow();
            }
        });

        viewPager = (ViewPager) super.findViewById(R.id.view_pager);
        pagerAdapter = new HighLightsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes whichever fragment the pager reports as primary. A page change made in
                // selectFilter also leads here.
                refreshCurrentFragment();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Restores the last filter, or 0 (Latest) when nothing is stored.
        selectFilter(readSelectedPositionFromLocal());
    }

    private void onFilterItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectFilter(position);
    }

    private void selectFilter(final int position) {
        // Posted to the pager's UI queue, so the change runs after the current event or layout
        // pass has finished.
        viewPager.post(new Runnable() {
            @Override
            public void run() {

                if (filterLayout != null) {
                    filterLayout.setVisibility(View.GONE);
                }
                updateDropdownArrow();

                int currentItem = viewPager.getCurrentItem();

                int index = 0;
                // Maps filter index to page: 0 and 1 both use page 0 with filter type 0 or 1, 2
                // uses page 1 and 3 uses page 2; any other index leaves page 0. Choosing Bookmarks
                // while Latest is showing keeps page 0, so the page does not change and the list
                // is refreshed directly.
                switch (position) {
                    case 0:
                        index = TAB_TRACKING_LIST;
                        TrackingListFragment.setFilterType(0);
                        if (currentItem == index) {
                            refreshCurrentFragment();
                        }
                        break;
                    case 1:
                        index = TAB_TRACKING_LIST;
                        TrackingListFragment.setFilterType(1);
                        if (currentItem == index) {
                            refreshCurrentFragment();
                        }
                        break;
                    case 2:
                        index = TAB_MENTION_ME;
                        break;
                    case 3:
                        index = TAB_TODOS;
                        break;
                }

                // Jumps to the page without animation. When the page really changes,
                // onPageSelected does the refresh.
                viewPager.setCurrentItem(index, false);
                // Saves the filter index rather than the page, so Latest and Bookmarks stay apart
                // when restored.
                writeSelectedPositionToLocal(position);
                if (filterView != null) {
                    // The label text comes from the adapter at the same index that was saved.
                    filterView.setText(filterAdapter.getItem(position));
                }
            }
        });
    }

    private void initFragmentClasses() {
        fragmentClasses.put(TAB_TRACKING_LIST, TrackingListFragment.class.getName());
        fragmentClasses.put(TAB_MENTION_ME, MentionMeFragment.class.getName());
        fragmentClasses.put(TAB_TODOS, FlowTodosFragment.class.getName());
    }

    /**
     * Calls refreshAll on the primary fragment according to its concrete type. Nothing happens
     * before the pager has set a primary item.
     */
    public void refreshCurrentFragment() {
        Log.i(TAG, "refreshCurrentFragment");

        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof TrackingListFragment) {
                ((TrackingListFragment) fragment).refreshAll();
            } else if (fragment instanceof MentionMeFragment) {
                ((MentionMeFragment) fragment).refreshAll();
            } else if (fragment instanceof FlowTodosFragment) {
                ((FlowTodosFragment) fragment).refreshAll();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.highlights_filter || id == R.id.iv_binder_dropdown) {
            if (filterLayout != null && filterLayout.getVisibility() == View.VISIBLE) {
                filterLayout.setVisibility(View.GONE);
            } else {
                filterLayout.setVisibility(View.VISIBLE);
                // When the menu opens, the checked row is read again from preferences so that it
                // matches the last applied filter.
                filterAdapter.setCheckedPosition(readSelectedPositionFromLocal());
                filterAdapter.notifyDataSetChanged();
            }
            updateDropdownArrow();
        }
    }

    private void updateDropdownArrow() {
        boolean bExpanded = false;
        if (filterLayout != null) {
            bExpanded = (filterLayout.getVisibility() == View.VISIBLE);
        }

        if (dropdownIcon != null) {
            dropdownIcon.setVisibility(View.VISIBLE);
            // The arrow turns to 180 degrees while the menu is open and back to 0 when it is
            // closed.
            dropdownIcon.animate().rotation(bExpanded ? 180 : 0).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Only the presenter's view is detached here; the presenter keeps its subscriptions
            // until onDestroy.
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Releases the presenter's interactors and bus registration, and the null lets later
            // null checks skip it.
            presenter.cleanup();
            presenter = null;
        }
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /**
     * FragmentStatePagerAdapter creates pages through getItem and may destroy and recreate them,
     * so the current page is taken from setPrimaryItem and not kept from getItem.
     */
    public class HighLightsPagerAdapter extends FragmentStatePagerAdapter {

        private Fragment currentFragment;

        public HighLightsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment from the class name for each position; as a child of this
            // fragment, it reaches this one as its parent.
            return Fragment.instantiate(HighLightsFragment.this.getContext(), fragmentClasses.get(position), null);
        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page that the pager treats as primary; refreshCurrentFragment depends on
            // this.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    public void writeSelectedPositionToLocal(int value) {
        // Mode 0 is Context.MODE_PRIVATE; apply saves the change in the background.
        SharedPreferences pref = getActivity().getSharedPreferences(PREF_HIGHLIGHT_SELECT_POSITION, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_KEY_SELECT_POSITION, value);

        editor.apply();
    }

    public int readSelectedPositionFromLocal() {
        SharedPreferences pref = getActivity().getSharedPreferences(PREF_HIGHLIGHT_SELECT_POSITION, 0);
        if (pref != null) {
            // Returns 0 (Latest) when no value has been stored yet.
            return pref.getInt(PREF_KEY_SELECT_POSITION, 0);
        }

        return 0;
    }
}
