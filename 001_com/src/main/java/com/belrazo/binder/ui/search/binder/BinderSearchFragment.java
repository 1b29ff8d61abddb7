package com.belrazo.binder.ui.search.binder;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.search.AbsSearchFragment;
import com.belrazo.binder.ui.search.SearchTagsAdapter;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.SearchTag;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Fragment for binder search.
 */
public class BinderSearchFragment extends AbsSearchFragment<BinderObject> implements BinderSearchView {

    /**
     * The tag click listener compares the clicked row's id, cast to int, with these values.
     */
    public static final int ITEM_ID_MENTIONS = 0;
    public static final int ITEM_ID_STARRED_ITEMS = 1;
    public static final int ITEM_ID_PINNED_ITEMS = 2;

    public static final String TAG_MESSAGES = "Messages";
    public static final String TAG_PAGES = "Pages";
    public static final String TAG_TODO = "Todo";

    private BinderSearchPresenter presenter;

    private SearchTag mentionsTag;
    private SearchTag starredItemsTag;
    private SearchTagsAdapter tagsAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created whether or not a binder arrives. Without one, initialize never runs, and the
        // mention and favorite subscriptions in onViewCreate are skipped because their interactors
        // stay null.
        presenter = new BinderSearchPresenterImpl();

        // Parse the binder from arguments
        Bundle args = getArguments();
        if (args != null) {
            // Reverses the Parcels.wrap done in BinderSearchActivity.getStartIntent. The
            // instanceof check drops any other value, including null.
            Object entity = Parcels.unwrap(args.getParcelable("entity"));
            if (entity instanceof BinderObjectVO) {
                BinderObject binder = ((BinderObjectVO) entity).toBinderObject();
                super.setEntity(binder);
                presenter.initialize(binder);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tags and adapter must exist before presenter.onViewCreate, because the presenter's
        // subscription callbacks call showMentionsCount and showStarredItemsCount. Those methods
        // dereference mentionsTag, starredItemsTag and tagsAdapter.
        setupTags();
        presenter.onViewCreate(this);
    }

    @Override
    protected void onActionSearch(String actionSearch) {
        if (presenter != null)
            presenter.search(actionSearch);
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        MessagesResultFragment messagesFragment = new MessagesResultFragment();
        messagesFragment.setArguments(createBundleWithEntity());
        fragments.add(messagesFragment);

        PagesResultFragment pagesFragment = new PagesResultFragment();
        pagesFragment.setArguments(createBundleWithEntity());
        fragments.add(pagesFragment);

        TodoResultFragment todosFragment = new TodoResultFragment();
        todosFragment.setArguments(createBundleWithEntity());
        fragments.add(todosFragment);

        return fragments;
    }

    @Override
    protected int[] getPageTitles() {
        return new int[]{R.string.Messages, R.string.Pages, R.string.To_Do_};
    }

    @Override
    public void showMentionsCount(int count) {
        // A positive count is appended with no space, so 5 gives the Mentions label followed by
        // "(5)". Zero and below, which the presenter's subtraction on deletions can produce, fall
        // back to the plain label.
        if (count > 0) {
            mentionsTag.setTitle(String.format("%s(%d)", getString(R.string.Mentions), count));
        } else {
            mentionsTag.setTitle(ApplicationDelegate.getString(R.string.Mentions));
        }
        tagsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showStarredItemsCount(int count) {
        if (count > 0) {
            // Here the count goes in as a format argument of the Favorited_Itemsx resource rather
            // than through String.format.
            starredItemsTag.setTitle(ApplicationDelegate.getString(R.string.Favorited_Itemsx, count));
        } else {
            starredItemsTag.setTitle(ApplicationDelegate.getString(R.string.Favorited_Items));
        }
        tagsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showMessagesResultCount(int count) {
        // The tab count must exceed the index used, so a count that arrives before the tabs exist
        // is dropped. A count of 12 gives "Messages (12)".
        if (mTabs != null && mTabs.getTabCount() > 0) {
            if (count > 0) {
                mTabs.getTabAt(0).setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.Messages), count));
            } else {
                mTabs.getTabAt(0).setText(ApplicationDelegate.getString(R.string.Messages));
            }
        }
    }

    @Override
    public void showPagesResultCount(int count) {
        // The presenter sends the sum of pages and files here when both lists are present.
        if (mTabs != null && mTabs.getTabCount() > 1) {
            if (count > 0) {
                mTabs.getTabAt(1).setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.Pages), count));
            } else {
                mTabs.getTabAt(1).setText(ApplicationDelegate.getString(R.string.Pages));
            }
        }
    }

    @Override
    public void showTodoResultCount(int count) {
        // This writes the third tab, so it needs more than two tabs to exist.
        if (mTabs != null && mTabs.getTabCount() > 2) {
            if (count > 0) {
                mTabs.getTabAt(2).setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.To_Do_), count));
            } else {
                mTabs.getTabAt(2).setText(ApplicationDelegate.getString(R.string.To_Do_));
            }
        }
    }

    private void setupTags() {
        // This runs on every onViewCreated, so each recreated view gets a new adapter and new tag
        // objects, and the show...Count methods then update those.
        tagsAdapter = new SearchTagsAdapter(getContext());

        mentionsTag = new SearchTag(ITEM_ID_MENTIONS, R.drawable.mentioned_me);
        mentionsTag.setTitle(ApplicationDelegate.getString(R.string.Mentions));
        tagsAdapter.add(mentionsTag);

        starredItemsTag = new SearchTag(ITEM_ID_STARRED_ITEMS, R.drawable.favorites_items);
        starredItemsTag.setTitle(ApplicationDelegate.getString(R.string.Favorited_Items));
        tagsAdapter.add(starredItemsTag);

        mLvTags.setAdapter(tagsAdapter);
        mLvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row ids that match neither tag are ignored.
                switch ((int) id) {
                    case ITEM_ID_MENTIONS:
                        clickOnMentions();
                        break;
                    case ITEM_ID_STARRED_ITEMS:
                        clickOnStarredItems();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The presenter's view is cleared before super tears down the views, so late callbacks
        // find no view and skip UI work. The interactors stay subscribed until onDestroy calls
        // cleanup.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }
}
