/*
 * Shows the meeting-room participant list in a RecyclerView and offers per-participant actions
 * through a context menu. A ParticipantPresenterImpl created in onCreate is attached to the view
 * in onViewCreated and pushes roster changes through the ParticipantView callbacks, which hand
 * them to a MeetRoomParticipantAdapter. The room-user callbacks reach the adapter only when the
 * local user is host. Tapping a child row opens the context menu: createContextMenu adds group-13
 * items based on the local role and the tapped roster's state, and onContextItemSelected maps each
 * item id back to a presenter call or a bus event. Adapter and presenter are both released in
 * onDestroy.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.widget.AdapterView;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.binder.ui.meet.participant.ParticipantPresenter;
import com.belrazo.binder.ui.meet.participant.ParticipantPresenterImpl;
import com.belrazo.binder.ui.meet.participant.ParticipantView;
import com.belrazo.binder.ui.meet.participant.ParticipantsGridAdapter;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;

/**
 * Meeting room participant list
 */
public class MeetRoomParticipantListFragment extends MXFragment implements View.OnClickListener,
        SimpleBarConfigurationFactory, ParticipantView, GroupedRecyclerViewAdapter.OnChildClickListener, MeetRoomParticipantAdapter.WaitingUserUpdateListener {

    /**
     * Log tag for the null-roster warnings and the reinvite log line.
     */
    private static final String TAG = MeetRoomParticipantListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Exists only between onViewCreated and onDestroy; the null checks in the view callbacks drop
     * updates that arrive outside that span.
     */
    private MeetRoomParticipantAdapter adapter;
    /**
     * Lives from onCreate to onDestroy; the action helpers skip their call when it is null.
     */
    private ParticipantPresenter presenter;
    /**
     * Set inside the bar configuration callback, so it stays null until configure runs and
     * canInviteMember has nothing to toggle before then.
     */
    private ActionBarView actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so it outlives a recreated view; onViewCreated
        // attaches each new view to it.
        presenter = new ParticipantPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        // Recycles the adapter's images before the reference is dropped; nulling it turns later
        // list callbacks into no-ops.
        ImageRecycler.recycleAdapterView(adapter);

        adapter = null;

        if (presenter != null) {
            // Cleanup runs before the field is cleared, so the presenter is released once and
            // later helper calls see null.
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mRootView because onViewCreated looks up the list through it rather than through
        // its parameter.
        mRootView = inflater.inflate(R.layout.fragment_meet_room_participant_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) mRootView.findViewById(R.id.participant_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new MeetRoomParticipantAdapter(getActivity());
        // Registers this fragment for waiting-user updates and child clicks; onChildClick turns a
        // click into a context-menu request.
        adapter.setWaitingUserUpdateListener(this);
        adapter.setOnChildClickListener(this);
        recyclerView.setAdapter(adapter);
        // Registration is what lets showContextMenuForChild in onChildClick reach
        // onCreateContextMenu.
        registerForContextMenu(recyclerView);
        if (presenter != null) {
            // Attached only after the adapter is set, so list callbacks made during attach find an
            // adapter.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position is the key into the adapter; the helpers that run later look the
        // roster up again from the same position.
        int position = info.position;

        SessionRoster selectedRoster = adapter.getSessionRosterByPosition(position);
        // Empty positions and the invite placeholder shared with ParticipantsGridAdapter get no
        // menu.
        if (selectedRoster == null || selectedRoster == ParticipantsGridAdapter.INVITE_BUTTON) {
            return;
        }

        // Users still pending in the waiting room get no menu.
        if (selectedRoster != null && selectedRoster.getWaitingStatus() == Constants.WaitingStatus.pending) {
            return;
        }

        // group 13 marks the participant context menu
        createContextMenu(menu, selectedRoster, 13);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // The returned configuration runs later; onClick handles btn_left_text by closing the
        // adaptive UI and btn_right_text by starting an invite.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setTitle(R.string.Participants);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.showRightButtonAsNormal(R.string.INVITE);
            }
        };
    }

    @Override
    public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition, View view) {
        // Clicks that arrive before the list exists are ignored.
        if (recyclerView == null) {
            return;
        }

        // Only the clicked view is used; group and child positions are ignored and the menu's own
        // position drives the lookup.
        recyclerView.showContextMenuForChild(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (R.id.btn_right_text == v.getId()) {
            inviteButtonPressed();
        }
    }

    @Override
    public void setListItems(List<Participant> rosters) {
        // Every Participant must be a SessionRoster, or the cast throws ClassCastException; the
        // conversion runs even when there is no adapter.
        List<SessionRoster> sessionRosters = new ArrayList<>();
        for (Participant participant: rosters) {
            sessionRosters.add((SessionRoster) participant);
        }
        if (adapter != null) {
            // The whole list is regrouped, then insertion is announced for every group from 0;
            // with three groups this is insertRangeGroup(0, 3).
            adapter.groupingSessionRoster(sessionRosters);
            adapter.insertRangeGroup(0, adapter.getGroupCount());
        }
    }

    @Override
    public void onUserRosterEnter(SessionRoster roster) {
        // A null roster is logged and ignored.
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }
        if (adapter != null) {
            adapter.add(roster);
        }
    }

    @Override
    public void onUserRosterUpdated(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }

        if (adapter != null) {
            // The SSRC lookup decides between insert and refresh: an unknown SSRC adds the roster,
            // while a known one only refreshes the adapter, because update() takes no roster.
            SessionRoster oldRoster = adapter.getRosterBySSRC(roster.getSsrc());
            if (oldRoster == null) {
                adapter.add(roster);
            } else {
                adapter.update();
            }
        }
    }

    @Override
    public void onUserRosterLeft(SessionRoster roster) {
        // A null roster or missing adapter is ignored without the warning that enter and update
        // log.
        if (roster != null && adapter != null) {
            adapter.remove(roster);
        }
    }

    @Override
    public void updateFooterView(boolean showReclaimHost) {

    }

    @Override
    public void onPresenterChanged() {
        if (adapter != null) {
            // The whole data set is refreshed rather than one row.
            adapter.changeDataSet();
        }
    }

    @Override
    public void showAlert(int errorMessageId) {

        // Passing null as the last argument shows the alert with no callback.
        MXAlertDialog.showAlert(getContext(), getString(errorMessageId), null);
    }

    @Override
    public void canInviteMember(boolean canInvite) {
        // No effect before the bar is configured.
        if (actionBar != null) {
            // Shows or hides the bar's right-hand invite button.
            if (canInvite) {
                actionBar.showRightButton();
            } else {
                actionBar.hideRightButton();
            }
        }
    }

    @Override
    public void showInviteSuccess() {
        UIDevice.showShortToast(getContext(), R.string.Invitation_has_been_sent);
    }

    @Override
    public void notifyAudioQualityUpdated(List<VoipProvider.VoipQualityData> qosOfParticipants) {
        // The quality list is not passed on; every row is redrawn.
        if (adapter != null) {
            adapter.changeDataSet();
        }
    }

    @Override
    public void showToastMessage(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    //region Context Menu
    // The group is only to indicate the context menus are created by same source

    protected void createContextMenu(ContextMenu contextMenu, SessionRoster roster, int groupID) {
        // When hasAvailableActions finds nothing to do, no items are added and the menu stays
        // empty.
        if (roster == null || !hasAvailableActions(roster)) {
            return;
        }

        // Offline rosters that never answered or that left get Invite again (id 6), whatever the
        // local role.
        SessionRoster.InviteState responseState = roster.getInvitedState();
        if (!roster.isRosterOnline() &&
                (responseState == SessionRoster.InviteState.NO_RESPONSE ||
                        responseState == SessionRoster.InviteState.LEFT)) {
            // invite again
            contextMenu.add(groupID, 6, 0, R.string.Invite_again);
        }

        // The local role comes from LiveMeetManager here, while hasAvailableActions reads it from
        // the local roster.
        boolean isHost = LiveMeetManager.getInst().isHost();
        boolean isPresenter = LiveMeetManager.getInst().isPresenter();

        if (isHost || isPresenter) {

            // Host and presenter actions are offered only on online rosters.
            if (roster.isRosterOnline()) {

                // Make host (id 7) needs a local host, a target that is not host and the
                // enable_make_host flag.
                if (isHost && !roster.isHost() && Flaggr.getInstance().isEnabled(R.bool.enable_make_host)) {
                    //make host
                    contextMenu.add(groupID, 7, 0, R.string.make_host);
                }

                // Make presenter (id 1) is offered to a host or presenter for any online roster
                // that is not already presenter, including their own row.
                if (!roster.isPresenter()) {
                    // make presenter
                    contextMenu.add(groupID, 1, 0, R.string.Make_Presenter);
                }

                // remove user
                if (isHost && LiveMeetManager.getInst().getBinderObject().isPersonalRoom()) {
                    // Remove (id 8) needs a local host in a personal room.
                    contextMenu.add(groupID, 8, 0, R.string.Remove);
                }

                SessionRoster me = LiveMeetManager.getInst().getMyRoster();
                // Mute All
                if (me != null) {
                    // Mute All (id 2) appears on every online row once the local roster is known.
                    contextMenu.add(groupID, 2, 0, R.string.Mute_All);
                }

                // Mute (id 0) applies to any unmuted VoIP member, the local user included.
                if (roster.isInVoipChannel() && !roster.isVoipMuted()) {
                    // mute
                    contextMenu.add(groupID, 0, 0, R.string.Mute);
                }

                // On the local user's own row: inside VoIP they get Unmute when muted plus Leave
                // Audio (id 3); in neither VoIP nor telephony they get the join options 9 and 10
                // that the feature config allows. On telephony only, no audio items are added.
                if (roster.isMyself()) {

                    if (roster.isInVoipChannel()) {
                        if (roster.isVoipMuted()) {
                            // unmute
                            contextMenu.add(groupID, 5, 0, R.string.Unmute);
                        }

                        // leave voip
                        contextMenu.add(groupID, 3, 0, R.string.Leave_Audio);

                    } else if (!roster.isInTelephonyChannel()) {
                        if (MXUIFeatureConfig.hasVOIP()) {
                            // call using voip
                            contextMenu.add(groupID, 9, 0, R.string.Call_using_Internet_Audio);
                        }
                        if (MXUIFeatureConfig.hasTelephony()) {
                            // dial in
                            contextMenu.add(groupID, 10, 0, R.string.Dial_in);
                        }
                    }

                } else if (((isHost && MXUIFeatureConfig.hasUnMuteAttendeeForHost())
                        || (isPresenter && MXUIFeatureConfig.hasUnMuteAttendeeForPresenter()))
                        && roster.isVoipMuted()) {
                    // Unmuting another user needs the feature flag for the local role, and the
                    // target must be muted.
                    contextMenu.add(groupID, 5, 0, R.string.Unmute);
                }
            }

        } else {
            //Attendee

            if (roster.isMyself()) {

                // Attendees act only on their own row: Mute when unmuted, Unmute when muted and
                // allowed, and Leave Audio while in VoIP; otherwise they get the join options.
                if (roster.isInVoipChannel()) {
                    if (roster.isVoipMuted()) {
                        if (MXUIFeatureConfig.hasUnmuteForAttendee()) {
                            contextMenu.add(groupID, 5, 0, R.string.Unmute);
                        }
                    } else {
                        contextMenu.add(groupID, 0, 0, R.string.Mute);
                    }
                    contextMenu.add(groupID, 3, 0, R.string.Leave_Audio);
                } else if (!roster.isInTelephonyChannel()) {

                    if (MXUIFeatureConfig.hasVOIP()) {
                        contextMenu.add(groupID, 9, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MXUIFeatureConfig.hasTelephony()) {
                        contextMenu.add(groupID, 10, 0, R.string.Dial_in);
                    }
                }
            }
        }
    }

    private boolean hasAvailableActions(SessionRoster roster) {
        // Returns false while the local roster is unknown, which suppresses the whole menu.
        SessionRoster myRoster = LiveMeetManager.getInst().getMyRoster();
        if (roster == null || myRoster == null) {
            return false;
        }

        boolean canBeMuteUnmuteSelf = false;
        boolean canBeMuteOther = false;
        boolean canBeMuteAll = false;
        boolean canBeAssignPresenter = false;
        boolean canBeAssignHost = false;
        boolean canLeaveAudio = false;
        boolean canJoinAudio = false;
        boolean canReinvite = false;

        // Role comes from the local roster; each flag below stands for one kind of action, and the
        // method reports whether at least one is set.
        boolean isHost = myRoster.isHost();
        boolean isPresenter = myRoster.isPresenter();
        boolean myself = roster.isMyself();

        // myRoster is already known to be non-null here.
        canBeMuteUnmuteSelf = myRoster != null && myRoster.isInVoipChannel() && myself;

        if (isHost || isPresenter) {
            if (isHost && !roster.isHost()) {
                canBeAssignHost = true;
            }

            if (!roster.isPresenter()) {
                canBeAssignPresenter = true;
            }

            // Muting someone else needs the target unmuted in VoIP and the local user in VoIP too.
            if (roster.isInVoipChannel() && !roster.isVoipMuted() && !myself && myRoster != null && myRoster.isInVoipChannel()) {
                canBeMuteOther = true;
            }

            if (myRoster != null && myRoster.isInVoipChannel()) {
                canBeMuteAll = true;
            }
        }

        if (myself && myRoster != null && myRoster.isInVoipChannel()) {
            canLeaveAudio = true;
        }

        if (myself && myRoster != null && !myRoster.isInVoipChannel()) {
            canJoinAudio = true;
        }

        // An offline target clears every live-session action; only reinvite can remain, for
        // NO_RESPONSE or LEFT.
        if (roster != null && !roster.isRosterOnline()) {
            canBeAssignHost = false;
            canBeAssignPresenter = false;
            canBeMuteAll = false;

            canLeaveAudio = false;
            canJoinAudio = false;
            canBeMuteOther = false;

            canReinvite = roster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE ||
                    roster.getInvitedState() == SessionRoster.InviteState.LEFT;
        }


        // Example: an online attendee tapping another attendee's row has every flag false, so no
        // menu appears; tapping their own row while in VoIP sets the self-mute and leave-audio
        // flags, so it returns true.
        return canBeAssignHost || canBeAssignPresenter || canBeMuteOther || canBeMuteUnmuteSelf || canBeMuteAll || canLeaveAudio || canJoinAudio || canReinvite;
    }

    /**
     * Prefers the invite listener of the session controller registered under this meet id with key
     * MeetSessionController; without one it opens the invite activity with invite_type 5.
     */
    protected void inviteButtonPressed() {
        LiveMeetManager.getInst().getMeetUrl();
        String meetID = LiveMeetManager.getInst().getMeetId();

        // The registered object must be a MeetSessionControllerImpl, or the cast throws.
        MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(meetID, "MeetSessionController");
        if (meetSessionController != null && meetSessionController.getInviteMemberActionListener() != null) {
            meetSessionController.getInviteMemberActionListener().onAction(null, null);
        } else {
            Bundle data = new Bundle();
            data.putInt("invite_type", 5);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Only group 13, which createContextMenu uses, is handled here; other groups go to the
        // superclass.
        if (groupId != 13) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int id = item.getItemId();

        switch (id) {
            case 1: // make presenter
                makePresenter(info);
                return true;
            case 7: // make host
                makeHost(info);
                return true;
            case 8: // remove
                removeParticipant(info);
                return true;
            case 0: // mute
                muteParticipant(info);
                return true;

            case 5: // unmute
                unmuteParticipant(info);
                return true;

            case 2: // mute all
                onMuteAllPressed();
                return true;

            case 6: // invite again
                inviteAgain(info);
                return true;

            case 3: // leave voip
                leaveVoip();
                return true;
            case 9://call using voip(join voip)
                LiveMeetManager.postMeetLog("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                // Joining by internet audio and dialing in do not use the presenter; they log and
                // post a ParticipantEvent on the meet bus.
                MxMeetBusProvider.ParticipantEvent callUsingVoipEvent = new MxMeetBusProvider.ParticipantEvent(4097);
                MxMeetBusProvider.post(callUsingVoipEvent);
                return true;
            case 10: // dial in
                LiveMeetManager.postMeetLog("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                MxMeetBusProvider.ParticipantEvent dialInEvent = new MxMeetBusProvider.ParticipantEvent(4098);
                MxMeetBusProvider.post(dialInEvent);
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    private void onMuteAllPressed() {
        LiveMeetManager.postMeetLog("[UserAction]onMuteAllButtonPressed of ParticipantFragment");

        if (presenter != null) {
            // Logged first so the user action is recorded even when the presenter is gone.
            presenter.muteAll();
        }
    }

    private void muteParticipant(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMute of ParticipantFragment");

        // The roster is looked up again by menu position and used without a null check, so the
        // position must still map to a roster.
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        if (presenter != null) {
            // The local user's own row mutes through muteMyself; other rows go through
            // mute(roster).
            if (roster.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.mute(roster);
            }
        }
    }

    private void unmuteParticipant(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onUnmute of ParticipantFragment");

        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        SessionRoster myRoster = LiveMeetManager.getInst().getMyRoster();

        if (presenter != null) {
            // Repeats the role and feature-flag check from createContextMenu using the local
            // roster; without that permission nothing happens.
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else if ((myRoster.isHost() && MXUIFeatureConfig.hasUnMuteAttendeeForHost())
                    || (myRoster.isPresenter() && MXUIFeatureConfig.hasUnMuteAttendeeForPresenter())) {
                presenter.unmute(roster);
            }
        }
    }

    private void makeHost(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMakeHost of ParticipantFragment");
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        // Skips the call when the position no longer maps to a roster.
        if (roster != null) {
            presenter.setHostTo(roster);
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMakePresenter of ParticipantFragment");
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        if (presenter != null) {
            presenter.setPresenterTo(roster);
        }
    }

    private void inviteAgain(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onInviteAgain of ParticipantFragment");

        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);

        // With a reinvite callback registered, the callback gets meet id, meet URL and a bundle
        // with the roster's org and identify ids; otherwise the presenter reinvites.
        if (MXUICustomizer.getReInviteToMeetCallback() != null) {
            String meetUrl = LiveMeetManager.getInst().getMeetUrl();
            String meetId = LiveMeetManager.getInst().getMeetId();
            String orgID = roster.getOrgId();
            String uniqueID = roster.getIdentifyId();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_ORG_ID", orgID);
            bundle.putString("KEY_UNIQUE_ID", uniqueID);
            MXUICustomizer.getReInviteToMeetCallback().onInviteToMeet(meetId, meetUrl, bundle);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", meetId, meetUrl, orgID, uniqueID);
        } else {
            if (presenter != null) {
                presenter.reInvite(roster);
            }
        }
    }

    private void leaveVoip() {
        LiveMeetManager.postMeetLog("[UserAction]onLeaveVoip of ParticipantFragment");

        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    //endregion

    @Override
    public void onRoomUsersCreated(List<SessionRoster> sessionRosters) {
        // Room-user callbacks apply only when the local user is host; other roles ignore them.
        boolean isHost = LiveMeetManager.getInst().isHost();
        if (isHost && adapter != null) {
            adapter.addAll(sessionRosters);
        }
    }

    @Override
    public void onRoomUsersUpdate(List<SessionRoster> sessionRosters) {
        boolean isHost = LiveMeetManager.getInst().isHost();
        if (isHost && adapter != null) {
            // The new list is not passed on; the adapter refreshes its current data.
            adapter.update();
        }
    }

    @Override
    public void onRoomUsersDeleted(List<SessionRoster> sessionRosters) {
        boolean isHost = LiveMeetManager.getInst().isHost();
        // Only deletion guards against a null list.
        if (isHost && sessionRosters != null && adapter != null) {
            adapter.removeAll(sessionRosters);
        }
    }

    @Override
    public void setRoomUsers(List<SessionRoster> rosters) {
        boolean isHost = LiveMeetManager.getInst().isHost();
        if (isHost && adapter != null) {
            adapter.addAll(rosters);
        }
    }

    @Override
    public void onApproved(SessionRoster sessionRoster) {
        // Approve and deny are forwarded to the presenter unchanged and dropped once it has been
        // cleaned up.
        if (presenter != null) {
            presenter.onApproved(sessionRoster);
        }
    }

    @Override
    public void onDenied(SessionRoster sessionRoster) {
        if (presenter != null) {
            presenter.onDenied(sessionRoster);
        }
    }

    private void removeParticipant(AdapterView.AdapterContextMenuInfo info) {
        // Reached only through menu id 8, which createContextMenu offers just to a host in a
        // personal room.
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        if (presenter != null) {
            presenter.onRemoveParticipant(roster);
        }
    }
}
