/*
 * Shows the meeting's participants in a grouped RecyclerView and lets the user act on them through
 * a context menu. The fragment creates its presenter in onCreate, builds the adapter and attaches
 * the presenter in onViewCreated. The presenter then pushes roster changes back through the
 * ParticipantView callbacks, which forward them to the adapter. A tap on a child row opens the
 * context menu: createContextMenu picks the actions from the local user's role, the tapped
 * roster's audio and online state and feature flags. onContextItemSelected then routes the chosen
 * item id to a presenter call or a meet bus event. The action bar's invite button either runs a
 * registered listener or broadcasts an invite intent.
 */
package com.belrazo.binder.ui.meet.participant;

import android.widget.AdapterView;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;

public class ParticipantListFragment extends MXFragment implements ParticipantView, GroupedRecyclerViewAdapter.OnChildClickListener, SimpleBarConfigurationFactory, View.OnClickListener, ParticipantListAdapter.WaitingUserUpdateListener {
    private static final String TAG = ParticipantListFragment.class.getSimpleName();

    /**
     * Group id stamped on every item this fragment adds to the context menu; onContextItemSelected
     * hands items of any other group to the superclass, so only these are handled here.
     */
    private static final int MENU_GROUP_ID_USER_LIST = 13;

    /**
     * Item ids for the context menu actions; they only need to be distinct within
     * MENU_GROUP_ID_USER_LIST, since onContextItemSelected switches on them after the group check.
     */
    private static final int CONTEXT_ACTION_MUTE = 0;
    private static final int CONTEXT_ACTION_MAKE_PRESENTER = 1;
    private static final int CONTEXT_ACTION_MUTE_ALL = 2;
    private static final int CONTEXT_ACTION_LEAVE_AUDIO = 3;
    private static final int CONTEXT_ACTION_UNMUTE = 5;
    private static final int CONTEXT_ACTION_INVITE_AGAIN = 6;
    private static final int CONTEXT_ACTION_MAKE_HOST = 7;
    private static final int CONTEXT_ACTION_REMOVE = 8;
    private static final int CONTEXT_ACTION_CALL_USING_VOIP = 9;
    private static final int CONTEXT_ACTION_DIAL_IN = 10;

    private RecyclerView listView;
    /**
     * Created in onViewCreated and set to null in onDestroy, so the view callbacks below check it
     * before use.
     */
    private ParticipantListAdapter adapter;
    /**
     * Created in onCreate before any view exists and cleared in onDestroy after cleanup; handlers
     * check it for null since it can be gone by then.
     */
    private ParticipantPresenter presenter;

    /**
     * Kept from the last configure call so canInviteMember can show or hide the invite button
     * later; null until the bar has been configured.
     */
    private ActionBarView actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built before the view and initialized with null, as its initialize
        // argument type is Void.
        presenter = new ParticipantPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        // Releases images held by the adapter's views before dropping the adapter; the presenter
        // is cleaned up next and the superclass runs last.
        ImageRecycler.recycleAdapterView(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is stored in mRootView, which onViewCreated reads to find the list.
        mRootView = inflater.inflate(R.layout.fragment_meet_room_participant_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (RecyclerView) mRootView.findViewById(R.id.participant_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ParticipantListAdapter(getActivity());
        // The fragment listens both for child taps and for approve or deny of waiting users, which
        // arrive in onApproved and onDenied.
        adapter.setWaitingUserUpdateListener(this);
        adapter.setOnChildClickListener(this);
        listView.setAdapter(adapter);
        // Registering the list for a context menu is what lets showContextMenuForChild in
        // onChildClick open a menu for a tapped row.
        registerForContextMenu(listView);
        if (presenter != null) {
            // The presenter gets the view only after the adapter exists, so roster callbacks it
            // sends can reach the adapter; room-user subscription additionally needs the
            // enable_pmr flag.
            presenter.onViewCreate(this);
            if (Flaggr.getInstance().isEnabled(R.bool.enable_pmr)) {
                presenter.subscribeRoomUsers();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu info is taken as AdapterContextMenuInfo and its position is used to look up the
        // roster in the adapter.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position;
        SessionRoster roster = adapter.getSessionRosterByPosition(position);
        // No menu for an empty position or for the invite placeholder row, which is compared by
        // identity with the shared INVITE_BUTTON instance.
        if (roster == null || roster == ParticipantsGridAdapter.INVITE_BUTTON) {
            return;
        }

        // Don't setup context menu for pending user in waiting room
        if (roster == null || (roster.getWaitingStatus() == Constants.WaitingStatus.pending)) {
            return;
        }
        // All items go into MENU_GROUP_ID_USER_LIST so onContextItemSelected recognises them.
        createContextMenu(menu, roster, MENU_GROUP_ID_USER_LIST);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isPortrait) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // Saved so canInviteMember can toggle the right button after configuration.
                actionBar = actionBarView;
                actionBarView.setTitle(R.string.Participants);
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.showRightButtonAsNormal(R.string.INVITE);

                //hide invite button if participant invite is not configured, if current user is attendee and
                //attendee invite is not configured, if meet is locked, or if the client is not linked.
                boolean isAttendee = LiveMeetManager.getInst().isAttendee();
                // Example: with invite enabled, attendee invite disabled and the local user an
                // attendee, the second term is true, so the button is hidden even when the meeting
                // is unlocked and the client is linked.
                boolean hide = (!MXUIFeatureConfig.hasInviteParticipant()
                        || (!MXUIFeatureConfig.hasInviteForAttendee() && isAttendee)
                        || (presenter != null && presenter.isMeetLocked()));
                hide = hide || !ChatClientInternal.isLinked();
                if (hide) {
                    actionBarView.hideRightButton();
                }
            }
        };
    }

    @Override
    public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition, View view) {
        // listView is null until onViewCreated has run.
        if (listView == null) {
            return;
        }
        // Opens the same context menu a long press would, built by onCreateContextMenu.
        listView.showContextMenuForChild(view);
    }

    @Override
    public void onClick(View view) {
        // The left text button closes the adaptive UI; the right text button is the invite button
        // set up in getBarConfiguration.
        if (view.getId() == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (R.id.btn_right_text == view.getId()) {
            inviteButtonPressed();
        }
    }

    /**
     * Pre-check for createContextMenu that returns true when at least one action could apply to
     * the participant. Capabilities come from the local user's roster: host or presenter can make
     * presenter, only host can make another user host, and audio actions depend on both users
     * being in VoIP. Offline participants lose every action except re-invite after no response or
     * leaving. Example: an attendee tapping another online attendee leaves every flag and
     * isMyVoipChannel false, so the result is false.
     */
    private boolean hasMenuActions(SessionRoster participant) {
        boolean canMakeHost = false;
        boolean canMakePresenter = false;
        boolean canMuteOther = false;
        boolean canUnmute = false;
        boolean canInviteAgain = false;
        boolean canLeaveVoip = false;
        boolean canJoinVoip = false;


        // Without the local roster no permission can be decided, so no menu is shown.
        SessionRoster myself = LiveMeetManager.getInst().getMyRoster();
        if (participant == null || myself == null) {
            return false;
        }
        boolean isHost = myself.isHost();
        boolean isPresenter = myself.isPresenter();
        boolean isMyself = participant.isMyself();
        // True when the tapped row is the local user and that user is in VoIP; this alone is
        // enough for a true result.
        boolean isMyVoipChannel = (myself != null && myself.isInVoipChannel() && isMyself);


        if (isHost || isPresenter) {
            if (isHost && !participant.isHost()) {
                // Only HOST can make other user to HOST
                canMakeHost = true;
            }

            if (!participant.isPresenter()) {
                canMakePresenter = true;
            }

            if (participant.isInVoipChannel() && !participant.isVoipMuted() && !isMyself
                    && myself != null && myself.isInVoipChannel()) {
                // If other is in Voip and not muted, and I also am in VOIP,
                // host and presenter can mute other attendee
                canMuteOther = true;
            }

            if (myself != null && myself.isInVoipChannel()) {
                // Host or presenter can unmute self
                canUnmute = true;
            }
        }

        if (isMyself && myself != null && myself.isInVoipChannel()) {
            canLeaveVoip = true;
        }

        if (isMyself && myself != null && !myself.isInVoipChannel()) {
            canJoinVoip = true;
        }

        // Being offline overrides every capability computed above.
        if (participant != null && !participant.isRosterOnline()) {
            canMakeHost = false;
            canMakePresenter = false;
            canUnmute = false;
            canLeaveVoip = false;
            canJoinVoip = false;
            canMuteOther = false;

            // Allow to re-invite if the user did not respond or left
            if (canInviteAgain == false) {
                canInviteAgain = participant.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE ||
                        participant.getInvitedState() == SessionRoster.InviteState.LEFT;
            }
        }

        return canMakeHost || canMakePresenter || canMuteOther || isMyVoipChannel
                || canUnmute || canLeaveVoip || canJoinVoip || canInviteAgain;
    }

    /**
     * Create Context Menu.
     *
     * @param menu
     * @param participant
     */
    protected void createContextMenu(ContextMenu menu, SessionRoster participant, int groupId) {
        // hasMenuActions filters out rows with no possible action before anything is added.
        if (participant == null || !hasMenuActions(participant)) {
            return;
        }

        boolean isMyself = participant.isMyself();

        SessionRoster.InviteState inviteState = participant.getInvitedState();
        // Re-invite is offered only for offline rows whose invite ended with no response or with
        // leaving, the same rule hasMenuActions applies.
        if (participant != null && !participant.isRosterOnline()
                && (inviteState == SessionRoster.InviteState.NO_RESPONSE || inviteState == SessionRoster.InviteState.LEFT)) {
            menu.add(groupId, CONTEXT_ACTION_INVITE_AGAIN, 0, R.string.Invite_again);
        }

        // Roles here come from LiveMeetManager, while hasMenuActions reads them from the local
        // roster.
        boolean isHost = LiveMeetManager.getInst().isHost();
        boolean iAmPresenter = LiveMeetManager.getInst().isPresenter();

        if (isHost || iAmPresenter) {

            // Host and presenter actions apply only to online rows.
            if (participant.isRosterOnline()) {
                // Make host needs the local user to be host, the target not already host, the
                // enable_make_host flag on, and a target that is not a pure call-in user.
                if (isHost && !participant.isHost() && (Flaggr.getInstance().isEnabled(R.bool.enable_make_host))
                        && !participant.isPureCallinUser()) {
                    menu.add(groupId, CONTEXT_ACTION_MAKE_HOST, 0, R.string.make_host);
                }


                if (!participant.isPresenter()) {
                    if (!participant.isPureCallinUser()) {
                        menu.add(groupId, CONTEXT_ACTION_MAKE_PRESENTER, 0, R.string.Make_Presenter);
                    }
                }

                // Remove appears only for the host in a personal room, and never on the host's own
                // row.
                if (isHost && LiveMeetManager.getInst().getBinderObject().isPersonalRoom() && !participant.isMyself()) {
                    menu.add(groupId, CONTEXT_ACTION_REMOVE, 0, R.string.Remove);
                }

                SessionRoster myself = LiveMeetManager.getInst().getMyRoster();
                // Mute All, Mute and the host or presenter Unmute all need the local user in VoIP
                // or telephony audio.
                boolean canSeeMuteAll = (myself != null && (myself.isInVoipChannel() || myself.isInTelephonyChannel()));
                if (myself != null && canSeeMuteAll) {
                    menu.add(groupId, CONTEXT_ACTION_MUTE_ALL, 0, R.string.Mute_All);
                }

                // Mute is added at most once: VoIP state is checked first, telephony only when the
                // VoIP branch does not apply.
                if (canSeeMuteAll && participant.isInVoipChannel() && !participant.isVoipMuted()) {
                    menu.add(groupId, CONTEXT_ACTION_MUTE, 0, R.string.Mute);
                } else if (canSeeMuteAll && participant.isInTelephonyChannel() && !participant.isTelephonyMuted()) {
                    menu.add(groupId, CONTEXT_ACTION_MUTE, 0, R.string.Mute);
                }

                // Own-row audio choices: in VoIP, unmute if muted plus leave audio; in telephony,
                // unmute only; with no audio, join by VoIP or dial-in per feature config. These
                // branches come first, so the attendee-unmute branch below is reached only for
                // other users' rows.
                if (isMyself && participant.isInVoipChannel()) {
                    if (participant.isVoipMuted()) {
                        menu.add(groupId, CONTEXT_ACTION_UNMUTE, 0, R.string.Unmute);
                    }
                    menu.add(groupId, CONTEXT_ACTION_LEAVE_AUDIO, 0, R.string.Leave_Audio);
                } else if (isMyself && participant.isInTelephonyChannel()) {
                    if (participant.isTelephonyMuted()) {
                        menu.add(groupId, CONTEXT_ACTION_UNMUTE, 0, R.string.Unmute);
                    }
                } else if (isMyself) {
                    if (MXUIFeatureConfig.hasVOIP()) {
                        menu.add(groupId, CONTEXT_ACTION_CALL_USING_VOIP, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MXUIFeatureConfig.hasTelephony()) {
                        menu.add(groupId, CONTEXT_ACTION_DIAL_IN, 0, R.string.Dial_in);
                    }
                }
                // host and presenter can unmute attendee
                else if ((isHost && MXUIFeatureConfig.hasUnMuteAttendeeForHost())
                        || (iAmPresenter && MXUIFeatureConfig.hasUnMuteAttendeeForPresenter())) {
                    if (canSeeMuteAll && participant.isInVoipChannel() && participant.isVoipMuted()) {
                        menu.add(groupId, CONTEXT_ACTION_UNMUTE, 0, R.string.Unmute);
                    } else if (canSeeMuteAll && participant.isInTelephonyChannel() && participant.isTelephonyMuted()) {
                        menu.add(groupId, CONTEXT_ACTION_UNMUTE, 0, R.string.Unmute);
                    }
                }
            }
        } else {
            // attendee can only manage own audio
            if (isMyself) {
                // An attendee in VoIP sees Mute when unmuted, or Unmute only if attendee unmute is
                // enabled, plus Leave Audio; in telephony there is no leave option.
                if (participant.isInVoipChannel()) {
                    if (participant.isVoipMuted()) {
                        if (MXUIFeatureConfig.hasUnmuteForAttendee()) {
                            menu.add(groupId, CONTEXT_ACTION_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, CONTEXT_ACTION_MUTE, 0, R.string.Mute);
                    }
                    menu.add(groupId, CONTEXT_ACTION_LEAVE_AUDIO, 0, R.string.Leave_Audio);
                } else if (participant.isInTelephonyChannel()) {
                    if (participant.isTelephonyMuted()) {
                        if (MXUIFeatureConfig.hasUnmuteForAttendee()) {
                            menu.add(groupId, CONTEXT_ACTION_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, CONTEXT_ACTION_MUTE, 0, R.string.Mute);
                    }
                } else {
                    if (MXUIFeatureConfig.hasVOIP()) {
                        menu.add(groupId, CONTEXT_ACTION_CALL_USING_VOIP, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MXUIFeatureConfig.hasTelephony()) {
                        menu.add(groupId, CONTEXT_ACTION_DIAL_IN, 0, R.string.Dial_in);
                    }
                }
            }
        }
    }

    /**
     * Mutes the selected participant, or myself if the selected participant is me.
     */
    private void onMuteParticipant(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMute of ParticipantFragment");
        // The roster is looked up by position at selection time rather than kept from menu
        // creation.
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.mute(roster);
            }
        }
    }

    /**
     * Handle unmute action when selected for participant
     */
    private void onUnmuteParticipant(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onUnmute of ParticipantFragment");
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        SessionRoster myself = LiveMeetManager.getInst().getMyRoster();
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else {
                // host and presenter can unmute attendee
                if ((myself.isHost() && MXUIFeatureConfig.hasUnMuteAttendeeForHost())
                        || (myself.isPresenter() && MXUIFeatureConfig.hasUnMuteAttendeeForPresenter())) {
                    presenter.unmute(roster);
                }
            }
        }
    }

    private void onMakeHost(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMakeHost of ParticipantFragment");

        // The position is resolved again; a null roster sends nothing.
        SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        if (roster != null) {
            presenter.setHostTo(roster);
        }
    }

    private void onMakePresenter(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMakePresenter of ParticipantFragment");
        final SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        if (presenter != null) {
            presenter.setPresenterTo(roster);
        }
    }

    private void onInviteAgain(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onInviteAgain of ParticipantFragment");
        final SessionRoster roster = adapter.getSessionRosterByPosition(info.position);
        // When a re-invite callback is registered, it receives the meeting id, URL and a Bundle
        // with the roster's org id and unique id, and the presenter is not used; otherwise the
        // presenter re-invites.
        if (MXUICustomizer.getReInviteToMeetCallback() != null) {
            String meetUrl = LiveMeetManager.getInst().getMeetUrl();
            String meetId = LiveMeetManager.getInst().getMeetId();
            String orgId = roster.getOrgId();
            String uniqueId = roster.getIdentifyId();
            Bundle extra = new Bundle();
            extra.putString("KEY_ORG_ID", orgId);
            extra.putString("KEY_UNIQUE_ID", uniqueId);
            MXUICustomizer.getReInviteToMeetCallback().onInviteToMeet(meetId, meetUrl, extra);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", meetId, meetUrl, orgId, uniqueId);
        } else {
            if (presenter != null) {
                presenter.reInvite(roster);
            }
        }
    }

    private void onMuteAllPressed() {
        LiveMeetManager.postMeetLog("[UserAction]onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void onLeaveVoip() {
        LiveMeetManager.postMeetLog("[UserAction]onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Only offered to hosts in personal rooms, as built in createContextMenu.
     */
    private void onRemoveParticipant(AdapterView.AdapterContextMenuInfo menuInfo) {
        SessionRoster roster = adapter.getSessionRosterByPosition(menuInfo.position);
        if (presenter != null) {
            presenter.onRemoveParticipant(roster);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP_ID_USER_LIST) {
            return super.onContextItemSelected(item);
        }

        // The menu info carries the position of the row the menu was opened for, which each
        // handler uses to find its roster.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {

            case CONTEXT_ACTION_MUTE:
                onMuteParticipant(menuInfo);
                return true;

            case CONTEXT_ACTION_UNMUTE:
                onUnmuteParticipant(menuInfo);
                return true;

            case CONTEXT_ACTION_MAKE_HOST:
                onMakeHost(menuInfo);
                return true;

            case CONTEXT_ACTION_MAKE_PRESENTER:
                onMakePresenter(menuInfo);
                return true;

            case CONTEXT_ACTION_INVITE_AGAIN:
                onInviteAgain(menuInfo);
                return true;

            case CONTEXT_ACTION_MUTE_ALL:
                onMuteAllPressed();
                return true;

            case CONTEXT_ACTION_LEAVE_AUDIO:
                onLeaveVoip();
                return true;

            case CONTEXT_ACTION_REMOVE:
                onRemoveParticipant(menuInfo);
                return true;

            case CONTEXT_ACTION_CALL_USING_VOIP:
                LiveMeetManager.postMeetLog("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                // VoIP and dial-in are not handled in this fragment: an event with an integer code
                // is posted on the meet bus for another component to act on.
                MxMeetBusProvider.post(new MxMeetBusProvider.ParticipantEvent(4097));
                return true;

            case CONTEXT_ACTION_DIAL_IN:
                LiveMeetManager.postMeetLog("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                MxMeetBusProvider.post(new MxMeetBusProvider.ParticipantEvent(4098));
                return true;

        }

        // Unknown ids within the group fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Prefers an invite listener registered on the meeting's session controller, looked up by
     * meeting id; without one it broadcasts an ACTION_INVITE_PEOPLE intent locally with the
     * current participants under extra_invited_members.
     */
    protected void inviteButtonPressed() {
        LiveMeetManager.getInst().getMeetUrl();
        String meetid = LiveMeetManager.getInst().getMeetId();
        MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(meetid, "MeetSessionController");
        if (meetSessionController != null && meetSessionController.getInviteMemberActionListener() != null) {
            meetSessionController.getInviteMemberActionListener().onAction(null, null);
        } else {
            Bundle args = new Bundle();
            List<Participant> participants = LiveMeetManager.getInst().getAllParticipants();
            if (participants != null && !participants.isEmpty()) {
                List<EntityVO> inviteMembers = new ArrayList<>();
                for (Participant participant : participants) {
                    // Only SessionRoster entries that are not pure call-in users are sent, each as
                    // a UserObjectVO carrying the roster's item id and object id.
                    if (participant instanceof SessionRoster) {
                        SessionRoster sessionRoster = (SessionRoster) participant;
                        //do not add pure callin user
                        if (!sessionRoster.isPureCallinUser()) {
                            EntityVO entityVO = new UserObjectVO();
                            entityVO.setItemId(sessionRoster.getId());
                            entityVO.setObjectId(sessionRoster.getObjectId());
                            inviteMembers.add(entityVO);
                        }
                    }
                }
                // Parcels.wrap makes the list parcelable for the Bundle; the key is absent when
                // there are no participants.
                args.putParcelable("extra_invited_members", Parcels.wrap(inviteMembers));
            }

            Intent it = new Intent(SdkIntent.ACTION_INVITE_PEOPLE);
            it.putExtra("invite_type", 5);
            it.putExtras(args);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(it);
        }
    }

    @Override
    public void setListItems(List<Participant> items) {
        // Every item must be a SessionRoster, since each one is cast.
        List<SessionRoster> rosters = new ArrayList<>();
        for (Participant participant : items) {
            rosters.add((SessionRoster) participant);
        }

        if (adapter != null) {
            adapter.groupingSessionRoster(rosters);
            // Reports groups 0 through getGroupCount()-1 as inserted; for example 3 groups gives
            // insertRangeGroup(0, 3).
            adapter.insertRangeGroup(0, adapter.getGroupCount());
        }
    }

    @Override
    public void updateFooterView(boolean isInviteButtonVisible) {
    }

    @Override
    public void onUserRosterEnter(SessionRoster roster) {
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
            // An update for a roster whose SSRC the adapter does not know is treated as an entry;
            // a known SSRC triggers a general refresh instead.
            if (adapter.getRosterBySSRC(roster.getSsrc()) == null)
                adapter.add(roster);
            else
                adapter.update();
        }
    }

    @Override
    public void onUserRosterLeft(SessionRoster roster) {
        if (roster != null && adapter != null) {
            adapter.remove(roster);
        }
    }

    @Override
    public void onPresenterChanged() {
        if (adapter != null) {
            adapter.changeDataSet();
        }
    }

    @Override
    public void showAlert(int strId) {
        MXAlertDialog.showAlert(getContext(), getString(strId), null);
    }

    @Override
    public void showInviteSuccess() {
        UIDevice.showShortToast(getContext(), R.string.Invitation_has_been_sent);
    }

    @Override
    public void notifyAudioQualityUpdated(List<VoipProvider.VoipQualityData> dataList) {
        // The quality data itself is not read; the whole list is redrawn.
        if (adapter != null) {
            adapter.changeDataSet();
        }
    }

    @Override
    public void showToastMessage(int strId) {
        Toast.makeText(getContext(), strId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRoomUsersCreated(List<SessionRoster> rosters) {
        // Room-user callbacks change the list only while the local user is host.
        if (LiveMeetManager.getInst().isHost() && adapter != null) {
            adapter.addAll(rosters);
        }
    }

    @Override
    public void onRoomUsersUpdate(List<SessionRoster> rosters) {
        if (LiveMeetManager.getInst().isHost() && adapter != null) {
            adapter.update();
        }
    }

    @Override
    public void onRoomUsersDeleted(List<SessionRoster> rosters) {
        // Deletions additionally skip a null list.
        if (LiveMeetManager.getInst().isHost() && rosters != null && adapter != null) {
            adapter.removeAll(rosters);
        }
    }

    @Override
    public void setRoomUsers(List<SessionRoster> rosters) {
        if (LiveMeetManager.getInst().isHost() && adapter != null) {
            adapter.addAll(rosters);
        }
    }

    @Override
    public void onApproved(SessionRoster roster) {
        // Waiting-room approve and deny come from the adapter's WaitingUserUpdateListener and are
        // passed straight to the presenter.
        if (presenter != null) {
            presenter.onApproved(roster);
        }
    }

    @Override
    public void onDenied(SessionRoster roster) {
        if (presenter != null) {
            presenter.onDenied(roster);
        }
    }

    @Override
    public void canInviteMember(boolean canInvite) {
        // Does nothing until getBarConfiguration's configure has stored the action bar.
        if (actionBar != null) {
            if (canInvite) {
                actionBar.showRightButton();
            } else {
                actionBar.hideRightButton();
            }
        }
    }
}
