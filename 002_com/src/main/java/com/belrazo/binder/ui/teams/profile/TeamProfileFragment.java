/*
 * Shows a team's members in a searchable list, sends the user's team actions to a presenter, and
 * reacts to the results the presenter reports back through the TeamProfileView callbacks. onCreate
 * reads the fragment arguments (owner flag, team name, read-only flag and an EntityVO under "vo")
 * and initializes the presenter. onViewCreated builds the list, adapter and optional add-member
 * header before handing the view to the presenter. The presenter then drives the list through
 * setListItems and the notifyItems methods. Owner-only actions come from a popup menu and a
 * long-press context menu, and each dialog is identified by a tag string that getView,
 * onClickPositive and onClickNegative dispatch on. The audio-call path checks meet preconditions
 * and the record-audio permission, keeping the member in pendingCallMember while the permission
 * request is open.
 */
package com.belrazo.binder.ui.teams.profile;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.StartChatFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * Team profile page. Show the team's information.
 */
public class TeamProfileFragment extends MXListFragment
    implements TextWatcher, View.OnClickListener,
    AdapterView.OnItemClickListener,
    SimpleBarConfigurationFactory, TeamProfileAdapter.OnTeamMemberActionListner, TeamProfileView {
    public final static String TAG = "team_profile_fragment";
    public final static String ARGS_IS_TEAM_OWNER = "is_team_owner";
    public final static String ARGS_TEAM_NAME = "team_name";
    /**
     * This key is used both for the fragment arguments and for the saved instance state, so one
     * flag survives recreation under the same name.
     */
    public final static String ARGS_READ_ONLY = "read_only";

    /**
     * Created in onCreate; every call site checks it for null before use.
     */
    private TeamProfilePresenter presenter;

    private EditText searchQuery;
    /**
     * Assigned only when the SimpleBarConfiguration from getBarConfiguration is applied; until
     * then updateActionBar does nothing.
     */
    protected ActionBarView mActionBar;
    /**
     * When true, the add-member header, the action bar's right button and the member context menu
     * are all suppressed.
     */
    protected boolean mIsReadOnly;

    /**
     * Non-null only for a team owner in writable mode; afterTextChanged treats null as "no header
     * to toggle".
     */
    private View headerView; // The header view for the Team member list,

    private TeamProfileAdapter adapter;
    /**
     * When null, openMemberProfile falls back to showing TeamMemberProfileFragment through
     * UIDevice.showAdaptiveUI.
     */
    private OnTeamProfileListener profileListener;

    private boolean isTeamOwner;
    /**
     * Starts from the arguments and is replaced after a successful rename. It is used as the
     * title, to prefill the rename field and in the leave confirmation.
     */
    private String teamName;

    public void setOnTeamProfileListener(OnTeamProfileListener listener) {
        this.profileListener = listener;
    }

    /**
     * The interface for the container activity who will use TeamProfileFragment.
     */
    public interface OnTeamProfileListener {
        /**
         * Called when the team member item is selected, the activity who shows this fragment needs
         * to show the team member as Fragment or new activity with this information in args.
         *
         * @param args The argument containing the information of selected team member.
         */
        void showTeamMemberProfile(Bundle args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument flags are read before the presenter exists, so every later view callback
        // sees them set.
        isTeamOwner = isTeamOwnerArgument();
        teamName = getTeamNameArgument();

        presenter = new TeamProfilePresenterImpl();
        // getArguments() is dereferenced without a null check, so this fragment must be given
        // arguments carrying a wrapped EntityVO under "vo".
        EntityVO data = (EntityVO) Parcels.unwrap(getArguments().getParcelable("vo"));
        presenter.initialize(data);

        // On first creation the read-only flag comes from the arguments. After recreation the
        // saved value takes precedence.
        if (savedInstanceState == null) {
            mIsReadOnly = isReadOnlyArgument();
        } else {
            mIsReadOnly = savedInstanceState.getBoolean(ARGS_READ_ONLY, false);
        }
    }

    /**
     * Returns false when there are no arguments or the key is absent.
     */
    private boolean isReadOnlyArgument() {
        Bundle arg = getArguments();
        if (arg != null) {
            return arg.getBoolean(ARGS_READ_ONLY, false);
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ARGS_READ_ONLY, mIsReadOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout must provide the search_query EditText looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_team_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchQuery = (EditText) view.findViewById(R.id.search_query);
        // The fragment is its own TextWatcher, so each edit of the query refilters the member
        // list.
        searchQuery.addTextChangedListener(this);

        if (!mIsReadOnly) {
            if (isTeamOwner) {
                // only the team owner can add team member
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // The header row is added before setAdapter. Its clicks go to onClick, which
                // starts the invite flow for the add_team_member id.
                headerView = inflater.inflate(R.layout.row_add_team_member, null);
                headerView.setOnClickListener(this);
                getListView().addHeaderView(headerView);
            }
        }

        // Passing this as the action listener lets call-button taps in rows come back as
        // onCallBtnClicked.
        adapter = new TeamProfileAdapter(getActivity(), this);
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        if (presenter != null) {
            // This runs last, after the adapter exists, because the presenter may immediately call
            // setListItems, which uses adapter without a null check.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            presenter.onViewResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void setListItems(List<TeamMember> items) {
        if (items != null) {
            adapter.clear();
            adapter.setNotifyOnChange(false);
            // In select_callee mode a member is kept if any of the phone, work phone or extension
            // fields is non-empty. For example, a member with only a work phone stays, while one
            // with none of the three is dropped.
            if (isSelectCallee()) {
                List<TeamMember> calleeList = new ArrayList<>();
                for (TeamMember item : items) {
                    if (!TextUtils.isEmpty(item.getPhoneNum()) ||
                            !TextUtils.isEmpty(item.getWorkPhoneNum()) ||
                            !TextUtils.isEmpty(item.getExtPhoneNum())) {
                        calleeList.add(item);
                    }
                }
                adapter.addAll(calleeList);
            } else {
                adapter.addAll(items);
            }
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateActionBar(UserTeam team) {
        if (mActionBar != null) {
            String title = this.teamName;
            if (StringUtils.isEmpty(title)) {
                title = team.getName();
            }
            mActionBar.setTitle(title);
            mActionBar.showDefaultBackButton(R.string.Back);
            if (team.getType() == 10 && !mIsReadOnly) {
                mActionBar.showRightButtonAsImage(R.drawable.file_action);
            } else {
                mActionBar.hideRightButton();
            }
        }
    }

    @Override
    public void onChangeTeamNameSuccess(UserTeam team) {
        // Storing the new name first makes updateActionBar, the rename prefill and the leave
        // confirmation use it.
        this.teamName = team.getName();
        updateActionBar(team);
    }

    @Override
    public void onChangeTeamNameFailed(int errorCode) {

    }

    @Override
    public void showTeamNotEmptyError() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Team_has_other_members);
        builder.setPositiveButton(R.string.OK);
        super.showDialog(builder.create(), "team_not_empty_dialog");
    }

    @Override
    public void showDeleteTeamConfirm(UserTeam team) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        // The message is the resource text, a colon, the team name and a question mark. The
        // positive button routes to onClickPositive under the tag "delete_team_confirm_dialog",
        // which calls deleteTeamConfirmed.
        builder.setMessage(getString(R.string.Delete_this_team) + ":" + team.getName() + "?");
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialog(builder.create(), "delete_team_confirm_dialog");
    }

    @Override
    public void onDeleteTeamSuccess() {
        dismissTeamProfile();
    }

    @Override
    public void onDeleteTeamFailed(int errorCode) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Failure);
        builder.setPositiveButton(R.string.OK);
        // With a null tag this dialog matches none of the tag branches in onClickPositive or
        // onClickNegative.
        super.showDialog(builder.create(), null);
    }

    @Override
    public void onLeaveTeamSuccess() {
        dismissTeamProfile();
    }

    @Override
    public void onLeaveTeamFailed(int code) {

    }

    @Override
    public void notifyItemsAdded(List<TeamMember> items) {
        if (items != null && adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.addAll(items);
            adapter.sort();
            adapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(adapter.getConstraint())) {
                adapter.applyFilter();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyItemsUpdated(List<TeamMember> items) {
        if (items != null && adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.sort();
            adapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(adapter.getConstraint())) {
                adapter.applyFilter();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyItemsDeleted(List<TeamMember> items) {
        if (items != null && adapter != null) {
            adapter.setNotifyOnChange(false);
            for (TeamMember item : items) {
                adapter.remove(item);
            }
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void navigateToCall(UserObject peer) {
        Bundle args = new Bundle();
        // The peer is wrapped in a UserImpl and passed under "call_peer_user" to the audio call
        // screen.
        args.putParcelable("call_peer_user", new UserImpl((peer)));

        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // The returned configuration only captures the action bar, so updateActionBar can write to
        // it later.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                mActionBar = actionbar;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The keyboard is hidden before anything else, even when the tap is ignored.
        AndroidUtils.hideSoftKeyboard(getActivity(), view);
        if (adapter == null) {
            return;
        }
        // The item is read through parent.getAdapter() so that header rows are counted. With the
        // add-member header at position 0, the first member is at position 1, and the header's
        // item fails the instanceof test below.
        Object data = parent.getAdapter().getItem(position);
        if (data instanceof TeamMember) {
            TeamMember member = (TeamMember) data;
            if (member == null) {
                return;
            }
            // The "start_direct_message" argument switches a tap from opening the profile to
            // starting a chat.
            if (isStartDirectMessage()) {
                startChatWithMember(member);
            } else {
                openMemberProfile(member);
            }
        }
    }

    private void openMemberProfile(TeamMember member) {
        if (member != null) {
            // The member is identified to the profile screen by an EntityVO holding its object id
            // and item id, wrapped under "vo".
            Bundle args = new Bundle();
            EntityVO value = new EntityVO();
            value.setObjectId(member.getObjectId());
            value.setItemId(member.getId());
            args.putParcelable("vo", Parcels.wrap(value));
            if (profileListener != null) {
                profileListener.showTeamMemberProfile(args);
            } else {
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    TeamMemberProfileFragment.class.getName(), args, "member_profile_fragment");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.adapter != null) {
            this.adapter.setConstraint(s.toString());
            this.adapter.applyFilter();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // the header only exists for a writable team owner
        if (headerView == null) {
            return;
        }
        if (TextUtils.isEmpty(s.toString())) {
            getListView().addHeaderView(headerView);
        } else {
            getListView().removeHeaderView(headerView);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            dismissTeamProfile();
        } else if (id == R.id.btn_right_text
            || id == R.id.btn_right_image) {
            showPopupMenu(v);
        } else if (id == R.id.add_team_member) {
            inviteTeamMember();
        }
    }

    private void inviteTeamMember() {
        Bundle args = new Bundle();
        // The invite screen receives invite_type 14 in its arguments.
        args.putInt("invite_type", 14);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), null, args, true);
    }
    private void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        populateMenu(popupMenu.getMenu());
        // On tablets, reflection reaches PopupMenu's private "mPopup" helper and calls its
        // setGravity with Gravity.RIGHT. Any of the caught lookup or invocation failures is only
        // printed, and the menu is still shown with its default placement.
        if (AndroidUtils.isTablet(getActivity())) {
            try {
                Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
                fMenuHelper.setAccessible(true);
                Object menuHelper = fMenuHelper.get(popupMenu);
                final Class<?>[] argTypes = new Class[]{int.class};
                menuHelper.getClass().getDeclaredMethod("setGravity", argTypes).invoke(menuHelper, Gravity.RIGHT);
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
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Menu item ids are the string resource ids set in populateMenu, so they are
                // compared against those same resources.
                int id = menuItem.getItemId();
                if (id == R.string.Change_Team_Name) {
                    showChangeNameDialog();
                } else if (R.string.Delete_this_team == id) {
                    requestDeleteTeam();
                } else if (R.string.Leave_this_team == id) {
                    showLeaveTeamConfirm();
                }
                return false;
            }
        });
        popupMenu.show();
    }
    /**
     * The context menu is offered only to a writable team owner, and never for the owner's own row
     * or for a member who already owns the team. Its items use group 9 and string resource ids as
     * item ids.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mIsReadOnly) {
                return;
            }
            if (isTeamOwner) {
                // Only the team owner can set/remove the team member.
                TeamMember member = (TeamMember) getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
                // can not remove the myself and set myself as team owner.
                if (member.isMyself()) {
                    return;
                }
                if (member.isOwner()) {
                    // no need to set as the owner as he has been the team owner.
                    return;
                }
                menu.add(9, R.string.Set_As_Team_Owner, 0, getString(R.string.Set_As_Team_Owner));
                menu.add(9, R.string.Remove, 0, getString(R.string.Remove));
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Only group 9 items from this fragment's context menu are handled. super is still called
        // for every item.
        if (groupId == 9) {
            int itemId = item.getItemId();
            if (itemId == R.string.Set_As_Team_Owner) {
                setSelectedMemberAsOwner(item);
            } else if (itemId == R.string.Remove) {
                removeSelectedMember(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("change_name_dialog".equals(tag)) {
            LayoutInflater inflater = ApplicationDelegate.getLayoutInflater();
            EditText etName = (EditText) inflater.inflate(R.layout.dialog_custom_view_edittext, null);
            if (!TextUtils.isEmpty(this.teamName)) {
                etName.setText(this.teamName);
                etName.selectAll();
            }
            return etName;
        }

        return super.getView(dialog);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("change_name_dialog".equals(tag)) {
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.edit_text);
            String newName = etName.getText().toString();
            // A blank name is ignored and a valid one is trimmed. For example, "  Ops " is sent as
            // "Ops", while "   " sends nothing.
            if (!TextUtils.isEmpty(newName) && !TextUtils.isEmpty(newName.trim())
                && presenter != null) {
                presenter.changeTeamName(newName.trim());
            }
        } else if ("delete_team_confirm_dialog".equals(tag)) {
            if (presenter != null) {
                presenter.deleteTeamConfirmed();
            }
        } else if ("leave_team_confirm_dialog".equals(tag)) {
            if (presenter != null) {
                presenter.leaveTeam();
            }
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("change_name_dialog".equals(tag)) {
            // Cancelling the rename hides the keyboard 150 ms later on a Handler post, using the
            // search field for the window token, rather than immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.hideSoftKeyboard(getContext(), searchQuery);
                }
            }, 150);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            // Request code 104 matches the one passed in onCallBtnClicked. The call is retried for
            // the stored member only when the first result is granted and a member is pending.
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && pendingCallMember != null) {
                    onCallBtnClicked(pendingCallMember);
                    pendingCallMember = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the member whose call is waiting on the record-audio permission result.
     */
    private TeamMember pendingCallMember;

    @Override
    public void onCallBtnClicked(TeamMember member) {
        SessionError err;
        // If LiveMeetManager reports any precondition error, the call is abandoned without
        // feedback.
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }
        // When the permission is not yet granted, the member is stored and the call resumes in
        // onRequestPermissionsResult.
        if (!AndroidUtils.requestAudioRecordPermission(getActivity(), this, 104)) {
            pendingCallMember = member;
            return;
        }

        if (presenter != null) {
            presenter.startAudioCall(member);
        }
    }

    private void removeSelectedMember(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // get selected member.
        TeamMember member = (TeamMember) getListView().getItemAtPosition(menuInfo.position);
        removeMember(member);
    }

    private void removeMember(TeamMember member) {
        if (presenter != null) {
            presenter.removeMember(member);
        }
    }

    private void setSelectedMemberAsOwner(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // get selected member.
        TeamMember member = (TeamMember) getListView().getItemAtPosition(menuInfo.position);
        setMemberAsTeamOwner(member);
    }

    private void setMemberAsTeamOwner(TeamMember member) {
        if (presenter != null) {
            presenter.setAsTeamOwner(member);
        }
    }

    /**
     * Defaults to false when there are no arguments or the key is absent.
     */
    private boolean isTeamOwnerArgument() {
        Bundle arg = getArguments();
        if (arg != null) {
            return arg.getBoolean(ARGS_IS_TEAM_OWNER, false);
        }
        return false;
    }

    /**
     * Returns null when there are no arguments, and updateActionBar then falls back to the team's
     * own name.
     */
    private String getTeamNameArgument() {
        Bundle arg = getArguments();
        if (arg != null) {
            return arg.getString(ARGS_TEAM_NAME);
        }
        return null;
    }

    private void showChangeNameDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setInverseBackgroundForced(false);
        // Passing this as the view provider makes the dialog obtain its EditText from getView.
        // Both buttons route back to this fragment under "change_name_dialog".
        builder.setView(this);
        builder.setTitle(R.string.Change_Team_Name);
        builder.setPositiveButton(R.string.Rename, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "change_name_dialog");
    }

    private void requestDeleteTeam() {
        if (presenter != null) {
            presenter.deleteTeam();
        }
    }

    private void populateMenu(Menu menu) {
        // Owners get rename and delete, and everyone else gets leave. Each string resource id
        // serves as both the item id and the title.
        if (isTeamOwner) {
            menu.add(0, R.string.Change_Team_Name, 0, R.string.Change_Team_Name);
            menu.add(0, R.string.Delete_this_team, 0, R.string.Delete_this_team);
        } else {
            menu.add(0, R.string.Leave_this_team, 0, R.string.Leave_this_team);
        }
    }

    private void showLeaveTeamConfirm() {
        // When teamName is empty, no confirmation is shown and leaving cannot proceed from this
        // path.
        if (!TextUtils.isEmpty(this.teamName)) {
            String message = getString(R.string.Leave_this_team) + ":" + this.teamName + "?";
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.Leave, this);
            builder.setNegativeButton(R.string.Cancel);
            super.showDialog(builder.create(), "leave_team_confirm_dialog");
        }
    }

    private void dismissTeamProfile() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private boolean isStartDirectMessage() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean("start_direct_message", false);
    }

    /**
     * Tapping the user's own row does nothing in direct-message mode. Other members are passed to
     * StartChatFragment as an EntityVO under "vo".
     */
    private void startChatWithMember(TeamMember member) {
        if (member != null) {
            if (member.isMyself()) {
                // Can't start DM with Myself
                return;
            }
            Bundle args = new Bundle();
            EntityVO value = new EntityVO();
            value.setObjectId(member.getObjectId());
            value.setItemId(member.getId());
            args.putParcelable("vo", Parcels.wrap(value));
            UIDevice.pushFragment(getActivity(), StartChatFragment.class, args, false, "start_chat_fragment");
        }
    }

    /**
     * The "select_callee" argument makes setListItems keep only members with at least one phone
     * number.
     */
    private boolean isSelectCallee() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean("select_callee", false);
    }

    @Override
    public void showAudioCallProgress() {
        // Shows a progress HUD with the Connecting text while the audio call is being set up.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    @Override
    public void showStartMeetProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    @Override
    public void navigateToMeet() {
        Navigator.navigateToMeet(getContext(), null);
    }
}
