/*
 * Shows the current meet's audio participants in a grid, with a speaker toggle and a context menu
 * for each participant. It needs LiveMeetManager's presenter when the view is created and finishes
 * the activity if there is none. After registering with LiveMeetEvents in onCreate, roster events
 * add, refresh or resort the grid adapter, and audio events show or hide the speaker toggle. Every
 * adapter change notification recomputes the grid's column count. Menu items are built by the
 * static buildParticipantMenu, which ParticipantListFragment also uses with its own group id, and
 * are carried out by calls on the presenter.
 */
package com.belrazo.binder.livemeet;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.d.a.k;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.Participant;
import com.belrazo.binder.board.ParticipantStatus;
import com.belrazo.binder.fragment.BaseFragment2;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.EmailUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.SmsUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;

import java.util.ArrayList;
import java.util.List;

public class MeetControlFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener {
    private GridView rosterGrid;
    private ToggleButton speakerToggle;

    private ParticipantGridAdapter rosterAdapter;
    /**
     * Runs on every notifyDataSetChanged of the adapter, so the column count follows the number of
     * items.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateColumnCount();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meet_control, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning here leaves rosterGrid, speakerToggle and rosterAdapter null; the null checks
        // in the event and menu handlers cover that case.
        if (LiveMeetManager.getPresenter() == null) {
            getActivity().finish();
            return;
        }

        rosterGrid = (GridView) view.findViewById(android.R.id.list);
        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        speakerToggle.setChecked(DeviceUtils.isSpeakerOn());
        // INVISIBLE rather than GONE keeps the toggle's space in the layout while it is hidden.
        if (LiveMeetManager.getPresenter().isAudioConnected() && DeviceUtils.isSpeakerAvailable()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }

        // The listener is attached after setChecked, so the initial state does not call
        // setSpeakerOn.
        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceUtils.setSpeakerOn(isChecked);
            }
        });

        // Column width in pixels is the screen density times the first entry of a ThemeConstants
        // ratio array: badgeRatio on tablets, avatarRatio otherwise. For example, a density of 2.0
        // and an entry of 80 give 160, with any fraction cut off by the int cast.
        float d = UiUtils.getDensity(AppContext.getContext());
        int buddyNameWidth;
        if (DeviceUtils.isTablet(AppContext.getContext())) {
            buddyNameWidth = (int) (d * ThemeConstants.badgeRatio[0]);
        } else {
            buddyNameWidth = (int) (d * ThemeConstants.avatarRatio[0]);
        }
        rosterGrid.setColumnWidth(buddyNameWidth);

        rosterGrid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (rosterGrid == null) {
                    return;
                }
                int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
                Participant roster = (Participant) rosterGrid.getItemAtPosition(index);
                // The invite cell and empty positions get no menu. Every other cell gets a menu in
                // group 100, the group that onContextItemSelected checks.
                if (roster == null || roster == ParticipantGridAdapter.inviteItem) {
                    return;
                }

                buildParticipantMenu(menu, roster, 100);
            }
        });
        rosterGrid.setOnItemClickListener(this);

        rosterAdapter = new ParticipantGridAdapter(AppContext.getContext());

        // Seeds the grid from the presenter's audio rosters, skipping any the adapter already
        // contains.
        List<Participant> audioRosters = LiveMeetManager.getPresenter().getAudioRosters();
        if (audioRosters != null && !audioRosters.isEmpty()) {
            for (Participant roster : audioRosters) {
                if (!rosterAdapter.contains(roster)) {
                    rosterAdapter.add(roster);
                }
            }
        }

        rosterAdapter.sortParticipants();
        // The observer is registered before setAdapter. updateColumnCount is also called directly
        // because no change notification has fired yet for the seeded items.
        rosterAdapter.registerDataSetObserver(adapterObserver);
        rosterGrid.setAdapter(rosterAdapter);
        updateColumnCount();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (rosterGrid == null) {
            return;
        }

        // Tapping the invite cell opens the invite dialog; tapping any other cell opens the same
        // context menu a long press shows.
        if (rosterGrid.getItemAtPosition(position) == ParticipantGridAdapter.inviteItem) {
            showInviteDialog();
        } else {
            parent.showContextMenuForChild(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveMeetEvents.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LiveMeetEvents.unregister(this);

        // The adapter's views are recycled before the observer is removed and the field cleared.
        // Later event handlers then see a null adapter and do nothing.
        ViewRecycler.recycleViews(rosterAdapter);
        if (rosterAdapter != null) {
            rosterAdapter.unregisterDataSetObserver(adapterObserver);
            rosterAdapter = null;
        }
    }

    @k
    public void onRosterEvent(LiveMeetEvents.RosterEvent event) {
        // Each event type code maps to one handler; unknown codes are ignored.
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
                resetRoster();
                break;
            default:
                break;
        }
    }

    private void setSpeakerVisibility(int visibility) {
        // Where the speaker is not available, the toggle keeps the visibility set in
        // onViewCreated.
        if (speakerToggle != null && DeviceUtils.isSpeakerAvailable()) {
            speakerToggle.setVisibility(visibility);
        }
    }

    @k
    public void onAudioEvent(LiveMeetEvents.AudioEvent event) {
        // 1793 resyncs the toggle's checked state from the device; 1794 and 1795 show and hide the
        // toggle.
        switch (event.getType()) {
            case 1793:
                if (speakerToggle != null) {
                    speakerToggle.setChecked(DeviceUtils.isSpeakerOn());
                }
                break;
            case 1794:
                setSpeakerVisibility(View.VISIBLE);
                break;
            case 1795:
                setSpeakerVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Context item selections can reach several fragments, so this one handles only its own
        // group 100; ParticipantListFragment's menu uses 101.
        if (groupId != 100) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        // Item ids are the ones added in buildParticipantMenu()
        switch (id) {
            // Id 0 (labelled Mute) calls assignHost, 1 (Make Presenter) calls assignPresenter and
            // 2 (Mute All) calls stopMeet. Ids 3 and 4 leave or join audio, 5 (Unmute) calls
            // muteAllAttendees and 6 (Invite again) re-invites the participant at the menu's
            // position.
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
                if (rosterGrid != null) {
                    LiveMeetManager.inviteParticipant((Participant) rosterGrid.getItemAtPosition(
                            info.position));
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void muteAllAttendees(AdapterView.AdapterContextMenuInfo info) {
        if (rosterGrid != null) {
            // Calls the presenter's unmuteMyself2; this is the action behind the Unmute item.
            LiveMeetManager.getPresenter().unmuteMyself2();
        }
    }

    private void stopMeet() {
        // Mutes everyone through the presenter's muteAll; reached from the Mute All item.
        LiveMeetManager.getPresenter().muteAll();
    }

    private void assignHost(AdapterView.AdapterContextMenuInfo info) {
        if (rosterGrid != null) {
            Participant roster = (Participant) rosterGrid.getItemAtPosition(
                    info.position);
            // Passes the participant at the menu position to muteRoster; this is the action behind
            // the Mute item.
            LiveMeetManager.getPresenter().muteRoster(roster);
        }
    }

    private void assignPresenter(AdapterView.AdapterContextMenuInfo info) {
        if (rosterGrid != null) {
            Participant roster = (Participant) rosterGrid.getItemAtPosition(
                    info.position);
            // Hands the presenter role to the participant at the menu position.
            LiveMeetManager.getPresenter().changePresenter(roster);
        }
    }

    private void resetRoster() {
        if (rosterAdapter != null) {
            // Clears the highlight, then resorts and redraws. The redraw also recomputes the
            // column count through adapterObserver.
            rosterAdapter.setHighlight(false);
            rosterAdapter.sortParticipants();
            rosterAdapter.notifyDataSetChanged();
        }
    }

    private void addParticipant(Participant roster) {
        if (rosterAdapter != null) {
            rosterAdapter.shouldShowHighlight(roster);
        }
    }

    private void updateParticipant(Participant roster) {
        if (roster == null) {
            return;
        }

        // For my own entry the grid is only redrawn, never added to or resorted.
        if (roster.isMyself()) {
            if (rosterAdapter != null) {
                rosterAdapter.notifyDataSetChanged();
            }
            return;
        }

        if (rosterAdapter != null) {
            rosterAdapter.setHighlight(false);
            // A participant is added only when neither its id nor the object is already in the
            // adapter, and sorting happens only after an add; the redraw always runs.
            if (rosterAdapter.findById(roster.getId()) == null && !rosterAdapter.contains(roster)) {
                rosterAdapter.add(roster);
                rosterAdapter.sortParticipants();
            }
            rosterAdapter.notifyDataSetChanged();
        }
    }

    private void addParticipantIfAbsent(Participant roster) {
        if (roster == null) {
            return;
        }

        // My own entry is never added through this event.
        if (roster.isMyself()) {
            return;
        }

        // When the participant is already present nothing changes, not even the highlight.
        if (rosterAdapter != null && !rosterAdapter.contains(roster)) {
            rosterAdapter.setHighlight(false);
            rosterAdapter.add(roster);
            rosterAdapter.sortParticipants();
            rosterAdapter.notifyDataSetChanged();
        }
    }

    static void buildParticipantMenu(ContextMenu menu, Participant roster, int menuGroupId) {
        if (roster == null || !ParticipantGridAdapter.shouldShowHighlight(roster)) {
            return;
        }

        ParticipantStatus status = roster.getStatus();
        if (!roster.isInMeet()
                && (status == ParticipantStatus.NO_RESPONSE)) {
            menu.add(menuGroupId, 6, 0, R.string.Invite_again);
        }

        if (!LiveMeetManager.isMyselfHost() && !LiveMeetManager.isMyselfPresenter()) {
            if (roster.isMyself()) {
                // Join audio/Leave audio
                if (roster.isAudioJoined()) {
                    // Joined audio already
                    if (roster.isMuted()) {
                        menu.add(menuGroupId, 5, 0, R.string.Unmute);
                    } else {
                        menu.add(menuGroupId, 0, 0, R.string.Mute);
                    }
                    menu.add(menuGroupId, 3, 0, R.string.Leave_Audio);
                } else {
                    // While audio is still joining, no audio item is offered.
                    if (!roster.isJoiningAudio()) {
                        menu.add(menuGroupId, 4, 0, R.string.Join_Audio);
                    }
                }
            }
            // For a user who is neither host nor presenter the menu ends here, whatever the
            // roster.
            return;
        }

        // Participants outside the meet get only the Invite again item from above.
        if (roster.isInMeet()) {
            if (!roster.isPresenter()) {
                menu.add(menuGroupId, 1, 0, R.string.Make_Presenter);
            }

            // Mute All is offered only when I have joined audio.
            Participant myRoster = LiveMeetManager.getPresenter().getMyRoster2();
            if (myRoster != null && myRoster.isAudioJoined()) {
                menu.add(menuGroupId, 2, 0, R.string.Mute_All);
            }

            // Mute appears only for participants whose audio is joined and unmuted, which can
            // include my own entry.
            if (roster.isAudioJoined() && !roster.isMuted()) {
                menu.add(menuGroupId, 0, 0, R.string.Mute);
            }

            if (roster.isMyself()) {
                // Join audio/Leave audio
                if (roster.isAudioJoined()) {
                    // Joined audio already
                    if (roster.isMuted()) {
                        menu.add(menuGroupId, 5, 0, R.string.Unmute);
                    }
                    menu.add(menuGroupId, 3, 0, R.string.Leave_Audio);

                } else {
                    if (!roster.isJoiningAudio()) {
                        menu.add(menuGroupId, 4, 0, R.string.Join_Audio);
                    }
                }
            }
        }
    }

    private void showInviteDialog() {
        LiveMeetPresenter presenter = LiveMeetManager.getPresenter();
        if (presenter == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
        View view = inflater.inflate(R.layout.live_sharing_invite_attendees, null);
        final String meetId = presenter.getMeetId();
        // When an InviteManager meet callback is set, the invite is handed to it with the meet key
        // and id, and no dialog is shown.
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
        // Email is always offered; SMS only when the device supports it.
        if (UiUtils.isSmsSupported(AppContext.getContext())) {
            itemList.add(R.string.Invite_via_SMS);
        }

        MXAlertDialog.showCustomItemList(getActivity(), view, itemList,
                new MXAlertDialog.ItemCallback() {

                    @Override
                    public void onResult() {
                    }

                    @Override
                    public void onItemSelected(int resId) {
                        if (resId == R.string.Invite_via_Email) {
                            // The meet id fills both format arguments, and the result is wrapped
                            // in an HTML body; no recipient is passed.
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

    private void updateColumnCount() {
        if (rosterGrid != null) {
            // If the attendee count is less than two, only display one column
            if (rosterAdapter != null && rosterAdapter.getCount() < 2) {
                rosterGrid.setNumColumns(1);
            } else if (DeviceUtils.isTablet(AppContext.getContext())) {
                rosterGrid.setNumColumns(3);
            } else {
                rosterGrid.setNumColumns(2);
            }
        }
    }
}
