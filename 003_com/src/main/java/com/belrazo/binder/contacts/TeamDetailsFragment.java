/*
 * Shows the members of one team in a filterable list and lets the user act on the team: invite
 * people, rename, delete or leave it, reassign ownership and remove members. The team comes from a
 * static shared board that must be set before creation. A TeamGroupManager attached in onCreate
 * reports member changes back through the ListListener callbacks, which update the
 * ContactListAdapter and dismiss the progress HUD. Dialog results and other notices arrive as
 * Message and UserEvent objects over the event bus, which is registered in onCreate and
 * unregistered in onDestroy. A read-only flag, taken from arguments or saved state, removes the
 * add-member header, the action bar menu button, member clicks and the context menu.
 */
package com.belrazo.binder.contacts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.EmptyListListener;
import com.belrazo.binder.board.InviteMembersModel;
import com.belrazo.binder.board.ListListener;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.TeamController;
import com.belrazo.binder.board.TeamGroupManager;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.PartnerProfileFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The <code>TeamDetailsFragment</code> class, as its name indicates, is the fragment
 * which shows the team details
 */
public class TeamDetailsFragment extends BaseListFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider, ListListener {
    private static final String TAG = TeamDetailsFragment.class.getSimpleName();
    /**
     * Taken from EmptyListListener.sharedBoard in onCreate; the menus, dialogs and event handlers
     * all read it.
     */
    private BinderGroup team;
    private ContactListAdapter adapter;
    /**
     * Captured when the action bar config runs, so setTeamTitle can change the title later.
     */
    private ActionBarView actionBar;
    private TeamController teamController;
    /**
     * The maximum team size from the user profile, read once in onCreate. It is checked before the
     * invite screen opens and again before invited people are added.
     */
    private long memberLimit;
    /**
     * Used as the key for both the fragment argument and the saved-state entry.
     */
    private static final String ARG_READ_ONLY = "read_only";
    private boolean readOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This static field must already hold the team; if it is null, the action bar config
        // closes the screen and refreshMemberList does nothing.
        team = EmptyListListener.sharedBoard;
        EventBus.getInstance().register(this);
        teamController = new TeamGroupManager(ApplicationDelegate.getClient());
        // The controller reports member changes for this team to this fragment through the
        // ListListener callbacks below.
        teamController.attachListener(this, team);
        memberLimit = UserProfileModel.getInstance().getMaxTeamMembers();

        // First creation reads the flag from the arguments; a recreated fragment restores the
        // value saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            readOnly = isReadOnlyArgument();
        } else {
            readOnly = savedInstanceState.getBoolean(ARG_READ_ONLY, false);
        }
    }

    private boolean isReadOnlyArgument() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(ARG_READ_ONLY, false);
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ARG_READ_ONLY, readOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Releases the controller and the event bus subscription set up in onCreate.
        teamController.cleanup();
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText searchQuery = (EditText) view.findViewById(R.id.search_query);
        searchQuery.addTextChangedListener(this);

        // The adapter must exist before refreshMemberList, which fills it from the team's members.
        adapter = new ContactListAdapter(getActivity());
        refreshMemberList();

        // The add-member header is added only when editing is allowed and before setAdapter. With
        // the header present, list positions are shifted by one, so clicks and context menus look
        // items up through the list view rather than through the adapter.
        if (!readOnly) {
            View headerView = getActivity().getLayoutInflater().inflate(R.layout.row_add_team_member, null);
            headerView.setOnClickListener(this);
            getListView().addHeaderView(headerView);

        }
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        // Avatars are hidden while the list moves and shown again once it goes idle, when a
        // data-set change redraws the visible rows.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setAvatarHidden(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setAvatarHidden(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isRoot) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                // Without a team there is nothing to show, so the screen closes instead of
                // configuring the bar.
                if (team == null) {
                    goBack();
                    return;
                }
                actionBar.setTitle(team.getGroupName());
                actionBar.showLeftButtonAsNormal(R.string.Back);
                // The menu button appears only for a team and only when editing is allowed.
                if (team.isTeam() && !readOnly) {
                    actionBar.showRightButtonAsImage(R.drawable.file_action);
                } else {
                    actionBar.hideRightButton();
                }
                TeamDetailsFragment.this.actionBar = actionBar;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        if (readOnly) {
            return;
        }
        AndroidUtils.hideKeyboard(getActivity(), view);
        if (adapter == null) return;
        // The list's own adapter accounts for the header, so the position maps to the right row; a
        // row that is not a MemberItem, such as the header, stops here.
        Object object = l.getAdapter().getItem(position);
        if (!(object instanceof MemberItem)) return;
        MemberItem item = (MemberItem) object;
        if (item == null || item.matchesQuery()) return;
        openMemberDetails(item);
    }

    private void openMemberDetails(MemberItem item) {
        // The chosen member reaches the profile screen through the UserContactModel singleton, not
        // through the launch arguments; kind 6 is set on it before launch.
        ContactItem<MemberItem> contactItem = new ContactItem<MemberItem>(item);
        contactItem.setData(item);
        contactItem.setKind(6);
        UserContactModel.getInstance().setSelectedContact(contactItem);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                PartnerProfileFragment.class.getName(), null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each text change sets the adapter's constraint and re-filters the list; while no adapter
        // exists, typing is ignored.
        if (adapter != null) {
            adapter.setConstraint(s.toString());
            adapter.applyFilter();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        // One handler serves the action bar buttons and the add-member header, told apart by view
        // id.
        int viewId = v.getId();
        if (viewId == R.id.btn_left_text) {
            goBack();
        } else if (viewId == R.id.btn_right_text || viewId == R.id.btn_right_image) {
            showPopupMenu(v);
        } else if (viewId == R.id.add_team_member) {
            // Inviting is blocked once the team is full: with a limit of 10 and 10 members, the
            // limit dialog shows instead of the invite screen.
            if (team.getMemberCount() >= memberLimit) {
                showMemberLimitDialog();
                return;
            }
            openInviteScreen();
        }
    }

    private void openInviteScreen() {
        Bundle args = new Bundle();
        args.putInt("invite_type", 14);
        AppUtils.startStackActivity(getActivity(),
                MXInviteActivity.class, null, args, true);
    }

    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        Menu menu = popupMenu.getMenu();
        addTeamMenuItems(menu);
        // On tablets the popup is right-aligned by reaching through reflection into PopupMenu's
        // private mPopup helper. Any of the caught failures is printed, and the menu still opens
        // with its default placement.
        if (AndroidUtils.isTablet(getActivity())) {
            Field mPopup;
            try {
                mPopup = PopupMenu.class.getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                Object menuPopupHelper = mPopup.get(popupMenu);
                Method setGravity = menuPopupHelper.getClass().getDeclaredMethod(
                        "setGravity", int.class);
                setGravity.invoke(menuPopupHelper, Gravity.RIGHT);
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Menu item ids are the same string resource ids used as titles in addTeamMenuItems, so
        // the listener compares against them directly.
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int id = menuItem.getItemId();

                        if (id == R.string.Change_team_name) {
                            showRenameDialog();
                        } else if (R.string.Delete_this_team == id) {
                            confirmDeleteTeam();
                        } else if (R.string.Leave_this_team == id) {
                            confirmLeaveTeam();
                        }

                        return false;
                    }
                });

        popupMenu.show();
    }

    private void confirmLeaveTeam() {
        if ((teamController == null) || (team == null)) {
            return;
        }
        String message = getString(R.string.Leave_this_team) + ":" + team.getGroupName() + "?";
        MXAlertDialog.showConfirm(getActivity(), null, message, R.string.Leave, new MXAlertDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The HUD is shown only when the controller returns 10001; the listener callbacks
                // and UserEvent handlers below dismiss it.
                int ret = teamController.leaveTeam();
                if (ret == 10001) {
                    ProgressHud.showEmpty(getActivity());
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void confirmDeleteTeam() {
        long count = team.getMemberCount();
        // Deletion is refused while other members remain: a count of 2 or more shows a message,
        // and only a team of one gets the confirmation.
        if (count > 1) {
            MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Team_has_other_members), null);
        } else if (team != null) {
            String message = getString(R.string.Delete_this_team) + ":" + team.getGroupName() + "?";
            MXAlertDialog.showConfirm(getActivity(), null, message, R.string.Delete, new MXAlertDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // The confirmed delete goes to UserContactModel.countGroupUsers, and as
                    // elsewhere only a 10001 return shows the HUD.
                    int ret = UserContactModel.getInstance().countGroupUsers(team);
                    if (ret == 10001) {
                        ProgressHud.showEmpty(getActivity());
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void showRenameDialog() {
        Bundle data = new Bundle();
        // Prefills the input with the current team name.
        data.putString("textInput", team.getGroupName());
        // Request code 226 comes back through onBelrazoEvwent, with the entered text under
        // "textInput".
        super.showInput3(getString(R.string.Change_team_name), null, 226,
                R.string.Done, data);
    }

    private void addTeamMenuItems(Menu menu) {
        // Owners get rename and delete; anyone else gets only leave. Each item's id and title are
        // the same string resource.
        if (team.isCurrentUserOwner()) {
            menu.add(Menu.NONE, R.string.Change_team_name, 0, R.string.Change_team_name);
            menu.add(Menu.NONE, R.string.Delete_this_team, 0, R.string.Delete_this_team);
        } else {
            menu.add(Menu.NONE, R.string.Leave_this_team, 0, R.string.Leave_this_team);
        }
    }

    private void goBack() {
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Runs for each long-pressed row. Owners get Set As Team Owner for any member, and Delete only
     * for a member who is not the owner and for whom matchesQuery is false. Group 9 marks these
     * items so onContextItemSelected can tell them apart from other context items.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            TeamDetailsFragment.super.onCreateContextMenu(menu, view, menuInfo);
            if (readOnly) {
                return;
            }
            AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Looked up through the list view so the header offset is applied.
            MemberItem item = (MemberItem) getListView().getItemAtPosition(aMenuInfo.position);
            if (item == null) {
                return;
            }
            if (team.isCurrentUserOwner()) {
                menu.add(9, R.string.Set_As_Team_Owner, 0, getString(R.string.Set_As_Team_Owner));
                if (!item.isOwner() && !item.matchesQuery()) {
                    menu.add(9, R.string.Delete, 0, getString(R.string.Delete));
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items in group 9 are handled here, but every item is still passed on to the
        // superclass.
        if (item.getGroupId() == 9) {
            int id = item.getItemId();
            if (id == R.string.Set_As_Team_Owner) {
                setOwnerFromMenu(item);
            } else if (id == R.string.Delete) {
                removeMemberFromMenu(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    private void removeMemberFromMenu(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        removeMember((MemberItem) getListView().getItemAtPosition(menuInfo.position));
    }

    private void removeMember(MemberItem item) {
        // The owner cannot be removed, so the request is dropped without any message.
        if (item.isOwner()) {
            return;
        }
        if (teamController == null) {
            return;
        }
        int ret = teamController.removeMember(item);
        if (ret == 10001) {
            ProgressHud.showEmpty(getActivity());
        }
    }

    private void setOwnerFromMenu(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        setTeamOwner((MemberItem) getListView().getItemAtPosition(menuInfo.position));
    }

    private void setTeamOwner(MemberItem item) {
        // Choosing the member who is already owner does nothing.
        if (item.isOwner()) {
            return;
        }
        if (teamController == null) {
            return;
        }
        int ret = teamController.reassignOwner(item);
        if (ret == 10001) {
            ProgressHud.showEmpty(getActivity());
        }
    }

    @Subscribe
    public void onBelrazoEvwent(Message msg) {
        switch (msg.getWhat()) {
            case 226:
                Bundle data = msg.getBundle();
                String teamName = data.getString("textInput");
                // An empty entered name leaves the team unchanged; otherwise the team and new name
                // go to UserContactModel.countMembers.
                if (!TextUtils.isEmpty(teamName)) {
                    UserContactModel.getInstance().countMembers(team, teamName);
                }
                break;
            case 227:
                // Code 227 adds the people collected in InviteMembersModel, subject to the member
                // limit.
                refreshMemberLimitCheck();
                break;
        }
    }

    private void refreshMemberLimitCheck() {
        if (teamController == null) {
            return;
        }
        List<String> contacts = InviteMembersModel.getInstance().getContactIds();
        List<String> fallbackNames = InviteMembersModel.getInstance().getFallbackNames();
        // Counts pending invitees plus current members. With 8 members, 2 contact ids and 1
        // fallback name the total is 11, so a limit of 10 shows the dialog and no one is added; a
        // total equal to the limit is allowed.
        long total = contacts.size() + fallbackNames.size() + team.getMemberCount();
        if (memberLimit < total) {
            showMemberLimitDialog();
            return;
        }

        int ret1 = 0;
        int ret2 = 0;
        // Each non-empty list is sent through its own controller call, and the HUD appears if
        // either call returns 10001.
        if ((contacts != null) && !contacts.isEmpty()) {
            ret1 = teamController.addMembersByEmail(contacts);
        }
        if ((fallbackNames != null) && !fallbackNames.isEmpty()) {
            ret2 = teamController.addMembersById(fallbackNames);
        }
        if ((ret1 == 10001) || (ret2 == 10001)) {
            ProgressHud.showEmpty(getActivity());
        }
    }

    private void showMemberLimitDialog() {
        // The member limit is formatted into the message.
        MXAlertDialog.showConfirm(getActivity(), getString(R.string.belrazo_app_name),
                getString(R.string.This_team_was_already_reached_the_maximum_team_members_you_can_t_invite_more_people_into_this_team_now, memberLimit),
                R.string.OK, null);
    }

    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        // Codes 24 and 30 match the payload to the team with equals, then close the screen or show
        // a failure. Code 25 changes the title only when the payload is the very same instance as
        // team.
        switch (event.getCode()) {
            case 24:
                if (team.equals(event.getPayload())) {
                    ProgressHud.dismiss2();
                    goBack();
                }
                break;
            case 30:
                if (team.equals(event.getPayload())) {
                    ProgressHud.dismiss2();
                    MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Failure), null);
                }
                break;
            case 25:
                BinderGroup updated = (BinderGroup) event.getPayload();
                if (updated == team) {
                    setTeamTitle(updated.getGroupName());
                }
                break;
        }
    }

    private void setTeamTitle(String groupName) {
        // An empty name leaves the title as it is; this relies on actionBar having been captured
        // by the action bar config.
        if (!TextUtils.isEmpty(groupName)) {
            actionBar.setTitle(groupName);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onItemAdded(BoardItem3 item) {

    }

    @Override
    public void onMemberAdded(MemberItem item) {
        // The added and updated callbacks dismiss the HUD before updating the adapter;
        // onMemberRemoved only updates it.
        ProgressHud.dismiss2();
        handleMemberAdded(item);
    }

    @Override
    public void onItemRemoved(BoardItem3 item) {

    }

    @Override
    public void onMemberRemoved(MemberItem item) {
        handleMemberRemoved(item);
    }

    @Override
    public void onItemUpdated(BoardItem3 item) {

    }

    @Override
    public void onMemberUpdated(MemberItem item) {
        ProgressHud.dismiss2();
        handleOwnerChanged(item);
    }

    @Override
    public void onMemberSelected(MemberItem item) {
        // A selection reloads the whole list from the team's members.
        refreshMemberList();
        ProgressHud.dismiss2();
    }

    private void refreshMemberList() {
        if (team == null) {
            return;
        }
        // Rebuilds from scratch: clear, add every member, sort, then one change notification.
        adapter.clear();
        adapter.addAll(team.getMembers());
        adapter.sort();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadComplete() {

    }

    @Override
    public void onStatusChanged(int status, String errorMsg) {

    }

    @Override
    public void onEmpty() {
        ProgressHud.dismiss2();
    }

    @Override
    public void onWarning(int error, String errorMsg) {
        // Shows a generic failure message; the error code and text are not shown to the user.
        ProgressHud.dismiss2();
        MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Failure), null);
    }

    @Override
    public void onClear() {
        ProgressHud.dismiss2();
        // Closes the screen once the HUD is cleared.
        goBack();
    }

    @Override
    public void onInfo(int error, String errorMsg) {
        ProgressHud.dismiss2();
        MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Failure), null);
    }

    @Override
    public void onDone() {

    }

    @Override
    public void onDebug(int error, String errorMsg) {
        // Only logs the code and message and dismisses the HUD; the user sees no message.
        Log.d(TAG, "onRemoveTeamGroupMemberFailed code=" + error + " message=" + errorMsg);
        ProgressHud.dismiss2();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onTrace(int error, String errorMsg) {
        Log.w(TAG, "onChangeTeamGroupOwnerFailed, code=" + error + " message=" + errorMsg);
        ProgressHud.dismiss2();
    }

    /**
     * Handle the member added. Add the member to ContactListAdapter
     */
    private void handleMemberAdded(MemberItem item) {
        if (adapter == null) {
            return;
        }
        // Change notification is switched off for the add and sort, and the list is notified
        // explicitly afterwards. When search text is set, applyFilter runs again over the enlarged
        // list.
        adapter.setNotifyOnChange(false);
        adapter.add(item);
        adapter.sort();
        adapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(adapter.getConstraint())) {
            adapter.applyFilter();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handle the member removed. Re-sort and refresh the ContactListAdapter
     */
    private void handleMemberRemoved(MemberItem item) {
        if (adapter == null) {
            return;
        }
        // Same pattern as adding: remove, re-sort, then re-filter if search text is set, otherwise
        // just notify.
        adapter.removeItem(item);
        adapter.sort();
        if (!TextUtils.isEmpty(adapter.getConstraint())) {
            adapter.applyFilter();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handle the member update.
     */
    private void handleOwnerChanged(MemberItem item) {
        if (adapter == null) {
            return;
        }
        // The updated member is removed and added back so that the re-sort can move its row.
        adapter.removeItem(item);
        adapter.add(item);
        adapter.sort();
        if (!TextUtils.isEmpty(adapter.getConstraint())) {
            adapter.applyFilter();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

}
