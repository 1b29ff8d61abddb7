/*
 * Hosts the global search screen: a list of shortcut tags (mentions, favorited items and,
 * optionally, to-dos) above tabbed search results, with the current user set as the searched
 * entity. Keyword searches go to a GlobalSearchPresenter created and initialized in onCreate. The
 * presenter is attached as this GlobalSearchView only after the superclass has built the view, and
 * calls back to update tag titles and tab counts. onDestroy cleans up and drops the presenter, so
 * later searches are ignored.
 */
package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.search.AbsSearchFragment;
import com.belrazo.binder.ui.search.SearchTagsAdapter;
import com.belrazo.binder.ui.todo.MyTodoActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.SearchTag;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchFragment extends AbsSearchFragment<UserObject> implements GlobalSearchView {
    /**
     * These ids are given to the SearchTag objects, and the tag click listener compares the
     * clicked row's item id against them.
     */
    public static final int ITEM_ID_MENTIONS = 0;
    public static final int ITEM_ID_STARRED_ITEMS = 1;
    public static final int ITEM_ID_PINNED_ITEMS = 2;
    public static final int ITEM_ID_MY_TODO = 3;

    public static final String TAG_CONTACTS = "Contacts";
    public static final String TAG_BINDERS = "Binders";

    private GlobalSearchPresenter presenter;

    private SearchTagsAdapter tagsAdapter;
    private SearchTag mentionsTag;
    private SearchTag starredItemsTag;

    public static GlobalSearchFragment createInstance() {
        return new GlobalSearchFragment();
    }

    /**
     * Builds the tag adapter with mentions and favorited items. A to-do tag is added only when
     * branding includes to-dos and its feature flag is enabled. Clicks dispatch on the row's item
     * id, and ids matching no case do nothing.
     */
    private void initSearchTags() {
        tagsAdapter = new SearchTagsAdapter(getContext());
        mentionsTag = new SearchTag(ITEM_ID_MENTIONS, R.drawable.mentioned_me);
        mentionsTag.setTitle(ApplicationDelegate.getString(R.string.Mentions));
        tagsAdapter.add(mentionsTag);
        starredItemsTag = new SearchTag(ITEM_ID_STARRED_ITEMS, R.drawable.favorites_items);
        starredItemsTag.setTitle(ApplicationDelegate.getString(R.string.Favorited_Items));
        tagsAdapter.add(starredItemsTag);

        if (Branding.getInstance().hasTodo() &&
                Flaggr.getInstance().isEnabled(R.bool.enable_todo_tag_in_search)) {
            SearchTag todoTag = new SearchTag(ITEM_ID_MY_TODO, R.drawable.search_todo_item);
            todoTag.setTitle(ApplicationDelegate.getString(R.string.My_To_Dos));
            tagsAdapter.add(todoTag);
        }
        mLvTags.setAdapter(tagsAdapter);
        mLvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((int)id) {
                    case ITEM_ID_MENTIONS:
                        clickOnMentions();
                        break;
                    case ITEM_ID_STARRED_ITEMS:
                        clickOnStarredItems();
                        break;
                    case ITEM_ID_MY_TODO:
                        openMyTodos();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * When the provider's user agent equals a fixed string, the keyboard is hidden and
     * MyTodoActivity is opened. Otherwise the superclass clickOnMyTodos handles it.
     */
    private void openMyTodos() {
        if ("Belrazo Android".equals(ApplicationDelegate.getInstance().
                getBizServerFactory().getProvider().getUserAgent())) {
            AndroidUtils.hideSoftKeyboard(getContext(), mSearchBox);
            UIDevice.showAdaptiveUI(getContext(), MyTodoActivity.class, null, null, true);
        } else {
            clickOnMyTodos();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current user is set as the search entity before the view is created.
        super.setEntity(MyProfileInteractorImpl.getInstance().getCurrentUser());
        // The presenter exists before any view, and is attached to this view only in
        // onViewCreated.
        presenter = new GlobalSearchPresenterImpl();
        presenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this flag the tags are never built, tagsAdapter stays null, and the mention and
        // starred count callbacks return early.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_global_search_tag)) {
            initSearchTags();
        }
        // Attached after super.onViewCreated so that the inherited views exist before the
        // presenter calls back.
        presenter.onViewCreate(this);
    }

    @Override
    public void onDestroy() {
        // Cleaning up here unregisters the presenter and drops it, so later onActionSearch calls
        // do nothing.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActionSearch(String keyword) {
        if (presenter != null) {
            presenter.search(keyword);
        }
    }

    @Override
    protected List<Fragment> getFragments() {
        // Binder results are the only page, and page 0 carries the Conversations title.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new BindersResultFragment());
        return fragments;
    }

    @Override
    protected int[] getPageTitles() {
        int[] titles = new int[] {
                R.string.Conversations,
                R.string.Contacts
        };
        return titles;
    }

    @Override
    public void showMentionsCount(int count) {
        if (tagsAdapter == null) {
            return;
        }
        // Resets the mentions title and redraws the tag list. It returns early when the tags were
        // never built.
        mentionsTag.setTitle(ApplicationDelegate.getString(R.string.Mentions));
        tagsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showStarredItemsCount(int count) {
        if (tagsAdapter == null) {
            return;
        }
        starredItemsTag.setTitle(ApplicationDelegate.getString(R.string.Favorited_Items));
        tagsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showContactsResultCount(int count) {
        // Example: a count of 3 titles tab 1 "Contacts (3)", and zero or less restores the plain
        // title. It returns when fewer than two tabs exist.
        if (mTabs == null || mTabs.getTabCount() <= 1) {
            return;
        }
        if (count > 0) {
            TabLayout.Tab tab = mTabs.getTabAt(1);
            tab.setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.Contacts), count));
        }
        else {
            TabLayout.Tab tab = mTabs.getTabAt(1);
            tab.setText(ApplicationDelegate.getString(R.string.Contacts));
        }
    }

    @Override
    public void showBindersResultCount(int count) {
        // Same as the contacts count, but for tab 0 and the Conversations title. It returns when
        // there are no tabs.
        if (mTabs == null || mTabs.getTabCount() <= 0) {
            return;
        }
        if (count > 0) {
            TabLayout.Tab tab = mTabs.getTabAt(0);
            tab.setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.Conversations), count));
        }
        else {
            TabLayout.Tab tab = mTabs.getTabAt(0);
            tab.setText(ApplicationDelegate.getString(R.string.Conversations));
        }
    }

    @Override
    public void jumpToFeed(BinderFeed feed) {
    }
}
