package com.belrazo.binder.ui.search.global;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.search.AbsSearchResultsFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.SearchResult;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BindersResultFragment extends AbsSearchResultsFragment implements BindersResultView, SearchResultsAdapter.OnItemViewsClickListener {
    private final static String TAG = BindersResultFragment.class.getSimpleName();

    private BindersResultPresenter presenter;
    private SearchResultsAdapter adapter;
    /**
     * Footer created once by initViewMoreButton and attached or detached by showSearchMore and
     * hideSearchMore.
     */
    private TextView viewMoreView;
    private ListView listView;
    /**
     * May be null; each use checks it, and also checks the specific listener it needs.
     */
    private GlobalSearchControllerImpl globalSearchController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BindersResultPresenterImpl();
        presenter.initialize(null);
        // Looked up by the key "GlobalSearchController" and cast to the implementation class, so a
        // registered object of another type would fail here.
        globalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SearchResultsAdapter(getActivity());
        adapter.setOnItemViewsClickListener(this);
        listView = getListView();
        listView.setAdapter(adapter);
        initViewMoreButton();

        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SearchResult result = adapter.getItem(position);
        switch (result.itemType) {
            case ItemBinder:
                // A binder row that is not expanded is expanded (and loaded if needed) on tap; an
                // expanded one opens its chat.
                if (result.isExpanded()) {
                    UserBinder binder = (UserBinder) result.itemObject;
                    openChat(binder);
                } else {
                    onExpandViewClicked(v, position);
                }
                break;
            case ItemBinderFeed:
                BinderFeed feed = (BinderFeed) result.itemObject;
                EventListener listener = null;
                if (globalSearchController != null && globalSearchController.getMessageHistoryBeyondPermissionEventListener() != null) {
                    listener = globalSearchController.getMessageHistoryBeyondPermissionEventListener();
                }
                // When the feed limitation check returns true the feed is not opened; the
                // controller's beyond-permission listener is passed along when one is set,
                // otherwise null.
                if (UserCapUtil.checkCObjectFeedLimitation(feed, listener)) {
                    return;
                }
                openFeed(feed);
                break;
            case ItemBinderPage:
                openBinderPage((UserBinder) result.parent.itemObject, (BinderPage) result.itemObject);
                break;
            case ItemBinderFile:
                openBinderFile((UserBinder) result.parent.itemObject, (BinderFile) result.itemObject);
                break;
            case ItemBinderTodo:
                openBinderTodo((UserBinder) result.parent.itemObject, (BinderTodo) result.itemObject);
                break;
            case ItemBinderUser:
                BinderMember member = (BinderMember) result.itemObject;
                if (presenter != null) {
                    presenter.startConversation(member.getEmail(), member.getId());
                }
                break;
            default:
                break;
        }
    }

    /**
     * With syncToServer the new binders are merged into the rows already shown; otherwise the
     * section is rebuilt from scratch. Either way an event carrying the binders root's child count
     * is posted afterwards.
     */
    @Override
    public void onSearchRequestSuccess(List<UserBinder> binders, String keyword, boolean syncToServer) {
        // Calls binders.size(), so binders must not be null.
        Log.d(TAG, "onSearchRequestSuccess(), binders={}, keyword={}, isSyncToServer={}", binders.size(), keyword, syncToServer);
        if (syncToServer) {
            List<SearchResult> items = adapter.getBindersSection();

            int id = adapter.getNextId();
            int rootId = adapter.getBinderRootId();
            int level = adapter.getBindersRoot().getLevel() + 1;

            for (UserBinder binder : binders) {
                // Binders whose status is not 0 are left out, the same filter
                // populateBindersSection uses.
                if (binder.getStatus() != 0) continue;
                SearchResult sr = findSearchResult(binder);
                // Unknown binders get a new row with the next id; binders already shown keep their
                // row but are collapsed.
                if (sr == null) {
                    sr = new SearchResult(id, BinderUtil.getDisplayTitle(binder), true, false, rootId, level, false);
                    sr.itemObject = binder;
                    sr.itemType = SearchResult.E_SearchItemType.ItemBinder;
                    sr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    items.add(sr);
                    id++;
                } else {
                    sr.setExpanded(false);
                }
                // Every listed binder is set back to ready-to-load, so the next expand searches
                // inside it again.
                sr.itemStatus = SearchResult.E_SearchItemStatus.ItemReadyToLoad;
            }

            adapter.getBindersRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            // The count comes from the adapter rather than from the loop, so it includes rows kept
            // from the earlier result.
            adapter.getBindersRoot().setChildCount(adapter.getChildCount(adapter.getBinderRootId()));
            adapter.expandRoot();
            adapter.notifyDataSetChanged();
        } else {
            adapter.clearAll();
            populateBindersSection(binders);
            adapter.resetRootItems();
        }
        ActionEvent action = new ActionEvent(154);
        action.setTag(adapter.getBindersRoot().getChildCount());
        BusProvider.getInstance().post(action);
    }

    @Override
    public void onSearchRequestFailed(int errCode, String errorMsg, String keyword) {
    }

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages,
                                             List<BinderFile> files, List<BinderTodo> todos, UserBinder binder, String searchString) {
        Log.d(TAG, "onBoardSearchRequestSuccess(), feeds={}, pages={}, todos={}, keyword={}", feeds.size(), pages.size(), todos.size(), searchString);
        // The response is dropped when the binder no longer has a row, e.g. after a new search
        // cleared the section, or when the fragment is not attached.
        SearchResult sr = findSearchResult(binder);
        if (sr == null) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }
        sr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
        int level = sr.getLevel() + 1;
        int parent = sr.getId();

        List<SearchResult> items = new ArrayList<>();
        int id = adapter.getNextId();

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_feed)) {
            /*Show Feeds for the board*/
            for (BinderFeed feed : feeds) {
                // Feed rows are titled "first name: comment text"; a feed without an actor or
                // comment would throw here.
                String title = feed.getActor().getFirstName() + ": " + feed.getBinderComment().getText();
                SearchResult csr = new SearchResult(id, title, true, false, parent, level, false);
                csr.itemObject = feed;
                csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                csr.itemType = SearchResult.E_SearchItemType.ItemBinderFeed;
                csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                csr.setExpanded(true);
                csr.searchString = searchString;
                csr.parent = sr;
                items.add(csr);
                id++;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_page)) {
            /*Show Pages for the board*/
            for (final BinderPage page : pages) {
                final BinderPage finalPage = page;
                SearchResult csr = new SearchResult(id, page.getName(), true, false, parent, level, false);
                csr.parent = sr;
                csr.itemObject = page;
                csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                csr.itemType = SearchResult.E_SearchItemType.ItemBinderPage;
                csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                csr.searchString = searchString;

                // Turns the "Page" string resource into a bare label by dropping its " %1$d"
                // placeholder and trimming, e.g. "Page %1$d" becomes "Page".
                String title = getString(R.string.Page).replace(" %1$d", "");
                title = title.trim();
                // Title is "label: page name", else "label: original document name", else just the
                // label.
                if (!TextUtils.isEmpty(finalPage.getName())) {
                    csr.setTitle(String.format("%1$s: %2$s", title, page.getName()));
                } else if (!TextUtils.isEmpty(page.getOriginalDocumentName())) {//file
                    csr.setTitle(String.format("%1$s: %2$s", title, page.getOriginalDocumentName()));
                } else { //image
                    csr.setTitle(title);
                }

                items.add(csr);
                id++;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_file)) {
            /*Show files for the board*/
            for (BinderFile file : files) {
                final BinderFile finalFile = file;
                SearchResult csr = new SearchResult(id, file.getName(), true, false, parent, level, false);
                csr.parent = sr;
                csr.itemObject = file;
                csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                csr.itemType = SearchResult.E_SearchItemType.ItemBinderFile;
                csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                csr.searchString = searchString;

                if (!TextUtils.isEmpty(finalFile.getName()))
                    csr.setTitle(file.getName());

                items.add(csr);
                id++;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_todo)) {
            /*Show todo for the board*/
            for (BinderTodo todo : todos) {
                SearchResult csr = new SearchResult(id, todo.getName(), true, false, parent, level, false);
                csr.parent = sr;
                csr.itemObject = todo;
                csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                csr.itemType = SearchResult.E_SearchItemType.ItemBinderTodo;
                csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                csr.searchString = searchString;
                items.add(csr);
                id++;
            }
        }
        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_member)) {
            /*Show member for the board*/
            List<BinderMember> members = (List<BinderMember>) (List) binder.getInnerBinder().getMembers();
            for (BinderMember member : members) {
                // A member is matched by name first and by email only if the name does not match,
                // so a member matching both gets one row; member rows carry no search string.
                if (isMatched(member.getName(), searchString)) {
                    SearchResult csr = new SearchResult(id, member.getName(), true, false, parent, level, false);
                    csr.parent = sr;
                    csr.itemObject = member;
                    csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    csr.itemType = SearchResult.E_SearchItemType.ItemBinderUser;
                    csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    items.add(csr);
                    id++;
                } else if (!TextUtils.isEmpty(member.getEmail()) && isMatched(member.getEmail(), searchString)) {
                    SearchResult csr = new SearchResult(id, member.getName(), true, false, parent, level, false);
                    csr.parent = sr;
                    csr.itemObject = member;
                    csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    csr.itemType = SearchResult.E_SearchItemType.ItemBinderUser;
                    csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    items.add(csr);
                    id++;
                }
            }
        }
        // The binder's child count is the number of rows just built; the rows are appended to the
        // end of the section list and the adapter is then asked to expand the section.
        sr.setChildCount(items.size());
        adapter.getBindersSection().addAll(items);
        adapter.checkToExpandBindersSection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts the binder row back to ready-to-load so a later expand retries the search.
     */
    @Override
    public void onBinderSearchRequestFailed(int errCode, String errorMsg, UserBinder mBinder, String mKeyword) {
        Log.w(TAG, "onBinderSearchRequestFailed(), code={}, message={}, keyword={}", errCode, errorMsg, mKeyword);
        SearchResult sr = findSearchResult(mBinder);
        if (sr != null) {
            sr.itemStatus = SearchResult.E_SearchItemStatus.ItemReadyToLoad;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void startConversation(String email, String userId) {
        // The create-chat listener receives a two-element array, email first and user id second.
        String[] data = new String[]{email, userId};
        if (globalSearchController != null && globalSearchController.getOnCreateChatListener() != null) {
            globalSearchController.getOnCreateChatListener().onEvent(data);
        }
    }

    @Override
    public void showSearchMore() {
        // Removing before adding keeps the footer from being attached twice when this is called
        // repeatedly.
        listView.removeFooterView(viewMoreView);
        listView.addFooterView(viewMoreView);
    }

    @Override
    public void hideSearchMore() {
        listView.removeFooterView(viewMoreView);
    }

    /**
     * Clears the adapter's section list in place and refills it with one row per binder whose
     * status is 0; these rows are marked expanded, so a tap on one opens its chat directly.
     */
    private void populateBindersSection(List<UserBinder> binders) {
        List<SearchResult> items = adapter.getBindersSection();
        items.clear();

        int id = adapter.getNextId();
        int parent = adapter.getBinderRootId();
        int level = adapter.getBindersRoot().getLevel() + 1;

        for (UserBinder binder : binders) {
            if (binder.getStatus() != 0) continue;
            SearchResult sr = new SearchResult(id, BinderUtil.getDisplayTitle(binder), true, false, parent, level, false);
            sr.itemObject = binder;
            sr.itemType = SearchResult.E_SearchItemType.ItemBinder;
            sr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
            sr.setExpanded(true);
            items.add(sr);
            id++;
        }

        // The root's child count is updated only when the adapter has a binders root.
        if (adapter.getBindersRoot() != null) {
            adapter.getBindersRoot().setChildCount(items.size());
        }
    }

    private void openChat(UserBinder binder) {
        if (globalSearchController != null && globalSearchController.getOpenChatActionListener() != null) {
            globalSearchController.getOpenChatActionListener().onAction(null, new ChatImpl(binder));
        }
    }

    /**
     * The chat is built from the binder found by the feed's binder id; the event carrying the feed
     * is posted whether or not the controller had a listener.
     */
    private void openFeed(BinderFeed feed) {
        if (globalSearchController != null && globalSearchController.getOpenFeedActionListener() != null) {
            UserBinder binder = UserBinderUtils.getUserBinder(feed.getBinderId());
            globalSearchController.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(binder), feed.getId()));
        }

        ActionEvent action = new ActionEvent(156);
        action.setTag(feed);
        BusProvider.getInstance().post(action);
    }

    /**
     * Pages and files need their parent binder; without one this logs and returns, otherwise it
     * navigates with a BinderObject carrying only the binder id and closes the search activity.
     */
    private void openBinderPage(UserBinder binder, BinderPage page) {
        if (binder == null) {
            Log.w(TAG, "openBinderToPage(), binder is null");
            return;
        }

        BinderObject binderObj = new BinderObject();
        binderObj.setObjectId(binder.getBinderId());
        Navigator.navigateToPageView(getActivity(), binderObj, page);
        finishSearchActivity();
    }

    private void openBinderFile(UserBinder binder, BinderFile file) {
        if (binder == null) {
            Log.w(TAG, "openFileToPage(), binder is null");
            return;
        }
        BinderObject binderObj = new BinderObject();
        binderObj.setObjectId(binder.getBinderId());
        Navigator.navigateToPageView(getActivity(), binderObj, file);
        finishSearchActivity();
    }

    /**
     * Hides the soft keyboard before finishing the hosting activity.
     */
    private void finishSearchActivity() {
        FragmentActivity activity = getActivity();
        UIDevice.hideSoftKeyboard(activity);
        activity.finish();
    }

    private void openBinderTodo(UserBinder binder, BinderTodo todo) {

        if (globalSearchController != null && globalSearchController.getOpenTodoActionListener() != null) {
            globalSearchController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        }
    }

    /**
     * Footer is a centered white text with 16 dp padding on each side, converted to pixels; a tap
     * asks the presenter for more results.
     */
    private void initViewMoreButton() {
        viewMoreView = new TextView(getContext());
        viewMoreView.setGravity(Gravity.CENTER);
        viewMoreView.setText(R.string.View_more);
        viewMoreView.setTextColor(Color.WHITE);
        int padding = UIDevice.dip2px(getActivity(), 16);
        viewMoreView.setPadding(padding, padding, padding, padding);
        viewMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.searchMore();
                }
            }
        });
    }

    /**
     * Linear scan of the binders section comparing UserBinder rows by equals; returns the first
     * match or null, and binder must not be null.
     */
    protected SearchResult findSearchResult(UserBinder binder) {
        for (SearchResult i : adapter.getBindersSection()) {
            if (i.itemObject instanceof UserBinder) {
                if (binder.equals(i.itemObject)) {
                    return i;
                }
            }
        }
        return null;
    }

    @Override
    public void onExpandViewClicked(View v, int position) {
        SearchResult item = adapter.getItem(position);
        // A row with no children yet starts a search inside its binder if it is ready to load,
        // marking it loading first; a click on a row already loading is ignored.
        if (item.isHasChild() == false) {
            if (item.isReadyToLoad()) {
                item.itemStatus = SearchResult.E_SearchItemStatus.ItemLoading;
                if (presenter != null) {
                    presenter.searchInBinder((UserBinder) item.itemObject);
                }
            } else if (item.isLoading()) {
                return;
            }
        }

        // Collapsing removes the rows that follow and are deeper than this one; e.g. a level 1 row
        // followed by rows at levels 2, 2, 3, 1 loses three rows, stopping at the next level 1.
        if (item.isExpanded()) {
            item.setExpanded(false);

            SearchResult current = adapter.getItem(position);
            List<SearchResult> items = new ArrayList<>();
            int pos = position + 1;
            while (pos < adapter.getCount()) {
                if (current.getLevel() >= adapter.getItem(pos).getLevel())
                    break;
                items.add(adapter.getItem(pos));
                pos++;
            }
            adapter.removeAll(items);
            adapter.notifyDataSetChanged();
        } else {
            // Expanding leaves it to the adapter to put this row's children back into the list.
            item = adapter.getItem(position);
            item.setExpanded(true);
            adapter.checkToExpandBinderSectionItem(item);
            adapter.notifyDataSetChanged();
        }
    }
}
