package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.search.AbsSearchResultsFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.SearchResult;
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
    /**
     * Holds every row, and is created in onViewCreated, so each callback that touches it expects
     * the view to exist.
     */
    private SearchResultsAdapter adapter;
    /**
     * Created and initialized in onCreate and cleaned up in onDestroy, but it only gets this
     * fragment as its view in onViewCreated.
     */
    private BindersResultPresenter presenter;
    /**
     * May be null, and each open method that uses it checks for that, falling back to in-app
     * navigation or the event bus.
     */
    private GlobalSearchControllerImpl globalSearchController;

    /**
     * Lifecycle-related methods start
     **/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.presenter = new BindersResultPresenterImpl();
        // initialize registers the presenter on the event bus, so a search event can reach it
        // before onViewCreated; until then it has no view and reports nothing.
        this.presenter.initialize(null);
        globalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
    }

    @Override
    public void onDestroy() {
        if (this.presenter != null) {
            // cleanup unregisters the presenter from the bus and releases its interactors.
            this.presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // A new adapter is built each time the view is created, so rows from an earlier view are
        // not kept.
        adapter = new SearchResultsAdapter(getActivity());
        adapter.setOnItemViewsClickListener(this);

        getListView().setAdapter(adapter);

        if (this.presenter != null) {
            // Only from here on can the presenter call back into this fragment.
            this.presenter.onViewCreate(this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's visible rows, which expand and collapse change, so
        // the row is read fresh on each click.
        SearchResult item = (SearchResult) adapter.getItem(position);
        switch (item.itemType) {
            case ItemBinder:
                // An expanded binder row opens on click; otherwise the click acts like the expand
                // control, which may start a search inside the binder.
                if (item.isExpanded()) {
                    openBinder((UserBinder) item.itemObject);
                } else {
                    onExpandViewClicked(v, position);
                }
                break;
            case ItemBinderFeed:
                BinderFeed binderFeed = (BinderFeed) item.itemObject;
                EventListener<Long> eventListener = null;
                // The controller's listener, when present, is handed to the limitation check; a
                // true result stops the feed from opening.
                if (globalSearchController != null && globalSearchController.getMessageHistoryBeyondPermissionEventListener() != null) {
                    eventListener = globalSearchController.getMessageHistoryBeyondPermissionEventListener();
                }
                if (UserCapUtil.checkCObjectFeedLimitation(binderFeed, eventListener)) {
                    return;
                }
                openFeed(binderFeed);
                break;
            case ItemBinderPage:
                openPage((UserBinder) item.parent.itemObject, (BinderPage) item.itemObject);
                break;
            case ItemBinderFile:
                openFile((UserBinder) item.parent.itemObject, (BinderFile) item.itemObject);
                break;
            case ItemBinderTodo:
                openTodo((UserBinder) item.parent.itemObject, (BinderTodo) item.itemObject);
                break;
            case ItemBinderUser:
                BinderMember user = (BinderMember) item.itemObject;
                if (presenter != null) {
                    // Both email and id go to the presenter, which invites by email when there is
                    // one and by user id otherwise.
                    presenter.startConversation(user.getEmail(), user.getId());
                }
                break;
        }
    }

    /**
     * Lifecycle-related methods stop
     **/


    /**
     * BindersResultView callbacks start  --
     **/

    @Override
    public void onSearchRequestSuccess(List<UserBinder> binders, String keyword, boolean isSyncToServer) {
        // Server results merge into the section. A binder already shown keeps its row and is
        // collapsed, and a new binder gets an id counting up from adapter.getNextId(). Example:
        // local A and B, server B and C, no child rows: B is reused, C is appended, and the root
        // child count becomes 3.
        if (isSyncToServer) {
            List<SearchResult> bindersSection = adapter.getBindersSection();
            int id = adapter.getNextId();
            int parentId = adapter.getBinderRootId();
            int nextLevel = adapter.getBindersRoot().getLevel() + 1;
            SearchResult item = null;
            for (UserBinder binder : binders) {
                item = findSearchResult(binder);
                if (item == null) {
                    item = new SearchResult(id, BinderUtil.getDisplayTitle(binder), true, false, parentId, nextLevel, false);
                    item.itemObject = binder;
                    item.itemType = SearchResult.E_SearchItemType.ItemBinder;
                    item.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    bindersSection.add(item);
                    ++id;
                } else {
                    item.setExpanded(false);
                }
                // Every binder the server returns, new or reused, is marked ready to load again.
                item.itemStatus = SearchResult.E_SearchItemStatus.ItemReadyToLoad;
            }

            adapter.getBindersRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            // The count is the size of the whole section, so child rows already added under
            // binders are counted too.
            adapter.getBindersRoot().setChildCount(bindersSection.size());

            adapter.expandRoot();

            adapter.notifyDataSetChanged();
        } else {
            // The local pass replaces everything: the adapter is cleared, the section rebuilt and
            // the root rows reset.
            adapter.clearAll();
            populateBinders(binders);
            adapter.resetRootItems();
        }

        ActionEvent event = new ActionEvent(ActionEvent.ACTION_UPDATE_BINDERS_RESULT_COUNT);
        // The root's child count is posted on the bus after both passes so subscribers can show
        // the total.
        event.setTag(adapter.getBindersRoot().getChildCount());
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onSearchRequestFailed(int errorCode, String message, String keyword) {
        // don't show any error message to user in here!
    }

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, final UserBinder binder, final String keyword) {
        Log.d(TAG, "onBoardSearchRequestSuccess(), feeds={}, pages={}, todos={}, keyword={}", feeds.size(), pages.size(), todos.size(), keyword);
        SearchResult result = findSearchResult(binder);
        // Responses for a binder that is no longer in the section are dropped, for example after a
        // new local search rebuilt it.
        if (result == null) {
            return;
        }
        // the fragment is no longer added to its activity
        if (!isAdded()) {
            return;
        }

        // From here on getString is used, which needs the fragment attached; that is why the
        // isAdded check comes first.
        result.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
        int nextLevel = result.getLevel() + 1;
        int parentId = result.getId();
        ArrayList<SearchResult> childItems = new ArrayList<>();

        // Child ids continue from the adapter's next free id and go up by one per added row, so
        // ids in this batch don't collide.
        int id = adapter.getNextId();
        SearchResult resultItem = null;
        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_feed)) {
            for (BinderFeed f : feeds) {
                // Example: a feed whose actor's first name is Sam, with comment text hi, gets the
                // title "Sam: hi".
                String title = f.getActor().getFirstName() + ": " + f.getBinderComment().getText();
                resultItem = new SearchResult(id, title, true, false, parentId, nextLevel, false);
                resultItem.itemObject = f;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderFeed;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.setExpanded(true);
                resultItem.searchString = keyword;
                resultItem.parent = result;
                childItems.add(resultItem);
                ++id;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_page)) {
            for (BinderPage p : pages) {
                resultItem = new SearchResult(id, p.getName(), true, false, parentId, nextLevel, false);
                resultItem.parent = result;
                resultItem.itemObject = p;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderPage;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.searchString = keyword;

                String pageString = getString(R.string.Page);
                pageString = pageString.replace(" %1$d", ""); // remove the numbers, just display "Page"
                // Example: with "Page %1$d" and a page named "Intro", the title becomes
                // "Page: Intro".
                String pageIndex = pageString.trim();
                // The title falls back from the page name to the original document name, and then
                // to the bare label alone.
                if (!TextUtils.isEmpty(p.getName())) {
                    resultItem.setTitle(String.format("%1$s: %2$s", pageIndex, p.getName()));
                } else if (!TextUtils.isEmpty(p.getOriginalDocumentName())) {
                    resultItem.setTitle(String.format("%1$s: %2$s", pageIndex, p.getOriginalDocumentName()));
                } else {
                    resultItem.setTitle(pageIndex);
                }

                childItems.add(resultItem);
                ++id;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_file)) {
            for (BinderFile file : files) {
                resultItem = new SearchResult(id, file.getName(), true, false, parentId, nextLevel, false);
                resultItem.parent = result;
                resultItem.itemObject = file;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderFile;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.searchString = keyword;

                if (!TextUtils.isEmpty(file.getName())) {
                    resultItem.setTitle(file.getName());
                }

                childItems.add(resultItem);
                ++id;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_todo)) {
            for (BinderTodo t : todos) {
                resultItem = new SearchResult(id, t.getName(), true, false, parentId, nextLevel, false);
                resultItem.parent = result;
                resultItem.itemObject = t;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderTodo;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.searchString = keyword;
                childItems.add(resultItem);
                ++id;
            }
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_search_member)) {
            // Members come from the binder itself, not from the search response, and are filtered
            // here against the keyword.
            for (BinderMember u : binder.getInnerBinder().getMembers()) {
                // check if name contains the searching keyword
                if (isMatched(u.getName(), keyword)) {
                    resultItem = new SearchResult(id, u.getName(), true, false, parentId, nextLevel, false);
                    resultItem.parent = result;
                    resultItem.itemObject = u;
                    resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderUser;
                    resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    childItems.add(resultItem);

                    ++id;
                } else if (!TextUtils.isEmpty(u.getEmail())) {
                    // check if email contains the searching keyword
                    if (isMatched(u.getEmail(), keyword)) {
                        resultItem = new SearchResult(id, u.getName(), true, false, parentId, nextLevel, false);
                        resultItem.parent = result;
                        resultItem.itemObject = u;
                        resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                        resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderUser;
                        resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                        childItems.add(resultItem);
                        ++id;
                    }
                }
            }
        }

        // The binder's child count covers only the rows built here. They are appended at the end
        // of the section, and the adapter is then asked to expand it.
        result.setChildCount(childItems.size());
        List<SearchResult> bindersSection = adapter.getBindersSection();
        bindersSection.addAll(childItems);
        adapter.checkToExpandBindersSection();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBinderSearchRequestFailed(int code, String message, UserBinder binder, String keyword) {
        Log.w(TAG, "onBinderSearchRequestFailed(), code={}, message={}, keyword={}", code, message, keyword);
        SearchResult result = findSearchResult(binder);
        if (result != null) {
            // Going back to ready to load lets the next tap on the expand control retry the
            // search.
            result.itemStatus = SearchResult.E_SearchItemStatus.ItemReadyToLoad;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * BindersResultView callbacks end <---
     **/

    /**
     * private helper methods start--|
     */
    private void populateBinders(List<UserBinder> binders) {
        // Rebuilds the section with one binder row per binder. Rows start expanded, so a click
        // opens the binder directly, and the server pass later collapses the binders it also
        // returns.
        List<SearchResult> binderSection = adapter.getBindersSection();
        binderSection.clear();
        int id = adapter.getNextId();
        int parentId = adapter.getBinderRootId();
        int nextLevel = adapter.getBindersRoot().getLevel() + 1;
        SearchResult item = null;
        for (UserBinder binder : binders) {
            item = new SearchResult(id, BinderUtil.getDisplayTitle(binder), true, false, parentId, nextLevel, false);
            item.itemObject = binder;
            item.itemType = SearchResult.E_SearchItemType.ItemBinder;
            item.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
            item.setExpanded(true);
            binderSection.add(item);
            ++id;
        }

        // The root count is only updated when the adapter has a binders root.
        if (adapter.getBindersRoot() != null) {
            adapter.getBindersRoot().setChildCount(binderSection.size());
        }
    }

    protected SearchResult findSearchResult(UserBinder binder) {
        List<SearchResult> results = adapter.getBindersSection();
        for(SearchResult r:results) {
            if(r.itemObject instanceof UserBinder && binder.equals((UserBinder)r.itemObject)) {
                return r;
            }
        }
        return null;
    }

    private void openBinder(UserBinder binder) {
        // A registered open-chat listener takes precedence over in-app navigation.
        if (globalSearchController != null && globalSearchController.getOpenChatActionListener() != null) {
            globalSearchController.getOpenChatActionListener().onAction((Void) null, new ChatImpl(binder));
        } else {
            Navigator.navigateToBinder(getActivity(), binder);
        }
    }

    private void openFeed(BinderFeed feed) {
        if (globalSearchController != null && globalSearchController.getOpenFeedActionListener() != null) {
            // The listener path looks up the feed's binder by id to build the chat; the fallback
            // posts the feed itself on the bus.
            UserBinder userBinder = UserBinderUtils.getUserBinder(feed.getBinderId());
            globalSearchController.getOpenFeedActionListener().onAction((Void) null, new FeedData(new ChatImpl(userBinder), feed.getId()));
        } else {
            ActionEvent event = new ActionEvent(ActionEvent.ACTION_GLS_CLICK_FEED);
            event.setTag(feed);
            BusProvider.getInstance().post(event);
        }
    }

    private void openPage(UserBinder binder, BinderPage page) {
        if (binder == null) {
            Log.w(TAG, "openBinderToPage(), binder is null");
            return;
        }

        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());
        Navigator.navigateToPageView(getActivity(), binderObject, page);
        // After navigating to the page view, the search activity is closed.
        finishSearchActivity();
    }

    private void openFile(UserBinder binder, BinderFile file) {
        if (binder == null) {
            Log.w(TAG, "openFileToPage(), binder is null");
            return;
        }

        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());
        Navigator.navigateToPageView(getActivity(), binderObject, file);
        finishSearchActivity();
    }

    private void finishSearchActivity() {
        // Expects the fragment to be attached, since the activity is used directly to hide the
        // keyboard and finish.
        FragmentActivity parent = getActivity();
        UIDevice.hideSoftKeyboard(parent);
        parent.finish();
    }

    private void openTodo(UserBinder binder, BinderTodo todo) {
        if (globalSearchController != null && globalSearchController.getOpenTodoActionListener() != null) {
            globalSearchController.getOpenTodoActionListener().onAction((Void) null, new TodoImpl(todo));
        } else {
            Navigator.navigateToSearchResult(getActivity(), binder, binder.getBinderId(), 2, null, todo);
        }
    }

    /**
     * private helper methods stop| --
     */

    @Override
    public void startConversation(InviteesVO inviteesVO) {
        Navigator.navigateToNewPrivateChat(getActivity(), inviteesVO);
    }

    @Override
    public void onExpandViewClicked(View v, int position) {
        SearchResult item = (SearchResult) adapter.getItem(position);
        // For a row without children, a ready row starts an in-binder search and is marked
        // loading. Repeat taps while it loads return here; other states fall through to the toggle
        // below.
        if (!item.isHasChild()) {
            if (item.isReadyToLoad()) {
                item.itemStatus = SearchResult.E_SearchItemStatus.ItemLoading;
                if (presenter != null) presenter.searchInBinder((UserBinder) item.itemObject);
            } else if (item.isLoading()) {
                return;
            }
        }

        if (item.isExpanded()) {
            // Collapsing removes the rows after this one with a deeper level, which is its visible
            // subtree. Example: a level-1 binder at position 2, followed by rows at levels 2, 2
            // and 1, loses positions 3 and 4, and the loop stops at the level-1 row.
            item.setExpanded(false); // collapse
            SearchResult element = (SearchResult) adapter.getItem(position);
            List<SearchResult> temp = new ArrayList<>();
            for (int i = position + 1; i < adapter.getCount() && (element.getLevel() < adapter.getItem(i).getLevel()); ++i) {
                temp.add(adapter.getItem(i));
            }
            adapter.removeAll(temp);
            adapter.notifyDataSetChanged();
        } else { // expand
            SearchResult curItem = (SearchResult) adapter.getItem(position);
            curItem.setExpanded(true);
            // Expanding hands the row to the adapter, which decides which of its children to show.
            adapter.checkToExpandBinderSectionItem(curItem);
            adapter.notifyDataSetChanged();
        }
    }
}
