/*
 * Shows search results for a keyword, either inside one board or across all boards plus contacts.
 * search stores the keyword and calls refreshResults, which clears the adapter. In all-boards
 * scope it then filters local contacts and boards at once and requests a page of boards from the
 * store. In single-board scope it opens the one board with the keyword instead. Results come back
 * through BoardEventAdapter callbacks, which build SearchItem rows under a parent row and rebuild
 * the adapter. onCreate must run before onCreateView, which must run before onViewCreated, and
 * search needs all three. A click opens the chosen resource and usually finishes the host
 * activity.
 */
package com.belrazo.binder.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.contacts.TeamDetailsFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.pageview.SignatureFragment;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.EmptyListListener;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the list's click listener, as the target of the search callbacks (wrapped by a
 * BoardEventAdapter) and as the adapter's listener for expand buttons.
 */
public class SearchResultFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener,
        BoardEventAdapter.SearchCallback,
        SearchResultAdapter.OnItemClickListener {
    private final String logTag = SignatureFragment.class.getSimpleName();

    /**
     * Notified by finishWithDismiss just before the host activity is finished.
     */
    public interface DismissListener {
        public void onDismiss2();
    }

    private DismissListener dismissListener;
    private SearchResultAdapter resultAdapter;
    /**
     * Set in onCreateView and set to null in onDestroy; loadMoreBinders checks for null so a late
     * call does nothing.
     */
    private BinderStore binderSearch;
    private BinderListModel contactSearch;
    /**
     * Built in onCreate so it exists before onCreateView registers it on both stores and before
     * loadBoardItems passes it to openBoard.
     */
    private BoardEventAdapter searchCallback;
    private ProgressBar loadingBar;
    /**
     * The active filter; onBinderSearchResults drops any page whose keyword differs from this
     * value.
     */
    private String keyword = "";
    /**
     * Number of boards received from the paged store search; refreshResults resets it to zero
     * before the first page request, and each page adds its size.
     */
    private int offset = 0;
    /**
     * Largest number of boards asked for in one searchBoards request.
     */
    private final int pageSize = 200;

    /**
     * Chosen in initSearchScope by comparing the ordinal passed in the arguments.
     */
    public enum SearchScope {
        BINDER,
        ALL_BINDERS,
    }

    // search scope, can search on binder itself or all binders
    private SearchScope searchScope;
    /**
     * The board searched in BINDER scope; search refuses to run in that scope while this is null.
     */
    private BoardItem3 userBinder;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Must exist before initSearchScope and before onCreateView hands it to the stores.
        searchCallback = new BoardEventAdapter(this);
        // getArguments returns null when no arguments bundle was set, so the fragment must be
        // created with one.
        initSearchScope();
    }

    @Override
    public void onDestroy() {
        super.onDestroyView();
        // Releases both stores and clears the fields so later calls such as loadMoreBinders skip
        // the store.
        if (binderSearch != null) {
            binderSearch.cleanup();
        }
        binderSearch = null;
        if (contactSearch != null) {
            contactSearch.cleanup();
        }
        contactSearch = null;
        // Needs the adapter from onViewCreated.
        resultAdapter.clearAll();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_searchresult_list, container, false);
        // The contact model takes the callback through addListener, while the board store below
        // takes it through setListener.
        contactSearch = ApplicationDelegate.getClient().getBinderListModel();
        contactSearch.addListener(searchCallback);
        binderSearch = ApplicationDelegate.getClient().getBinderStore();
        binderSearch.setListener(searchCallback);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The adapter is created only here, so calling search before the view exists would fail in
        // refreshResults.
        getListView().setOnItemClickListener(this);
        resultAdapter = new SearchResultAdapter(getActivity());
        resultAdapter.setListener(this);
        setListAdapter(resultAdapter);
    }

    public void setUserBinder(BoardItem3 binder) {
        userBinder = binder;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * save filter string entered by user in search bar
     *
     * @param filter - key word
     */
    public void search(String filter) {
        // The keyword is stored even when the guard below returns early.
        keyword = filter;
        // A single-board search has no target until setUserBinder is called, so it is logged and
        // skipped.
        if (searchScope == SearchScope.BINDER && userBinder == null) {
            Log.e(logTag, "onSearchWithKeyword have no user board");
            return;
        }
        refreshResults();
    }

    private void initSearchScope() {
        // Bundle.getInt returns 0 for a missing key, and 0 is the ordinal of BINDER, so BINDER is
        // the default; only 1 selects ALL_BINDERS.
        if (getArguments().getInt("global_search_from")
                == SearchScope.ALL_BINDERS.ordinal()) {
            searchScope = SearchScope.ALL_BINDERS;
        } else {
            searchScope = SearchScope.BINDER;
        }
    }

    private boolean isAllBindersScope() {
        return (searchScope == SearchScope.ALL_BINDERS);
    }

    private void refreshResults() {

        // Each refresh starts paging over and drops every old row before new results arrive.
        offset = 0;
        resultAdapter.clearAll();
        resultAdapter.setAllSearch(isAllBindersScope());

        // An empty keyword shows an empty list, hides the spinner and sends no request.
        if (TextUtils.isEmpty(keyword)) {
            resultAdapter.notifyDataSetChanged();
            loadingBar.setVisibility(View.GONE);
            return;
        }

        // Local contacts and boards are filtered first and the rows rebuilt, then the store is
        // asked for a page whose results merge in onBinderSearchResults.
        if (isAllBindersScope()) {
            searchContacts(keyword);
            searchBinders(keyword);
            resultAdapter.reload();
            loadMoreBinders();
        } else {
            // In single-board scope the root row carries userBinder as its payload so
            // loadBoardItems can open that board.
            resultAdapter.reload();
            resultAdapter.getBinderSearchRoot().payload = userBinder;
            loadBoardItems(resultAdapter.getBinderSearchRoot());
        }
    }

    /**
     * Filters the cached contacts and team groups by a case-insensitive substring match, fills the
     * adapter's contact list, then updates the header count and sorts.
     */
    private void searchContacts(String pattern) {
        ArrayList<SearchItem> contactList = resultAdapter.getContactItems();
        contactList.clear();
        // search contact from contact store
        List<ContactProfile> members = contactSearch.getMembers();
        List<BinderGroup> contactGroups = contactSearch.getGroups();

        // search on contactProfile resource
        for (ContactProfile m : members) {
            // A profile matches when any of seven fields contains the pattern; evaluation stops at
            // the first field that matches.
            boolean match =
                    matchesKeyword(m.getOrgName(), pattern) ||
                            matchesKeyword(m.getNickName(), pattern) ||
                            matchesKeyword(m.getBestName(), pattern) ||
                            matchesKeyword(m.getEmailAddress(), pattern) ||
                            matchesKeyword(m.getSubtitle(), pattern) ||
                            matchesKeyword(m.getTitle(), pattern) ||
                            matchesKeyword(m.getPhone(), pattern);

            // The index is read again from the adapter on each pass; limit is one more than the
            // binders root's limit, which marks the row as one level below a header.
            int index = resultAdapter.getItemCount();
            int parent_id = resultAdapter.getContactsViewType();
            int limit = resultAdapter.getBindersRoot().getLimit() + 1;
            if (match) {
                SearchItem item = new SearchItem(index, m.getBestName(),
                        true, false, parent_id, limit, false);
                item.payload = m;
                item.type = SearchItem.ItemType.ItemContact;
                item.section = SearchItem.SectionType.SectionContact;
                contactList.add(item);
                index += 1;
            }
        }

        // search on contact group resources
        for (BinderGroup group : contactGroups) {
            // only team groups are searched
            if (!group.isTeam()) {
                continue;
            }

            boolean match = matchesKeyword(group.getGroupName(), pattern);

            int index = resultAdapter.getItemCount();
            int parent_id = resultAdapter.getContactsViewType();
            int limit = resultAdapter.getBindersRoot().getLimit() + 1;
            if (match) {
                SearchItem item = new SearchItem(index, group.getGroupName(),
                        true, false, parent_id, limit, false);
                item.payload = group;
                item.type = SearchItem.ItemType.ItemContact;
                item.section = SearchItem.SectionType.SectionContact;
                contactList.add(item);
                index++;
            }
        }

        // The count covers profiles and teams together, so three matching profiles and one
        // matching team give a count of 4.
        if (resultAdapter.getContactsRoot() != null) {
            // modify item name to add result count
            String binderName = getString(R.string.Contacts);
            resultAdapter.getContactsRoot().setCount(contactList.size());
            resultAdapter.getContactsRoot().setNameWithCount(binderName);
        }
        // sort sub items
        resultAdapter.sortContacts();
    }

    /**
     * Returns false when either string is null or empty; otherwise it compares lower-cased text,
     * so "Design Team" with "team" finds index 7 and returns true.
     */
    private boolean matchesKeyword(String text, String pattern) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(pattern)) {
            return false;
        }

        return (text.toLowerCase().indexOf(pattern.toLowerCase()) != -1);
    }

    /**
     * Filters the locally cached boards by name only; unlike searchContacts, the index is read
     * once and then advanced for each match.
     */
    private void searchBinders(String pattern) {
        ArrayList<SearchItem> binderList = resultAdapter.getBinderItems();
        binderList.clear();
        // search Binders from binder store
        List<BoardItem3> boards = binderSearch.getAllItems();

        // search on binder resource
        int index = resultAdapter.getItemCount();
        int parent_id = resultAdapter.getBindersViewType();
        int limit = resultAdapter.getBindersRoot().getLimit() + 1;
        for (BoardItem3 board : boards) {
            boolean match = matchesKeyword(board.getBoardName(), pattern);

            if (match) {
                SearchItem item = new SearchItem(index,
                        BinderDisplayUtils.getBoardItemName(board),
                        true, false, parent_id, limit, false);
                item.payload = board;
                item.type = SearchItem.ItemType.ItemBinder;
                item.section = SearchItem.SectionType.SectionBinder;
                binderList.add(item);
                index++;
            }
        }

        // Sorted before the header count is set; the count is the total size of the list either
        // way.
        resultAdapter.sortBinders();

        if (resultAdapter.getBindersRoot() != null) {
            // modify item name to add result count
            String binderName = getString(R.string.Binders);
            resultAdapter.getBindersRoot().setCount(binderList.size());
            resultAdapter.getBindersRoot().setNameWithCount(binderName);
        }
    }

    /**
     * Asks the store for up to pageSize boards starting at offset; results arrive in
     * onBinderSearchResults or onBinderSearchFailed.
     */
    private void loadMoreBinders() {
        if (binderSearch == null) {
            return;
        }
        binderSearch.searchBoards(keyword, offset, pageSize);
    }

    /**
     * Opens the item's board once and keeps it in item.resource; later calls only set the keyword
     * again. Results arrive in onSearchResults or onSearchFailed.
     */
    private void loadBoardItems(SearchItem item) {
        if (item.resource == null) {
            item.resource = ApplicationDelegate.getClient().createBoardBase();
            // The payload must be a BoardItem3, as set by refreshResults or by the binder search
            // methods.
            item.resource.openBoard(searchCallback, (BoardItem3) item.payload, true);
        }
        item.resource.setKeyword(keyword);
        // Only single-board scope marks the root as loading and shows the spinner; the callbacks
        // hide it again.
        if (!isAllBindersScope()) {
            resultAdapter.getBinderSearchRoot().state = SearchItem.ItemState.ItemLoading;
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan that returns the first item whose payload is the same board, or null; each
     * payload is cast to BoardItem3.
     */
    private SearchItem findItemInList(ArrayList<SearchItem> list, BoardItem3 board) {
        for (SearchItem i : list) {
            BoardItem3 b = (BoardItem3) i.payload;
            if (board.isSameBoard(b)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Same scan as findItemInList, over the adapter's binder list.
     */
    private SearchItem findItemInAdapter(BoardItem3 board) {
        for (SearchItem i : resultAdapter.getBinderItems()) {
            BoardItem3 b = (BoardItem3) i.payload;
            if (board.isSameBoard(b)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Callback to update UI
     */
    @Override
    public void onSearchResults(List<FeedItem> feeds, List<PageItem> pages,
                                List<BoardItem> todos, BoardItem3 board, String keyword) {

        Log.d(logTag, "onBoardSearchRequestSuccess" +
                " feeds=" + feeds.size() +
                " pages=" + pages.size() +
                " todos=" + todos.size() +
                " keyword=" + keyword);

        // Results for a board with no matching row are dropped.
        SearchItem item = findItemInAdapter(board);
        if (item == null) {
            return;
        }
        // Marking the parent loaded stops onExpandViewClicked from starting another fetch for it.
        item.state = SearchItem.ItemState.ItemLoaded;

        // Child rows sit one level below their parent and use the parent's item id, which
        // onExpandViewClicked and insertChildrenOf rely on to group them.
        int limit = item.getLimit() + 1;
        int parent_id = item.getItemId();

        ArrayList<SearchItem> subItems = new ArrayList<SearchItem>();

        int index = resultAdapter.getItemCount();
        // feed list
        for (FeedItem f : feeds) {
            // A feed row reads as its description, a colon, then the comment's file name, such as
            // "uploaded: report.pdf".
            String text = f.getDescription() + ": " + f.getComment().getFileName();
            SearchItem subItem = new SearchItem(
                    index, text, true, false, parent_id, limit, false);
            subItem.payload = f;
            subItem.section = SearchItem.SectionType.SectionBinder;
            subItem.type = SearchItem.ItemType.ItemBinderFeed;
            subItem.state = SearchItem.ItemState.ItemLoaded;
            subItem.setVisible(true);
            subItem.text = keyword;
            subItem.parent = item;
            subItems.add(subItem);
            index += 1;
        }
        // page list
        for (PageItem p : pages) {
            SearchItem subItem = new SearchItem(
                    index, p.getPageTitle(), true, false, parent_id, limit, false);
            subItem.parent = item;
            subItem.payload = p;
            subItem.section = SearchItem.SectionType.SectionBinder;
            subItem.type = SearchItem.ItemType.ItemBinderPage;
            subItem.state = SearchItem.ItemState.ItemLoaded;
            subItem.text = keyword;
            // The placeholder is removed from the page label so a position can follow it; if the
            // resource reads "Page %1$d", the second child of the third group with title "Plan"
            // becomes "Page 3-2: Plan".
            String pageName = getString(R.string.Page).replace(" %1$d", "");
            String pageNumber = describePagePosition(item, p);
            pageName = String.format("%1$s %2$s", pageName, pageNumber);
            // The title is preferred; the original path is used only when the title is empty, and
            // neither is added when both are empty.
            if (!TextUtils.isEmpty(p.getPageTitle())) {
                pageName = String.format("%1$s: %2$s", pageName, p.getPageTitle());
            } else if (!TextUtils.isEmpty(p.getOriginalPath())) {
                pageName = String.format("%1$s: %2$s", pageName, p.getOriginalPath());
            }
            subItem.setName(pageName);
            subItems.add(subItem);
            index++;
        }
        // todo list
        for (BoardItem t : todos) {
            SearchItem subItem = new SearchItem(
                    index, t.getId(), true, false, parent_id, limit, false);
            subItem.parent = item;
            subItem.payload = t;
            subItem.section = SearchItem.SectionType.SectionBinder;
            subItem.type = SearchItem.ItemType.ItemBinderTodo;
            subItem.state = SearchItem.ItemState.ItemLoaded;
            subItem.text = keyword;
            subItems.add(subItem);
            index++;
        }

        // Member rows are built only in all-boards scope: a member matches on full name, or else
        // on a non-empty login name, and either way the row shows the full name.
        if (isAllBindersScope()) {
            // user list
            List<UserProfile> users = board.getMembers();
            for (UserProfile u : users) {
                boolean match = matchesKeyword(u.getFullName(), keyword);

                if (match) {
                    SearchItem subItem = new SearchItem(
                            index, u.getFullName(), true, false, parent_id, limit, false);
                    subItem.parent = item;
                    subItem.payload = u;
                    subItem.section = SearchItem.SectionType.SectionBinder;
                    subItem.type = SearchItem.ItemType.ItemBinderUser;
                    subItem.state = SearchItem.ItemState.ItemLoaded;
                    subItems.add(subItem);
                    index++;
                } else if (!TextUtils.isEmpty((u.getUserLoginName())) &&
                        matchesKeyword(u.getUserLoginName(), keyword)) {
                    SearchItem subItem = new SearchItem(
                            index, u.getFullName(), true, false, parent_id, limit, false);
                    subItem.parent = item;
                    subItem.payload = u;
                    subItem.section = SearchItem.SectionType.SectionBinder;
                    subItem.type = SearchItem.ItemType.ItemBinderUser;
                    subItem.state = SearchItem.ItemState.ItemLoaded;
                    subItems.add(subItem);
                    index++;
                }
            }
        }

        // The parent's count is the number of child rows built, members included.
        item.setCount(subItems.size());
        resultAdapter.getBinderItems().addAll(subItems);
        resultAdapter.getBinderSearchRoot().state = SearchItem.ItemState.ItemLoaded;
        // Adds the new rows to the binder list, marks the root loaded and rebuilds the visible
        // rows.
        resultAdapter.insertBinders();
        resultAdapter.notifyDataSetChanged();
        // The spinner was shown only in single-board scope by loadBoardItems, so only that scope
        // hides it.
        if (!isAllBindersScope()) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the 1-based position of the page in the opened board: "g-s" for child s of group g,
     * "n" for a top-level page, or an empty string when not found. Given a page, then a group of
     * three, then a page, the group's second child gives "2-2" and the last entry gives "3".
     */
    private String describePagePosition(SearchItem item, PageItem page) {
        List<PageItem> list = item.resource.getPages();

        int group_pos;
        int sub_page_pos;
        PageGroupItem group;

        // check if it is the group page
        for (int i = 0; i < list.size(); i++) {
            PageItem p = list.get(i);
            // A group entry is never matched itself; only its children are compared.
            if (p instanceof PageGroupItem) {
                group_pos = i;
                group = (PageGroupItem) p;
                List<PageItem> sub_pages = item.resource.getChildPages(group);
                for (int j = 0; j < sub_pages.size(); j++) {
                    PageItem sub_page = sub_pages.get(j);
                    if (sub_page.isSamePage(page)) {
                        sub_page_pos = j;
                        return String.format("%1$d-%2$d", group_pos + 1, sub_page_pos + 1);
                    }
                }
            } else {
                if (p.isSamePage(page)) {
                    group_pos = i;
                    return String.format("%1$d", group_pos + 1);
                }
            }
        }

        return "";
    }

    /**
     * The board row is marked loaded even on failure so expanding it does not stay stuck in the
     * loading state.
     */
    @Override
    public void onSearchFailed(int errorCode, String message, BoardItem3 board, String keyword) {
        Log.w(logTag, "onBoardSearchRequestFailed" +
                " code=" + errorCode +
                " message=" + message +
                " keyword=" + keyword);

        SearchItem item = findItemInAdapter(board);
        if (item != null) {
            item.state = SearchItem.ItemState.ItemLoaded;
            resultAdapter.notifyDataSetChanged();
        }
        if (!isAllBindersScope()) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBinderSearchResults(List<BoardItem3> boards, String keyword) {
        Log.d(logTag, "onBoardListSearchRequestSuccess" +
                " boards=" + boards.size() +
                " keyword=" + keyword);

        // A page for an older keyword arrives after the user typed again, so it is ignored.
        if (!keyword.equals(this.keyword)) {
            Log.w(logTag, "onBoardListSearchRequestSuccess, skip it, " +
                    "don't match current filter string=" + this.keyword);
            return;
        }

        if (boards.size() >= pageSize) {
        }

        // offset grows by the page size received, e.g. from 0 to 200 after a full page.
        offset += boards.size();
        int index = resultAdapter.getItemCount();

        ArrayList<SearchItem> binderList = resultAdapter.getBinderItems();

        int parent_id = resultAdapter.getBindersViewType();
        int limit = resultAdapter.getBindersRoot().getLimit() + 1;
        // copy from baseadapter list to the searchadapter
        for (BoardItem3 board : boards) {
            // Boards already found by the local name filter are reused rather than added twice.
            SearchItem i = findItemInList(binderList, board);
            if (i == null) {
                i = new SearchItem(index,
                        BinderDisplayUtils.getBoardItemName(board),
                        true, false, parent_id, limit, false);
                i.payload = board;
                i.type = SearchItem.ItemType.ItemBinder;
                i.section = SearchItem.SectionType.SectionBinder;
                binderList.add(i);
                index += 1;
            }
            // Every returned board, new or reused, becomes ready to load so that expanding it
            // fetches its contents.
            i.state = SearchItem.ItemState.ItemReadyToLoad;
        }

        resultAdapter.sortBinders();
        resultAdapter.getBindersRoot().state = SearchItem.ItemState.ItemLoaded;
        // The header count is the whole binder list, local and store matches together.
        resultAdapter.getBindersRoot().setCount(binderList.size());
        String binderName = getString(R.string.Binders);
        resultAdapter.getBindersRoot().setNameWithCount(binderName);
        resultAdapter.insertBinders();
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBinderSearchFailed(int errorCode, String message, String keyword) {
        Log.w(logTag, "onBoardListSearchRequestFailed" +
                ", errorCode=" + errorCode +
                " message=" + message +
                " keyword=" + keyword);
        // A failure for another keyword is ignored while a current keyword is set; with an empty
        // current keyword the root is still marked loaded.
        if (!keyword.equals(this.keyword)) {
            if (!TextUtils.isEmpty(this.keyword)) {
                return;
            }
        }
        resultAdapter.getBindersRoot().state = SearchItem.ItemState.ItemLoaded;
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * A row without results starts its fetch when ready to load, or does nothing while loading;
     * then the row toggles between showing and hiding its children.
     */
    @Override
    public void onExpandViewClicked(View v, int position) {
        Log.d(logTag, "onExpandViewClicked position=" + position);

        SearchItem item = resultAdapter.getItem(position);
        if (!item.isHasResults()) {
            if (item.isReadyToLoad()) {
                item.state = SearchItem.ItemState.ItemLoading;
                loadBoardItems(item);
            } else if (item.isLoading()) {
                // do nothing
                return;
            }
        }

        // Visibility is checked after the fetch starts, so a first click can both start loading
        // and toggle the row.
        if (resultAdapter.getItem(position).isVisible()) {
            // hide the sub items
            resultAdapter.getItem(position).setVisible(false);
            SearchItem parentItem = resultAdapter.getItem(position);
            ArrayList<SearchItem> subItems = new ArrayList<SearchItem>();
            for (int i = position + 1; i < resultAdapter.getCount(); i++) {
                // Collects the run of rows right after the parent that sit at a deeper level; with
                // a parent at level 1 and following levels 2, 2, 1, the first two are collected.
                if (parentItem.getLimit() < resultAdapter.getItem(i).getLimit()) {
                    subItems.add(resultAdapter.getItem(i));
                } else {
                    break;
                }
            }
            resultAdapter.addItems(subItems);
            resultAdapter.notifyDataSetChanged();
        } else {
            // show the sub items
            SearchItem parentItem = resultAdapter.getItem(position);
            parentItem.setVisible(true);
            // Contact headers reinsert the whole contact list; other rows insert only their own
            // children.
            if (parentItem.section == SearchItem.SectionType.SectionContact) {
                resultAdapter.insertContacts();
            } else {
                resultAdapter.insertChildrenOf(parentItem);
            }
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * called when user click the binderFeed, contactProfile, binderPage, binderTodo,
     * open that resource.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Keeps the base list fragment's click handling before dispatching on type.
        super.onListItemClick(getListView(), v, position, id);
        SearchItem item = resultAdapter.getItem(position);

        switch (item.type) {
            case ItemContact:
                // Contact rows hold either a profile or a team group, as built in searchContacts.
                if (item.payload instanceof ContactProfile) {
                    ContactProfile profile = (ContactProfile) item.payload;
                    openContact(profile.getEmailAddress(), profile.getDisplayName());
                } else {
                    BinderGroup group = (BinderGroup) item.payload;
                    if (group.isTeam()) {
                        openContactGroup(group);
                    }
                }
                break;
            case ItemBinder:
                openBinder((BoardItem3) item.payload);
                break;
            case ItemBinderFeed:
                openFeed((FeedItem) item.payload);
                break;
            case ItemBinderPage:
                openBinderPage((BoardItem3) (item.parent.payload), (PageItem) item.payload);
                break;
            case ItemBinderTodo:
                openBinderTodo((BoardItem3) item.parent.payload, (BoardItem) item.payload);
                break;
            case ItemBinderUser:
                UserProfile userProfile = (UserProfile) item.payload;
                // Passes both login name and user id so openContact can fall back to the id.
                openContact(userProfile.getUserLoginName(), userProfile.getUserId());
                break;
            case ItemNone:
                // Header rows with no type toggle just as the expand button does.
                onExpandViewClicked(v, position);
                break;
        }
    }

    /**
     * open binder found by search tool
     *
     * @param board
     */
    private void openBinder(BoardItem3 board) {
        // When no open-chat listener is registered, the board is not opened but the screen still
        // closes.
        ProgressHud.showEmpty(getActivity());
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(board.getBoardKey(), bundle);
        }
        finishWithDismiss();
    }

    /**
     * open contact found by search tool
     *
     * @param loginName - login name of the contact
     */
    private void openContact(String loginName, String userId) {
        // Looks for a board holding this contact and the current user, preferring login names over
        // ids for each, and creates a conversation if none exists.
        ProgressHud.showEmpty(getActivity());
        final BinderListModel binderListModel = UserContactModel.getInstance().getRepository();
        if (binderListModel != null) {
            List<String> loginNameList = new ArrayList<String>();
            List<String> userIdList = new ArrayList<String>();
            if (!TextUtils.isEmpty(loginName)) {
                loginNameList.add(loginName);
            } else if (!TextUtils.isEmpty(userId)) {
                userIdList.add(userId);
            }
            String adminLoginName = UserProfileModel.getInstance().getAccountEmail();
            String adminUserId = UserProfileModel.getInstance().getCurrentUserId();
            if (!TextUtils.isEmpty(adminLoginName)) {
                loginNameList.add(adminLoginName);
            } else if (!TextUtils.isEmpty(adminUserId)) {
                userIdList.add(adminUserId);
            }
            List<BoardItem3> list = binderListModel.findBoardsByEmails(loginNameList, userIdList);
            if (list == null || list.isEmpty()) {
                int result = binderListModel.createConversation(loginNameList, userIdList, null, null);
                // Any result other than 10001 returns without finishing the activity.
                if (result != 10001) {
                    ProgressHud.showEmpty(getActivity());
                    return;
                }
            } else {
                // An existing board is passed to onBinderRenamed; the activity is then finished
                // without calling the dismiss listener.
                UserContactModel.getInstance().onBinderRenamed(list.get(0), null);
            }
            getActivity().finish();
        }
    }

    /**
     * open contact group found by search tool
     *
     * @param model
     */
    private void openContactGroup(BinderGroup model) {
        // The group is stored in a static field of EmptyListListener before the read-only team
        // details screen is started.
        EmptyListListener.sharedBoard = model;
        Bundle bundle = new Bundle();
        bundle.putBoolean("read_only", true);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(), bundle, true);
    }

    /**
     * open feed found by search tool, after open the binde_Feeds, scroll to that feedItem.
     */
    private void openFeed(FeedItem item) {
        // In all-boards scope the board id and feed sequence go to the open-chat listener; in
        // single-board scope the screen closes first, then an event with the sequence and board
        // entry is posted.
        ProgressHud.showEmpty(getActivity());
        if (isAllBindersScope()) {
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                bundle.putLong("@BELRAZO_BINDER_FEED_SEQUENCE@", item.getSequence());
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(item.getBoardId(), bundle);
            }
            hideLoadingDelayed();
            finishWithDismiss();
        } else {
            finishWithDismiss();
            Message message = new Message(228);
            message.arg1 = item.getSequence();
            message.arg2 = item.getBoardEntry();
            EventBus.getInstance().post(message);
        }
    }

    /**
     * open page found by search tool
     *
     * @param pageItem
     */
    private void openBinderPage(BoardItem3 board, PageItem pageItem) {
        // A missing parent board is logged and nothing opens; in all-boards scope the search stays
        // open under the page view.
        ProgressHud.showEmpty(getActivity());
        if (board == null) {
            Log.w(logTag, "openBinderToPage can't find Binder ID=" + pageItem.getBoardId());
            ProgressHud.showEmpty(getActivity());
            return;
        }
        PageViewActivity.openPageViewAtPage(getActivity(), board, pageItem);
        if (isAllBindersScope()) {
            hideLoadingDelayed();
        } else {
            finishWithDismiss();
        }
    }

    /**
     * open task found by search tool
     *
     * @param todoItem - board todo object
     */
    private void openBinderTodo(BoardItem3 board, BoardItem todoItem) {
        ProgressHud.showEmpty(getActivity());
        if (board == null) {
            ProgressHud.showEmpty(getActivity());
            Log.w(logTag, "openBinderToTodo can't find binder ID=" + todoItem.getBoardId());
            return;
        }
        String uuid = String.format("%1$d_NA_%2$d", board.getBoardId(), todoItem.getParentId());
        if (isAllBindersScope()) {
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 2);
                bundle.putLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@", todoItem.getParentId());
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(board.getBoardKey(), bundle);
                finishWithDismiss();
            }
        } else {
            finishWithDismiss();
            Message message = new Message(229);
            message.arg1 = todoItem.getParentId();
            EventBus.getInstance().post(message);
        }
        hideLoadingDelayed();
    }

    /**
     * The activity is captured now because getActivity may return null once the fragment is
     * detached; the Handler posts to the calling thread's looper after 1000 ms.
     */
    private void hideLoadingDelayed() {
        final FragmentActivity activity = getActivity();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressHud.showEmpty(activity);
            }
        }, 1000);
    }

    /**
     * The listener is told before the activity finishes.
     */
    private void finishWithDismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss2();
        }
        getActivity().finish();
    }
}
