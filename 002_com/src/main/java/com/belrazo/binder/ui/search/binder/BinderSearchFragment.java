package com.belrazo.binder.ui.search.binder;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.search.AbsSearchFragment;
import com.belrazo.binder.ui.search.SearchTagsAdapter;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.SearchTag;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class BinderSearchFragment extends AbsSearchFragment<BinderObject> implements BinderSearchView {

    public static final String TAG_MESSAGES = "Messages";
    public static final String TAG_PAGES = "Pages";
    public static final String TAG_TODO = "Todo";
    /**
     * The tag click listener compares the clicked item's id against these values, so a tag is
     * acted on only when the adapter reports one of these ids for it.
     */
    public static final int ITEM_ID_MENTIONS = 0;
    public static final int ITEM_ID_STARRED_ITEMS = 1;
    public static final int ITEM_ID_PINNED_ITEMS = 2;
    private BinderSearchPresenter presenter;
    private SearchTagsAdapter tagsAdapter;
    /**
     * Created only by initSearchTags, which runs only when the enable_search_tag flag is on;
     * showMentionsCount checks the same flag before it touches this field.
     */
    private SearchTag mentionsTag;
    /**
     * Matches the third entry of getFragments and getPageTitles; showTodoTab removes the page at
     * this index.
     */
    private int todoTabIndex = 2;

    /**
     * The list holds one Mentions entry; a click on the pinned-items id, or on any unknown id,
     * does nothing.
     */
    private void initSearchTags() {
        tagsAdapter = new SearchTagsAdapter(getContext());
        // add item "Mentions" with mentions number
        mentionsTag = new SearchTag(ITEM_ID_MENTIONS, R.drawable.mentioned_me);
        mentionsTag.setTitle(ApplicationDelegate.getString(R.string.Mentions));
        tagsAdapter.add(mentionsTag);

        mLvTags.setAdapter(tagsAdapter);
        mLvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The adapter id is a long, so it is narrowed to int to match the int case labels.
                switch ((int) id) {
                    case ITEM_ID_MENTIONS:
                        clickOnMentions();
                        break;
                    case ITEM_ID_STARRED_ITEMS:
                        clickOnStarredItems();
                        break;
                    case ITEM_ID_PINNED_ITEMS:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before the arguments are read, so initialize below can be
        // called on it.
        presenter = new BinderSearchPresenterImpl();

        Bundle bundle;
        // With no arguments, or when the unwrapped entity is not a BinderObjectVO, neither the
        // base entity nor the presenter's binder is set.
        if ((bundle = getArguments()) != null) {
            Parcelable wrappedValue = bundle.getParcelable("entity");
            // Parcels.unwrap restores the object that was wrapped with Parceler when the arguments
            // were built.
            Object entity = Parcels.unwrap(wrappedValue);
            if (entity instanceof BinderObjectVO) {
                BinderObject binderObject = ((BinderObjectVO) entity).toBinderObject();
                super.setEntity(binderObject);
                presenter.initialize(binderObject);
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

        // With the flag off, this method never sets an adapter on mLvTags.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_tag))
            initSearchTags();
        // Runs after super.onViewCreated and initSearchTags, so the tabs and the mentions tag
        // exist before the presenter starts its loads and reports counts.
        presenter.onViewCreate(this);
    }

    @Override
    protected void onActionSearch(String actionSearch) {
        // Searches typed before onCreate has built the presenter are dropped.
        if (presenter != null)
            presenter.search(actionSearch);
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        ListFragment fragment = new MessagesResultFragment();
        fragment.setArguments(createBundleWithEntity());
        fragments.add(fragment);
        fragment = new PagesResultFragment();
        fragment.setArguments(createBundleWithEntity());
        fragments.add(fragment);
        fragment = new TodoResultFragment();
        fragment.setArguments(createBundleWithEntity());
        fragments.add(fragment);
        return fragments;
    }

    @Override
    protected int[] getPageTitles() {
        // The second tab is labeled Files because PagesResultFragment lists both pages and files.
        return new int[]{R.string.Messages, R.string.Files, R.string.To_Do_};
    }

    // MVP

    @Override
    public void showMentionsCount(int count) {
        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_tag)) {
            if (count > 0) {
                // For example, a count of 3 gives the Mentions string followed directly by "(3)",
                // with no space, unlike the tab labels.
                mentionsTag.setTitle(String.format("%s(%d)", getString(R.string.Mentions), count));
            } else {
                mentionsTag.setTitle((ApplicationDelegate.getString(R.string.Mentions)));
            }
            // Makes the tag list redraw so that the new title appears.
            tagsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showMessagesResultCount(int count) {
        // mTabs can be null when no view exists, and the tab-count check keeps getTabAt from being
        // called for a tab that is not there.
        if (mTabs == null) return;
        if (mTabs.getTabCount() > 0) {
            if (count > 0) {
                TabLayout.Tab tab = mTabs.getTabAt(0);
                // For example, a count of 5 gives the Messages label plus " (5)"; a count of zero
                // or less restores the bare label.
                tab.setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.Messages), count));
            } else {
                TabLayout.Tab tab = mTabs.getTabAt(0);
                tab.setText(ApplicationDelegate.getString(R.string.Messages));
            }
        }
    }

    @Override
    public void showPagesResultCount(int count) {
        if (mTabs == null) return;
        // Index 1 is the Files tab, which receives the combined count of pages and files.
        if (mTabs.getTabCount() > 1) {
            if (count > 0) {
                TabLayout.Tab tab = mTabs.getTabAt(1);
                tab.setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.Files), count));
            } else {
                TabLayout.Tab tab = mTabs.getTabAt(1);
                tab.setText(ApplicationDelegate.getString(R.string.Files));
            }
        }
    }

    @Override
    public void showTodoResultCount(int count) {
        if (mTabs == null) return;
        if (mTabs.getTabCount() > 2) {
            if (count > 0) {
                TabLayout.Tab tab = mTabs.getTabAt(2);
                tab.setText(String.format("%s (%d)", ApplicationDelegate.getString(R.string.To_Do_), count));
            } else {
                TabLayout.Tab tab = mTabs.getTabAt(2);
                tab.setText(ApplicationDelegate.getString(R.string.To_Do_));
            }
        }
    }

    @Override
    public void showTodoTab(boolean visible) {
        // Only hiding acts; a true value leaves the tabs as they are and re-adds nothing.
        if (!visible) {
            super.removeFragment(todoTabIndex);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching first lets the presenter's pending callbacks see a null view instead of a view
        // that is being torn down.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the mentions subscription that was set up in initialize.
        if (presenter != null)
            presenter.cleanup();
        super.onDestroy();
    }

}
