/*
 * Shows the members of the session's current board as a row of tappable views, with a settings
 * table underneath, and keeps both in step with board callbacks. onCreate takes the board from
 * MeetSessionState and builds a BoardPresenter with this fragment as its listener. onViewCreated
 * finds the views and registers with the EventBus, and onActivityCreated (only when a board_id
 * argument exists) shows a progress HUD and installs the subclass's table adapter.
 * onBoardLoadSuccess then fills the member row and reloads the table. A tapped member is stored as
 * the current item in UserContactModel, and the popup menu, the confirm dialog and processEvent
 * all read that shared member back rather than receiving it as an argument.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.InviteToBinderViewModel;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.ScheduleMeetModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.category.BinderSettingsAdapter;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.InviteMembersFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.meet.ScheduleMeetFragment;
import com.belrazo.binder.share2.BinderShareHelper;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.FlowLayout;
import com.belrazo.binder.ui.widget.ListViewLayout;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for Binder options
 */
public abstract class BinderMemberListFragment extends QueuedFragment
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ActionBarProvider, BoardListener, OnCellClickListener {

    protected int binderOptionSource;// value of the "binder_option_src" argument
    /**
     * Children are kept in step with memberAdapter positions: child i shows adapter item i, which
     * updateItemViews, refreshItemView and boardUserDeleted rely on when they address children by
     * index.
     */
    protected FlowLayout memberGroupLayout;
    /**
     * Settings table, found in onViewCreated and fed by listAdapter; it is reloaded after the
     * board loads.
     */
    protected ListViewLayout memberListView;

    /**
     * Holds the members shown in memberGroupLayout and, for writers on non-template boards, the
     * invite placeholder entry added by reloadMembers.
     */
    protected InvitedMemberAdapter memberAdapter;

    /**
     * Built by the subclass in onActivityCreated; it stays null when there is no board id, so
     * onBoardLoadSuccess checks it before use.
     */
    private BinderSettingsAdapter listAdapter;
    /**
     * Gives access to board data and the controller. It is released and set to null in onDestroy,
     * which is why most methods test it for null first.
     */
    protected BoardPresenter memberPresenter;
    /**
     * Taken from the shared session state at creation and used for the title and the template
     * check.
     */
    protected BoardItem3 board;
    /**
     * One listener shared by every member view added in addItemView; onItemClicked finds the
     * member through the view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClicked(v);
        }
    };

    /**
     * Subclasses supply the table adapter; it is called from onActivityCreated only when a board
     * id is present.
     */
    protected abstract BinderSettingsAdapter createAdapter(BoardPresenter presenter);

    /**
     * Returns null when the fragment has no arguments or no board_id key, and onActivityCreated
     * then skips all list setup.
     */
    protected String getBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("board_id");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the arguments and then binds to the current board. The fragment passes itself as the
     * presenter's listener, so the BoardListener methods below are the presenter's callbacks to
     * this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            binderOptionSource = getArguments().getInt("binder_option_src", 0);

        // The board comes from MeetSessionState, not from the board_id argument, which is only
        // tested for emptiness.
        board = MeetSessionState.getInstance().getBoard();
        memberPresenter = BoardPresenter.forBoard(board, false, false, this);
        // The controller is needed by inviteMembers, canEditBoard and the member actions, each of
        // which reads getController and stops when it is null.
        memberPresenter.createController();
        // Created early so that member callbacks have an adapter before onActivityCreated runs;
        // onActivityCreated assigns a fresh one when a board id is present.
        memberAdapter = new InvitedMemberAdapter(ApplicationDelegate.getContext());
    }

    /**
     * Finishes the host activity through AppUtils; finishIfAllowed calls it for the Done path.
     */
    protected void closeActivity() {
        AppUtils.finishActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_binder_options, container,
                false);
        return rootView;
    }

    /**
     * Runs the base teardown, then releases the controller and clears the field so later calls
     * find no presenter. It also resets the shared BinderShareHelper singleton.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (memberPresenter != null) {
            memberPresenter.releaseController();
            memberPresenter = null;
        }
        BinderShareHelper.getInstance().reset();
    }

    /**
     * Fragment lifecycle calls this after onViewCreated, so memberListView is already found here.
     * With no board id, nothing is loaded and no HUD is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (TextUtils.isEmpty(getBoardId())) {
            return;
        }

        // The HUD stays up until onBoardLoadSuccess or onBoardLoadFailed dismisses it.
        ProgressHud.showEmpty(getActivity());
        memberAdapter = new InvitedMemberAdapter(ApplicationDelegate.getContext());
        // The presenter created in onCreate is handed to the subclass adapter.
        listAdapter = createAdapter(memberPresenter);
        memberListView.setAdapter(listAdapter);
    }

    /**
     * Finds the member row and the table, hooks table cell clicks, and registers with the
     * EventBus. onDestroyView unregisters, so registration covers the view's lifetime.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        memberGroupLayout = (FlowLayout) view.findViewById(R.id.member_group);
        // Builds views for whatever memberAdapter already holds; with an empty adapter this only
        // clears the layout.
        refreshMemberViews();

        memberListView = (ListViewLayout) view.findViewById(R.id.tableView);
        memberListView.setOnCellClickListener(this);

        // When the presenter reports the board as ready at this point, the member row is hidden.
        if (memberPresenter != null && memberPresenter.isBoardReady()) {
            if (memberGroupLayout != null) {
                memberGroupLayout.setVisibility(View.GONE);
            }
        }
        EventBus.getInstance().register(this);
    }

    /**
     * Rebuilds all children from scratch by clearing the layout and adding one view per adapter
     * position in order, so child i matches position i.
     */
    private void refreshMemberViews() {
        if (memberAdapter == null || memberGroupLayout == null) {
            return;
        }
        memberGroupLayout.removeAllViews();
        int count = memberAdapter.getCount();
        for (int i = 0; i < count; i++) {
            addItemView(i);
        }
    }

    /**
     * Rebinds existing children in place by passing each one to getView as the convertView,
     * without adding or removing any. It is used after sortMembers so that each child shows the
     * item now at its position. Positions with no child are skipped.
     */
    private void updateItemViews() {
        if (memberAdapter == null || memberGroupLayout == null) {
            return;
        }
        int count = memberAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = memberGroupLayout.getChildAt(i);
            if (view != null) {
                memberAdapter.getView(i, view, memberGroupLayout);
            }
        }
    }

    /**
     * Rebinds only the child whose item is the same instance as member (reference equality) and
     * stops at the first match. Items whose board id is 0 are never matched.
     */
    private void refreshItemView(UserProfile member) {
        if (memberAdapter == null || memberGroupLayout == null) {
            return;
        }
        int count = memberAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = memberGroupLayout.getChildAt(i);
            if (view != null) {
                UserProfile item = memberAdapter.getItem(i);
                if (item.getBoardId() != 0 && member == item) {
                    memberAdapter.getView(i, view, memberGroupLayout);
                    return;
                }
            }
        }

    }

    /**
     * Creates a view for one adapter position and inserts it at the same index, keeping the layout
     * aligned with the adapter. An out-of-range position is ignored, for example -1 from an
     * indexOf that found nothing.
     */
    private void addItemView(int position) {
        if (memberAdapter == null) {
            return;
        }

        int count = memberAdapter.getCount();
        if (position < 0 || position >= count) {
            return;
        }

        View view = memberAdapter.getView(position, null, memberGroupLayout);
        // onItemClicked later reads this view's tag, so the adapter's getView must set the holder
        // tag on it.
        view.setOnClickListener(itemClickListener);
        memberGroupLayout.addView(view, position);
    }

    /**
     * Unregisters before the base call, balancing the register in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * Only a result with request code 100, RESULT_OK and email_public_link_type 231 reaches
     * shareItems. processEvent puts the same request code and the same key into the invite
     * activity's extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result can come back without an intent, so a null intent stops here before any extra
        // is read.
        if (data == null) {
            return;
        }

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra("data");
            switch (data.getIntExtra("email_public_link_type", 0)) {
                case 231:
                    BinderShareHelper.getInstance().shareItems(result);
                    break;
            }
        }
    }

    /**
     * Uses the board's display name as the title when a board is set. Both side buttons are
     * hidden, and then the right one is shown again as Done. onClick handles a view with id
     * btn_right_text.
     */
    @Override
    public ActionBarConfig getActionBarConfig(boolean shownInPager) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView view) {
                if (board != null) {
                    view.setTitle(BinderDisplayUtils.getBoardItemName(board));
                }
                view.hideLeftButton();
                view.hideRightButton();
                // initialize right button to done
                view.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    /**
     * Reads the member from the view's holder tag. The invite placeholder starts inviteMembers. A
     * real member is stored as the current item in UserContactModel, and then either the popup
     * menu or the profile opens, depending on canModifyUser.
     */
    protected void onItemClicked(View view) {
        if (memberGroupLayout == null) {
            return;
        }
        InvitedMemberAdapter.MemberViewHolder holder = (InvitedMemberAdapter.MemberViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        if (holder.member == InvitedMemberAdapter.INVITE_PLACEHOLDER) {
            inviteMembers();
        } else if (memberAdapter != null) {
            UserProfile contact = holder.member;
            if (contact != null) {
                // This must happen before showPopupMenu or openUserProfile, because both read the
                // member back from UserContactModel.
                UserContactModel.getInstance().setCurrentGroup(contact);
                if (memberPresenter.canModifyUser(contact)) {
                    showPopupMenu(view);
                } else {
                    openUserProfile();
                }
            }
        }

    }

    /**
     * Builds the popup for the current member, and adds nothing when the member can't be modified.
     * Profile appears only when a profile callback is configured and, for a team board member,
     * only when hasVisibleProfile is true. The access toggles appear only while the presenter is
     * not connected. Remove is added whenever the early checks pass.
     */
    private void populateMenu(Menu menu) {
        UserProfile member = UserContactModel.getInstance().getCurrentGroup();
        if (member == null || menu == null || memberPresenter == null) {
            return;
        }

        if (!memberPresenter.canModifyUser(member)) {
            return;
        }

        // Example: a member whose isTeamBoard is false passes at once; a team board member passes
        // only if at least one group member matches.
        if (!member.isTeamBoard() || hasVisibleProfile(member)) {
            if (SDKFeatureConfig.getInstance().getUserProfileCallback() != null) {
                int title = R.string.Profile;
                if (member.isTeamBoard()) {
                    title = R.string.Team_Profile;
                }
                // The item id stays R.string.Profile even when the title is Team_Profile, so the
                // click handler checks one id for both.
                menu.add(0, R.string.Profile, 0, title);
            }
        }

        if (!memberPresenter.isConnected()) {
            // Read-write access offers Make_as_Viewer and read access offers Make_as_Editor, so
            // the offered change is the opposite of the current access. Other access values add no
            // toggle.
            switch (member.getBoardAccess()) {
                case BOARD_READ_WRITE:
                    menu.add(0, R.string.Make_as_Viewer, 0, R.string.Make_as_Viewer);
                    break;
                case BOARD_READ:
                    menu.add(0, R.string.Make_as_Editor, 0, R.string.Make_as_Editor);
                    break;
            }
        }
        menu.add(0, R.string.Remove, 0, R.string.Remove);
    }

    /**
     * True only for a team board member whose group exists and contains at least one member for
     * which matchesQuery returns true. An empty group, or a member that is not a team board, gives
     * false.
     */
    private boolean hasVisibleProfile(UserProfile member) {
        if (member.isTeamBoard()) {
            BinderGroup group = member.getBoardContact();
            if (group != null) {
                for (MemberItem item : group.getMembers()) {
                    if (item.matchesQuery()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no callback is configured or when the current member's phone is empty.
     * Otherwise it passes the phone with a null second argument.
     */
    private void openUserProfile() {
        UserProfileCallback callback = SDKFeatureConfig.getInstance().getUserProfileCallback();
        if (callback == null) {
            return;
        }
        UserProfile member = UserContactModel.getInstance().getCurrentGroup();
        if (member != null) {
            if (!TextUtils.isEmpty(member.getUserPhone())) {
                callback.openUserProfile(member.getUserPhone(), null);
            }
        }
    }

    /**
     * The menu is filled before the listener is set and the popup is shown. The listener reads the
     * current member again at click time instead of capturing it, and every branch returns false.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        populateMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                UserProfile member = UserContactModel.getInstance().getCurrentGroup();
                int itemId = menuItem.getItemId();
                if (itemId == R.string.Profile) {
                    openUserProfile();
                } else if (itemId == R.string.Make_as_Viewer) {
                    // Access changes are attempted only when the presenter reports canWrite;
                    // otherwise the click does nothing.
                    if (memberPresenter.canWrite()) {
                        setMemberViewer(member);
                    }
                } else if (itemId == R.string.Make_as_Editor) {
                    if (memberPresenter.canWrite()) {
                        setMemberEditor(member);
                    }
                } else if (itemId == R.string.Remove) {
                    if (member == null) {
                        return false;
                    }
                    // The confirm text names the member. On confirm, removeMember reads
                    // UserContactModel again, so it acts on whichever member is current when the
                    // dialog is accepted.
                    String confirmMsg = ApplicationDelegate.getFormattedString(R.string.Do_you_want_to_stop_sharing_this_binder_with, ContactItem.nameOfUser(member));
                    MXAlertDialog.showConfirm(getActivity(), null, confirmMsg, R.string.Remove, new MXAlertDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            removeMember(UserContactModel.getInstance().getCurrentGroup());
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else if (itemId == R.string.Reinvite) {
                    if (memberPresenter != null) {
                        if (member != null) {
                            // Adds the member by login name through the presenter's read-write add
                            // call.
                            memberPresenter.addReadWriteMember(member.getUserLoginName());
                        }
                    }
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Subclasses choose the invite_type extra passed to MXInviteActivity.
     */
    protected abstract int getInviteType();

    /**
     * Stops when there is no presenter, when ErrorHandler.isAllowed refuses, or when the
     * controller is missing. A host-supplied InviteToChatCallback takes over when one is
     * configured, and MXInviteActivity starts only when there is none.
     */
    protected void inviteMembers() {
        if (memberPresenter == null) {
            return;
        }

        if (!ErrorHandler.isAllowed(getActivity())) {
            return;
        }
        BoardBase controller = memberPresenter.getController();
        if (controller == null) {
            return;
        }
        // Set before either branch, so both the callback path and the activity path run with this
        // controller as the listener.
        InviteToBinderViewModel.getInstance().setListener(controller);

        InviteToChatCallback callback = SDKFeatureConfig.getInstance().getInviteToChatCallback();
        if (callback != null) {
            callback.onInviteToChat(controller.getBoardId(), null);
        } else {
            Bundle extras = new Bundle();
            extras.putInt("invite_type", getInviteType());
            AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, extras);
        }
    }

    /**
     * Only the right action bar text button is handled. The keyboard is hidden before
     * finishIfAllowed decides whether to close.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            AndroidUtils.hideKeyboard(ApplicationDelegate.getContext(), v);
            finishIfAllowed();
        }

    }

    /**
     * Dispatches on the message's what code. The member actions use the member stored in
     * UserContactModel, not data carried by the message.
     */
    protected void processEvent(Message message) {
        int what = message.getWhat();
        switch (what) {
            case 152: // remove the current member
                removeMember(UserContactModel.getInstance().getCurrentGroup());
                break;
            case 132: // change to viewer
            case 133: { // change to editor
                if (memberPresenter != null) {
                    BoardBase controller = memberPresenter.getController();
                    if (controller != null && controller.isSynced()) {
                        // The change runs only when the controller reports being synced. Code 133
                        // maps to read-write and 132 to read, the same values that setMemberEditor
                        // and setMemberViewer pass.
                        controller.countUserPagesSorted(UserContactModel.getInstance().getCurrentGroup(), 133 == what ?
                                BinderTypes.BoardAccess.BOARD_READ_WRITE : BinderTypes.BoardAccess.BOARD_READ);
                    }
                }
                break;
            }

            case 231: // email a public link
                Bundle extras = new Bundle();
                extras.putInt("invite_type", 9);
                // The public link comes from the message's replyTo object cast to String. The what
                // code 231 is forwarded as email_public_link_type, together with request code 100,
                // and onActivityResult checks both on return.
                extras.putString("public_link", (String) (message.getReplyTo()));
                extras.putInt("email_public_link_type", what);
                AppUtils.startStackActivityForResult(getActivity(), this, 100, MXInviteActivity.class, null, extras);
                break;
        }
    }

    /**
     * Saves the picked image resized to the pageSizeSmall width and height and posts the new path
     * through the presenter. It then passes the original path, not the resized one, to
     * onCoverPathUpdated. An empty input, a missing presenter or an empty saved path stops it.
     */
    void onBinderCoverChanged2(String path) {
        if (!TextUtils.isEmpty(path) && memberPresenter != null) {
            String newPath = ImageUtil.saveImageTo2(path, ColorPalette.pageSizeSmall[0], ColorPalette.pageSizeSmall[1]);
            Logger.debug("MXBinderMemberListFragment", "onBinderCoverChanged(), new path: " + newPath);
            if (!TextUtils.isEmpty(newPath)) {
                memberPresenter.postMessage(newPath);
                onCoverPathUpdated(path);
            }
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onCoverPathUpdated(String path) {
    }

    /**
     * Subclasses may return false to keep the screen open on Done for users who can edit.
     */
    protected boolean isCloseOnDone() {
        return true;
    }

    /**
     * Users without edit rights close in every case; editors close only when isCloseOnDone is
     * true. Example: with read access canEditBoard is false, so Done closes whatever isCloseOnDone
     * returns.
     */
    protected void finishIfAllowed() {
        if (!canEditBoard()) {
            closeActivity();
            return;
        }

        if (isCloseOnDone()) {
            closeActivity();
        }
    }

    /**
     * Rebuilds the member row from the presenter. It clears the adapter, recycles the old views,
     * adds all members, appends the invite placeholder for writers on non-template boards, sorts,
     * and then rebuilds the layout. Because sorting comes before refreshMemberViews, the child
     * order follows the sorted adapter order.
     */
    private void reloadMembers() {
        if (memberAdapter == null) {
            return;
        }
        memberAdapter.clear();
        // The old child views are recycled after the adapter is cleared, and refreshMemberViews
        // then removes and re-adds all children.
        AndroidUtils.recycleView(memberGroupLayout);
        if (memberPresenter != null) {
            List<UserProfile> members = memberPresenter.getMembers();
            memberAdapter.addAll(members);

            if (memberPresenter.canWrite() && !memberPresenter.getBoard().isTemplate()) {
                memberAdapter.add(InvitedMemberAdapter.INVITE_PLACEHOLDER);
            }

            memberAdapter.sortMembers();
            refreshMemberViews();
        }
    }

    /**
     * Calls getInstance and release on CreateMeetModel, then sets the board on getInstance. The
     * invite fragment opens only when the host is a MediaPickerActivity; in any other host the
     * call ends after the board is set.
     */
    protected void openInviteContacts() {
        if (memberPresenter == null) {
            return;
        }

        if (!ErrorHandler.isAllowed(getActivity())) {
            return;
        }

        CreateMeetModel.getInstance();
        CreateMeetModel.release();

        CreateMeetModel.getInstance().setBinder(memberPresenter.getBoard());
        if (getActivity() instanceof MediaPickerActivity) {
            Bundle extras = new Bundle();
            extras.putInt("invite_type", 3);
            ((MediaPickerActivity) getActivity()).switchDialog(this, InviteMembersFragment.class.getName(), extras);
        }
    }

    /**
     * Returns 10001 when there is no presenter or no controller. Otherwise it returns the
     * controller's countUserPagesSorted result for read-write access.
     */
    final int setMemberEditor(UserProfile member) {
        if (memberPresenter == null) {
            return 10001;
        }
        BoardBase controller = memberPresenter.getController();
        if (controller != null) {
            return controller.countUserPagesSorted(member, BinderTypes.BoardAccess.BOARD_READ_WRITE);
        }
        return 10001;
    }

    /**
     * Same as setMemberEditor, but passes read access.
     */
    final int setMemberViewer(UserProfile member) {
        if (memberPresenter == null) {
            return 10001;
        }
        BoardBase controller = memberPresenter.getController();
        if (controller != null) {
            return controller.countUserPagesSorted(member, BinderTypes.BoardAccess.BOARD_READ);
        }
        return 10001;
    }

    /**
     * Unlike the two access setters, this returns 10000 whenever a presenter exists, even without
     * a controller, and ignores the controller's result. It returns 10001 only when there is no
     * presenter.
     */
    final int removeMember(UserProfile member) {
        if (memberPresenter == null) {
            return 10001;
        }
        BoardBase controller = memberPresenter.getController();
        if (controller != null) {
            controller.countUserPages(member);
        }
        return 10000;
    }

    /**
     * Most BoardListener callbacks from here on are empty. Only the member, member-request,
     * board-load and board public view URL callbacks have an effect on this screen.
     */
    @Override
    public void boardUpdated() {
    }

    @Override
    public void boardPageCreated(PageItem pageItem) {

    }

    @Override
    public void boardPageUpdated(PageItem pageItem) {

    }

    @Override
    public void boardPageDeleted(PageItem pageItem) {

    }

    @Override
    public void boardPageUpdated(PageItem pageItem, PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardPageOrderUpdated() {
        Logger.debug("MXBinderMemberListFragment", "boardPageOrderUpdated");
    }

    /**
     * Ignored while detached. When addMember accepts the member, its view is inserted at its
     * current index. The adapter is then sorted and every child rebound by position, so the row
     * grows by one view and the displayed order follows the sort.
     */
    @Override
    public void boardUserCreated(UserProfile member) {
        Logger.debug("MXBinderMemberListFragment", "boardUserCreated()");
        if (super.isDetached()) {
            return;
        }

        if (memberAdapter != null) {
            // When addMember returns false, no view is added and nothing is re-sorted.
            if (memberAdapter.addMember(member)) {
                int index = memberAdapter.indexOf(member);
                addItemView(index);
                memberAdapter.sortMembers();
                updateItemViews();
            }
        }
    }

    /**
     * An update can change the sort order, so the adapter is re-sorted and every child is rebound
     * instead of a single one.
     */
    @Override
    public void boardUserUpdated(UserProfile member) {
        Logger.debug("MXBinderMemberListFragment", "boardUserUpdated()");
        if (super.isDetached()) {
            return;
        }

        if (memberAdapter != null) {
            memberAdapter.sortMembers();
            updateItemViews();
        }
    }

    /**
     * Ignored while detached. The index is read before removal, because afterwards the member no
     * longer has one. The child at that index is removed only if removeMember returns true, and an
     * index of -1 means the member is not shown.
     */
    @Override
    public void boardUserDeleted(UserProfile member) {
        Logger.debug("MXBinderMemberListFragment", "boardUserDeleted()");
        if (super.isDetached()) {
            return;
        }

        if (memberAdapter != null) {
            int index = memberAdapter.indexOf(member);
            if (index != -1) {
                if (memberAdapter.removeMember(member)) {
                    memberGroupLayout.removeViewAt(index);
                }
            }
        }
    }

    @Override
    public void onBoardRequestSuccess() {
    }

    @Override
    public void onBoardRequestFailed(int errorCode, String description) {

    }

    @Override
    public void onBoardPageCopyRequestSuccess() {

    }

    @Override
    public void onBoardPageCopyRequestFailed(int errorCode, String description) {

    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int errorCode, String description) {

    }

    /**
     * A successful member request triggers a full rebuild through reloadMembers.
     */
    @Override
    public void onBoardMemberRequestSuccess() {
        Logger.debug("MXBinderMemberListFragment", "onBoardViewEvent(), Action_onBoardMemberRequestSuccess");
        reloadMembers();
    }

    @Override
    public void onBoardMemberRequestFailed(int errorCode, String description) {

    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> resources, BoardItem3 board, String keywords) {

    }

    @Override
    public void onBoardSearchRequestFailed(int errorCode, String description, BoardItem3 group, String keywords) {

    }

    /**
     * When a share callback is configured, it gets the token and the board id and nothing else
     * runs. Otherwise an empty token shows an alert, and a non-empty one goes to
     * BinderShareHelper.
     */
    @Override
    public void onBoardRequestPublicViewUrlSuccess(String token, String viewUrl, String boardId) {
        ShareResourceCallback callback = SDKFeatureConfig.getInstance().getShareResourceCallback();
        if (callback != null) {
            callback.shareResource(token, boardId);
            return;
        }
        if (TextUtils.isEmpty(token)) {
            super.showAlert2(0, getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
            return;
        }
        BinderShareHelper.getInstance().share(token);
    }

    /**
     * Only forwards to the share callback; without one the failure is dropped.
     */
    @Override
    public void onBoardRequestPublicViewUrlFailed(int errorCode, String boardId) {
        ShareResourceCallback callback = SDKFeatureConfig.getInstance().getShareResourceCallback();
        if (callback != null) {
            callback.shareResourceFailed(errorCode, boardId);
            return;
        }
    }

    @Override
    public void onConvertUploadProgress(long uploadedbytes, long totalbytes, Object arg) {

    }

    @Override
    public void onConvertUploadComplete(Object arg) {

    }

    @Override
    public void onConvertUploadFailed(Object arg) {

    }

    @Override
    public void onConvertProgress(long progress, long total, Object arg) {

    }

    @Override
    public void onConvertSuccess(Object data) {

    }

    @Override
    public void onConvertFailed(Object arg) {

    }

    @Override
    public void onBoardCommentCreate(PageComment comment2) {

    }

    @Override
    public void onBoardCommentUpdate(PageComment comment2) {

    }

    @Override
    public void onBoardCommentDelete(PageComment comment2) {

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
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem mFeedItem,
                                                         double currentProgress) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem mFeedItem) {

    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {
    }

    @Override
    public void feedResourceReady(FeedItem feedItem) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feedItem, long position, long total) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String boardId, String token, PageComment comment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int errorCode, String description, PageComment comment) {

    }


    @Override
    public void onPagePublicViewUrlRequestSuccess(String boardId, String token, String viewUrl, FeedItem feed) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode, String description, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String boardId, String token, String viewUrl, FeedItem feed) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String description, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String boardId, String disableType, String viewUrl, BoardResource resource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String description, BoardResource resource) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {
    }

    @Override
    public void onCopyBoardResourceFailed(int errorCode, String description) {
    }

    @Override
    public void onUserPresenceChanged(UserProfile affectedUser) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onResourceDownloadProgress(PageItem page, long downloadedBytes, long totalBytes) {

    }

    @Override
    public void onResourceUploadProgress(PageItem page, long uploadedbytes, long totalbytes) {

    }

    @Override
    public void onResourceUploaded(PageItem page) {
    }

    /**
     * Dismisses the HUD shown in onActivityCreated. Template boards use display mode 0 and others
     * use 1, and the mode is set before reloadMembers so that the rebuilt views use it. The
     * table's editable flag follows canWrite, and the table reloads last.
     */
    @Override
    public void onBoardLoadSuccess(boolean isCachedData) {
        Logger.debug("MXBinderMemberListFragment", "onBoardLoadSuccess");
        ProgressHud.dismiss2();

        if(board != null && memberAdapter != null){
            if (board.isTemplate()) {
                memberAdapter.setDisplayMode(0);
            } else {
                memberAdapter.setDisplayMode(1);
            }
            reloadMembers();
            if (listAdapter != null) {
                listAdapter.setEditable(memberPresenter.canWrite());
            }
            memberListView.reloadData();
        }
    }

    @Override
    public void onBoardLoadFailed(int errorCode, String description) {
        // Only hides the HUD; the member row and the table keep what they already show.
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardUpToDate() {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feedItem, int totalPage,
                                               int currentPage) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int errorCode, String description) {
    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String viewUrl) {
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int errorCode, String description, PageItem pageItem) {
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String downloadUrl, PageItem pageItem) {
    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int errorCode, String description) {
    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String invitationToken) {
    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource res, long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource res) {
    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment comment2) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem item) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem item) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem item) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int errorcode, String description) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {
    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errorcode, String description) {
    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String downUrl) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errorcode, String description) {

    }

    @Override
    public void onRecordingUploadComplete(Object obj) {

    }

    @Override
    public void onRecordingUploadFailed(Object obj) {

    }

    @Override
    public void onRecordingUploadProgress(long uploadedbytes, long totalbytes, Object obj) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String upload_id) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int errorcode, String description) {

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
    public void onBoardFolderCreatedFailed(int errorCode, String description) {
    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode folderItem) {
    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode folderItem, int errorCode, String description) {
    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode folderItem) {
    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode folderItem, String description, int errorCode) {
    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode folderItem) {
    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem fileItem) {
    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem fileItem, String description, int errorCode) {
    }

    @Override
    public void boardFileCreated(PageGroupItem file) {

    }

    @Override
    public void boardFileUpdated(PageGroupItem file) {

    }

    @Override
    public void boardFileDeleted(PageGroupItem file) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode folderItem) {
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String boardId, String viewUrl) {
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int errorCode, String description) {
    }

    @Override
    public void onBoardFileCopyRequestSuccess() {
    }

    @Override
    public void onBoardFileCopyRequestFailed(int errorCode, String description) {
    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 board) {
    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 board, String description, int errorCode) {
    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {
    }

    @Override
    public void onBoardFileDeleteRequestFailed(int errorCode, String description) {
    }

    /**
     * meet_now opens the invite contacts flow. schedule_meet stores the board as the previous meet
     * when a presenter exists, then opens ScheduleMeetFragment with schedule_type 1. Returns true
     * for both of these ids and false for any other.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_meet_now) {
            openInviteContacts();
            return true;
        } else if (item.getItemId() == R.id.menu_schedule_meet) {
            if (memberPresenter != null) {
                ScheduleMeetModel.getInstance().setPreviousMeet(memberPresenter.getBoard());
            }
            Bundle extras = new Bundle();
            extras.putInt("schedule_type", 1);
            ((MediaPickerActivity) getActivity()).switchDialog(this, ScheduleMeetFragment.class.getName(), extras);
            return true;
        }
        return false;
    }

    /**
     * True only when the controller's getSortOrder is read-write or owner, and false when there is
     * no presenter or no controller. Example: read access returns false, so finishIfAllowed
     * closes.
     */
    protected boolean canEditBoard() {
        if(memberPresenter == null){
            return false;
        }
        BoardBase controller = memberPresenter.getController();
        if (controller == null) {
            return false;
        }
        return controller.getSortOrder() == BinderTypes.BoardAccess.BOARD_READ_WRITE || controller.getSortOrder() == BinderTypes.BoardAccess.BOARD_OWNER;
    }

    /**
     * Table cell clicks reach this listener, but this class takes no action on them.
     */
    @Override
    public void onCellClick(View clickedView, IndexPath item) {
    }
}
