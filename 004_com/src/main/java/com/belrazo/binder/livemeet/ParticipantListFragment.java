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

import com.d.a.k;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.Participant;
import com.belrazo.binder.fragment.ActionBarConfig;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseListFragment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.EmailUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.SmsUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class ParticipantListFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {
    private ParticipantListAdapter participantAdapter;
    private View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveMeetEvents.register(this);

        // The adapter outlives the view and is cleared only in onDestroy; after that, the
        // handlers' null checks skip it.
        participantAdapter = new ParticipantListAdapter(AppContext.getContext());
    }

    @Override
    public void onDestroy() {
        // Events are unregistered first, then the adapter is recycled and cleared, and
        // super.onDestroy runs last.
        LiveMeetEvents.unregister(this);

        ViewRecycler.recycleViews(participantAdapter);
        participantAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap opens the row's context menu, the same one a long press shows.
        l.showContextMenuForChild(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_participant_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (LiveMeetManager.getPresenter() == null) {
            getActivity().finish();
            return;
        }

        List<Participant> audioRosters = LiveMeetManager.getPresenter().getAudioRosters();
        if (audioRosters != null && !audioRosters.isEmpty()) {
            for (Participant roster : audioRosters) {
                // Duplicates are detected by id here, unlike the grid, which checks the object
                // itself. Sorting runs only when the presenter returned rosters.
                if (participantAdapter.findById(roster.getId()) == null) {
                    participantAdapter.add(roster);
                }
            }
            participantAdapter.sortParticipants();
        }
        super.setListAdapter(participantAdapter);
        // This fragment itself builds the row menus, in onCreateContextMenu.
        super.getListView().setOnCreateContextMenuListener(this);
        Button btnMuteAll = (Button) view.findViewById(R.id.btn_mute_all);
        btnMuteAll.setOnClickListener(this);

        footerView = view.findViewById(R.id.footer);
        if (LiveMeetManager.getPresenter().isHost() || LiveMeetManager.getPresenter().isPresenter()) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    @k
    public void onRosterEvent(LiveMeetEvents.RosterEvent event) {
        // Same codes as the grid: 1025 adds if absent, 1026 updates, 1027 removes the row through
        // addParticipant, and 1028 refreshes.
        switch (event.getType()) {
            case 1025:
                addParticipantIfAbsent(event.roster);
                break;
            case 1026:
                updateParticipant(event.roster);
                break;
            case 1027:
                addParticipant(event.roster);
                break;
            case 1028:
                refreshParticipants();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        Participant roster = (Participant) getListView().getItemAtPosition(index);
        // Positions without a participant get no menu.
        if (roster == null) {
            return;
        }
        // Group 101 keeps these items apart from the grid's group 100 in onContextItemSelected.
        MeetControlFragment.buildParticipantMenu(menu, roster, 101);

        if (DeviceUtils.isTablet(AppContext.getContext())) {
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(item);
                    return true;
                }
            };

            // On tablets the menu items are dispatched to onContextItemSelected() directly.
            int size = menu.size();
            // The size is read after the menu is built, so every item added above gets the
            // listener; returning true consumes the click.
            for (int i = 0; i < size; i++) {
                menu.getItem(i).setOnMenuItemClickListener(listener);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Only items in group 101 are handled here; others get the default handling.
        if (groupId != 101) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        // Item ids are the ones added in MeetControlFragment.buildParticipantMenu()
        switch (id) {
            // Same id mapping as the grid: 0 Mute, 1 Make Presenter, 2 Mute All, 3 Leave Audio, 4
            // Join Audio, 5 Unmute and 6 Invite again.
            case 0:
                assignHost(info);
                return true;
            case 1:
                assignPresenter(info);
                return true;
            case 2:
                stopMeet();
                return true;
            case 3:
                LiveMeetManager.getPresenter().leaveAudio();
                return true;
            case 4:
                LiveMeetManager.getPresenter().joinAudio();
                return true;
            case 5:
                muteAllAttendees(info);
                return true;
            case 6:
                // Item 6 re-invites only while the fragment is visible, then falls through to the
                // default handling instead of returning true.
                if (isVisible()) {
                    LiveMeetManager.inviteParticipant((Participant) getListView().getItemAtPosition(info.position));
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void assignHost(AdapterView.AdapterContextMenuInfo info) {
        // isVisible guards the getListView call; the participant at the menu position goes to
        // muteRoster.
        if (isVisible()) {
            Participant participant = (Participant) getListView().getItemAtPosition(info.position);
            LiveMeetManager.getPresenter().muteRoster(participant);
        }
    }

    private void muteAllAttendees(AdapterView.AdapterContextMenuInfo info) {
        if (isVisible()) {
            // Calls unmuteMyself2; this is the action behind the Unmute item.
            LiveMeetManager.getPresenter().unmuteMyself2();
        }
    }

    private void assignPresenter(AdapterView.AdapterContextMenuInfo info) {
        if (isVisible()) {
            Participant participant = (Participant) getListView().getItemAtPosition(info.position);
            LiveMeetManager.getPresenter().changePresenter(participant);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btn_left_text closes the screen through hideKeyboard, btn_right_image opens the invite
        // dialog, and the footer's Mute All button calls stopMeet.
        if (R.id.btn_left_text == id) {
            hideKeyboard();
        } else if (R.id.btn_right_image == id) {
            showInviteDialog();
        } else if (R.id.btn_mute_all == id) {
            stopMeet();
        }
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean isLand) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Participants);
                actionBar.setLeftButtonText(R.string.Cancel);
                actionBar.setRightButtonImage(R.drawable.participant_invite);
            }
        };
    }

    private void refreshParticipants() {
        if (participantAdapter != null) {
            // Clears the highlight, then resorts and redraws without changing which participants
            // are listed.
            participantAdapter.setHighlight(false);
            participantAdapter.sortParticipants();
            participantAdapter.notifyDataSetChanged();
        }
    }

    private void addParticipant(Participant participant) {
        if (participantAdapter != null) {
            // Removes the participant's row for event 1027.
            participantAdapter.remove(participant);
        }
    }

    private void updateParticipant(Participant participant) {
        if (participant == null) {
            return;
        }

        if (participant.isMyself()) {
            if (!participant.isHost() && !participant.isPresenter()) {
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            } else {
                if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        }

        if (participantAdapter != null) {
            participantAdapter.setHighlight(false);
            // The participant is added and the list resorted only when its id is new; the
            // highlight is cleared and the list redrawn in every case.
            if (participantAdapter.findById(participant.getId()) == null) {
                participantAdapter.add(participant);
                participantAdapter.sortParticipants();
            }
            participantAdapter.notifyDataSetChanged();
        }
    }

    private void addParticipantIfAbsent(Participant participant) {
        if (participant == null) {
            return;
        }

        // Unlike the grid version, this one also adds my own entry, and it redraws even when the
        // participant is already present.
        if (participantAdapter != null) {
            participantAdapter.setHighlight(false);
            if (participantAdapter.findById(participant.getId()) == null) {
                participantAdapter.add(participant);
                participantAdapter.sortParticipants();
            }
            participantAdapter.notifyDataSetChanged();
        }
    }

    private void hideKeyboard() {
        // Closes this screen through UiUtils.dismiss.
        UiUtils.dismiss(getActivity());
    }

    private void showInviteDialog() {
        LiveMeetPresenter presenter = LiveMeetManager.getPresenter();
        if (presenter == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
        View view = inflater.inflate(R.layout.live_sharing_invite_attendees, null);
        final String meetId = presenter.getMeetId();
        // With an InviteManager meet callback set, the invite goes to it with the meet key and id,
        // and no dialog is shown.
        if (InviteManager.getInstance().getMeetCallback() != null) {
            InviteManager.getInstance().getMeetCallback().onInviteToMeet(presenter
                    .getMeetKey(), meetId,
                    null);
            return;
        }
        TextView invitation = (TextView) view.findViewById(R.id.tv_invitation);
        invitation.setText(meetId);
        List<Integer> itemList = new ArrayList<>();
        itemList.add(R.string.Invite_via_Email);
        // Email is always offered, SMS only when the device supports it.
        if (UiUtils.isSmsSupported(AppContext.getContext())) {
            itemList.add(R.string.Invite_via_SMS);
        }

        MXAlertDialog.showCustomItemList(getActivity(), view, itemList, new MXAlertDialog.ItemCallback() {

            @Override
            public void onResult() {
            }

            @Override
            public void onItemSelected(int resId) {
                if (resId == R.string.Invite_via_Email) {
                    // Both format arguments are the meet id; the text is sent as an HTML body with
                    // no recipient.
                    String link = AppContext.formatString(R.string.I_d_like_to_invite_you_to_a_Meet_Click_the_link_to_join_,
                            new Object[]{meetId, meetId});
                    String body = String.format("<html><body>%1$s</body></html>", link);
                    EmailUtils.sendEmail(AppContext.getContext(), null, AppContext.getString(R.string.Join_my_Meet), body);
                } else if (resId == R.string.Invite_via_SMS) {
                    // The SMS carries only the meet id.
                    SmsUtils.sendSms(AppContext.getContext(), meetId);
                }
            }
        });
    }

    private void stopMeet() {
        // Mutes everyone; reached from the Mute All button and menu item 2.
        LiveMeetManager.getPresenter().muteAll();
    }
}
