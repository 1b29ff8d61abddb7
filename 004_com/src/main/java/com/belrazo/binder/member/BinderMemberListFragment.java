/*
 * Shows one board's members as a row of tappable views above a table whose adapter a subclass
 * builds. It also offers a long-press share menu for the board. onCreate reads the option source
 * and makes the member adapter and share helper. onViewCreated binds the views. onActivityCreated,
 * only when a board id argument is present, creates and loads a controller that reports back
 * through the listener methods below, and onBoardLoadSuccess then fills the member row. A tapped
 * member is stored as the selected member in BinderManager2, and the popup menu and the removal
 * confirmation read it back from there.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.ErrorDialogs;
import com.belrazo.binder.activity.BaseBinderActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.base.ActionBarConfig;
import com.belrazo.binder.base.ActionBarProvider;
import com.belrazo.binder.base.BaseFragment2;
import com.belrazo.binder.binderlist.CategoryTableAdapter;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.InviteSession;
import com.belrazo.binder.board.NotificationCenter;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.board.ScheduleSession;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.contacts.ContactSelector;
import com.belrazo.binder.event.BinderEvent;
import com.belrazo.binder.schedule.ScheduleActivity;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.share.ShareMenu;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ConfirmDialog;
import com.belrazo.binder.widget.FlowLayout;
import com.belrazo.binder.widget.ListViewLayout;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.widget.uitableview.listener.CellClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BinderMemberListFragment
        extends BaseFragment2
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ActionBarProvider,
        BinderListener, CellClickListener {

    /**
     * Holds one child view per member-adapter position, in the same order; refresh, insert and
     * delete all rely on child i matching adapter position i.
     */
    protected FlowLayout memberGroup;
    protected MemberAdapter memberAdapter;
    protected BinderController controller;
    private CategoryTableAdapter listAdapter;
    protected ListViewLayout tableView;
    /**
     * Read from the "binder_option_src" argument, defaulting to 0; only the values 1 and 2 change
     * what onPause does.
     */
    protected int optionSrc;
    /**
     * One listener is shared by every member view; onMemberClick tells members apart by the view's
     * tag, not by which listener fired.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMemberClick(v);
        }
    };

    /**
     * Taken from BinderManager's current board in onActivityCreated, so it stays null until then
     * and whenever no board id was passed.
     */
    protected BoardItem board;

    private ShareMenu sharer;
    /**
     * Set only by onPublicLinkReady; the share-menu actions pass it on as is, so it is null until
     * a link has arrived.
     */
    private String publicLink;
    /**
     * Anchor view that carries the long-press share menu; onPublicLinkReady also opens that menu
     * on it directly.
     */
    private View dummyView;

    /**
     * Called once per onActivityCreated, after the controller has started loading; the result is
     * installed on tableView.
     */
    abstract protected CategoryTableAdapter createAdapter(BinderController controller);


    /**
     * The id only decides whether onActivityCreated proceeds; the board itself comes from
     * BinderManager, not from this value.
     */
    protected String getBoardId() {
        if (getArguments() != null) {
            return getArguments().getString("board_id");
        }

        return null;
    }

    @Override
    public void onPause() {
        // When the activity is finishing from source 1 or 2, the process-wide current board is
        // cleared so the next screen does not inherit it.
        if (optionSrc == 2 || optionSrc == 1) {
            Activity activity = super.getActivity();
            if (activity != null && activity.isFinishing()) {
                BinderManager.getInstance().setCurrentBoard(null);
            }
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments optionSrc keeps its default of 0, which onPause ignores.
            optionSrc = getArguments().getInt("binder_option_src", 0);
        }

        // onActivityCreated replaces this adapter with a new one, so this instance only backs the
        // first rebuildMemberViews call in onViewCreated.
        memberAdapter = new MemberAdapter(AppContext.getContext());
        sharer = ShareMenu.create();
    }

    protected void hideKeyboard() {
        UiUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.fragment_binder_options, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both helpers are nulled after release so later callbacks and menu actions fall through
        // their null checks instead of touching released objects.
        if (controller != null) {
            controller.release();
            controller = null;
        }

        if (sharer != null) {
            sharer.release();
            sharer = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no board id the controller is never created, and every action that checks
        // controller for null becomes a no-op.
        if (TextUtils.isEmpty(getBoardId())) {
            return;
        }

        // The progress dialog shown here is dismissed in onBoardLoadSuccess once the controller
        // reports the load.
        ProgressDialogs.show(getActivity());

        memberAdapter = new MemberAdapter(AppContext.getContext());

        board = BinderManager.getInstance().getCurrentBoard();

        // A controller left from an earlier pass is released before a new one takes its place.
        if (controller != null) {
            controller.release();
        }
        // This fragment is the listener, so the load result, member changes and public-link
        // results come back through the callback methods below.
        controller = BinderController.create(board, false, false, this);

        controller.load();

        listAdapter = createAdapter(controller);
        // tableView is already set here because onViewCreated runs before onActivityCreated in the
        // fragment lifecycle.
        tableView.setAdapter(listAdapter);

        if (sharer != null) {
            // The share helper needs both the host activity and the binder before any share-menu
            // action can use it.
            sharer.setActivity(getActivity());
            sharer.setBinder(controller.getBinder());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        memberGroup = (FlowLayout) view.findViewById(R.id.member_group);
        // Builds views from whatever the adapter holds now; reloadMemberList rebuilds them once
        // members have loaded.
        rebuildMemberViews();

        tableView = (ListViewLayout) view.findViewById(R.id.tableView);
        tableView.setOnCellClickListener(this);

        //The following codes are for binder option menu when long pressed
        dummyView = view.findViewById(R.id.MX_DummyView);
        if (null != dummyView) {
            // Long-press on this view opens the share context menu built in onCreateContextMenu.
            super.registerForContextMenu(dummyView);
        }

        // On a first creation the controller does not exist yet, because it is made in
        // onActivityCreated, so hiding the member row then is left to reloadMemberList.
        if (controller != null) {
            if (controller.getBoardItem().isMemberListHidden() && memberGroup != null) {
                memberGroup.setVisibility(View.GONE);
            }
        }

        // Registered here and unregistered in onDestroyView, so bus events only arrive while the
        // view exists.
        EventBusHolder.getBus().register(this);
    }

    private void rebuildMemberViews() {
        if (memberAdapter == null || memberGroup == null) {
            return;
        }

        // Clearing first and then adding in adapter order keeps child i in step with adapter
        // position i.
        memberGroup.removeAllViews();

        int count = memberAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            addMemberView(i);
        }
    }

    /**
     * Rebinds existing children in place through getView with the child as the convert view; it
     * adds and removes nothing, so it is used after a sort has only reordered members.
     */
    private void refreshMemberViews() {
        if (memberAdapter == null || memberGroup == null) {
            return;
        }

        int count = memberAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            View view = memberGroup.getChildAt(i);
            if (view != null) {
                memberAdapter.getView(i, view, memberGroup);
            }
        }
    }

    private void addMemberView(int index) {
        if (memberAdapter == null) {
            return;
        }

        int count = memberAdapter.getCount();
        // An index of -1 from indexOf, or any index past the end, is ignored rather than inserting
        // a view.
        if (index < 0 || index >= count) {
            return;
        }

        View view = memberAdapter.getView(index, null, memberGroup);
        view.setOnClickListener(itemClickListener);
        // Inserting at the index shifts later children one place right, matching the adapter's own
        // insertion.
        memberGroup.addView(view, index);
    }

    @Override
    public void onDestroyView() {
        // Mirrors the register call in onViewCreated.
        EventBusHolder.getBus().unregister(this);

        //binder option menu when long pressed
        if (null != dummyView) {
            super.unregisterForContextMenu(dummyView);
        }

        super.onDestroyView();
    }

    //The following codes are for binder option menu when long pressed

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.Share_Options);
        // The public-link entry is always present, while Save to Album depends on the binder's
        // pages.
        menu.addSubMenu(Menu.NONE, CONTEXT_MENU_ITEM_PUBLIC_LINK, Menu.NONE, R.string.Public_Link);

        // Counts only image, note, video, PDF and whiteboard pages; for pages [IMAGE, PDF] the
        // count is 2 and the item is added, and with none of these types it stays 0 and the item
        // is left out.
        int pageCount = 0;
        if (controller != null && controller.getBinder() != null) {
            List<Page> pages = controller.getBinder().getPages();
            for (Page p : pages) {
                if (p.getType() == PageTypes.PageType.PAGE_TYPE_IMAGE
                        || p.getType() == PageTypes.PageType.PAGE_TYPE_NOTE
                        || p.getType() == PageTypes.PageType.PAGE_TYPE_VIDEO
                        || p.getType() == PageTypes.PageType.PAGE_TYPE_PDF
                        || p.getType() == PageTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                    pageCount++;
                }
            }

            if (pageCount > 0) {
                //Save to Album
                menu.add(Menu.NONE, CONTEXT_MENU_ITEM_SAVE_TO_ALBUM,
                        Menu.NONE, AppContext.getString(R.string.Save_to_Album));
            }
        }
    }

    /**
     * Context menu item identifiers
     */
    private final static int CONTEXT_MENU_ITEM_COPY_LINK = 1;
    /**
     * Identifiers for the share context menu; onContextItemSelected dispatches on them.
     */
    private final static int CONTEXT_MENU_ITEM_SAVE_TO_ALBUM = 2;
    private final static int CONTEXT_MENU_ITEM_INVITE_A_MEMBER = 4;
    private final static int CONTEXT_MENU_ITEM_PUBLIC_LINK = 5;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every branch falls through to return false, which lets the menu framework continue its
        // normal handling.
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_COPY_LINK:
                //Copy the public link.
                if (sharer != null) {
                    sharer.copyLink(publicLink);
                }
                break;
            case CONTEXT_MENU_ITEM_SAVE_TO_ALBUM:
                //Save all pages to album.
                if (board != null) {
                    if (sharer != null && controller != null) {
                        BinderFileSource binderFileSource = controller.getBinder();
                        if(binderFileSource != null){
                            List<Page> pages = binderFileSource.getPages();
                            sharer.saveToAlbum(pages);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ITEM_INVITE_A_MEMBER:
                Bundle bundle = new Bundle();
                bundle.putInt("invite_type", 9);
                // Request code 100 is matched again in onActivityResult to pick up the chosen ids.
                UiUtils.startActivityForResult(getActivity(), this, 100, MXInviteActivity.class, null, bundle);
                break;
            case CONTEXT_MENU_ITEM_PUBLIC_LINK:
                if (sharer != null) {
                    // Uses the static share call with the stored public link; the sharer check
                    // only gates whether the action runs.
                    ShareMenu.shareText(publicLink);
                }
                break;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent is ignored whatever its code, so a cancelled pick that
        // returns no data does nothing.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // The "data" extra holds the selected ids, which the sharer sends the files
                    // to.
                    ArrayList<String> idList = data.getStringArrayListExtra("data");
                    if (sharer != null) {
                        sharer.sendFilesToChats(idList);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean onPrepare) {
        // A new config is returned on each call, so the title reflects the board as loaded at that
        // moment and is skipped while the board is null.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                if (board != null) {
                    actionBar.setTitle(BoardTitleFormatter.format(board));
                }

                actionBar.reset();
                actionBar.showRightTextButton(R.string.Done);
            }
        };
    }

    protected void onMemberClick(View v) {
        if (memberGroup == null) {
            return;
        }

        // Each member view's tag is the adapter's ViewHolder; a view with no tag is ignored.
        MemberAdapter.ViewHolder vh = (MemberAdapter.ViewHolder) v.getTag();
        if (vh == null) {
            return;
        }

        // INVITE_ITEM is a sentinel entry the adapter holds alongside real members, matched by
        // reference, and it opens the invite flow instead of a member action.
        if (vh.member == MemberAdapter.INVITE_ITEM) {
            inviteMembers();
        } else if (memberAdapter != null) {
            BoardMember m = vh.member;

            if (m == null) {
                return;
            }

            // Stored before the menu opens because the popup handler and the later removal
            // confirmation read the member back from BinderManager2 rather than from this view.
            BinderManager2.getInstance().setSelectedMember(m);
            // Members the controller lets this user manage get the action menu; others go straight
            // to their profile.
            if (controller.canManage(m)) {
                showMemberPopupMenu(v);
            } else {
                openMemberProfile();
            }
        }
    }

    private void addMemberMenuItems(Menu menu) {
        BoardMember self = BinderManager2.getInstance().getSelectedMember();

        if (self == null || menu == null) {
            return;
        }

        if (controller.canManage(self)) {
            // Item ids reuse the label's string resource id, so the click handler compares item
            // ids against R.string constants.
            menu.add(Menu.NONE, R.string.Profile, Menu.NONE, R.string.Profile);

            // While roles are locked only Profile and Remove are offered; otherwise a read-write
            // member gets Make as Viewer, a read-only member gets Make as Editor, and any other
            // role gets no role item.
            if (!controller.isRoleLocked()) {
                switch (self.getRole()) {
                    case BOARD_READ_WRITE:
                        menu.add(Menu.NONE, R.string.Make_as_Viewer, Menu.NONE,
                                R.string.Make_as_Viewer);
                        break;
                    case BOARD_READ:
                        menu.add(Menu.NONE, R.string.Make_as_Editor, Menu.NONE,
                                R.string.Make_as_Editor);
                        break;
                    default:
                        break;
                }

            }

            menu.add(Menu.NONE, R.string.Remove, Menu.NONE, R.string.Remove);
        }

    }

    private void openMemberProfile() {
        // A profile callback registered with InviteManager takes priority; the built-in
        // MemberInviteFragment screen opens only when none is registered.
        UserProfileCallback callback = InviteManager.getInstance().getProfileCallback();
        if (callback != null) {
            BoardMember boardMember = BinderManager2.getInstance().getSelectedMember();
            if(boardMember != null) {
                callback.openUserProfile(boardMember.getUserId(), null);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("invite_type", getInviteType());
            UiUtils.startFragment(getActivity(), MXStackActivity.class, MemberInviteFragment.class.getName(), bundle);
        }
    }

    private void showMemberPopupMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        addMemberMenuItems(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The member is read at click time from the shared selection, so it is the one
                // stored by onMemberClick.
                BoardMember self = BinderManager2.getInstance().getSelectedMember();

                int itemId = item.getItemId();

                if (itemId == R.string.Profile) {
                    openMemberProfile();
                } else if (R.string.Make_as_Viewer == itemId) {
                    makeMemberViewer(self);
                } else if (R.string.Make_as_Editor == itemId) {
                    makeMemberEditor(self);
                } else if (R.string.Remove == itemId) {
                    if(self == null){
                        return false;
                    }
                    // Remove only asks for confirmation here; the removal itself runs in
                    // processEvent when the event carrying this dialog's id arrives.
                    String msg = AppContext.getString(R.string.Do_you_want_to_stop_sharing_this_binder_with,
                            new Object[]{ContactHelper.getDisplayName(self)});

                    // the confirmation comes back as an event with this id
                    ConfirmDialog.show(BinderMemberListFragment.this.getFragmentManager(),
                            null, MX_BINDER_REMOVE_MEMBER_FROM_BINDER_CONFIRM, null, msg, R.string.Remove);
                } else if (itemId == R.string.Reinvite) {
                    if (controller != null && self != null) {
                        controller.reinvite(self.getEmail());
                    }
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Passed as the "invite_type" extra both when inviting members and in the profile fallback.
     */
    protected abstract int getInviteType();

    protected void inviteMembers() {
        if (controller == null) {
            return;
        }

        // ErrorDialogs.isAllowed decides whether inviting may proceed for this activity; when it
        // returns false nothing happens.
        if (!ErrorDialogs.isAllowed(getActivity())) {
            return;
        }

        BinderFileSource binderFileSource = controller.getBinder();
        if (binderFileSource == null) {
            return;
        }

        // The binder is stored in the shared InviteSession before either the host's chat callback
        // or the built-in invite activity is started.
        InviteSession.getInstance().setBinder(binderFileSource);
        InviteToChatCallback callback = InviteManager.getInstance().getChatCallback();
        if (callback != null) {
            callback.onInviteToChat(binderFileSource.getBinderId(), null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("invite_type", getInviteType());
            UiUtils.startActivity(getActivity(), MXInviteActivity.class, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        // Only R.id.btn_right_text is handled; it hides the soft keyboard for the clicked view and
        // then refreshes the binder UI.
        switch (v.getId()) {
            case R.id.btn_right_text:
                DeviceUtils.hideSoftKeyboard(AppContext.getContext(), v);
                refreshBinderUi();
                break;
            default:
                break;
        }

    }

    protected void processEvent(BinderEvent event) {
        int what = event.getType();
        switch (what) {
            // Both keyboard events switch the binder's role only if it is role-switchable: hiding
            // the keyboard sets read-write and showing it sets read-only.
            case MX_BINDER_KEYBOARD_HIDE:
            case MX_BINDER_KEYBOARD_SHOW: {
                if (controller == null) {
                    break;
                }

                BinderFileSource bs = controller.getBinder();
                if (bs != null) {
                    if (bs.isRoleSwitchable()) {
                        PageTypes.BoardRole role;

                        if (MX_BINDER_KEYBOARD_HIDE == what) {
                            role = PageTypes.BoardRole.BOARD_READ_WRITE;
                        } else {
                            role = PageTypes.BoardRole.BOARD_READ;
                        }
                        bs.setRole(role);
                    }
                }
                break;
            }
            case MX_BINDER_COVER_UPDATED: {
                // update cover image
                String path = (String) event.getData();
                updateBinderCover(path);
                break;
            }
            case MX_BINDER_REMOVE_MEMBER_FROM_BINDER_CONFIRM: {
                // The member removed is whichever was last stored by onMemberClick.
                BoardMember bm = BinderManager2.getInstance().getSelectedMember();
                removeMember(bm);
                break;
            }
        }
    }

    private void updateBinderCover(String src) {
        if (!TextUtils.isEmpty(src) && controller != null) {
            // The image is scaled to thumbSizeA's width and height at indices 0 and 1, and the
            // cover is updated only if scaling yielded a non-empty path.
            String path = ImageUtil.scaleAndSaveImage(src, ThemeConstants.thumbSizeA[0], ThemeConstants.thumbSizeA[1]);
            Log.d("MXBinderMemberListFragment", "onBinderCoverChanged(), new path: " + path);
            if (!TextUtils.isEmpty(path)) {
                controller.updateCover(path);
            }
        }

        // Runs whether or not a cover was updated, including for an empty source path.
        refreshBinderUi();
    }

    /**
     * Subclasses override this to decide, alongside canEditBoard, whether refreshBinderUi hides
     * the keyboard.
     */
    protected boolean isRefreshAllowed() {
        return true;
    }


    protected void refreshBinderUi() {
        if (!canEditBoard()) {
            hideKeyboard();
            return;
        }

        if (isRefreshAllowed()) {
            hideKeyboard();
        }
    }


    private void reloadMemberList() {
        // A binder that hides its member list leaves the row hidden and skips loading members into
        // it.
        if (controller != null && controller.getBinder().hidesMemberList()) {
            if (memberGroup != null) {
                memberGroup.setVisibility(View.GONE);
            }

            return;
        }


        if (memberAdapter != null) {
            memberAdapter.clear();

            // Old child views are released before the adapter is refilled and the row rebuilt.
            DeviceUtils.releaseChildViews(memberGroup);
            if (controller != null) {
                List<BoardMember> list = controller.getMembers();

                memberAdapter.setMembers(list);

                // The invite sentinel is appended before sorting, so its position comes from the
                // adapter's sort order like any member's.
                memberAdapter.add(MemberAdapter.INVITE_ITEM);

                memberAdapter.sort();

                // Rebuilding after the sort keeps children in the sorted order.
                rebuildMemberViews();
            }
        }
    }

    protected void inviteContacts() {
        if (controller == null) return;
        if (!ErrorDialogs.isAllowed(getActivity())) {
            return;
        }

        NotificationCenter.getInstance();
        // The NotificationCenter state is reset and then given this board before the contact
        // selector opens.
        NotificationCenter.reset();
        NotificationCenter.getInstance().setBoard(controller.getBoardItem());

        // The contact selector opens only inside a BaseBinderActivity; under any other host
        // nothing opens.
        if (getActivity() instanceof BaseBinderActivity) {
            Bundle b = new Bundle();
            b.putInt("invite_type", 3);
            ((BaseBinderActivity) getActivity()).switchDialog(this,
                    ContactSelector.class.getName(), b);
        }
    }

    /**
     * Returns the status from updateMemberRole, or MX_ERROR_UNKNOWN_REASON (10001) when there is
     * no controller or binder.
     */
    private int makeMemberEditor(BoardMember bm) {
        if (controller == null) {
            return MX_ERROR_UNKNOWN_REASON;
        }

        BinderFileSource bs = controller.getBinder();
        if (bs != null) {
            return bs.updateMemberRole(bm, PageTypes.BoardRole.BOARD_READ_WRITE);
        }

        return MX_ERROR_UNKNOWN_REASON;
    }

    private int makeMemberViewer(BoardMember bm) {
        if (controller == null) {
            return MX_ERROR_UNKNOWN_REASON;
        }

        BinderFileSource bs = controller.getBinder();
        if (bs != null) {
            return bs.updateMemberRole(bm, PageTypes.BoardRole.BOARD_READ);
        }

        return MX_ERROR_UNKNOWN_REASON;
    }

    /**
     * Reports MX_NO_ERROR whenever a controller exists, whether or not a binder was found to
     * remove the member from.
     */
    private int removeMember(BoardMember bm) {
        if (controller == null) {
            return MX_ERROR_UNKNOWN_REASON;
        }

        BinderFileSource bs = controller.getBinder();
        if (bs != null) {
            bs.removeMember(bm);
        }

        return MX_NO_ERROR;
    }

    /**
     * The empty callbacks here and below take no action on those events.
     */
    @Override
    public void onPagesUpdated() {
    }

    @Override
    public void onPageCreated(Page p) {
    }

    @Override
    public void onPageUpdated(Page p) {
    }

    @Override
    public void onPageDeleted(Page p) {
    }

    @Override
    public void onPageOrderUpdated() {
        Logger.debug(TAG, "boardPageOrderUpdated");
    }

    @Override
    public void onBoardUserCreated(BoardMember m) {
        Logger.debug(TAG, "boardUserCreated()");
        // Callbacks can arrive after the fragment has been detached; they are dropped then.
        if (super.isDetached()) {
            return;
        }

        if (memberAdapter != null) {
            // When the new member lands at index 3 and sorting moves it to 0, its view is first
            // inserted at child 3, and refreshMemberViews then rebinds every child in place so
            // child 0 shows it.
            if (memberAdapter.addMember(m)) {
                int index = memberAdapter.indexOf(m);
                addMemberView(index);

                memberAdapter.sort();
                refreshMemberViews();
            }
        }
    }

    @Override
    public void onBoardUserUpdated(BoardMember m) {
        Logger.debug(TAG, "boardUserUpdated()");
        if (super.isDetached()) {
            return;
        }

        if (memberAdapter != null) {
            // Views are re-sorted and rebound only when the adapter reports that the update
            // changed something.
            if (memberAdapter.updateMember(m)) {
                memberAdapter.sort();
                refreshMemberViews();
            }
        }
    }

    @Override
    public void onBoardUserDeleted(BoardMember m) {
        Logger.debug(TAG, "boardUserDeleted()");
        if (super.isDetached()) {
            return;
        }

        if (memberAdapter != null) {
            // The index is taken before removal because the member can no longer be found
            // afterwards.
            int index = memberAdapter.indexOf(m);
            if (index != -1) {
                if (memberAdapter.removeMember(m)) {
                    // Removing the child at the same index keeps the alignment; deleting position
                    // 2 drops child 2 and later children shift down just as adapter positions do.
                    memberGroup.removeViewAt(index);
                }
            }
        }
    }

    @Override
    public void onBinderCoverUpdated() {
    }

    @Override
    public void onBinderCoverUpdateFailed(int reason, String description) {
    }

    @Override
    public void onBinderTitleUpdated() {
    }

    @Override
    public void onBinderTitleUpdateFailed(int reason, String description) {
    }

    @Override
    public void onBinderDeleted() {
    }

    @Override
    public void onBinderDeleteFailed(int reason, String description) {
    }

    @Override
    public void onBoardMemberRequestSuccess() {
        Logger.debug(TAG, "onBoardViewEvent(), Action_onBoardMemberRequestSuccess");
        reloadMemberList();
    }

    @Override
    public void onBoardMemberRequestFailed(int reason, String description) {
    }

    @Override
    public void onPagesCopied(List<Page> copiedPages, String oprId) {
    }

    @Override
    public void onRequestFailed(int code, String msg, String requestId) {
    }

    @Override
    public void onPublicLinkReady(String link, String error) {
        // An empty link shows an alert; otherwise the link is stored and the long-press share menu
        // opens on the anchor view so its public-link item can use it.
        if (TextUtils.isEmpty(link)) {
            super.showAlert(0, getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
        } else {
            publicLink = link;
            if (null != dummyView) {
                dummyView.showContextMenu();
            }
        }
    }

    @Override
    public void onPublicLinkFailed(int reason, String description) {
    }

    @Override
    public void onFileDownloadProgress(long currentSize, long totalSize, Object fileRef) {
    }

    @Override
    public void onFileDownloaded(Object fileRef) {
    }

    @Override
    public void onFileDownloadFailed(Object fileRef) {
    }

    @Override
    public void onFileUploadProgress(long currentSize, long totalSize, Object fileRef) {
    }

    @Override
    public void onFileUploaded(Object fileRef) {
    }

    @Override
    public void onFileUploadFailed(Object fileRef) {
    }

    @Override
    public void onCommentCreated(Comment comment) {
    }

    @Override
    public void onCommentUpdated(Comment comment) {
    }

    @Override
    public void onCommentDeleted(Comment comment) {
    }

    @Override
    public void onFeedCreated(FeedItem feedItem) {
    }

    @Override
    public void onFeedUpdated(FeedItem feedItem) {
    }

    @Override
    public void onFeedDeleted(FeedItem feedItem) {
    }

    @Override
    public void onFeedUploadProgress(FeedItem feedItem, double progress) {
    }

    @Override
    public void onFeedUploaded(FeedItem feedItem) {
    }

    @Override
    public void onFeedUploadFailed(FeedItem feedItem) {
    }

    @Override
    public void onFeedDownloadProgress(FeedItem feedItem, long currentSize, long totalSize) {
    }

    @Override
    public void onCommentSent(String feedItemId, String name, Comment comment) {
    }

    @Override
    public void onCommentSendFailed(int reason, String description, Comment comment) {
    }

    @Override
    public void onFeedSent(String feedItemId, String userId, FeedItem feedItem) {
    }

    @Override
    public void onFeedSendFailed(int reason, String description, FeedItem feedItem) {
    }

    @Override
    public void onFeedEdited(String feedItemId, String userId, FeedItem feedItem) {
    }

    @Override
    public void onFeedEditFailed(int reason, String description, FeedItem feedItem) {
    }

    @Override
    public void onBinderLeft() {
    }

    @Override
    public void onBinderLeaveFailed(int reason, String description) {
    }

    @Override
    public void onBoardUserJoined(BoardMember member) {
    }

    @Override
    public void onBoardClosed() {
    }

    @Override
    public void onPageUploadProgress(Page page, long total, long sent) {
    }

    @Override
    public void onPageDownloadProgress(Page page, long total, long received) {
    }

    @Override
    public void onBoardLoadSuccess(boolean canCreatePage) {
        Logger.debug(TAG, "onBoardLoadSuccess");
        // Dismisses the dialog shown in onActivityCreated before the null checks, so it closes
        // even when nothing else runs.
        ProgressDialogs.dismiss();
        if (board == null || memberAdapter == null) {
            return;
        }

        // The adapter mode is 0 for the board owner and 1 for everyone else, set before members
        // are reloaded.
        if (board.isOwner()) {
            memberAdapter.setMode(0);
        } else {
            memberAdapter.setMode(1);
        }
        reloadMemberList();
    }

    @Override
    public void onBoardReloaded() {
    }

    @Override
    public void onFeedStatusChanged(FeedItem item, int id, int code) {
    }

    @Override
    public void onBoardRemoved() {
    }

    private static final String TAG = "MXBinderMemberListFragment";
    /**
     * Event type ids compared in processEvent; KEYBOARD_HIDE is SHOW + 1, so 133, and 152 is also
     * the id passed to the removal ConfirmDialog.
     */
    private static final int MX_BINDER_KEYBOARD_SHOW = 132;
    private static final int MX_BINDER_KEYBOARD_HIDE = MX_BINDER_KEYBOARD_SHOW + 1;
    private static final int MX_BINDER_COVER_UPDATED = 144;
    private static final int MX_BINDER_REMOVE_MEMBER_FROM_BINDER_CONFIRM = 152;
    /**
     * Status codes returned by the role and removal helpers.
     */
    private static final int MX_NO_ERROR = 10000;
    private static final int MX_ERROR_UNKNOWN_REASON = 10001;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Two ids are handled and return true; any other item returns false.
        if (item.getItemId() == R.id.menu_meet_now) {
            inviteContacts();
        } else if (item.getItemId() == R.id.menu_schedule_meet) {
            // The board is placed in ScheduleSession only when a controller exists, but the
            // schedule screen opens either way.
            if (controller != null)
                ScheduleSession.getInstance().setBoard(controller.getBoardItem());
            Bundle b = new Bundle();
            b.putInt("schedule_type", 1);
            ((BaseBinderActivity) getActivity()).switchDialog(this, ScheduleActivity.class.getName(), b);
            return true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * True only for the read-write and owner roles; false when there is no controller or binder.
     */
    protected boolean canEditBoard() {
        if (controller == null) {
            return false;
        }
        BinderFileSource bs = controller.getBinder();
        if (bs == null) {
            return false;
        }
        return bs.getRole() == PageTypes.BoardRole.BOARD_READ_WRITE ||
                bs.getRole() == PageTypes.BoardRole.BOARD_OWNER;
    }
}
