/*
 * Shows the meeting's participants in a list backed by ParticipantListAdapter and keeps the list
 * current from roster events on MeetEventBus. onCreate registers on the bus and creates the
 * adapter, and onViewCreated fills and sorts it from the meet session and chooses the footer.
 * onDestroy unregisters and drops the adapter, so the event paths check for a null adapter or
 * views. Tapping a row opens a context menu built by MeetControlFragment, whose group-101 items
 * run mute, presenter, audio and reinvite actions on the session. The action bar and footer
 * buttons close the screen, invite attendees, mute all or reclaim host.
 */
package com.belrazo.binder.livemeet;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.SmsUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

public class ParticipantListFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {

    private Button muteAllButton;

    private Button reclaimHostButton;

    private ViewSwitcher viewSwitcher;

    /**
     * Created in onCreate and set to null in onDestroy. The add, remove and reload paths return
     * early while it is null.
     */
    private ParticipantListAdapter adapter;

    private View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy. Between onCreate and onViewCreated, handlers run
        // with the adapter set but with no views yet.
        MeetEventBus.register(this);
        adapter = new ParticipantListAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregister(this);
        // Releases the row views that the adapter's newView2 registered, before the adapter is
        // dropped.
        ViewRecycler.releaseViews(adapter);
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap opens the same context menu as a long press, through onCreateContextMenu.
        l.showContextMenuForChild(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.rootView = inflater.inflate(R.layout.fragment_participant_list, container, false);

        return super.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a meet session there is nothing to list, so the activity is closed and setup
        // stops.
        if (MeetManager.getMeetSession() == null) {
            getActivity().finish();
            return;
        }

        List<BoardItem2> participants = MeetManager.getMeetSession().getParticipants();
        // The adapter outlives the fragment's view, so it is cleared first to keep a recreated
        // view from duplicating entries.
        adapter.clear();
        if (participants != null && !participants.isEmpty()) {
            adapter.addAll(participants);
            adapter.sortParticipants();
        }

        super.setListAdapter(adapter);
        super.getListView().setOnCreateContextMenuListener(this);

        muteAllButton = (Button) view.findViewById(R.id.btn_mute_all);
        muteAllButton.setOnClickListener(this);
        reclaimHostButton = (Button) view.findViewById(R.id.btn_reclaim_host);
        reclaimHostButton.setOnClickListener(this);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);

        TeamGroupApi teamGroup = (TeamGroupApi) MeetManager.getMeetSession().getLiveSession();
        footerView = view.findViewById(R.id.footer);
        // Footer choice: a host or presenter gets switcher child 0. Otherwise, the owner of the
        // team group (the session's live session cast to TeamGroupApi) gets child 1. Anyone else
        // gets no footer.
        if (MeetManager.getMeetSession().isHost() || MeetManager.getMeetSession().isPresenter()) {
            viewSwitcher.setDisplayedChild(0);
            footerView.setVisibility(View.VISIBLE);
        } else {
            if (teamGroup != null && teamGroup.getCurrentUser().isSameUser(teamGroup.getOwner())) {
                viewSwitcher.setDisplayedChild(1);
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.RosterEvent event) {
        // Routes each roster event by its type code to add, update, remove or a full re-sort. Type
        // 1034 shows footer child 0, but only once the views exist.
        switch (event.getType()) {
            case 1025:
                addParticipant(event.member);
                break;

            case 1026:
                updateParticipant(event.member);
                break;

            case 1027:
                removeParticipant(event.member);
                break;

            case 1028:
                reloadParticipants();
                break;

            case 1034:
                if (viewSwitcher != null && footerView != null) {
                    viewSwitcher.setDisplayedChild(0);
                    footerView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int pos = info.position;
        // Resolves the tapped item through getItemAtPosition. No menu is built for a null item.
        BoardItem2 item = (BoardItem2) getListView().getItemAtPosition(pos);
        if (item == null)
            return;

        // Group 101 tags these items, so onContextItemSelected handles them and passes other
        // groups to super.
        MeetControlFragment.populateContextMenu(menu, item, 101);

        // Each listener returns true, which consumes the click after handling it.
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            // force to trigger the onContextItemSelected() method.
            MenuItem.OnMenuItemClickListener l = new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(item);
                    return true;
                }
            };
            int count = menu.size();
            for (int i = 0; i < count; i++) {
                MenuItem mi = menu.getItem(i);
                mi.setOnMenuItemClickListener(l);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId != 101) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Item ids map to session calls: 5 unmuteMyself2, 1 muteRoster for the row, 2 muteAll, 0
        // changePresenter for the row, 3 leaveAudioSession2, 4 showJoinAudioOptions, and 6
        // reinviteAttendee2 for the row.
        switch (item.getItemId()) {
            case 5:
                unmuteAll(menuInfo);
                return true;
            case 1:
                muteParticipant(menuInfo);
                return true;

            case 2:
                muteAll();
                return true;

            case 0:
                setPresenter(menuInfo);
                return true;
            case 3:
                MeetManager.getMeetSession().leaveAudioSession2();
                return true;
            case 4:
                MeetManager.getMeetSession().showJoinAudioOptions();
                return true;
            case 6:
                // Reinvite runs only while the fragment is visible. Afterwards the method falls
                // through to super's result, as it does for unknown ids.
                if (super.isVisible()) {
                    BoardItem2 entry = (BoardItem2) getListView().getItemAtPosition(menuInfo.position);
                    MeetManager.reinviteAttendee2(entry);
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Like the other row actions, it acts only while the fragment is visible and resolves the item
     * from the menu position.
     */
    private void setPresenter(final AdapterView.AdapterContextMenuInfo menuInfo) {
        if (super.isVisible()) {
            BoardItem2 item = (BoardItem2) getListView().getItemAtPosition(menuInfo.position);
            MeetManager.getMeetSession().changePresenter(item);
        }
    }

    /**
     * The menu info is not read; the call goes to the session's unmuteMyself2.
     */
    private void unmuteAll(final AdapterView.AdapterContextMenuInfo menuInfo) {
        if (super.isVisible()) {
            MeetManager.getMeetSession().unmuteMyself2();
        }
    }

    private void muteParticipant(final AdapterView.AdapterContextMenuInfo menuInfo) {
        if (super.isVisible()) {
            BoardItem2 item = (BoardItem2) getListView().getItemAtPosition(menuInfo.position);
            MeetManager.getMeetSession().muteRoster(item);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles both action bar buttons and both footer buttons by view id. The left text button
        // finishes the activity.
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            openSettings();
        } else if (R.id.btn_right_image == id) {
            inviteAttendees();
        } else if (R.id.btn_mute_all == id) {
            muteAll();
        } else if (R.id.btn_reclaim_host == id) {
            reclaimHost();
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isTablet) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Participants);
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.showRightButtonAsImage(R.drawable.participant_invite);
                // The invite button is hidden when canInviteParticipants is false, and also for an
                // attendee without invite-attendee permission.
                if (!LiveMeetUtil.canInviteParticipants()) {
                    actionBar.hideRightButton();
                }
                if (!LiveMeetUtil.canInviteAttendee() && MeetManager.getMeetSession().isAttendee()) {
                    actionBar.hideRightButton();
                }
            }
        };
    }

    private void reloadParticipants() {
        if (adapter != null) {
            // Notifications stay off during the sort, so the explicit notifyDataSetChanged redraws
            // the list once.
            adapter.setNotifyOnChange(false);

            adapter.sortParticipants();
            adapter.notifyDataSetChanged();
        }
    }

    private void removeParticipant(final BoardItem2 item) {
        if (adapter == null) {
            return;
        }

        // Removal uses the object carried by the event.
        adapter.remove(item);
    }

    private void updateParticipant(final BoardItem2 item) {
        if (item == null)
            return;

        // For the local user's own entry, the footer follows its flags. isHidden or isPinned shows
        // child 0 if the footer is not already visible; otherwise the footer is hidden.
        if (item.isOwnItem()) {
            if (item.isHidden() || item.isPinned()) {
                if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
                    viewSwitcher.setDisplayedChild(0);// show the right one
                    footerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            }
        }

        // An update for a participant not yet listed adds it and re-sorts. For one already listed,
        // the list is only redrawn.
        addParticipant(item);
    }

    private void addParticipant(final BoardItem2 item) {
        if (item == null)
            return;

        if (adapter != null) {
            // Notifications stay off during add and sort, so the single notifyDataSetChanged at
            // the end redraws the list once whether or not anything was added.
            adapter.setNotifyOnChange(false);

            // An item already listed (matched through getTimestamp) is not added again.
            if (adapter.findByUserId(item.getTimestamp()) == null) {
                adapter.add(item);
                adapter.sortParticipants();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void openSettings() {
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Has three outcomes. With meet links disabled and no inviteToMeetCallback, it only shows a
     * toast. With a callback, the session key and meet id go to that callback and no dialog opens.
     * Otherwise a dialog shows the meet id and offers Email, plus SMS only when the device has
     * telephony.
     */
    private void inviteAttendees() {
        LiveMeetPresenter meetPresenter = MeetManager.getMeetSession();
        if (meetPresenter == null)
            return;

        if (!LiveMeetUtil.canUseMeetLink() && SDKFeatureConfig.getInstance().getInviteToMeetCallback() == null) {
            Toast.makeText(getActivity(), "Please set inviteToMeetCallback when meet link is disabled!", Toast.LENGTH_SHORT).show();
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(ApplicationDelegate.getContext());
        View v = inflater.inflate(R.layout.live_sharing_invite_attendees, null);
        final String meetId = meetPresenter.getMeetId();

        if (SDKFeatureConfig.getInstance().getInviteToMeetCallback() != null) {
            SDKFeatureConfig.getInstance().getInviteToMeetCallback().onInviteToMeet(meetPresenter.getSessionKey(), meetId, null);
            return;
        }

        TextView tvAddress = (TextView) v.findViewById(R.id.tv_invitation);
        tvAddress.setText(meetId);
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(R.string.Invite_via_Email);
        if (AppUtils.hasTelephony(ApplicationDelegate.getContext())) {
            items.add(R.string.Invite_via_SMS);
        }
        MXAlertDialog.showItemListWithView(getActivity(), v, items, new MXAlertDialog.ItemCallback() {
            @Override
            public void onItemSelected(int item) {
                if (item == R.string.Invite_via_Email) {
                    // The meet id fills both placeholders of the invitation text, which is wrapped
                    // in a minimal HTML body for the mail. The SMS carries the meet id alone.
                    String body = ApplicationDelegate.getFormattedString(R.string.I_d_like_to_invite_you_to_a_Meet_Click_the_link_to_join_, new Object[]{meetId, meetId});
                    String html = String.format("<html><body>%1$s</body></html>", body);
                    MailUtil.sendEmail(ApplicationDelegate.getContext(), null, ApplicationDelegate.getString(R.string.Join_my_Meet), html);
                } else if (item == R.string.Invite_via_SMS) {
                    SmsUtils.sendSms(ApplicationDelegate.getContext(), meetId);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void muteAll() {
        MeetManager.getMeetSession().muteAll();
    }

    private void reclaimHost() {
        // The HUD is shown before the call. This method dismisses it and shows a toast only when
        // ResultChecker reports a recoverable error; for any other result it leaves the HUD
        // showing.
        ProgressHud.showEmpty(getActivity());
        if (ResultChecker.isRecoverableError(MeetManager.getMeetSession().reclaimHost())) {
            ProgressHud.dismiss2();
            AppUtils.showToast(ApplicationDelegate.getContext(), getActivity().getString(R.string.meet_reclaim_host_failed));
        }
    }

}
