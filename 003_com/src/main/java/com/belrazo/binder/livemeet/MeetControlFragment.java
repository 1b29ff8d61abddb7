/*
 * Shows the current meet's participants in a grid and offers actions on each one through a context
 * menu. onViewCreated fills a ParticipantGridAdapter from the session's participant list, sorts
 * it, and observes it so the column count follows the item count. After that, roster events from
 * MeetEventBus add, update, remove or resort entries, and audio events show, hide or re-sync the
 * speakerphone toggle. populateContextMenu chooses the menu items from the viewer's role and the
 * member's audio state, and onContextItemSelected maps each chosen item id back to a MeetManager
 * call. The fragment is registered on the bus from onCreate to onDestroy, and it finishes its
 * activity at once when no meet session exists.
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.util.SmsUtils;
import com.belrazo.binder.util.ViewRecycler;

import java.util.ArrayList;
import java.util.List;

public class MeetControlFragment extends QueuedFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private GridView gridView;
    private ToggleButton speakerToggle;
    private ParticipantGridAdapter adapter;
    /**
     * Runs on every change the adapter reports, so the grid switches its column count as
     * participants come and go.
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

        // Every later step reads the session, so without one the activity is closed and nothing is
        // wired.
        if (MeetManager.getMeetSession() == null) {
            getActivity().finish();
            return;
        }

        gridView = (GridView)view.findViewById(android.R.id.list);
        speakerToggle = (ToggleButton)view.findViewById(R.id.toggle_speaker);
        speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn2());

        // The toggle is shown only while audio is connected on a device with telephony. INVISIBLE
        // keeps the space it takes in the layout.
        if (MeetManager.getMeetSession().isAudioConnectedFlag() && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }

        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AndroidUtils.setSpeakerphone(isChecked);
            }
        });

        float density = AppUtils.getDensity(ApplicationDelegate.getContext());
        // Column width is the first entry of an avatar size array scaled by density, using the
        // larger array on tablets. For example, a density of 2 and an entry of 90 gives 180
        // pixels.
        int columnWidth = (int) ((AndroidUtils.isTablet(ApplicationDelegate.getContext())) ? (density * ColorPalette.avatarSize180[0]) : (density * ColorPalette.avatarSize140[0]));
        gridView.setColumnWidth(columnWidth);

        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                if (gridView == null) {
                    return; // no view available
                }
                // The cast relies on the grid supplying AdapterContextMenuInfo for its items.
                AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int itemPosition = itemInfo.position;
                BoardItem2 member = (BoardItem2) gridView.getItemAtPosition(itemPosition);
                // Empty positions get no menu, and neither does the invite tile.
                if (member == null || member == ParticipantGridAdapter.inviteEntry) {
                    // selected on invite
                    return;
                }

                // Group 100 is the only group onContextItemSelected handles, so the two values
                // must change together.
                populateContextMenu(menu, member, 100);
            }
        });
        gridView.setOnItemClickListener(this);
        adapter = new ParticipantGridAdapter(ApplicationDelegate.getContext());
        List<BoardItem2> members = MeetManager.getMeetSession().getParticipants();
        // The contains check keeps a member that appears twice in the session list from getting
        // two tiles. Own entries are not filtered out here, unlike in addAttendee.
        if (members != null && !members.isEmpty()) {
            for (BoardItem2 member : members) {
                if (!adapter.contains(member)) {
                    adapter.add(member);
                }
            }
        }
        adapter.sortParticipants();
        // The observer is attached only after the initial fill and sort. updateColumnCount is then
        // called once directly for the starting count.
        adapter.registerDataSetObserver(adapterObserver);
        gridView.setAdapter(adapter);
        updateColumnCount();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (gridView == null) {
            return;
        }
        // When the meet link is disabled and no invite callback is set, the invite tile only
        // shows a toast and opens nothing.
        if (gridView.getItemAtPosition(position) == ParticipantGridAdapter.inviteEntry) {
            if (!LiveMeetUtil.canUseMeetLink()
                    && SDKFeatureConfig.getInstance().getInviteToMeetCallback() == null) {
                Toast.makeText(getActivity(), "Please set inviteToMeetCallback when meet link is disabled!", Toast.LENGTH_SHORT).show();
                return;
            }
            inviteAttendees();
        } else {
            // toggle context menu again
            parent.showContextMenuForChild(view);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy. MeetEventBus ignores a second register of the
        // same object.
        MeetEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeetEventBus.unregister(this);
        // Releases the adapter's views, then detaches the observer and drops the adapter, so later
        // roster events find it null and do nothing.
        ViewRecycler.releaseViews(adapter);
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapter = null;
        }
    }

    @com.squareup.otto.Subscribe
    public void onRosterEvent(MeetEventBus.RosterEvent event) {
        // Each roster event type maps to one adapter change; other types are ignored.
        switch (event.getType()) {
            case 1025: // roster added
                addAttendee(event.member);
                break;
            case 1026: // roster updated
                updateAttendee(event.member);
                break;
            case 1027: // roster removed
                removeAttendee(event.member);
                break;
            case 1028: // all rosters updated
                refreshRoster();
                break;
            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        // For a speaker change, the checked state is read again from AndroidUtils rather than
        // taken from the event.
        switch (event.getType()) {
            case 1794: // audio joined
                setSpeakerVisibility(View.VISIBLE);
                break;
            case 1795: // audio left
                setSpeakerVisibility(View.INVISIBLE);
                break;
            case 1793: // speaker state changed
                if (speakerToggle != null) {
                    speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn2());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Visibility changes only on devices with telephony; otherwise the toggle keeps the state set
     * in onViewCreated.
     */
    private void setSpeakerVisibility(int visibility) { // visible, invisible
        if (speakerToggle != null && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(visibility);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items added under group 100 are handled here, and ids 0 to 6 are the ones
        // populateContextMenu adds. For ids 0, 1 and 6, the participant is looked up in the grid
        // from the menu info's position when the item is chosen.
        if (item.getGroupId() == 100) {
            AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case 0:
                    muteAttendee(itemInfo);
                    return true;
                case 1:
                    makePresenter(itemInfo);
                    return true;
                case 2:
                    muteAll();
                    return true;
                case 3:
                    // Ids 3 and 4 act on the local user's audio, not on the tile that was chosen.
                    MeetManager.getMeetSession().leaveAudioSession2();
                    return true;
                case 4:
                    MeetManager.getMeetSession().showJoinAudioOptions();
                    return true;
                case 5:
                    unmuteAudio(itemInfo);
                    return true;
                case 6:
                    if (gridView != null) {
                        BoardItem2 participant = (BoardItem2) gridView.getItemAtPosition(itemInfo.position);
                        // re-invite
                        MeetManager.reinviteAttendee2(participant);
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The menu info is not used: this always unmutes the local user, and id 5 is offered only on
     * the user's own tile.
     */
    private void unmuteAudio(AdapterView.AdapterContextMenuInfo info) {
        if (gridView != null) {
            MeetManager.getMeetSession().unmuteMyself2();
        }
    }

    /**
     * Offered only to a host or presenter, and only while that user's own roster entry is muted.
     */
    private void muteAll() {
        MeetManager.getMeetSession().muteAll();
    }

    private void muteAttendee(AdapterView.AdapterContextMenuInfo info) {
        if (gridView != null) {
            BoardItem2 participant = (BoardItem2) gridView.getItemAtPosition(info.position);
            MeetManager.getMeetSession().muteRoster(participant);
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        if (gridView != null) {
            BoardItem2 participant = (BoardItem2) gridView.getItemAtPosition(info.position);
            MeetManager.getMeetSession().changePresenter(participant);
        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Change notification is turned off while sorting, and one explicit notifyDataSetChanged
     * follows, which also makes the observer recompute the columns.
     */
    private void refreshRoster() {
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.sortParticipants();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removal does not resort, because removing an item does not disturb the order of the rest.
     */
    private void removeAttendee(BoardItem2 participant) {
        if (adapter != null) {
            adapter.remove(participant);
        }
    }

    private void updateAttendee(BoardItem2 participant) {
        if (participant == null) {
            return;
        }
        // The user's own entry is never added here; a change to it only redraws the grid.
        if (participant.isOwnItem()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        if (adapter != null) {
            adapter.setNotifyOnChange(false);

            // Add into list if not existed.
            if (adapter.findByUserId(participant.getTimestamp()) == null
                    && !adapter.contains(participant)) {
                adapter.add(participant);
                adapter.sortParticipants();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void addAttendee(BoardItem2 participant) {
        if (participant == null) {
            return;
        }
        // Own entries are skipped, so the user's tile can come only from the initial participant
        // list.
        if (participant.isOwnItem()) {
            return;
        }
        if (adapter != null && !adapter.contains(participant)) {
            adapter.setNotifyOnChange(false);
            adapter.add(participant);
            adapter.sortParticipants();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds actions for one member under the given group id. Item ids 0 to 6 are the values
     * onContextItemSelected switches on. A null member, or one without a visible status, gets an
     * empty menu.
     */
    static void populateContextMenu(ContextMenu menu, BoardItem2 member, int groupId) {

        if (member == null || !ParticipantGridAdapter.hasVisibleStatus(member)) {
            // not visible status
            return;
        }

        BinderTypes.JoinState state = member.getState();

        // Invite again (id 6) appears only for a member who is not joined and visible and whose
        // state is NO_RESPONSE.
        if (!member.isJoinedAndVisible() && state == BinderTypes.JoinState.NO_RESPONSE) {
            menu.add(groupId, 6, 0, R.string.Invite_again);
        }

        // While the user is neither host nor presenter, only the user's own entry gets audio
        // options.
        if (!MeetManager.isHost() && !MeetManager.isPresenter()) {
            if (member.isOwnItem()) {
                // check audio for the meet
                if (LiveMeetUtil.canUseTelephony() || LiveMeetUtil.canUseVoiceIP()) {
                    // Example: a muted own entry that has joined gets Unmute and Leave Audio, and
                    // a muted one that has not joined gets Mute and Leave Audio. An unmuted,
                    // unlocked entry gets Join Audio only.
                    if (member.isMuted()) {
                        if (member.isJoined()) {
                            menu.add(groupId, 5, 0, R.string.Unmute);
                        } else {
                            menu.add(groupId, 0, 0, R.string.Mute);
                        }
                        menu.add(groupId, 3, 0, R.string.Leave_Audio);
                    } else {
                        if (LiveMeetUtil.canUseVoiceIP() || LiveMeetUtil.canUseTelephony()) {
                            if (!member.isLocked()) {
                                menu.add(groupId, 4, 0, R.string.Join_Audio);
                            }
                        }
                    }
                }
            }

        } else {

            // In the host or presenter branch, only joined and visible members get actions, and
            // Make Presenter is left out for a member who is already pinned.
            if (member.isJoinedAndVisible()) {
                if (!member.isPinned()) {
                    menu.add(groupId, 1, 0, R.string.Make_Presenter);
                }
                // check audio for the meet
                if (LiveMeetUtil.canUseTelephony() || LiveMeetUtil.canUseVoiceIP()) {
                    // Mute All depends on the local user's own roster entry being muted, not on
                    // the member that was tapped.
                    BoardItem2 myself = MeetManager.getMeetSession().getMyRoster2();
                    if (myself != null && myself.isMuted()) {
                        menu.add(groupId, 2, 0, R.string.Mute_All);
                    }

                    // Mute is offered for any member that is muted and not joined, including the
                    // user's own entry.
                    if (member.isMuted() && !member.isJoined()) {
                        menu.add(groupId, 0, 0, R.string.Mute);
                    }

                    if (member.isOwnItem()) {
                        if (member.isMuted()) {
                            if (member.isJoined()) {
                                menu.add(groupId, 5, 0, R.string.Unmute);
                            }
                            menu.add(groupId, 3, 0, R.string.Leave_Audio);
                        } else {
                            if (LiveMeetUtil.canUseVoiceIP() || LiveMeetUtil.canUseTelephony()) {
                                if (!member.isLocked()) {
                                    menu.add(groupId, 4, 0, R.string.Join_Audio);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns without action when there is no session. When an SDK invite callback is set, it
     * receives the session key and meet id, and no dialog is shown.
     */
    private void inviteAttendees() {
        LiveMeetPresenter session = MeetManager.getMeetSession();
        if (session == null) {
            return;
        }

        LayoutInflater localInflater = LayoutInflater.from(ApplicationDelegate.getContext());
        View mainLayout = localInflater.inflate(R.layout.live_sharing_invite_attendees, null);
        final String meetId = session.getMeetId();
        // sdk
        if (SDKFeatureConfig.getInstance().getInviteToMeetCallback() != null) {
            SDKFeatureConfig.getInstance().getInviteToMeetCallback().onInviteToMeet(session.getSessionKey(), meetId, null);
            return;
        }

        TextView tvInvitation = (TextView) mainLayout.findViewById(R.id.tv_invitation);
        tvInvitation.setText(meetId);

        // The list holds string resource ids, and onItemSelected compares its argument against
        // those same ids.
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(R.string.Invite_via_Email);
        // The SMS option appears only on devices with telephony.
        if (AppUtils.hasTelephony(ApplicationDelegate.getContext())) {
            items.add(R.string.Invite_via_SMS);
        }
        MXAlertDialog.showItemListWithView(getActivity(), mainLayout, items, new MXAlertDialog.ItemCallback() {
            @Override
            public void onItemSelected(int position) {
                if (position == R.string.Invite_via_Email) {
                    // The meet id fills two format arguments. The resulting text is wrapped in an
                    // HTML body and passed to MailUtil with no recipient.
                    String inviteBody = ApplicationDelegate.getFormattedString(R.string.I_d_like_to_invite_you_to_a_Meet_Click_the_link_to_join_, meetId, meetId);
                    inviteBody = String.format("<html><body>%1$s</body></html>", inviteBody);
                    MailUtil.sendEmail(ApplicationDelegate.getContext(), null, ApplicationDelegate.getString(R.string.Join_my_Meet), inviteBody);
                    return;
                } else if (position == R.string.Invite_via_SMS) {
                    SmsUtils.sendSms(ApplicationDelegate.getContext(), meetId);
                    return;
                }
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
    }

    /**
     * Fewer than two items gives 2 columns on any device. Otherwise tablets get 3 and phones 2, so
     * a lone invite tile on a tablet still uses 2. With no adapter, only the tablet check applies.
     */
    private void updateColumnCount() {
        if (gridView == null) {
            return;
        }
        if (adapter != null && adapter.getCount() < 2) {
            gridView.setNumColumns(2);
        } else if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(2);
        }
    }
}
