/*
 * Shows a board's pages with a bottom bar that switches between an add-page toolbox and an edit
 * mode. In edit mode, the move, copy, share, delete and group buttons act on the grid adapter's
 * selected pages. onCreate registers the fragment on the event bus and for user-state broadcasts,
 * and onDestroy unregisters both along with the adapter observer added in onViewCreated. Requests
 * go out as BoardEvent posts or superclass calls, and replies come back through processEvent,
 * onBoardViewEvent and the board callbacks, which update the same buttons and edit state. When
 * isPageGridFragment is true, onViewCreated stops before binding any buttons, so the view fields
 * can stay null and are null-checked before use.
 */
package com.belrazo.binder.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.g.BoardViewEvent;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.service.UserStateBroadcasts;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.ProgressDialogs;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class PagesFragment.
 */
public class PagesFragment extends BinderPageFragment implements OnClickListener,ActionBarProvider {
    private static final String TAG = "MXPagesFragment";

    /**
     * The add page button.
     */
    protected CheckableImageButton addPageButton;

    private String publicViewUrl;

    /**
     * While this is true, public-URL success callbacks are handled here instead of by the
     * superclass; the failure callback clears it.
     */
    private boolean publicUrlRequested;

    private ViewGroup toolboxHolder;
    private ViewSwitcher bottomBarSwitcher;

    private Button editButton;
    private Button doneButton;
    private Button deleteButton;
    private Button moveButton;
    private Button copyButton;
    private Button shareButton;
    private Button groupButton;

    /**
     * This optional host supplies the board view model; ensureViewModel consults it only if it was
     * set before the model is first needed.
     */
    private BoardPagesListener embeddedHost;
    /**
     * The observer is kept in a field so onDestroy can unregister the same instance from
     * gridAdapter.
     */
    private DataSetObserver pageObserver;

    /**
     * 设置Embedded host
     * <p>
     * The embedded host
     */
    public void setEmbeddedHost(BoardPagesListener host) {
        embeddedHost = host;
    }

    /**
     * Fills boardViewModel only while it is null, preferring the embedded host's model over the
     * superclass lookup; a host set after the model exists has no effect here.
     */
    @Override
    protected void ensureViewModel() {
        if (boardViewModel == null) {
            if (embeddedHost != null) {
                boardViewModel = embeddedHost.getBoardViewModel();
            } else {
                super.ensureViewModel();
            }
        }
    }

    /**
     * Closes the add-page toolbox by simulating a tap on the add button, so the same click
     * listener as a real tap runs. It returns true only when the toolbox was visible and the
     * button exists.
     */
    public boolean closeToolbox() {
        if (toolboxHolder != null && toolboxHolder.getVisibility() == View.VISIBLE && addPageButton != null) {
            addPageButton.performClick();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        // Registering here rather than in onViewCreated keeps the fragment subscribed while its
        // view is recreated; the matching unregistration is in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, UserStateBroadcasts.createUserStateFilter());
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the bottom bar's displayed child (1 while in edit mode) and the add button's
        // visibility, under the keys that onViewCreated reads back.
        super.onSaveInstanceState(outState);

        if (bottomBarSwitcher != null) {
            outState.putInt("displayedChild", bottomBarSwitcher.getDisplayedChild());
        }
        if (addPageButton != null) {
            outState.putInt("visibilityOfAddPageButton", addPageButton.getVisibility());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In page-grid mode none of the bottom-bar views are looked up and no observer is
        // attached.
        if (isPageGridFragment()) {
            return;
        }

        addPageButton = (CheckableImageButton) view.findViewById(R.id.btn_add_page);
        // While the add button is checked the edit button is hidden; unchecking restores it
        // through updatePageEditButton, which shows it only when there are pages.
        addPageButton.setOnCheckedChangeListener(new CheckableImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageButton checkableImageButton, boolean isChecked) {
                if (editButton == null) {
                    return;
                }
                if (isChecked) {
                    editButton.setVisibility(View.GONE);
                } else {
                    updatePageEditButton();
                }
            }
        });
        // When InviteManager supplies a dismiss listener, that listener replaces this fragment as
        // the add button's click handler, so onClick's add-page branch does not run for that
        // button. In that case the request source is set and an indicator is shown on the button.
        View.OnClickListener dismissListener = InviteManager.getInstance().getDismissListener();
        if (dismissListener == null) {
            addPageButton.setOnClickListener(this);
        } else {
            //使用dismissListener
            addPageButton.setOnClickListener(dismissListener);
            InviteManager.getInstance().setRequestSource("PAGE_THUMBNAIL");
            addPageButton.showIndicator();
        }
        // Stays disabled until onBoardLoadSuccess or boardUserUpdated enables it from the user's rights.
        addPageButton.setEnabled(false);
        toolboxHolder = (ViewGroup) view.findViewById(R.id.toolbox_holder);
        bottomBarSwitcher = (ViewSwitcher) view.findViewById(R.id.vs_bottom_bar);

        int bottomBarDisplayedChild = 0;
        int defaultVisibilityOfAddPageButton;

        // A restored state takes precedence over the branding default, so a button hidden for edit
        // mode stays hidden after recreation; with no saved state, the branding flag chooses
        // VISIBLE or GONE.
        if (savedInstanceState != null) {
            bottomBarDisplayedChild = savedInstanceState.getInt("displayedChild", 0);
            defaultVisibilityOfAddPageButton = savedInstanceState.getInt("visibilityOfAddPageButton", View.VISIBLE);
        } else {
            defaultVisibilityOfAddPageButton = BrandingConfig.getInstance().isShowAddFile() ? View.VISIBLE : View.GONE;
        }
        addPageButton.setVisibility(defaultVisibilityOfAddPageButton);

        bottomBarSwitcher.setDisplayedChild(bottomBarDisplayedChild);

        editButton = (Button) view.findViewById(R.id.btn_page_edit);
        editButton.setOnClickListener(this);

        moveButton = (Button) view.findViewById(R.id.btn_page_move);
        moveButton.setOnClickListener(this);

        copyButton = (Button) view.findViewById(R.id.btn_page_copy);
        copyButton.setOnClickListener(this);

        shareButton = (Button) view.findViewById(R.id.btn_page_share);
        shareButton.setOnClickListener(this);

        doneButton = (Button) view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);

        deleteButton = (Button) view.findViewById(R.id.btn_page_delete);
        deleteButton.setOnClickListener(this);
        groupButton = (Button) view.findViewById(R.id.btn_page_group);
        groupButton.setOnClickListener(this);

        // The observer is attached only if the superclass has already created gridAdapter at this
        // point, and it re-evaluates the buttons on every data change.
        if (gridAdapter != null) {
            pageObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (isPageGridFragment()) {
                        return;
                    }
                    updateButtons();
                }
            };
            gridAdapter.registerDataSetObserver(pageObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // hide toolbar menu
        if (addPageButton != null) {
            addPageButton.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Tears down in the reverse of setup: first the bus and the receiver, then the adapter
        // observer if one was attached.
        EventBusHolder.getBus().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        if (gridAdapter != null && pageObserver != null) {
            gridAdapter.unregisterDataSetObserver(pageObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A BoardEvent is posted only when the tap leaves the button checked; the toolbox
        // visibility then follows the checked state.
        if (R.id.btn_add_page == id) {
            if (addPageButton != null) {
                if (addPageButton.isChecked()) {
                    EventBusHolder.getBus().post(new BoardEvent(167));
                }
                toolboxHolder.setVisibility(addPageButton.isChecked() ? View.VISIBLE : View.GONE);
            }
        } else if (R.id.btn_left_image == id) {
            showNavigation();
        } else if (R.id.btn_back == id) {
            getActivity().finish();
        } else if (R.id.btn_cancel == id) {

        } else if (R.id.btn_page_copy == id) {
            copyOrMovePages(id);
        } else if (R.id.btn_page_move == id) {
            // Move requires edit rights; checkPrivilege shows a toast and returns false otherwise.
            if (checkPrivilege()) {
                copyOrMovePages(id);
            }
        } else if (R.id.btn_page_share == id) {
            // first check the user privilege if can select the pages
            if (!checkPrivilege()) {
                return;
            }
            // With pages selected, the superclass share flow runs; with none, a BoardEvent with
            // its own code is posted instead.
            if (gridAdapter != null && gridAdapter.getSelectedPages().size() > 0) {
                super.sharePages();
            } else {
                BoardEvent evt = new BoardEvent(123);
                EventBusHolder.getBus().post(evt);
            }
        } else if (R.id.btn_page_delete == id) {
            // first check the user privilege
            if (!checkPrivilege()) {
                return;
            }
            if (gridAdapter != null && gridAdapter.getSelectedPages().size() > 0) {
                super.confirmDeletePages();
            } else {
                BoardEvent evt = new BoardEvent(124);
                EventBusHolder.getBus().post(evt);
            }
        } else if (R.id.btn_page_edit == id) {
            // Entering edit mode hides the add button and shows the second bottom-bar child;
            // resetBottomBar undoes both.
            if (addPageButton != null) {
                addPageButton.setVisibility(View.GONE);
            }
            if (bottomBarSwitcher != null) {
                bottomBarSwitcher.setDisplayedChild(1);
            }
            setEditMode2(true);
        } else if (R.id.btn_done == id) {
            resetBottomBar();
        } else if (id == R.id.btn_page_group) {
            createPageGroup();
        }
    }

    /**
     * Grouping needs at least two selected pages; otherwise nothing happens. The input dialog is
     * opened with 195, the code whose text processEvent passes to groupSelectedPages.
     */
    private void createPageGroup() {
        if (gridAdapter == null || gridAdapter.getSelectedPages().size() <= 1) {
            return;
        }
        Bundle args = new Bundle();
        ArrayList<Integer> positions = gridAdapter.getSelectedPositions();
        args.putIntegerArrayList("pages", positions);

        super.showInput3(ApplicationDelegate.getString(R.string.Create_Group), null, 195, R.string.Create, null);
    }

    /**
     * Restores the add button only if it is hidden, again from the branding flag. It then returns
     * the bar to child 0 and leaves edit mode, which also posts the leave-edit event.
     */
    private void resetBottomBar() {
        if (addPageButton != null) {
            if (addPageButton.getVisibility() != View.VISIBLE) {
                addPageButton.setVisibility(BrandingConfig.getInstance().isShowAddFile() ? View.VISIBLE : View.GONE);
            }
        }
        if (bottomBarSwitcher != null && bottomBarSwitcher.getDisplayedChild() != 0) {
            bottomBarSwitcher.setDisplayedChild(0);
        }
        setEditMode2(false);
    }

    /**
     * Returns true when the superclass allows editing; otherwise it shows a toast naming the board
     * and returns false, so callers simply stop.
     */
    private boolean checkPrivilege() {
        if (super.canEditBoard()) {
            return true;
        }
        String txt = getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, boardViewModel.getBoardName());
        AppUtils.showToast(ApplicationDelegate.getContext(), txt);
        return false;
    }

    protected void showNavigation() {
        AppUtils.popFragment(getActivity());
    }

    /**
     * Copy and move share one screen, chosen by the boolean argument; with no selected pages, a
     * BoardEvent with a separate code per operation is posted instead.
     */
    private void copyOrMovePages(int operation) {
        if (gridAdapter != null && gridAdapter.getSelectedPages().size() > 0) {
            if (operation == R.id.btn_page_copy) {
                super.openPageCopyScreen(true);
            } else {
                super.openPageCopyScreen(false);
            }
        } else {
            if (operation == R.id.btn_page_copy) {
                BoardEvent evt = new BoardEvent(121);
                EventBusHolder.getBus().post(evt);
            } else {
                BoardEvent evt = new BoardEvent(122);
                EventBusHolder.getBus().post(evt);
            }
        }
    }

    /**
     * Null or empty names are ignored, and a name equal to the current board name is not checked.
     */
    private void validateBinderName(String name) {
        if (name == null || name.length() == 0) {
            return;
        }

        if (!boardViewModel.getBoardName().equals(name)) {
            Logger.debug(TAG, "rename binder to " + name);
            int validation = boardViewModel.checkBinderName(name);
            if (validation == 10000) {
            }
        }
    }

    /**
     * Sends the rename to the binder store only when the new, non-empty name differs from the
     * current board name.
     */
    private void renameBinder(String name) {
        if (name == null || name.length() == 0) {
            return;
        }

        if (!boardViewModel.getBoardName().equals(name)) {
            Logger.debug(TAG, "rename binder to " + name);
            ApplicationDelegate.getClient().getBinderStore().updateName(boardViewModel.getSession(), name);
        }
    }

    /**
     * Codes 106, 108, 195 and 196 come back from input dialogs, and each reads the entered text
     * from the bundle key "textInput".
     */
    @Subscribe
    public void processEvent(BoardEvent evt) {
        switch (evt.getCode()) {

            case 101: {
                // Deletes the positions carried in the event's "pages" list only while the adapter
                // still has a selection, then leaves edit mode.
                if (gridAdapter != null && gridAdapter.getSelectedPages().size() > 0) {
                    ArrayList<Integer> pages = evt.getBundle().getIntegerArrayList("pages");
                    super.deletePages(pages);
                    resetBottomBar();
                }
            }
            break;
            case 106:
                String name = evt.getBundle().getString("textInput");
                renameBinder(name);
                break;
            case 108:
                name = evt.getBundle().getString("textInput");
                validateBinderName(name);
                break;
            case 130:
                setEditMode2(!isEditMode());
                break;
            case 131:
                setEditMode2(false);
                break;

            case 160:
                // Closes the toolbox directly rather than through a simulated click, so no click
                // listener runs.
                if (toolboxHolder != null && addPageButton != null) {
                    addPageButton.setChecked(false);
                    toolboxHolder.setVisibility(View.GONE);
                }
                break;
            case 195: {
                final String groupName = evt.getBundle().getString("textInput");
                groupSelectedPages(groupName);
            }
            break;
            case 196: {
                final String originalName = evt.getBundle().getString("originalPageGroupName");
                final String newName = evt.getBundle().getString("textInput");
                // Renames only when the text changed, comparing it with the
                // "originalPageGroupName" that renameGroup put into the dialog bundle; the page
                // renamed is the adapter's selected group.
                if (!TextUtils.equals(originalName, newName) && boardViewModel != null && gridAdapter != null) {
                    PageItem page = gridAdapter.getSelectedGroup();
                    if (page != null) {
                        boardViewModel.setPageTitle(page, newName);
                    }
                }
            }
            break;
            case 198: {
                resetBottomBar();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Requires a view model, a non-empty name and at least two selected pages. Selected groups are
     * flattened into their child pages, so choosing group G holding p1 and p2 plus page p3 yields
     * [p1, p2, p3]; null entries are skipped.
     */
    private void groupSelectedPages(final String groupName) {
        if (boardViewModel == null) {
            return;
        }
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        if (gridAdapter == null || gridAdapter.getSelectedPages().size() <= 1) {
            return;
        }
        //首先获取该PageGroup的Pages然后创建PageGroup
        ArrayList<PageItem> regroupPages = new ArrayList<PageItem>();
        List<PageItem> list = gridAdapter.getSelectedPages();
        if (list != null) {
            for (PageItem page : list) {
                if (page == null) {
                    continue;
                }
                if (page.isPageGroup()) {
                    List<PageItem> actualPages = boardViewModel.getChildPages(page);
                    regroupPages.addAll(actualPages);
                } else {
                    regroupPages.add(page);
                }
            }
        }
        // replacePage receives the flat page list and the group name, and then the bottom bar
        // returns to its normal state.
        boardViewModel.replacePage(regroupPages, groupName, null, null);
        resetBottomBar();
    }

    /**
     * Switches the superclass edit mode first, then posts one BoardEvent for entering edit mode
     * and a different one for leaving it.
     */
    protected void setEditMode2(boolean isEdit) {
        setEditMode(isEdit);

        if (isEdit) {
            BoardEvent evt = new BoardEvent(125);
            EventBusHolder.getBus().post(evt);
        } else {
            BoardEvent evt = new BoardEvent(126);
            EventBusHolder.getBus().post(evt);
        }
    }

    /**
     * The add button is enabled from canEditBoard before the superclass handles the load, and
     * pages are fetched afterwards.
     */
    @Override
    public void onBoardLoadSuccess(boolean toggled) {
        if (addPageButton != null) {
            addPageButton.setEnabled(super.canEditBoard());
        }

        super.onBoardLoadSuccess(toggled);
        fetchBoardPages2();
    }

    /**
     * Resets are ignored unless the fragment is in page-grid mode.
     */
    @Override
    public void onReset() {
        if (isPageGridFragment()) {
            super.onReset();
        }
    }

    @Override
    public void boardTodoOrderUpdate() {
        // NOP
    }

    @Override
    public void boardUpdated() {
        Logger.debug(TAG, "boardUpdated()");

        // board updated
        super.boardUpdated();
    }

    @Override
    public void boardUserUpdated(UserProfile member) {
        updateAddButtonState();
    }

    /**
     * Does nothing until the board, the button and the view model exist. It enables the add button
     * only for read-write or owner access as returned by getSortOrder; any other value, including
     * null, disables it.
     */
    private void updateAddButtonState() {
        if (board == null) {
            return;
        }
        // update user role
        if (addPageButton == null || boardViewModel == null) {
            return;
        }
        BoardAccess role = boardViewModel.getSortOrder();
        if (role == BoardAccess.BOARD_READ_WRITE || role == BoardAccess.BOARD_OWNER) {
            addPageButton.setEnabled(true);
        } else {
            addPageButton.setEnabled(false);
        }
    }

    @Override
    public void boardPageCreated(PageItem page) {
        Logger.debug(TAG, "boardPageCreated()");

        super.boardPageCreated(page);
    }

    /**
     * When publicUrlRequested is set, the URL is stored here and a null or empty URL shows an
     * alert; otherwise the superclass handles the callback.
     */
    @Override
    public void onBoardRequestPublicViewUrlSuccess(String url, String string, String path) {
        Logger.debug(TAG, "onBoardRequestPublicViewUrlSuccess()");

        if (publicUrlRequested) {
            ProgressDialogs.dismiss();

            publicViewUrl = url;
            if (publicViewUrl == null || publicViewUrl.length() == 0) {
                super.showAlert2(getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                return;
            }
        } else {
            super.onBoardRequestPublicViewUrlSuccess(url, string, path);
        }
    }

    /**
     * Copy results are re-posted as BoardViewEvents on the bus, and the failure event also carries
     * the state code and the detail text.
     */
    @Override
    public void onBoardPageCopyRequestSuccess() {
        ProgressDialogs.dismiss();
        BoardViewEvent event = new BoardViewEvent(13);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onBoardPageCopyRequestFailed(int state, String errorDetail) {
        ProgressDialogs.dismiss();

        BoardViewEvent event = new BoardViewEvent(14);
        event.setCode(state);
        event.setMessage(errorDetail);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int errorCode, String errorDetail) {
        Logger.debug(TAG, "onBoardRequestPublicViewUrlFailed()");

        // Clearing the flag sends later onBoardRequestPublicViewUrlSuccess calls back to the superclass.
        if (publicUrlRequested) {
            publicUrlRequested = false;
        }
        ProgressDialogs.dismiss();
        super.onBoardRequestPublicViewUrlFailed(errorCode, errorDetail);
    }

    /**
     * The conversion and upload callbacks below are only logged.
     */
    @Override
    public void onConvertUploadProgress(long completedBytes, long totalBytes, Object extras) {
        Logger.debug(TAG, "onConvertUploadProgress() bytes=" + completedBytes + " totalBytes=" + totalBytes);
    }

    @Override
    public void onConvertUploadComplete(Object extras) {
        Logger.debug(TAG, "onConvertUploadComplete()");
    }

    @Override
    public void onConvertUploadFailed(Object extras) {
        Logger.debug(TAG, "onConvertUploadFailed()");
    }

    @Override
    public void onConvertProgress(long completedBytes, long totalBytes, Object extras) {
        Logger.debug(TAG, "onConvertProgress()");
    }

    @Override
    public void onConvertSuccess(Object extras) {
        Logger.debug(TAG, "onConvertSuccess()");
    }

    @Override
    public void onConvertFailed(Object extras) {
        Logger.debug(TAG, "onConvertFailed()");
    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {
        // not interested for now.
    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errorCode, String errorDetail) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String status) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode, String errorDetail) {

    }

    @Override
    public void onRecordingUploadComplete(Object object) {

    }

    @Override
    public void onRecordingUploadFailed(Object object) {

    }


    @Override
    public void onRecordingUploadProgress(long completedBytes, long totalBytes, Object extras) {
    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String message) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int errorCode, String errorDetail) {

    }

    /**
     * Maps the three user-state broadcast actions to handlers and ignores any other action; only
     * coming online does any work.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrazo.binder.service.user_state_none".equals(action)) {
                onUserStateNone();
            } else if ("com.belrazo.binder.service.user_state_offline".equals(action)) {
                onUserStateOffline();
            } else if ("com.belrazo.binder.service.user_state_online".equals(action)) {
                onUserStateOnline();
            }
        }

    };

    private void onUserStateNone() {
        Logger.debug(TAG, "onUserStateNone");
    }

    private void onUserStateOffline() {
        Logger.debug(TAG, "onUserStateOffline");
    }

    /**
     * Coming back online refetches pages unless a fetch is already marked as in progress.
     */
    private void onUserStateOnline() {
        Logger.debug(TAG, "onUserStateOnline");

        if (fetching) {
            // NOP
        } else {
            fetchBoardPages2();
        }
    }

    /**
     * Without a board nothing is fetched and the flag is left unchanged; otherwise fetching is set
     * before reloadPages so a later online broadcast does not start a second fetch.
     */
    @Override
    protected void fetchBoardPages2() {
        if (board == null) {
            Logger.error(TAG, "fetchBoardPages(), board is null");
            return;
        }

        fetching = true;
        reloadPages();
    }

    /**
     * In edit mode a tap toggles the page's selection. Otherwise the superclass handles taps in
     * page-grid mode, on plain pages and on groups with at most one child page. A group with two
     * or more children is handed to PageGroupFragment with its position, then SubPagesDialog opens
     * and the toolbox closes.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        if (gridAdapter == null) {
            return;
        }
        if (isEditMode()) {
            gridAdapter.toggleSelection(position);
        } else {
            PageItem page = gridAdapter.getItem(position);
            if (page == null || boardViewModel == null) {
                return;
            }
            if (isPageGridFragment()) {
                super.onItemClick(av, view, position, id);
                return;
            }
            List<PageItem> pageGroupPages = boardViewModel.getChildPages(page);
            if (page.isPageGroup() && pageGroupPages != null && pageGroupPages.size() > 1) {
                PageGroupFragment.setPageGroup(page, position);
                ((DialogFragment) SubPagesDialog.newInstance(getArguments())).show(getFragmentManager(), null);

                closeToolbox();
            } else {
                super.onItemClick(av, view, position, id);
            }
        }
    }

    /**
     * 更新按扭状态
     */
    private void updateButtons() {
        // Move, copy, share and delete need at least one selected page and group needs two, so a
        // single selection enables every button except group; a null selection list disables them
        // all.
        boolean hasSelection = false;
        boolean canGroup = false;
        if (gridAdapter != null) {
            List<PageItem> list = gridAdapter.getSelectedPages();
            hasSelection = list != null && !list.isEmpty();
            canGroup = list != null && list.size() > 1;
        }
        updatePageEditButton();
        if (moveButton != null) {
            moveButton.setEnabled(hasSelection);
        }
        if (copyButton != null) {
            copyButton.setEnabled(hasSelection);
        }
        if (groupButton != null) {
            groupButton.setEnabled(canGroup);
        }
        if (shareButton != null) {
            shareButton.setEnabled(hasSelection);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(hasSelection);
        }
    }

    /**
     * While the add button is checked the edit button is left as it is; otherwise it is shown only
     * when the adapter has pages.
     */
    private void updatePageEditButton() {
        if (addPageButton != null && addPageButton.isChecked()) {
            //处于添加模式 则不显示编辑模式
            return;
        }
        if (editButton != null && gridAdapter != null) {
            editButton.setVisibility(gridAdapter != null && !gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the select-page title and an image back button on the left of the action bar.
     */
    @Override
    public ActionBarConfig getActionBarConfig(boolean twoColumns) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView view) {
                view.setTitle(R.string.Select_Page);
                view.showLeftButtonAsImage(R.drawable.blue_navigation_back);
                view.showLeftButton();
            }
        };
    }

    /**
     * Handles only menu items in group 10: item 0 renames, 1 ungroups and 2 opens details for the
     * adapter's selected group. It returns false in every case.
     */
    public boolean onMenuItemClick(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId == 10) {

            int itemId = item.getItemId();
            switch (itemId) {
                case 0: {
                    renameGroup();
                }
                break;
                case 1: {
                    ungroupPages();
                }
                break;
                case 2: {
                    openGroupDetails();
                }
                break;
            }
        }
        return false;
    }

    /**
     * Requires edit rights and acts only when the selected group is a PageGroupItem, which is
     * handed to the superclass share section.
     */
    private void openGroupDetails() {
        // first check the user privilege if can select the pages
        if (!checkPrivilege()) {
            return;
        }

        PageItem page = gridAdapter.getSelectedGroup();
        if (page instanceof PageGroupItem) {
            PageGroupItem pageGroup = (PageGroupItem) page;
            super.startShareSection(pageGroup);
        }
    }

    /**
     * Opens the rename dialog prefilled with the current group name and also carrying it as
     * "originalPageGroupName", which processEvent code 196 compares with the entered text.
     */
    private void renameGroup() {
        if (gridAdapter == null) {
            return;
        }

        PageItem page = gridAdapter.getSelectedGroup();
        if (page instanceof PageGroupItem) {
            final String pageGroupName = ((PageGroupItem) page).getPageGroupName();

            Bundle bundle = new Bundle();
            bundle.putString("originalPageGroupName", pageGroupName);
            bundle.putString("textInput", pageGroupName);
            super.showInput3(ApplicationDelegate.getString(R.string.Rename_Group), null, 196, R.string.Rename, bundle);
        }
    }

    /**
     * Passes the selected group's child pages to the view model's ungroupPages, and returns
     * without acting when the model, adapter, group or child list is missing.
     */
    private void ungroupPages() {
        if (boardViewModel == null || gridAdapter == null) {
            return;
        }
        PageItem page = gridAdapter.getSelectedGroup();
        if (page == null) {
            return;
        }
        List<PageItem> subPages = boardViewModel.getChildPages(page);
        if (subPages == null) {
            return;
        }
        boardViewModel.ungroupPages(subPages);

    }

    /**
     * Leaves edit mode once sharing has finished.
     */
    @Override
    protected void onPagesShared() {
        super.onPagesShared();
        resetBottomBar();
    }

    /**
     * Dispatches PairEvent codes to the matching board callbacks, and codes 55 and 58 both call
     * boardPageOrderUpdated. Code 54 calls onBoardLoadSuccess only when first holds a non-null
     * Boolean. Code 1 passes the payload as the URL and first as the second string, with a null
     * path.
     */
    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        if (isPageGridFragment()) {
            //ignore event in embedded mode
            Logger.debug(TAG, "onBoardViewEvent ignore event in Embeded Mode");
            return;
        }
        switch (event.getCode()) {
            case 48:
                boardPageCreated((PageItem) event.getPayload());
                break;
            case 49:
                boardPageUpdated((PageItem) event.getPayload());
                break;
            case 51:
                boardPageDeleted((PageItem) event.getPayload());
                break;
            case 53:
                boardUpdated();
                break;
            case 54:
                Boolean enabled = (Boolean) event.first;
                if (enabled != null) {
                    onBoardLoadSuccess(enabled.booleanValue());
                }
                break;
            case 55:
                boardPageOrderUpdated();
                break;
            case 2:
                onBoardRequestPublicViewUrlFailed(event.getFlags(), event.getTag());
                break;
            case 56:
                onBoardRequestFailed(event.getFlags(), event.getTag());
                break;
            case 57:
                onBoardPageMoveRequestFailed(event.getFlags(), event.getTag());
                break;
            case 1:
                onBoardRequestPublicViewUrlSuccess((String) event.getPayload(), (String) event.first, null);
                break;
            case 59:
                onReset();
                break;
            case 6:
                UserProfile member = (UserProfile) event.getPayload();
                boardUserUpdated(member);
                break;
            case 58:
                boardPageOrderUpdated();
                break;
            default:
                break;
        }
    }
}
