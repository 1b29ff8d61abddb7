/*
 * Provides the shared search screen. It has a keyword box with a cancel button, a ViewSwitcher and
 * a tabbed ViewPager of result pages. The switcher shows child 0 while the box is empty and child
 * 1 once a search is submitted. Subclasses supply the pages, their tab titles and the search
 * action, and onViewCreated pulls pages and titles once and wires the tabs to the pager. An entity
 * given to setEntity is packed into a Bundle under "entity" and handed to the mentions, favorites
 * or to-do screens. Those screens are pushed onto a child back stack in the stack container.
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

import com.belrazo.binder.R;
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

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * T is the entity type a subclass passes to setEntity; only UserObject and BinderObject values are
 * turned into arguments for the shortcut screens.
 */
public abstract class AbsSearchFragment<T extends EntityBase> extends MXFragment implements ClearableEditText.OnEventListener {
    private ViewSwitcher mResultSwitcher;
    protected TabLayout mTabs;
    protected ViewPager mPager;
    private FragmentListPagerAdapter mPagerAdapter;

    protected ClearableEditText mSearchBox;
    protected ListView mLvTags;
    private Button mCancelButton;
    private T mEntity;

    private class FragmentListPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;
        private int[] mTitleResIds;

        public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments, int[] titleResIds) {
            super(fm);

            mFragments = fragments;
            // A null list from getFragments yields an empty pager with zero pages instead of
            // failing in getCount.
            if (mFragments == null) {
                mFragments = new ArrayList<>();
            }

            mTitleResIds = titleResIds;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Without a title array the base adapter's title is used; with one, entry i titles
            // page i, so the array must be at least as long as the fragment list, e.g. three pages
            // need three resource ids.
            if (null == mTitleResIds) {
                return super.getPageTitle(position);
            }

            return ApplicationDelegate.getString(mTitleResIds[position]);
        }
    }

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

        mCancelButton = (Button) view.findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first, then closes the whole host activity rather than just
                // this fragment.
                UIDevice.hideSoftKeyboard(getActivity());
                getActivity().finish();
            }
        });

        mSearchBox = (ClearableEditText) view.findViewById(R.id.msb_keyword);
        mSearchBox.setOnEventListener(this);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = mSearchBox.getText().toString();
                    // A blank submission returns false, leaving the event to default IME handling
                    // and the displayed view unchanged.
                    if (TextUtils.isEmpty(text)) {
                        return false;
                    }
                    // Child 1 is the results side and is shown before the subclass search runs,
                    // e.g. submitting "plan" switches views, hides the keyboard, then calls
                    // onActionSearch("plan").
                    mResultSwitcher.setDisplayedChild(1);
                    UIDevice.hideSoftKeyboard(getContext(), mSearchBox);
                    onActionSearch(text);
                    return true;
                }

                return false;
            }
        });

        mPager = (ViewPager) view.findViewById(R.id.vp_pager);
        // Keeps up to two pages on each side of the current one alive, so with three or fewer
        // pages none are destroyed while swiping.
        mPager.setOffscreenPageLimit(2);
        // The child fragment manager ties the pages to this fragment; getFragments and
        // getPageTitles are called here once per view creation.
        mPagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), getFragments(), getPageTitles());
        mPager.setAdapter(mPagerAdapter);
        mTabs.setupWithViewPager(mPager);

        mResultSwitcher = (ViewSwitcher) view.findViewById(R.id.search_result_container);
    }

    @Override
    public void onTextCleared() {

    }

    @Override
    public void onTextChanged(String newText) {
        // Clearing the box returns to child 0; non-empty edits leave the current view showing
        // until the next search action.
        if (TextUtils.isEmpty(newText)) {
            mResultSwitcher.setDisplayedChild(0);
        }
    }

    protected abstract void onActionSearch(String searchText);

    protected abstract List<Fragment> getFragments();

    protected abstract int[] getPageTitles();

    /**
     * Must be called before any clickOn method for the pushed screen to receive the entity in its
     * arguments.
     */
    protected void setEntity(T entity) {
        mEntity = entity;
    }

    protected void clickOnMentions() {
        AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
        Bundle args = createBundleWithEntity();
        // Created by the Embed class name with the entity bundle, then used through the
        // MentionsFragment type, so that class must be assignable to it.
        MentionsFragment f = (MentionsFragment) Fragment.instantiate(getContext(), EmbedMentionsFragment.class.getName(), args);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.stack_container, f, null);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The back stack entry lets Back remove the pushed screen; commitAllowingStateLoss commits
        // even after state was saved, accepting that the change may not be restored.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    protected void clickOnStarredItems() {
        AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
        Bundle args = createBundleWithEntity();
        FavoritesFragment target = (FavoritesFragment) Fragment.instantiate(getContext(), EmbedFavoritesFragment.class.getName(), args);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Same push flow as clickOnMentions, with the favorites screen.
        ft.add(R.id.stack_container, target, null);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    protected void clickOnMyTodos() {
        AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
        Bundle args = createBundleWithEntity();
        MyTodoFragment target = (MyTodoFragment) Fragment.instantiate(getContext(), EmbedMyTodoFragment.class.getName(), args);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Same push flow as clickOnMentions, with the to-do screen.
        ft.add(R.id.stack_container, target, null);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Nullable
    protected Bundle createBundleWithEntity() {
        Bundle args = null;
        if (mEntity instanceof UserObject) {
            args = new Bundle();
            UserObjectVO value = new UserObjectVO();
            value.setItemId(mEntity.getId());
            value.setObjectId(mEntity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        } else if (mEntity instanceof BinderObject) {
            args = new Bundle();
            BinderObjectVO value = new BinderObjectVO();
            value.setItemId(mEntity.getId());
            value.setObjectId(mEntity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        }
        return args;
    }
}
