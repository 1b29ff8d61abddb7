/*
 * Lists the user's teams with a search filter and a header row for creating one. In invite mode,
 * taps toggle check marks that are mirrored into the invite model; otherwise they open the team's
 * details. onCreate starts a background team load unless UserContactModel reports it done, and
 * refreshList rebuilds the rows afterwards, leaving out organization groups for some invite types.
 * Bus events keep the rows in step with teams being created, updated or removed, and a newly
 * created team receives the members waiting in InviteMembersModel through a TeamGroupManager.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.EmptyListListener;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.InviteMembersModel;
import com.belrazo.binder.board.ListListenerAdapter;
import com.belrazo.binder.board.TeamController;
import com.belrazo.binder.board.TeamGroupManager;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.timeline.CreateTeamFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

public class TeamListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        TeamListAdapter.OnTeamClickListener, ActionBarProvider {

    /**
     * Set to null in onDestroy, so every later callback checks it before use.
     */
    private TeamListAdapter adapter;
    /**
     * Nonzero turns on check boxes and invite syncing; restored from saved state on recreation.
     */
    private int inviteType;
    /**
     * Set while an invite started by inviteToTeam is pending; its listener callbacks clear it
     * again.
     */
    private TeamController inviteTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selections are cleared only on a fresh start; a recreated fragment keeps them and takes
        // back the invite type it saved.
        if (savedInstanceState == null) {
            inviteType = getInviteType();
            UserContactModel.getInstance().clearSelections();
        } else {
            inviteType = savedInstanceState.getInt("invite_type");
        }

        adapter = new TeamListAdapter(getActivity());
        adapter.setTeamClickListener(this);
        adapter.setShowCheckBox(isInviteMode());

        // Started before any view exists; refreshList fills the adapter, which onViewCreated
        // attaches later.
        syncTeams();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("invite_type", this.inviteType);
        super.onSaveInstanceState(outState);
    }

    private int getInviteType() {

        if (getArguments() == null) {
            return 0;
        }

        return getArguments().getInt("invite_type", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_team_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is added before setAdapter, which older ListView versions require; its tap
        // reaches onClick through R.id.add_team.
        View header = getActivity().getLayoutInflater().inflate(
                R.layout.row_add_team, null);
        header.setOnClickListener(this);
        getListView().addHeaderView(header);
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);

        // If an earlier load has already finished, the list is filled right away instead of
        // waiting.
        if (UserContactModel.getInstance().isLoading()) {
            refreshList();
        }

        ClearableEditText searchQuery = (ClearableEditText) view.findViewById(R.id.search_query);
        searchQuery.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String text) {
                if (adapter == null) {
                    return;
                }
                adapter.setConstraint(text);
                adapter.applyFilter();
            }

            @Override
            public void onTextCleared() {
                // Noop
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        inviteType = getInviteType();
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {

        // After this the adapter is null, so load results and bus events that arrive later do
        // nothing.
        if (adapter != null) {
            ViewRecycler.releaseViews(adapter);
            adapter = null;
        }

        if (inviteTask != null) {
            inviteTask.cleanup();
        }

        super.onDestroy();
    }

    private void syncTeams() {
        // The model's loading flag is set to true only after loadTeamGroups finishes, so true
        // means the data is ready. While it is false, a fresh load runs in the background with the
        // progress HUD up.
        if (UserContactModel.getInstance().isLoading() == false) {
            ProgressHud.showEmpty(getActivity());
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    UserContactModel.getInstance().loadTeamGroups();
                    return null;
                }

                protected void onPostExecute(Void result) {
                    ProgressHud.dismiss2();
                    UserContactModel.getInstance().setLoading(true);
                    refreshList();
                }
            }.execute();
        }
    }

    private void refreshList() {
        if (adapter == null) return;

        // Notify-on-change is switched off so clear, addAll and sort don't each redraw; a single
        // notifyDataSetChanged follows.
        adapter.setNotifyOnChange(false);
        List<ContactItem<?>> teams = UserContactModel.getInstance().getTeamGroups();
        if (teams != null) {
            adapter.clear();
            if (isInviteMode()) {
                // In invite mode, the team matching CreateBinderModel's owner goes through the tap
                // path while the list is rebuilt.
                for (ContactItem<?> item : teams) {
                    refreshIfCurrent(item);
                }
            }

            // These invite types only list teams that are not organization groups
            if (inviteType == 3 ||
                    inviteType == 5 ||
                    inviteType == 7 ||
                    inviteType == 8) {
                // filterTeams also drops every item that is not a group item.
                adapter.addAll(filterTeams(teams));
            } else {
                adapter.addAll(teams);
            }

            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps group items whose BinderGroup type is not GROUP_TYPE_ORG; all other items are dropped.
     */
    private List<ContactItem<?>> filterTeams(List<ContactItem<?>> teams) {
        List<ContactItem<?>> result = new ArrayList<ContactItem<?>>();
        for (ContactItem<?> item : teams) {
            if (item.isGroupItem()) {
                BinderGroup group = (BinderGroup) item.getData();
                if (group.getGroupType() != BinderTypes.GroupType.GROUP_TYPE_ORG) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // add_team belongs to the header row and opens team creation; the left bar button pops
        // this fragment.
        if (id == R.id.add_team) {
            CreateTeamFragment.open(getActivity());
        } else if (id == R.id.btn_left_text) {
            AppUtils.popFragment(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AndroidUtils.hideKeyboard(getActivity(), view);

        if (adapter == null)
            return;

        // parent.getAdapter() accounts for the header row, which yields no ContactItem and is
        // skipped below.
        Object obj = parent.getAdapter().getItem(position);

        if (!(obj instanceof ContactItem))
            return;

        ContactItem<?> item = (ContactItem<?>) obj;
        if (isInviteMode()) {
            handleItemTap(item);
        } else {
            // Outside invite mode the row's data is treated as a BinderGroup and its details
            // screen opens.
            openTeam((BinderGroup) item.getData());
        }
    }

    private void openTeam(BinderGroup team) {
        // The team reaches the details screen through this static field rather than through
        // arguments.
        EmptyListListener.sharedBoard = team;
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(), null);
    }

    private void handleItemTap(ContactItem<?> item) {
        // Toggling first lets the new state decide between adding to and removing from the invite
        // model.
        toggleChecked(item);

        InviteContactsModel invite = ContactListHelper.getDataForType(inviteType);

        if (invite != null) {
            if (item.isSelected()) {
                invite.addContact(item);
            } else {
                invite.removeContact(item);
            }
        }
    }

    private void toggleChecked(ContactItem<?> item) {
        if (adapter == null || item == null) return;

        item.setSelected(!item.isSelected());
        adapter.notifyDataSetChanged();
    }

    private boolean isInviteMode() {
        return inviteType != 0;
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(UserEvent event) {
        // Codes act on the BinderGroup payload: 26 adds the team, 25 and 27 re-sort, 24 removes
        // it, and 22 invites pending members into it. Codes 23 and 28 show failure toasts, and 22,
        // 23 and 29 dismiss the HUD.
        switch (event.getCode()) {
            case 26:
                onTeamCreated((BinderGroup)event.getPayload());
                break;
            case 25:
            case 27:
                onTeamUpdated((BinderGroup)event.getPayload());
                break;
            case 28:
                AppUtils.showToast(getActivity(), getString(R.string.Update_team_failed));
                break;
            case 24:
                onTeamChanged((BinderGroup)event.getPayload());
                break;
            case 22:
                ProgressHud.dismiss2();
                inviteToTeam((BinderGroup)event.getPayload());
                break;
            case 23:
                ProgressHud.dismiss2();
                AppUtils.showToast(getActivity(), getString(R.string.Created_team_failed));
                break;
            case 29:
                ProgressHud.dismiss2();
                break;
            default:
                break;
        }
    }

    private void onTeamUpdated(BinderGroup team) {
        if (team == null || adapter == null)
            return;

        // The team is already in the list, so only order and filtering are redone; an active
        // search constraint is reapplied instead of a plain notify.
        adapter.sort();
        if (!TextUtils.isEmpty(adapter.getConstraint()))
            adapter.applyFilter();
        else
            adapter.notifyDataSetChanged();
    }

    private void onTeamChanged(BinderGroup team) {
        if (adapter == null)
            return;

        adapter.removeTeam(team);
    }

    private void onTeamCreated(BinderGroup team) {
        if (adapter == null)
            return;

        // Batched like refreshList, with one notifyDataSetChanged after add, sort and filter.
        adapter.setNotifyOnChange(false);

        adapter.addItem(new ContactItem<BinderGroup>(team));
        adapter.sort();
        if (!TextUtils.isEmpty(adapter.getConstraint()))
            adapter.applyFilter();
        adapter.notifyDataSetChanged();
        // Scroll to the created team
        final int position = adapter.indexOfTeam(team);
        if (position != -1) {
            if ((position + 1) < adapter.getCount()) {
                getListView().smoothScrollToPosition(position + 1);
            } else {
                getListView().smoothScrollToPosition(position);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message message) {
        switch (message.getWhat()) {
            case 225: {
                // The HUD stays up unless the query returns a recoverable error; otherwise a later
                // UserEvent with code 22, 23 or 29 dismisses it.
                ProgressHud.show(getActivity(), null);
                int unreadCount = UserContactModel.getInstance().getUnreadCount((Object) null);
                if (ResultChecker.isRecoverableError(unreadCount)) {
                    ProgressHud.dismiss2();
                    AppUtils.showToast(getActivity(), getString(R.string.Created_team_failed));
                }
                break;
            }
        }
    }

    private void inviteToTeam(BinderGroup team) {
        List<String> contactIds = InviteMembersModel.getInstance().getContactIds();
        List<String> fallbackNames = InviteMembersModel.getInstance().getFallbackNames();
        // When both member lists are empty there is nothing to invite.
        if ((contactIds == null || contactIds.isEmpty()) &&
                (fallbackNames == null || fallbackNames.isEmpty()))
            return;

        inviteTask = new TeamGroupManager(ApplicationDelegate.getClient());
        // Both callbacks drop the HUD and the task reference, and onEmpty also redraws the list.
        inviteTask.attachListener(new ListListenerAdapter() {
            @Override
            public void onEmpty() {
                super.onEmpty();
                ProgressHud.dismiss2();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                inviteTask = null;
            }

            @Override
            public void onWarning(int code, String message) {
                super.onWarning(code, message);
                inviteTask = null;
                ProgressHud.dismiss2();
            }
        }, team);

        if (inviteTask != null) {
            int ret1 = 0, ret2 = 0;
            if (contactIds != null && !contactIds.isEmpty()) {
                // contactIds go to addMembersByEmail and fallbackNames to addMembersById; both
                // results are kept for the check below.
                ret1 = inviteTask.addMembersByEmail(contactIds);
                Log.d("TeamListFragment", "invitePoeople ret=" + ret1);
            }
            if (fallbackNames != null && !fallbackNames.isEmpty()) {
                ret2 = inviteTask.addMembersById(fallbackNames);
            }

            // If either call returns 10001, the task is kept and the HUD shown until a listener
            // callback clears them; any other pair of results drops the task right away.
            if (ret1 == 10001 || ret2 == 10001) {
                ProgressHud.showEmpty(getActivity());
            } else {
                inviteTask = null;
            }
        }
    }

    private void refreshIfCurrent(ContactItem<?> item) {
        BinderGroup current = CreateBinderModel.getInstance().getOwner();
        // Without an owner, no team is preselected.
        if (current == null)
            return;

        BinderGroup group = (BinderGroup) (item.getData());
        // Teams are compared by group id, so a different BinderGroup object for the same team
        // still matches.
        if (!current.getGroupId().equals(group.getGroupId()))
            return;

        // Goes through the same toggle-and-sync path as a tap.
        handleItemTap(item);

    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean refresh) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView value) {
                // The title and Back button are fixed, and the right button is hidden in every
                // mode.
                value.setTitle(R.string.Teams);
                value.showLeftButtonAsNormal(R.string.Back);
                value.hideRightButton();
            }
        };
    }

    @Override
    public void onTeamSelected(int index) {
        if (adapter == null) return;

        // The index is looked up on the team adapter itself rather than through the list view, so
        // no header offset applies.
        Object obj = adapter.getItem(index);
        if (!(obj instanceof ContactItem))
            return;

        ContactItem<?> item = (ContactItem<?>) obj;
        if (isInviteMode()) {
            handleItemTap(item);
        } else {
            openTeam((BinderGroup) item.getData());
        }
    }
}
