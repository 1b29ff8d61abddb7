/*
 * Builds a search screen with a keyword box, a tab strip bound to a paged set of result fragments,
 * and a switcher that flips between an initial view and the results. Subclasses supply the pages,
 * their title resource ids and the search handler; this class turns the IME search action into a
 * call to onActionSearch. A UserObject or BinderObject entity set through setEntity is packed into
 * a Bundle under "entity". The click helpers stack that Bundle's target fragment over the screen
 * in a child back stack, where the embedded fragment's back button can pop it.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.search.global.EmbedMyTodoFragment;
import com.belrazo.binder.ui.todo.MyTodoFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.parceler.Parcels;

/**
 * Type parameter T bounds the entity kept for the click helpers; only UserObject and BinderObject
 * instances produce an argument Bundle.
 */
public abstract class AbsSearchFragment<T extends EntityBase> extends MXFragment
        implements ClearableEditText.OnEventListener {

    protected ListView mLvTags;
    protected TabLayout mTabs;
    protected ClearableEditText mSearchBox;
    protected ViewPager mPager;
    private Button cancelButton;
    private ViewSwitcher resultSwitcher;

    /**
     * Built in onViewCreated, so removeFragment must not be called before the view exists.
     */
    private FragmentTabAdapter pagerAdapter;
    /**
     * Stays null until setEntity is called; while null, createBundleWithEntity returns null and
     * the stacked fragments get no arguments.
     */
    private T entity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLvTags = (ListView) view.findViewById(R.id.main_search_result_listview);
        mTabs = (TabLayout) view.findViewById(R.id.main_search_result_tabs);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        // Cancel hides the keyboard and ends the whole hosting activity, not just this fragment.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIDevice.hideSoftKeyboard(getActivity());
                getActivity().finish();
            }
        });
        mSearchBox = (ClearableEditText) view.findViewById(R.id.msb_keyword);
        mSearchBox.setOnEventListener(this);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = mSearchBox.getText().toString();
                    // An empty query is not consumed, so pressing search on a blank box neither
                    // switches pages nor calls onActionSearch.
                    if (TextUtils.isEmpty(query))
                        return false;

                    // Switch the result page
                    resultSwitcher.setDisplayedChild(1);

                    // hide the keyboard
                    UIDevice.hideSoftKeyboard(getContext(), mSearchBox);

                    // do search
                    onActionSearch(query);
                    return true;
                }
                return false;
            }
        });

        mPager = (ViewPager) view.findViewById(R.id.vp_pager);
        // Keeps up to two pages on each side of the current one alive, so switching between
        // neighbouring result tabs does not recreate their fragments.
        mPager.setOffscreenPageLimit(2);
        // getFragments and getPageTitles are read once here; when the titles array is non-null, it
        // must have at least one entry per fragment, because getPageTitle indexes it by page
        // position.
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager(), getFragments(), getPageTitles());
        mPager.setAdapter(pagerAdapter);
        // Tab labels come from the adapter's getPageTitle, so the tabs follow the same order as
        // the fragment list.
        mTabs.setupWithViewPager(mPager);
        // The switcher is looked up after the listeners are attached; they only use it once the
        // user types or searches, by which time this assignment has run.
        resultSwitcher = (ViewSwitcher) view.findViewById(R.id.search_result_container);
    }

    @Override
    public void onTextCleared() {

    }

    @Override
    public void onTextChanged(String text) {
        // Clearing the text returns the switcher to child 0, undoing the switch to child 1 made
        // when a search is submitted.
        if (TextUtils.isEmpty(text)) {
            resultSwitcher.setDisplayedChild(0);
        }
    }

    protected abstract void onActionSearch(String query);

    /**
     * Pager adapter over a mutable fragment list, with a parallel list of item ids and an optional
     * title-id array, all kept aligned by removeFragment.
     */
    private class FragmentTabAdapter extends FragmentPagerAdapter {
        private int[] titleIds;
        private List<Fragment> fragments;
        /**
         * Ids are assigned once as 0..n-1 and travel with their fragment, so after removing page 0
         * of three, the remaining pages keep ids 1 and 2 rather than being renumbered.
         */
        private List<Long> itemIds = new ArrayList<>();

        public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments, int[] titles) {
            super(fm);
            this.fragments = fragments;
            // A null fragment list becomes empty, giving a pager with zero pages instead of
            // failing in getCount.
            if (this.fragments == null) this.fragments = new ArrayList<>();
            this.titleIds = titles;
            for (int i = 0; i < this.fragments.size(); i++) itemIds.add((long) i);
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags and reuses fragments by this id, so a stable id stops a
            // shifted page from being matched to the cached fragment of a removed one.
            return itemIds.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments no longer in the list report POSITION_NONE, which makes the ViewPager drop
            // them when notifyDataSetChanged runs after a removal.
            int position = fragments.indexOf(object);
            return position >= 0 ? position : POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (titleIds == null)
                return super.getPageTitle(position);
            else
                return ApplicationDelegate.getString(titleIds[position]);
        }
    }

    /**
     * Drops one page and keeps the fragment list, the id list and the title array in step; an
     * index outside 0..count-1 is ignored.
     */
    protected void removeFragment(int index) {
        if (index >=0 && index < pagerAdapter.getCount()) {
            pagerAdapter.fragments.remove(index);
            // index is an int, so this calls List.remove(int) and deletes by position rather than
            // looking for a Long value equal to index.
            pagerAdapter.itemIds.remove(index);
            if (pagerAdapter.titleIds != null) {
                // ArrayUtils.remove returns a new shorter array, so the field must be reassigned.
                pagerAdapter.titleIds = ArrayUtils.remove(pagerAdapter.titleIds, index);
            }
            pagerAdapter.notifyDataSetChanged();
        }
    }

    protected abstract List<Fragment> getFragments();
    protected abstract int[] getPageTitles();
    protected void setEntity(T entity) {
        this.entity = entity;
    }

    /**
     * Opens the mentions list as an EmbedMentionsFragment in stack_container on the child fragment
     * manager, passing the entity Bundle.
     */
    protected void clickOnMentions() {
        AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
        Bundle bundle = createBundleWithEntity();
        MentionsFragment mentionsFragment = (MentionsFragment) Fragment.instantiate(getContext(),
                EmbedMentionsFragment.class.getName(), bundle);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.stack_container, mentionsFragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Adding to the back stack lets the embedded fragment's back button pop it and reveal the
        // search screen again.
        transaction.addToBackStack(null);
        // Commits even if the fragment's state is already saved; in that case this transaction may
        // not be restored after the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same stacking steps as clickOnMentions, but with an EmbedFavoritesFragment;
     * FavoritesFragment.onCreate reads the "entity" argument built here.
     */
    protected void clickOnStarredItems() {
        AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
        Bundle bundle = createBundleWithEntity();
        FavoritesFragment favoritesFragment = (FavoritesFragment) Fragment.instantiate(getContext(),
                EmbedFavoritesFragment.class.getName(), bundle);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.stack_container, favoritesFragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same stacking steps again, with an EmbedMyTodoFragment cast to MyTodoFragment.
     */
    protected void clickOnMyTodos() {
        AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
        Bundle bundle = createBundleWithEntity();
        MyTodoFragment todoFragment = (MyTodoFragment) Fragment.instantiate(getContext(),
                EmbedMyTodoFragment.class.getName(), bundle);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.stack_container, todoFragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Nullable
    protected Bundle createBundleWithEntity() {
        Bundle bundle = null;
        if (entity instanceof UserObject) {
            bundle = new Bundle();
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.setItemId(entity.getId());
            userObjectVO.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(userObjectVO));
        } else if(entity instanceof BinderObject){
            bundle = new Bundle();
            BinderObjectVO binderObjectVO_VO = new BinderObjectVO();
            binderObjectVO_VO.setItemId(entity.getId());
            binderObjectVO_VO.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(binderObjectVO_VO));
        }
        return bundle;
    }
}
