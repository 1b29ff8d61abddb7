/*
 * Shows one binder's pages in a grid and keeps that grid in step with a board view model. onCreate
 * resolves the board from the "boardID" argument, creates the view model and the PageGridAdapter,
 * and schedules listener registration through DelayedLoadRunnable and LoadPagesTask. After
 * registration, page created, updated, deleted and reordered events edit the adapter, which is
 * refreshed only while the fragment is resumed. Sharing all pages or one section asks the view
 * model to link the pages and shows a spinner; a public URL callback then opens a context menu on
 * dummyView whose items copy the link, save to album or open a contact picker. onDestroy closes
 * the board, releases the share menu and drops the adapter, and most other listener callbacks do
 * nothing or only log.
 */
package com.belrazo.binder.conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.h.ChatButtonsFragment;
import com.belrazo.binder.pagecopy.BasePageCopyFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.share.ShareMenu;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.BounceGridView;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract grid of one binder's pages. It listens to the view model as a BoardListener and
 * applies page events to the adapter. Sharing is a chain: addEntries, then
 * onBoardRequestPublicViewUrlSuccess or onBoardRequestPublicViewUrlFailed, then the context menu on dummyView.
 */
public abstract class BinderPageFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, BoardListener {


    protected BounceGridView gridView;
    protected PageGridAdapter gridAdapter;
    protected BoardBase boardViewModel;
    /**
     * Selection mode flag; setEditMode pushes it to the adapter and onSaveInstanceState stores it
     * under "editmode".
     */
    private boolean editMode;
    /**
     * Set together by startShareAll and startShareSection, always to opposite values, so at most
     * one share kind is pending; onBoardRequestPublicViewUrlSuccess acts only while one of them is
     * set.
     */
    private boolean shareAllRequested;
    private boolean shareSectionRequested;

    /**
     * Link from the last successful public view URL callback; the copy and email menu items pass
     * it to the share menu.
     */
    protected String publicLinkUrl;

    /**
     * Item ids for the share context menu, which uses group 5; onContextItemSelected ignores items
     * from other groups.
     */
    protected static final int MENU_PUBLIC_LINK = 1;
    protected static final int MENU_SHARE = 2;
    protected static final int MENU_SHARE_VIA = 4;

    protected static final int MENU_PUBLIC_LINK_COPY = 5;

    protected BoardItem3 board;
    private ChatButtonsFragment addPageFragment;
    protected boolean hideBackButton;

    /**
     * Set true by fetchBoardPages2 and false in onDestroy.
     */
    protected boolean fetching = false;

    /**
     * Request code for the contact picker started from the share-via item; onActivityResult
     * matches results on it.
     */
    protected static final int REQUEST_CODE = 100;

    private static final String logTag = BinderPageFragment.class.getSimpleName();

    /**
     * Layout view that carries the share context menu: registered in onViewCreated, unregistered
     * in onDestroyView and opened when a public URL arrives.
     */
    protected View dummyView;
    /**
     * Created in onCreate, wired to the activity and view model in onActivityCreated, then
     * released and nulled in onDestroy, so each use checks it for null.
     */
    private ShareMenu contextActionHandler;
    protected ProgressBar progressBar;

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Can run before the adapter exists, as on restore in onCreate, so onCreate calls it again
     * after initGridAdapter.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (gridAdapter != null)
            gridAdapter.setSelectionMode(editMode);
    }

    protected void clearPages() {
        gridAdapter.clear();
    }

    /**
     * Counts the listed pages, counting each section by the pages it holds
     */
    protected int countPages() {
        int itemCount = 0;

        if (gridAdapter == null || boardViewModel == null)
            return itemCount;

        List<PageItem> items = gridAdapter.getItems();
        if (items == null || items.isEmpty())
            return itemCount;

        for (PageItem item : items) {
            if (item == null)
                continue;
            // Example: a grid of [P1, section holding P2 and P3, P4] counts 1 + 2 + 1 = 4; a
            // section whose children come back null adds nothing.
            if (item.isPageGroup() && item instanceof PageGroupItem) {
                List<PageItem> sectionItems = boardViewModel.getChildPages((PageGroupItem) item);
                if (sectionItems != null)
                    itemCount += sectionItems.size();
            } else
                itemCount++;
        }

        return itemCount;
    }

    protected boolean isGridEmpty() {
        return gridAdapter.isEmpty();
    }

    protected void resetGrid() {
        gridAdapter.reset();
    }

    /**
     * Only the owner and read-write roles may edit; with no board the answer is false.
     */
    protected boolean canEditBoard() {
        if (board == null)
            return false;
        return board.getUserRole() == BinderTypes.BoardAccess.BOARD_OWNER || board.getUserRole() == BinderTypes.BoardAccess.BOARD_READ_WRITE;
    }

    /**
     * Flattens the grid in order, replacing each section with its child pages, so [P1, section(P2,
     * P3)] becomes [P1, P2, P3]. Returns an empty list when there is no adapter or the grid is
     * empty.
     */
    protected List<PageItem> collectPages() {
        List<PageItem> pages = new ArrayList<>();
        if (gridAdapter == null)
            return pages;

        if (gridAdapter.getItems().isEmpty())
            return pages;

        for (PageItem item : gridAdapter.getItems()) {
            if (item.isPageGroup()) {
                pages.addAll(boardViewModel.getChildPages(item));
            } else {
                pages.add(item);
            }
        }

        return pages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores edit mode while the adapter does not exist yet; the call after initGridAdapter
        // applies it to the adapter.
        if (savedInstanceState != null)
            setEditMode(savedInstanceState.getBoolean("editmode"));

        Log.d(logTag, "onCreate");
        // Defaults to false when the argument is absent.
        hideBackButton = getArguments().getBoolean("abspagesframgent_no_back", false);

        // The board must be resolved before the view model and adapter are built, since the
        // adapter takes both and listener registration passes the board.
        board = loadBoardFromArguments();

        ensureViewModel();

        initGridAdapter();
        // Re-applies the restored flag now that gridAdapter exists.
        setEditMode(isEditMode());

        contextActionHandler = ShareMenu.create();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The share menu needs the activity, available from here on, and the same view model the
        // grid uses.
        if (contextActionHandler != null) {
            contextActionHandler.setActivity(getActivity());
            contextActionHandler.setShareModel(boardViewModel);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored.
        if (data == null)
            return;
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked ids come back under "data"; the pages to send were handed to the
                    // share menu through setPages before the picker opened.
                    ArrayList<String> selectIDArray = data.getStringArrayListExtra("data");
                    if (contextActionHandler != null)
                        contextActionHandler.sharePages(selectIDArray);
                    onPagesShared();
                }
                break;
        }
    }

    /**
     * Called once the pages were sent to the contacts picked for sharing; subclasses end their
     * edit mode here.
     */
    protected void onPagesShared() {
    }

    /**
     * Marks a fetch and refills the grid from the view model; without a board it only logs.
     */
    protected void fetchBoardPages2() {
        if (board == null) {
            Log.w(logTag, "fetchBoardPages(), board is null");
            return;
        }
        fetching = true;
        reloadPages();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onBoardPagesLoaded() {
    }

    /**
     * Does nothing when the adapter is null, as after onDestroy.
     */
    public void clearGridCache() {
        if (gridAdapter != null)
            ViewRecycler.releaseViews(gridAdapter);
    }

    /**
     * Returns null when there are no arguments or the board id is empty. CategoryManager's board is
     * preferred over the one from UserContactModel.
     */
    private BoardItem3 loadBoardFromArguments() {
        if (getArguments() == null)
            return null;

        String boardId = getArguments().getString("boardID");
        if (TextUtils.isEmpty(boardId))
            return null;

        BoardItem3 newBoard = CategoryManager.getInstance().findBinderById(boardId);
        if (newBoard == null)
            newBoard = UserContactModel.getInstance().getUserById(boardId);

        return newBoard;
    }

    /**
     * Shares every grid page, with sections flattened by collectPages. The flags mark an all-pages
     * share, so the public URL callback opens the menu and share-via uses collectPages. Codes
     * 10103 and 10002 make shouldShowError false, so the network alert shows and no spinner
     * starts; any other return shows the spinner until a public view URL success or failure
     * callback dismisses it.
     */
    protected void startShareAll() {
        shareAllRequested = true;
        shareSectionRequested = false;
        targetSection = null;

        List<PageItem> items = collectPages();

        int error = boardViewModel.linkPagesToFiles(null, items);
        if (!shouldShowError(error)) {
            super.showAlert2(getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            return;
        }

        // Show spinner until public url received
        ProgressDialogs.show(getActivity());
    }

    /**
     * Section being shared; set only by startShareSection and cleared by startShareAll.
     */
    private PageGroupItem targetSection;

    /**
     * Returns early, leaving the share flags untouched, when the section is null, there is no view
     * model or the section has no child pages. Otherwise it records the section so the menu
     * actions act on its children, then follows the same error and spinner path as startShareAll.
     */
    protected void startShareSection(PageGroupItem section) {
        if (section == null || boardViewModel == null)
            return;

        List<PageItem> items = boardViewModel.getChildPages(section);
        if (items == null || items.isEmpty())
            return;

        shareAllRequested = false;
        shareSectionRequested = true;
        targetSection = section;

        int error = boardViewModel.linkPagesToFiles(null, items);
        if (!shouldShowError(error)) {
            super.showAlert2(getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            return;
        }

        // Show spinner until public url received
        ProgressDialogs.show(getActivity());
    }

    /**
     * Opens the copy or move screen in a stack activity with "copy", the board id and "pages".
     * Unlike collectPages, a section contributes its group key rather than its children's keys, so
     * [P1, section S] gives [page key of P1, group key of S].
     */
    protected void openPageCopyScreen(boolean copy) {
        Bundle args = new Bundle();
        args.putBoolean("copy", copy);

        args.putString("board", boardViewModel.getBoardId());

        // build pageIds array
        ArrayList<String> pageIds = new ArrayList<>();

        List<PageItem> items = gridAdapter.getItems();

        if (items != null) {
            for (PageItem item : items) {
                if (item == null)
                    continue;
                if (item.isPageGroup())
                    pageIds.add(((PageGroupItem) item).getPageGroupKey());
                else
                    pageIds.add(item.getPageKey());
            }
        }

        args.putStringArrayList("pages", pageIds);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, BasePageCopyFragment.class.getName(), args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore edit mode.
        outState.putBoolean("editmode", isEditMode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (contextActionHandler != null) {
            contextActionHandler.release();
            contextActionHandler = null;
        }

        if (gridAdapter != null)
            ViewRecycler.releaseViews(gridAdapter);
        if (boardViewModel != null) {
            // Counterpart of openBoardDefault in registerBoardListener; the field is then nulled
            // so ensureViewModel would build a new view model.
            boardViewModel.closeBoard(this, board);
            boardViewModel = null;
        }
        fetching = false;

        ViewRecycler.releaseViews(gridAdapter);
        gridAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_binder_thumbnail, container, false);
        // The bottom bar stub is inflated only when this is not a page-grid fragment.
        inflateBottomBar((ViewStub) rootView.findViewById(R.id.bottom_bar));
        return rootView;
    }

    protected void inflateBottomBar(ViewStub viewStub) {
        if (!isPageGridFragment()) {
            viewStub.inflate();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Page-grid variants get no ChatButtonsFragment.
        if (!isPageGridFragment()) {
            // After recreation the child fragment manager already holds the earlier
            // ChatButtonsFragment, so it is looked up rather than added again, which would stack a
            // second copy.
            if (savedInstanceState != null) {
                addPageFragment = (ChatButtonsFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.add_page_container);
            } else {
                addPageFragment = new ChatButtonsFragment();
                FragmentUtils.addFragment(getChildFragmentManager(), addPageFragment, null, R.id.add_page_container);
            }

            if (addPageFragment != null) {
                // The cast throws ClassCastException unless the parent fragment implements
                // ChatButtonsListener; a null parent passes through as a null listener.
                addPageFragment.setListener((ChatButtonsFragment.ChatButtonsListener) getParentFragment());
            }
        }

        gridView = (BounceGridView) view.findViewById(R.id.gridview);
        // Column width is a share of the screen width, with a different ratio on tablets,
        // truncated to int; for example a 1080-pixel width and a ratio of 0.25 give 270.
        float screenWidth = AppUtils.getScreenWidth(ApplicationDelegate.getContext());
        int gridViewColomnWidth;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            gridViewColomnWidth = (int) (screenWidth * ThemeConstants.bannerRatio[0]);
        } else {
            gridViewColomnWidth = (int) (screenWidth * ThemeConstants.logoRatio[0]);
        }
        progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        gridView.setColumnWidth(gridViewColomnWidth);

        gridView.setAdapter(gridAdapter);

        // The page-grid variant uses two columns and shows the loading bar while the grid is
        // empty; others show the layout's empty view.
        if (isPageGridFragment()) {
            gridView.setNumColumns(2);
            gridView.setEmptyView(view.findViewById(R.id.pb_binder_loading));
        } else {
            gridView.setEmptyView(view.findViewById(android.R.id.empty));
        }

        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });

        gridView.setOnItemClickListener(this);

        // Feeds touches to gestureDetector so double taps reach DoubleTapListener; returning its
        // result lets unconsumed touches continue to the grid's own handling.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrollState = i;

                // The adapter's scrolling flag follows the scroll state; when scrolling stops the
                // grid is refreshed so cells drawn while the flag was set are rebuilt without it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    gridAdapter.setScrolling(false);
                    gridAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        dummyView = view.findViewById(R.id.MX_DummyView);
        if (dummyView != null) {
            // Registered so that showContextMenu on it, called from the public URL callback,
            // builds the share menu in onCreateContextMenu.
            BinderPageFragment.super.registerForContextMenu(dummyView);
        }
    }


    /**
     * Returns without effect until onViewCreated has found the bar.
     */
    protected void setProgressVisible(boolean isVisible){
        if(progressBar == null)
            return;
        if (isVisible)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dummyView != null) {
            BinderPageFragment.super.unregisterForContextMenu(dummyView);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the share anchor gets a menu; its items use group 5, which onContextItemSelected
        // requires.
        if (v == dummyView) {
            menu.setHeaderTitle(R.string.Share_Options);
            menu.addSubMenu(5, MENU_PUBLIC_LINK_COPY, Menu.NONE, R.string.Public_Link);
            menu.add(5, MENU_SHARE, Menu.NONE, ApplicationDelegate.getString(R.string.Save_to_Album));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups, or any item once the view model is gone, go to the default
        // handling.
        if (item.getGroupId() != 5)
            return super.onContextItemSelected(item);
        if (boardViewModel == null)
            return super.onContextItemSelected(item);

        switch (item.getItemId()) {
            case MENU_PUBLIC_LINK:
                if (contextActionHandler != null)
                    contextActionHandler.sendEmailWithLink(publicLinkUrl);
                break;
            case MENU_SHARE:
                sharePages();
                break;
            case MENU_PUBLIC_LINK_COPY:
                if (contextActionHandler != null)
                    contextActionHandler.copyLink(publicLinkUrl);
                break;
            case MENU_SHARE_VIA:
                // A pending section share sends that section's children; otherwise every grid
                // page, flattened.
                List<PageItem> items = shareSectionRequested && targetSection != null ? boardViewModel.getChildPages(targetSection) : collectPages();

                if (items == null)
                    return false;

                if (contextActionHandler != null)
                    contextActionHandler.setPages(items);

                Bundle args = new Bundle();
                // The picker's result comes back to onActivityResult under REQUEST_CODE.
                args.putInt("invite_type", 9);

                AppUtils.startStackActivityForResult(getActivity(),
                        BinderPageFragment.super.getParentFragment(), REQUEST_CODE,
                        MXInviteActivity.class,
                        null,
                        args);
                break;
            default:
                break;
        }
        // Handled items also return false.
        return false;
    }

    /**
     * Saves to album the same page set the share-via item uses: the target section's children
     * during a section share, otherwise every grid page.
     */
    protected void sharePages() {
        List<PageItem> items = shareSectionRequested && targetSection != null ? boardViewModel.getChildPages(targetSection) : collectPages();

        if (items == null)
            return;

        if (contextActionHandler != null)
            contextActionHandler.saveToAlbum(items);
    }

    private GestureDetector gestureDetector = new GestureDetector(getActivity(), new DoubleTapListener());

    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.d(logTag, "onDoubleTap. double tap enabled? ");

            // In edit mode a double tap selects every grid position and reports the gesture as not
            // consumed.
            if (isEditMode()) {
                for (int i = 0; i < gridAdapter.getCount(); i++) {
                    gridAdapter.selectPosition(i);
                }
                return false;
            }

            return super.onDoubleTap(motionEvent);
        }
    }


    /**
     * A null or empty page list leaves the current grid as it is rather than clearing it. With the
     * "scrollToBottom" argument the grid scrolls to the last page after refilling.
     */
    protected void reloadPages() {
        if (gridAdapter == null)
            return;

        List<PageItem> pages = getBoardPages();
        if (pages == null || pages.isEmpty())
            return;
        gridAdapter.clear();
        gridAdapter.addAll(pages);

        Bundle args = super.getArguments();
        if (args != null && args.getBoolean("scrollToBottom", false)) {
            if (gridAdapter.getCount() > 0)
                gridView.smoothScrollToPosition(gridAdapter.getCount() - 1);
        }

        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false only for codes 10103 and 10002, true for every other code.
     */
    public static boolean shouldShowError(int error) {
        if (error == 10103)
            return false;

        if (error == 10002)
            return false;

        return true;
    }

    /**
     * Refreshes only while resumed; onResume refreshes once on return, covering changes made in
     * the meantime.
     */
    protected void notifyGridIfResumed() {
        if (!super.isResumed())
            return;

        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the page's existing position, or appends it and returns the new last position, so a
     * grid of 3 gives 3 for a new page; -1 when there is no adapter. A page already present is not
     * added twice, and the refresh runs either way.
     */
    protected int addPageToGrid(PageItem newItem) {
        int pos = -1;
        if (gridAdapter != null) {
            pos = gridAdapter.indexOfItem(newItem);
            if (pos == -1) { // Not found, add it to the end
                gridAdapter.add(newItem);
                pos = gridAdapter.getCount() - 1;
            }
        }
        notifyGridIfResumed();
        return pos;
    }

    /**
     * Only a section with no page of its own triggers updateSection, which drops that section's
     * items from the grid.
     */
    protected void refreshSectionIfEmpty(PageItem item) {
        if (item == null)
            return;

        if (item.isPageGroup() && item.getPage() == null) {
            updateSection((PageGroupItem) item);
        }
    }

    private void updateSection(PageGroupItem item) {
        if (gridAdapter == null)
            return;

        // Refreshes only when the adapter reports that something was removed.
        if (gridAdapter.removeGroupItems(item))
            notifyGridIfResumed();
    }

    protected void removePageFromGrid(PageItem item) {
        if (gridAdapter == null)
            return;

        boolean removed = false;
        // Removes only the first entry that matches by isSamePage, then stops.
        for (int i = 0; i < gridAdapter.getCount(); i++) {
            PageItem ref = gridAdapter.getItem(i);
            if (ref != null && ref.isSamePage(item)) {
                gridAdapter.remove(gridAdapter.getItem(i));
                removed = true;
                break;
            }
        }

        if (removed)
            notifyGridIfResumed();
    }

    /**
     * Subclasses return true for the page-grid layout: no bottom bar or chat buttons, two columns
     * and the loading bar as empty view.
     */
    protected boolean isPageGridFragment() {
        return false;
    }

    protected void initGridAdapter() {
        // Built after board and boardViewModel are set, since the adapter receives both; popup
        // menu clicks come back to this fragment.
        gridAdapter = new PageGridAdapter(getActivity(), board, boardViewModel);
        gridAdapter.setMenuItemClickListener(this);
    }

    /**
     * Returns an empty list when the view model is gone, so callers need no null check for that
     * case.
     */
    protected List<PageItem> getBoardPages() {
        if (boardViewModel == null)
            return new ArrayList<>();
        return boardViewModel.getPages();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (gridAdapter == null)
            return;

        // Opens the page viewer at the tapped item of this board.
        PageItem pageModel = gridAdapter.getItem(position);
        PageViewLauncher.openPageViewAtPage(getActivity(), board, pageModel);
    }

    @Override
    public void boardUpdated() {

    }

    @Override
    public void boardPageCreated(PageItem page) {
        Log.d(logTag, "boardPageCreated()");
        addPageToGrid(page);
    }

    @Override
    public void boardPageUpdated(PageItem page) {
        Log.d(logTag, "boardPageUpdated()");
        // A section left without a page is removed first, then the grid refreshes for the changed
        // page.
        refreshSectionIfEmpty(page);
        notifyGridIfResumed();
    }

    @Override
    public void boardPageDeleted(PageItem page) {
        Log.d(logTag, "boardPageDeleted()");
        // Sections drop their items through updateSection; single pages are removed by isSamePage
        // match.
        if (page instanceof PageGroupItem)
            updateSection((PageGroupItem) page);
        else
            removePageFromGrid(page);
    }

    @Override
    public void boardPageOrderUpdated() {
        Log.d(logTag, "boardPageOrderUpdated()");
        if (boardViewModel == null) {
            Log.e(logTag, "boardPageOrderUpdated() - mBoardViewModel is null");
            return;
        }
        if (gridAdapter == null) {
            Log.e(logTag, "boardPageOrderUpdated() - mGridAdapter is null");
            return;
        }
        List<PageItem> pages = getBoardPages();
        if (pages == null)
            return;

        PageItem page = null;
        int newIndex = -1;
        boolean updated = false;
        // Moves each page to its index in the view model list one at a time. Example: grid [B, A,
        // C], model [A, B, C]: at i=0 A is found at 1, removed to give [B, C], then inserted at 0
        // giving [A, B, C]; i=1 and i=2 already match. Pages missing from the grid are skipped,
        // not added.
        for (int i = 0; i < pages.size(); i++) {
            page = pages.get(i);

            // Check the original order
            newIndex = gridAdapter.indexOfItem(page);
            if (newIndex == -1 || newIndex == i) { // Not found, or order doesn't change
                continue;
            }

            // Order changed, update it
            gridAdapter.remove(gridAdapter.getItem(newIndex));

            // After the removal the grid may hold no more than i items, in which case the page is
            // appended.
            if (i < gridAdapter.getCount()) {
                gridAdapter.insert(page, i);
            } else { // Added to the end of grid
                gridAdapter.add(page);
            }

            updated = true;
        }

        if (updated)
            notifyGridIfResumed();
    }

    @Override
    public void boardUserCreated(UserProfile boardMember) {
        Log.d(logTag, "boardUserCreated()");
    }

    @Override
    public void boardUserUpdated(UserProfile boardMember) {
        Log.d(logTag, "boardUserUpdated()");
    }

    @Override
    public void boardUserDeleted(UserProfile boardMember) {
        Log.d(logTag, "boardUserDeleted()");
    }

    @Override
    public void onBoardRequestSuccess() {
        Log.d(logTag, "onBoardRequestSuccess()");
    }

    @Override
    public void onBoardCommentCreate(PageComment comment) {

    }

    @Override
    public void onBoardCommentUpdate(PageComment comment) {

    }

    @Override
    public void onBoardCommentDelete(PageComment comment) {

    }

    @Override
    public void boardFeedCreated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedUdpated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedDeleted(FeedItem feedItem) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feedItem) {

    }

    @Override
    public void feedResourceReady(FeedItem feedItem) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String s, String s1, PageComment comment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int i, String s, PageComment comment) {

    }

    public void onPageFailed(String s, String s1, FeedItem feedItem) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feedItem, long l, long l1) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int i, String s, FeedItem feedItem) {

    }

    public void onPageUpdateFailed(String s, String s1, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int i, String s, FeedItem feedItem) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource attachment) {

    }

    public void onEntryChanged(Attachment attachment) {

    }

    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feedItem, double v) {

    }

    public void onEntryFailed(String s, String s1, Attachment attachment) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int i, String s, BoardResource attachment) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int i, String s) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment comment) {

    }

    @Override
    public void onUserPresenceChanged(UserProfile boardMember) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onResourceDownloadProgress(PageItem page, long l, long l1) {

    }

    @Override
    public void onResourceUploadProgress(PageItem page, long l, long l1) {

    }

    /**
     * Hides the loading bar once the board has loaded.
     */
    @Override
    public void onBoardLoadSuccess(boolean b) {
        setProgressVisible(false);
    }

    /**
     * Reruns listener registration after 10 ms.
     */
    public void onReset() {
        runDelayed(10);
    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feedItem, int i, int i1) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String s) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int i, String s, PageItem page) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String s, PageItem page) {

    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String s) {

    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource attachment, long l, long l1) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onConvertUploadProgress(long bytes, long totalBytes, Object extras) {
        Log.d(logTag, "onConvertUploadProgress() bytes=" + bytes + " totalBytes=" + totalBytes);
    }

    @Override
    public void onConvertUploadComplete(Object o) {
        Log.d(logTag, "onConvertUploadComplete()");
    }

    @Override
    public void onConvertUploadFailed(Object o) {
        Log.d(logTag, "onConvertUploadFailed()");
    }

    @Override
    public void onConvertProgress(long bytes, long totalBytes, Object extras) {
        Log.d(logTag, "onConvertProgress()");
    }

    @Override
    public void onConvertSuccess(Object o) {
        Log.d(logTag, "onConvertSuccess()");
    }

    @Override
    public void onConvertFailed(Object o) {
        Log.d(logTag, "onConvertFailed()");
    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String publicUrl, String fileName, String path) {
        Log.d(logTag, "onBoardRequestPublicViewUrlSuccess()");
        // The spinner from a share start is dismissed on any successful URL result.
        ProgressDialogs.dismiss();
        // URLs that arrive with no pending share are ignored. An empty URL keeps the previous link
        // and shows a try-later alert.
        if (shareAllRequested || shareSectionRequested) {
            if (TextUtils.isEmpty(publicUrl)) {
                super.showAlert2(getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                return;
            }
            publicLinkUrl = publicUrl;

            if (dummyView != null) {
                // Opens the share menu built in onCreateContextMenu, whose items then use
                // publicLinkUrl.
                dummyView.showContextMenu();
            }
        }
    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int errorCode, String errorMessage) {
        Log.d(logTag, "onBoardRequestPublicViewUrlFailed()");
        // Clears the all-pages flag, dismisses the spinner and shows the privilege message for a
        // 403.
        if (shareAllRequested)
            shareAllRequested = false;
        ProgressDialogs.dismiss();
        showPrivilegeError(errorCode);
    }

    @Override
    public void onBoardRequestFailed(int errorCode, String errorMessage) {
        Log.d(logTag, "onBoardRequestFailed()");
        showPrivilegeError(errorCode);
    }

    @Override
    public void onBoardPageCopyRequestSuccess() {
        Log.d(logTag, "onBoardPageCopyRequestSuccess()");
    }

    @Override
    public void onBoardPageCopyRequestFailed(int errorCode, String errorMessage) {
        Log.d(logTag, "onBoardPageCopyRequestFailed()");
        showPrivilegeError(errorCode);
    }

    @Override
    public void onBoardPageMoveRequestSuccess() {
        Log.d(logTag, "onBoardPageMoveRequestSuccess()");
    }

    @Override
    public void onBoardPageMoveRequestFailed(int errorCode, String errorMessage) {
        Log.d(logTag, "onBoardPageMoveRequestFailed()");
        showPrivilegeError(errorCode);
    }

    @Override
    public void onBoardMemberRequestSuccess() {
        Log.d(logTag, "onBoardMemberRequestSuccess()");
    }

    @Override
    public void onBoardMemberRequestFailed(int errorCode, String errorMessage) {
        Log.d(logTag, "onBoardMemberRequestFailed()");
        showPrivilegeError(errorCode);
    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> feeds, List<PageItem> list, List<BoardItem> todos, BoardItem3 boardItem3, String s) {
        Log.d(logTag, "onBoardSearchRequestSuccess()");
    }

    @Override
    public void onBoardSearchRequestFailed(int i, String s, BoardItem3 boardItem3, String s1) {
        Log.d(logTag, "onBoardSearchRequestFailed()");
    }

    /**
     * BoardListener callbacks this grid does not act on.
     */
    @Override
    public void boardPageUpdated(PageItem pageItem, PageGroupItem pageGroupItem) {
    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String publicUrl, String host, String path, FeedItem feedItem) {
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String publicUrl, String host, String path, FeedItem feedId) {
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String publicUrl, String host, String path, BoardResource resource) {
    }

    @Override
    public void onResourceUploaded(PageItem pageItem) {
    }

    @Override
    public void onBoardLoadFailed(int Code, String Msg) {
    }

    @Override
    public void onBoardUpToDate() {
    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {
    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int Code, String Msg) {
    }

    @Override
    public void onRecordingUploadComplete(Object UserData) {
    }

    @Override
    public void onRecordingUploadFailed(Object UserData) {
    }

    @Override
    public void onRecordingUploadProgress(long Cur, long Total, Object UserData) {
    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String accessToken) {
    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int Code, String Msg) {
    }

    @Override
    public void boardFolderCreated(BoardNode folder) {
    }

    @Override
    public void boardFolderUpdated(BoardNode folder) {
    }

    @Override
    public void boardFolderDeleted(BoardNode folder) {
    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode folder) {
    }

    @Override
    public void onBoardFolderCreatedFailed(int code, String errorMsg) {
    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode folder) {
    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode folder, int code, String errorMsg) {
    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode folder) {
    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode folder, String errorMsg, int errorCode) {
    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem fileItem) {
    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem fileItem, String errorMsg, int errorCode) {
    }

    @Override
    public void boardFileCreated(PageGroupItem fileItem) {
    }

    @Override
    public void boardFileUpdated(PageGroupItem fileItem) {
    }

    @Override
    public void boardFileDeleted(PageGroupItem fileItem) {
    }

    @Override
    public void boardFileOrderUpdated(BoardNode folder) {
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String publicUrl, String host) {
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int Code, String Msg) {
    }

    @Override
    public void onBoardFileCopyRequestSuccess() {
    }

    @Override
    public void onBoardFileCopyRequestFailed(int Code, String Msg) {
    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 boardItem) {
    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 boardItem, String errorMsg, int errorCode) {
    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {
    }

    @Override
    public void onBoardFileDeleteRequestFailed(int Code, String Msg) {
    }

    @Override
    public void boardTagCreated(BoardInfo tagName) {
    }

    @Override
    public void boardTagDeleted(BoardInfo tagName) {
    }

    @Override
    public void boardTagUpdated(BoardInfo tagName) {
    }

    @Override
    public void onBoardTagCreateRequestSuccess() {
    }

    @Override
    public void onBoardTagCreateRequestFailed(int Code, String Msg) {
    }

    /**
     * Only code 403 shows a message, which names the board; other codes are dropped. It reads the
     * view model's board name, so a view model must be present.
     */
    protected void showPrivilegeError(int errorCode) {
        if (errorCode == 403) {
            MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, boardViewModel.getBoardName()), null);
        }
    }

    /**
     * Collects the selected positions under "pages" and asks for confirmation with action id 101.
     */
    protected void confirmDeletePages() {
        Bundle args = new Bundle();
        args.putIntegerArrayList("pages", gridAdapter.getSelectedPositions());
        super.showAlertAction2(R.string.Confirm, getString(R.string.Do_you_want_to_delete_the_selected_page), R.string.Remove, 101, args);
    }

    /**
     * Deletes each position's page through the view model, one page per call, skipping positions
     * with no item, then resets the adapter.
     */
    protected void deletePages(ArrayList<Integer> data) {
        if (gridAdapter == null || data == null || data.isEmpty())
            return;

        if (data != null) {
            PageItem model;
            for (Integer position : data) {
                model = gridAdapter.getItem(position);
                if (model != null) {
                    boardViewModel.deletePages(Collections.singletonList(model));
                } else {
                    Log.w(logTag, "page not found");
                }
            }
        }
        gridAdapter.reset();
    }

    /**
     * Returns the adapter's list as it stands, not a flattened copy, so sections stay single
     * entries.
     */
    protected List<PageItem> getGridPages() {
        if (gridAdapter == null)
            return new ArrayList<>();
        return gridAdapter.getItems();
    }

    /**
     * Created once. The progress bar is shown until onBoardLoadSuccess, and listener registration runs 300
     * ms later.
     */
    protected void ensureViewModel() {
        // Registration is delayed: runDelayed posts DelayedLoadRunnable, which starts
        // LoadPagesTask, which calls registerBoardListener.
        if (boardViewModel == null) {
            boardViewModel = ApplicationDelegate.getClient().createBoardBase();
            setProgressVisible(true);
            runDelayed(300);
        }
    }

    /**
     * The Handler binds to the calling thread's looper, the main thread for lifecycle calls; the
     * argument is the delay in milliseconds.
     */
    protected void runDelayed(int roughGuess) {
        new Handler().postDelayed(new DelayedLoadRunnable(this), roughGuess);
    }

    /**
     * Runs on LoadPagesTask's background thread and opens the board with this fragment as
     * listener, matched by closeBoard in onDestroy.
     */
    protected void registerBoardListener() {
        if (boardViewModel != null)
            boardViewModel.openBoardDefault(this, board);
    }
}
