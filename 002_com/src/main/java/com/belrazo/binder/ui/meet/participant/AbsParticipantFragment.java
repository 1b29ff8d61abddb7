/*
 * Drives a meeting's participant list. Presenter callbacks add, update, sort and remove
 * SessionRoster rows in the adapter. A long press or tap on a row opens a context menu whose items
 * depend on the local user's role, the row's online and invite state, and audio state. Chosen
 * items go to presenter calls or meeting bus events. A separate waiting-room flow keeps pending
 * users in roomUsers and shows one reused knock-in dialog for them. The presenter is created in
 * onCreate and attached in onViewCreated after the adapter exists; it is detached in onDestroyView
 * and cleaned up in onDestroy.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.KnockInMeetDlg;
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
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public abstract class AbsParticipantFragment extends MXFragment implements
        ParticipantView, SimpleBarConfigurationFactory, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = AbsParticipantFragment.class.getSimpleName();
    /**
     * Set in onViewCreated; every menu action resolves its row by calling getItemAtPosition on
     * this view with the context-menu position.
     */
    protected AbsListView mListView;
    /**
     * Built by createListAdapter in each onViewCreated and set to null in onDestroy; most roster
     * callbacks skip work while it is null.
     */
    private AbsParticipantAdapter adapter;
    /**
     * Created in onCreate and set to null in onDestroy; most callers check it for null because
     * view callbacks can arrive after cleanup.
     */
    private ParticipantPresenter presenter;
    /**
     * Waiting-room users shown in the knock-in dialog, in arrival order; the dialog's deny and
     * approve buttons act only on the first entry.
     */
    private List<SessionRoster> roomUsers = new ArrayList<>();
    /**
     * Set by denyAllRoomUsers so later update and delete callbacks dismiss the dialog instead of
     * showing it again; reset only in onDestroy.
     */
    private boolean roomUsersDenied;

    /**
     * Looked up once in onCreate by meet id and may stay null when nothing is registered under
     * that key.
     */
    protected MeetSessionControllerImpl mMeetSessionController;
    /**
     * Null whenever the controller is null; createContextMenu treats a null config as allowing
     * "Invite again".
     */
    protected MeetSessionConfig mMeetSessionConfig;

    /**
     * A single dialog instance reused across roster changes; it is set to null whenever it is
     * dismissed, so the next show builds a new one.
     */
    private KnockInMeetDlg knockInDlg;

    /**
     * Called once per view creation; subclasses choose the adapter, and this class only needs its
     * add, remove, sort and SSRC lookup calls.
     */
    protected abstract AbsParticipantAdapter createListAdapter();

    private void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private void muteAll() {
        LiveMeetManager.postMeetLog("[UserAction]onMuteAllButtonPressed of ParticipantFragment");

        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void reclaimHost() {
        LiveMeetManager.postMeetLog("[UserAction]onReclaimHostPressed of ParticipantFragment");

        if (presenter != null) {
            presenter.reclaimHost();
        }
    }

    /**
     * Routes the local user's own row to muteMyself and any other row to mute, because the
     * presenter handles the two cases separately.
     */
    private void mute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMute of ParticipantFragment");

        SessionRoster roster = (SessionRoster) mListView.getItemAtPosition(info.position);

        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.mute(roster);
            }
        }
    }

    /**
     * Unmuting someone else is checked again here. It happens only when the local roster is host
     * with the host unmute feature on, or presenter with the presenter unmute feature on;
     * otherwise the tap does nothing.
     */
    private void unmute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onUnmute of ParticipantFragment");

        SessionRoster roster = (SessionRoster) mListView.getItemAtPosition(info.position);

        SessionRoster myRoster = LiveMeetManager.getInst().getMyRoster();

        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else if ((myRoster.isHost() && MXUIFeatureConfig.hasUnMuteAttendeeForHost()) ||
                    (myRoster.isPresenter() && MXUIFeatureConfig.hasUnMuteAttendeeForPresenter())) {
                presenter.unmute(roster);
            }
        }
    }

    /**
     * Skips the call when the position resolves to no roster.
     */
    private void makeHost(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMakeHost of ParticipantFragment");

        SessionRoster user = (SessionRoster) mListView.getItemAtPosition(info.position);
        if (user != null) {
            presenter.setHostTo(user);
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onMakePresenter of ParticipantFragment");

        SessionRoster roster = (SessionRoster) mListView.getItemAtPosition(info.position);

        if (presenter != null) {
            presenter.setPresenterTo(roster);
        }

    }

    /**
     * When an embedding app has registered a re-invite callback, that callback gets the meet id,
     * the URL and a bundle with the row's org id and unique id, and the method returns before
     * reaching the presenter.
     */
    private void inviteAgain(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.postMeetLog("[UserAction]onInviteAgain of ParticipantFragment");

        SessionRoster roster = (SessionRoster) mListView.getItemAtPosition(info.position);
        if (MXUICustomizer.getReInviteToMeetCallback() != null) {
            String joinMeetUrl = LiveMeetManager.getInst().getMeetUrl();
            String joinMeetId = LiveMeetManager.getInst().getMeetId();
            String showOrgId = roster.getOrgId();
            String showUniqueId = roster.getIdentifyId();
            Bundle params = new Bundle();
            params.putString("KEY_ORG_ID", showOrgId);
            params.putString("KEY_UNIQUE_ID", showUniqueId);
            MXUICustomizer.getReInviteToMeetCallback().onInviteToMeet(joinMeetId, joinMeetUrl, params);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", joinMeetId, joinMeetUrl, showOrgId, showUniqueId);
            return;
        }

        if (presenter != null) {
            presenter.reInvite(roster);
        }
    }

    private void leaveVoip() {
        LiveMeetManager.postMeetLog("[UserAction]onLeaveVoip of ParticipantFragment");

        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Leaves any confirmation or server call to the presenter; nothing is logged here, unlike the
     * other actions.
     */
    private void removeParticipant(AdapterView.AdapterContextMenuInfo info) {
        SessionRoster roster = (SessionRoster) mListView.getItemAtPosition(info.position);

        if (presenter != null) {
            presenter.onRemoveParticipant(roster);
        }
    }

    /**
     * Decides whether a row would offer any action at all, and createContextMenu uses it as a
     * gate. For example, an attendee looking at another online attendee has every flag false, so
     * no menu is built; the same attendee on their own row with no audio gets from_phone, which
     * allows the join-audio items.
     */
    private boolean hasRosterActions(SessionRoster roster) {
        boolean mute = false;
        boolean makePresenter = false;
        boolean muteAll = false;
        boolean makeHost = false;
        boolean leaveVoip = false;
        boolean inviteAgain = false;
        boolean from_phone = false;
        SessionRoster myRoster = LiveMeetManager.getInst().getMyRoster();
        // A missing local roster means roles cannot be judged, so no actions are offered.
        if (null == roster || null == myRoster) {
            return false;
        }

        boolean isHost = myRoster.isHost();
        boolean isPresenter = myRoster.isPresenter();
        boolean isMySelf = roster.isMyself();
        // True only on the local user's own row while they are in VoIP or telephony; the offline
        // reset further down leaves it unchanged.
        boolean isMyAudioJoined = myRoster != null &&
                (myRoster.isInVoipChannel() || myRoster.isInTelephonyChannel()) && isMySelf;

        // Role-based actions (make host, make presenter, mute others, mute all) need the local
        // user to be host or presenter.
        if (isHost || isPresenter) {

            if (isHost && !roster.isHost()) {
                makeHost = true;
            }

            if (!roster.isPresenter()) {
                makePresenter = true;
            }

            //have I joined an audio channel?
            boolean isAudioChannelJoined = myRoster != null &&
                    (myRoster.isInVoipChannel() || myRoster.isInTelephonyChannel());

            // Muting another user needs the local user to be in an audio channel and the target's
            // current channel to be unmuted.
            if (!isMySelf && isAudioChannelJoined) {
                if (roster.isInVoipChannel()) {
                    mute = !roster.isVoipMuted();
                } else if (roster.isInTelephonyChannel()) {
                    mute = !roster.isTelephonyMuted();
                }
            }

            if (isAudioChannelJoined) {
                muteAll = true;
            }
        }

        //myself connect audio, and enable leave audio
        if (isMySelf && (myRoster != null) && myRoster.isInVoipChannel()) {
            leaveVoip = true;
        }

        // Own row with no audio channel at all, which is where "Call using Internet Audio" and
        // "Dial in" are offered.
        if (isMySelf && (myRoster != null) && !myRoster.isInVoipChannel()
                && !myRoster.isInTelephonyChannel()) {
            from_phone = true;
        }

        // An offline row loses every live action; only rosters that never answered or that left
        // can be re-invited.
        if (roster != null && !roster.isRosterOnline()) {
            mute = false;
            makeHost = false;
            muteAll = false;
            leaveVoip = false;
            makePresenter = false;
            from_phone = false;
            if (roster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE ||
                    roster.getInvitedState() == SessionRoster.InviteState.LEFT) {
                inviteAgain = true;
            }
        }

        return makeHost || makePresenter || mute ||
                isMyAudioJoined || muteAll || leaveVoip || from_phone || inviteAgain;
    }

    /**
     * The dialog's layout depends on how many users wait. With 3 waiting it shows the first name
     * plus a count of 2 and hides Approve; with 2 it shows both names and hides Approve; with 1 it
     * shows the name with Approve. An existing dialog is updated in place through setMsg instead
     * of being rebuilt.
     */
    private void showKnockInDialog(final List<SessionRoster> rosters) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button first dismisses the dialog. Deny and approve act only on the first
                // waiting user, and the bottom area opens the full ParticipantListFragment.
                dismissKnockInDialog();
                if (v.getId() == R.id.btn_deny) {
                    if (presenter != null && rosters.size() > 0) {
                        presenter.onDenied(rosters.get(0));
                    }
                } else if (v.getId() == R.id.btn_approve) {
                    if (presenter != null && rosters.size() > 0) {
                        presenter.onApproved(rosters.get(0));
                    }
                } else if (v.getId() == R.id.bottom) {
                    UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ParticipantListFragment.class.getName(), null);
                }
            }
        };

        KnockInMeetDlg.OnCancelListener onCancelListener = new KnockInMeetDlg.OnCancelListener() {
            @Override
            public void onCancel() {
                dismissKnockInDialog();
            }
        };

        // A null or empty list closes any open dialog instead of showing one.
        if (rosters != null && rosters.size() > 0) {
            if (rosters.size() > 2) {
                if (knockInDlg != null) {
                    knockInDlg.setMsg(rosters.get(0).getName(), rosters.size() - 1);
                } else {
                    knockInDlg = new KnockInMeetDlg.Builder()
                            .count(rosters.size() - 1)
                            .message(rosters.get(0).getName())
                            .showApprove(false)
                            .build(onClickListener, onCancelListener);
                }
            } else if (rosters.size() == 2) {
                if (knockInDlg != null) {
                    knockInDlg.setMsg(rosters.get(0).getName(), rosters.get(1).getName());
                } else {
                    knockInDlg = new KnockInMeetDlg.Builder()
                            .message(rosters.get(0).getName())
                            .message2(rosters.get(1).getName())
                            .showApprove(false)
                            .build(onClickListener, onCancelListener);
                }
            } else {
                if (knockInDlg != null) {
                    knockInDlg.setMsg(rosters.get(0).getName());
                } else {
                    knockInDlg = new KnockInMeetDlg.Builder()
                            .message(rosters.get(0).getName())
                            .showApprove(true)
                            .build(onClickListener, onCancelListener);
                }
            }

            // The dialog is shown only if it is not already visible, added or being removed. Any
            // leftover fragment under the same tag is dismissed first, so at most one copy is on
            // screen. An exception from show is logged, not rethrown.
            if (knockInDlg != null && !((DialogFragment) knockInDlg).isVisible() && !((DialogFragment) knockInDlg).isAdded() && !((DialogFragment) knockInDlg).isRemoving()) {
                try {
                    FragmentManager fm = getChildFragmentManager();
                    DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag("konckinMeetDlg");
                    if (dialogFragment != null) {
                        dialogFragment.dismissAllowingStateLoss();
                    }
                    ((DialogFragment) knockInDlg).show(fm, "konckinMeetDlg");
                } catch (Exception e) {
                    Log.e(TAG, "show dialog error");
                }
            }

        } else {
            dismissKnockInDialog();
        }
    }

    /**
     * Returns true on the first adapter row that has JOINED and is in a telephony or VoIP channel;
     * it returns false for a null or empty adapter. It decides whether "Mute All" is offered.
     */
    private boolean hasJoinedAudioUser() {
        boolean joined = false;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                SessionRoster roster = adapter.getItem(i);

                if ((roster.getInvitedState() == SessionRoster.InviteState.JOINED) &&
                        (roster.isInTelephonyChannel() || roster.isInVoipChannel())) {
                    joined = true;
                    break;
                }
            }
        }

        return joined;
    }

    /**
     * Setting the field to null after dismissal forces showKnockInDialog to build a new dialog
     * next time; exceptions from dismissal are printed and swallowed.
     */
    private void dismissKnockInDialog() {
        try {
            if (knockInDlg != null) {
                ((DialogFragment) knockInDlg).dismissAllowingStateLoss();
                knockInDlg = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The presenter exists before any view does, with a null argument to initialize. The session
     * controller is fetched from ActionListenerManager under the current meet id and the key
     * "MeetSessionController".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new ParticipantPresenterImpl();
        this.presenter.initialize(null);

        mMeetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(
                LiveMeetManager.getInst().getMeetId(), "MeetSessionController");

        if (mMeetSessionController != null) {
            mMeetSessionConfig = mMeetSessionController.getMeetSessionConfig();
        }

    }

    /**
     * Recycles the adapter's images, then drops the adapter and the presenter, so later callbacks
     * find nulls and skip their work.
     */
    @Override
    public void onDestroy() {
        ImageRecycler.recycleAdapterView(this.adapter);
        this.adapter = null;
        this.roomUsersDenied = false;

        if (this.presenter != null) {
            this.presenter.cleanup();
            this.presenter = null;
        }

        super.onDestroy();
    }

    /**
     * The adapter is set before presenter.onViewCreate because setListItems uses the adapter
     * without a null check. Room users are subscribed only when the enable_pmr flag is on, so the
     * knock-in flow runs only then.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.adapter = this.createListAdapter();
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(this.adapter);
        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnItemClickListener(this);

        if (this.presenter != null) {
            this.presenter.onViewCreate(this);
            if (Flaggr.getInstance().isEnabled(R.bool.enable_pmr)) {
                this.presenter.subscribeRoomUsers();
            }
        }
    }

    /**
     * Detaches the presenter and closes the knock-in dialog before the view goes away, so no
     * dialog remains tied to a destroyed view.
     */
    @Override
    public void onDestroyView() {
        if (this.presenter != null) {
            this.presenter.onViewDestroy();
        }
        dismissKnockInDialog();
        super.onDestroyView();
    }

    /**
     * A plain tap opens the same context menu as a long press.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.showContextMenuForChild(view);
    }

    /**
     * Null or empty results leave the list as is. Change notification is off while each
     * participant is cast to SessionRoster and added, then the list is sorted once. The locked
     * state is pushed to the adapter first.
     */
    @Override
    public void setListItems(List<Participant> result) {
        if (result != null && !result.isEmpty()) {
            adapter.setMeetIsLocked(isMeetLocked());
            adapter.setNotifyOnChange(false);
            for (Participant participant : result) {
                adapter.add((SessionRoster) participant);
            }
            adapter.sort();
            adapter.setNotifyOnChange(true);
        }
    }

    public void showProgress() {
        MXProgressHUD.show(getActivity(), false);
    }

    /**
     * Notification is turned off so the add does not redraw an unsorted list; one notify follows
     * the sort.
     */
    public void onUserRosterEnter(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        if (this.adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.add(roster);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With enable_pmr on, an update showing that the local user is no longer host closes a visible
     * knock-in dialog. A roster already present by SSRC is not added again; the list is only
     * redrawn, and new rosters are added and sorted.
     */
    public void onUserRosterUpdated(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (Flaggr.getInstance().isEnabled(R.bool.enable_pmr) && roster.isMyself() && !roster.isHost() && knockInDlg != null) {
            if (knockInDlg.isVisible()) {
                ((DialogFragment) knockInDlg).dismissAllowingStateLoss();
                knockInDlg = null;
            }
        }

        if (this.adapter != null) {
            adapter.setNotifyOnChange(false);
            if (adapter.getRosterBySSRC(roster.getSsrc()) == null) {
                adapter.add(roster);
                adapter.sort();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only rosters that had JOINED are reported to the presenter as removed approvals; invited
     * users who never joined are just dropped from the list.
     */
    public void onUserRosterLeft(SessionRoster roster) {
        if (this.adapter != null) {
            this.adapter.remove(roster);
        }

        if (roster.getInvitedState() == SessionRoster.InviteState.JOINED && presenter != null) {
            presenter.onRemoveApproveRoster(roster);
        }
    }

    /**
     * Resolves the row and stops on a null roster; no items are added here.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SessionRoster roster = (SessionRoster) mListView.getItemAtPosition(info.position);

        if (roster == null) {
            return;
        }

    }

    /**
     * Only items in group 13 are handled here, and others go to the superclass. Item ids match
     * those added in createContextMenu: 0 mute, 5 unmute, 1 make presenter, 2 mute all, 3 leave
     * audio, 6 invite again, 7 make host, 8 remove, 9 internet audio, 10 dial in.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 0:
                mute(info);
                return true;

            case 5:
                unmute(info);
                return true;

            case 1:
                makePresenter(info);
                return true;

            case 2:
                muteAll();
                return true;

            case 3:
                leaveVoip();
                return true;

            case 6:
                inviteAgain(info);
                return true;

            case 7:
                makeHost(info);
                return true;

            case 8:
                removeParticipant(info);
                return true;

            // Joining audio is not done here. A ParticipantEvent with its own code is posted on
            // the meeting bus for whatever listens there; item 10 does the same with a different
            // code.
            case 9: {
                LiveMeetManager.postMeetLog("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                MxMeetBusProvider.ParticipantEvent participantEvent =
                        new MxMeetBusProvider.ParticipantEvent(4097);
                MxMeetBusProvider.post(participantEvent);
                return true;

            }
            case 10: {
                LiveMeetManager.postMeetLog("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                MxMeetBusProvider.ParticipantEvent participantEvent =
                        new MxMeetBusProvider.ParticipantEvent(4098);
                MxMeetBusProvider.post(participantEvent);
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles the action bar's left and right buttons and the mute-all and reclaim-host buttons,
     * all sharing this one listener.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            this.onClose();
        } else if (R.id.btn_right_image == id) {
            this.inviteButtonPressed();
        } else if (R.id.btn_mute_all == id) {
            this.muteAll();
        } else if (R.id.btn_reclaim_host == id) {
            this.reclaimHost();
        }
    }

    /**
     * The landscape flag is ignored. The right invite button is hidden when inviting is off, or
     * when the local user is an attendee and attendee invites are off.
     */
    public SimpleBarConfiguration getBarConfiguration(boolean landscape) {
        return new SimpleBarConfiguration() {
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Participants);
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.showRightButtonAsImage(R.drawable.add_contact_button);
                if (!MXUIFeatureConfig.hasInviteParticipant()) {
                    actionBarView.hideRightButton();
                }

                boolean isAttendee = LiveMeetManager.getInst().isAttendee();
                if (!MXUIFeatureConfig.hasInviteForAttendee() && isAttendee) { //Attendee,Can't invite other
                    actionBarView.hideRightButton();
                }
            }
        };
    }

    /**
     * Roles changed, so the existing rows are re-sorted and redrawn once, with no rows added or
     * removed.
     */
    public void onPresenterChanged() {
        if (this.adapter != null) {
            this.adapter.setNotifyOnChange(false);
            this.adapter.sort();
            this.adapter.notifyDataSetChanged();
        }

    }

    public void showAlert(int resId) {
        MXAlertDialog.showAlert(getContext(), getString(resId), null);
    }

    public void showInviteSuccess() {
        UIDevice.showShortToast(getContext(), R.string.Invitation_has_been_sent);
    }

    /**
     * Builds a row's menu when hasRosterActions allows it. Offline rows that never answered or
     * left get "Invite again" unless the session config disables invites. Attendees see items only
     * on their own row; hosts and presenters see items only on online rows. For example, a host in
     * telephony looking at an online, unmuted VoIP attendee gets Make Host (flag on, not call-in
     * only), Make Presenter, Mute, Remove in a personal room, and Mute All if some row has joined
     * audio.
     */
    protected void createContextMenu(ContextMenu menu, SessionRoster roster, int group) {
        if (roster == null || !hasRosterActions(roster)) {
            return;
        }

        SessionRoster.InviteState state = roster.getInvitedState();
        if (!roster.isRosterOnline() && (state == SessionRoster.InviteState.NO_RESPONSE ||
                state == SessionRoster.InviteState.LEFT)) {
            if (mMeetSessionConfig == null || mMeetSessionConfig.isInviteParticipantEnabled()) {
                menu.add(group, 6, 0, R.string.Invite_again);
            }
        }

        // Roles here come from LiveMeetManager, while hasRosterActions reads them from the local
        // roster.
        boolean isHost = LiveMeetManager.getInst().isHost();
        boolean isPresenter = LiveMeetManager.getInst().isPresenter();

        if (!isHost && !isPresenter) {
            // attendees can only manage their own audio
            if (roster.isMyself()) {
                if (roster.isInVoipChannel()) {
                    if (roster.isVoipMuted()) {
                        // Attendees may unmute themselves only when this feature is on; hosts and
                        // presenters below get Unmute on their own row without the check.
                        if (MXUIFeatureConfig.hasUnmuteForAttendee()) {
                            menu.add(group, 5, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(group, 0, 0, R.string.Mute);
                    }
                    menu.add(group, 3, 0, R.string.Leave_Audio);
                } else if (roster.isInTelephonyChannel()) {
                    if (roster.isTelephonyMuted()) {
                        if (MXUIFeatureConfig.hasUnmuteForAttendee()) {
                            menu.add(group, 5, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(group, 0, 0, R.string.Mute);
                    }
                } else {
                    if (MXUIFeatureConfig.hasVOIP()) {
                        menu.add(group, 9, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MXUIFeatureConfig.hasTelephony()) {
                        menu.add(group, 10, 0, R.string.Dial_in);
                    }
                }
            }
        } else {
            // Computed once per menu, since it scans the whole adapter.
            boolean hasJoinedAudioUser = hasJoinedAudioUser();
            if (roster.isRosterOnline()) {
                if (isHost && !roster.isHost() && Flaggr.getInstance().isEnabled(R.bool.enable_make_host)) {
                    if (!roster.isPureCallinUser()) {
                        menu.add(group, 7, 0, R.string.make_host);
                    }
                }

                if (!roster.isPresenter() && !roster.isPureCallinUser()) {
                    menu.add(group, 1, 0, R.string.Make_Presenter);
                }

                // Remove is limited to the host, and only in a personal room binder.
                if (isHost && LiveMeetManager.getInst().getBinderObject().isPersonalRoom()) {
                    menu.add(group, 8, 0, R.string.Remove);
                }

                //have I joined an audio channel?
                SessionRoster myRoster = LiveMeetManager.getInst().getMyRoster();
                boolean isMyAudioJoined = myRoster != null &&
                        (myRoster.isInVoipChannel() || myRoster.isInTelephonyChannel());

                // This also applies to the local user's own row, which is how a host or presenter
                // gets Mute for themselves.
                if (isMyAudioJoined &&
                        (roster.isInVoipChannel() && !roster.isVoipMuted())) {
                    menu.add(group, 0, 0, R.string.Mute);
                } else if (isMyAudioJoined &&
                        (roster.isInTelephonyChannel() && !roster.isTelephonyMuted())) {
                    menu.add(group, 0, 0, R.string.Mute);
                }

                if (isMyAudioJoined && hasJoinedAudioUser) {
                    menu.add(group, 2, 0, R.string.Mute_All);
                }

                if (roster.isMyself()) {
                    if (roster.isInVoipChannel()) {
                        if (roster.isVoipMuted()) {
                            menu.add(group, 5, 0, R.string.Unmute);
                        }
                        menu.add(group, 3, 0, R.string.Leave_Audio);
                    } else if (roster.isInTelephonyChannel()) {
                        if (roster.isTelephonyMuted()) {
                            menu.add(group, 5, 0, R.string.Unmute);
                        }
                    } else {
                        if (MXUIFeatureConfig.hasVOIP()) {
                            menu.add(group, 9, 0, R.string.Call_using_Internet_Audio);
                        }
                        if (MXUIFeatureConfig.hasTelephony()) {
                            menu.add(group, 10, 0, R.string.Dial_in);
                        }
                    }
                } else if ((isHost && MXUIFeatureConfig.hasUnMuteAttendeeForHost()) ||
                        (isPresenter && MXUIFeatureConfig.hasUnMuteAttendeeForPresenter())) {
                    if (isMyAudioJoined && (roster.isInVoipChannel()) && (roster.isVoipMuted())) {
                        menu.add(group, 5, 0, R.string.Unmute);
                    } else if (isMyAudioJoined && (roster.isInTelephonyChannel()) && (roster.isTelephonyMuted())) {
                        menu.add(group, 5, 0, R.string.Unmute);
                    }
                }
            }
        }
    }

    /**
     * A registered invite-member listener takes over completely, and no broadcast is sent.
     * Otherwise a local broadcast with invite_type 5 carries, under extra_invited_members, a
     * Parceler-wrapped list of current SessionRosters that are not call-in only. The extra is
     * omitted when there are no participants.
     */
    protected void inviteButtonPressed() {
        String joinMeetUrl = LiveMeetManager.getInst().getMeetUrl();
        String joinMeetId = LiveMeetManager.getInst().getMeetId();

        MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(joinMeetId,
                "MeetSessionController");
        if (meetSessionController != null && meetSessionController.getInviteMemberActionListener() != null) {
            meetSessionController.getInviteMemberActionListener().onAction(null, null);
            return;
        }

        Bundle args = new Bundle();
        List<Participant> allParticipants = LiveMeetManager.getInst().getAllParticipants();
        if (allParticipants != null && !allParticipants.isEmpty()) {
            List<EntityVO> invited = new ArrayList<>();
            for (Participant participant : allParticipants) {
                if (participant instanceof SessionRoster) {
                    SessionRoster roster = (SessionRoster) participant;
                    if (!roster.isPureCallinUser()) {
                        EntityVO uservo = new UserObjectVO();
                        uservo.setItemId(roster.getId());
                        uservo.setObjectId(roster.getObjectId());
                        invited.add(uservo);
                    }
                }

            }
            args.putParcelable("extra_invited_members", Parcels.wrap(invited));
        }

        Intent intent = new Intent(SdkIntent.ACTION_INVITE_PEOPLE);
        intent.putExtra("invite_type", 5);
        intent.putExtras(args);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * True only when the local user is host or presenter and in VoIP or telephony; false when
     * there is no local roster.
     */
    protected boolean canMuteAll() {
        SessionRoster roster = LiveMeetManager.getInst().getMyRoster();
        if (roster == null) {
            return false;
        }

        boolean isHost = roster.isHost() || roster.isPresenter();
        return isHost && (roster.isInVoipChannel() || roster.isInTelephonyChannel());
    }

    /**
     * Empty on purpose here; the list shows no footer.
     */
    @Override
    public void updateFooterView(boolean landscape){

    }

    /**
     * The quality data is not read here; rows are redrawn so the adapter can show the new values.
     */
    public void notifyAudioQualityUpdated(List<VoipProvider.VoipQualityData> participantQualityDataList) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showToastMessage(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards to the presenter when present and returns no result.
     */
    protected void isSameUserWithHost(SessionRoster sessionRoster) {
        if (presenter != null)
            presenter.sameUserWithHost(sessionRoster);
    }

    protected void isSameUserWithHost() {
        if (presenter != null)
            presenter.sameUserWithHost();
    }

    /**
     * Appends the given users with no pending filter and no duplicate check, and shows the dialog
     * without looking at roomUsersDenied.
     */
    @Override
    public void onRoomUsersCreated(List<SessionRoster> rosters) {
        roomUsers.addAll(rosters);
        if (roomUsers.size() > 0) {
            Log.i(TAG, "onRoomUsersUpdate==" + roomUsers);
            showKnockInDialog(roomUsers);
        }
    }

    /**
     * Removes waiting users whose update is no longer pending; pending updates keep the old entry.
     * For example, with [A, B] and A approved, the list becomes [B], and the dialog switches to B
     * with Approve shown.
     */
    @Override
    public void onRoomUsersUpdate(List<SessionRoster> rosters) {
        for (SessionRoster created : rosters) {
            Iterator<SessionRoster> it = roomUsers.iterator();
            while (it.hasNext()) {
                SessionRoster user = it.next();
                if (user.getId().equals(created.getId())) {
                    if (created.getWaitingStatus() != Constants.WaitingStatus.pending) {
                        it.remove();
                    }
                }
            }
        }
        Log.i(TAG, "onRoomUsersUpdate==" + roomUsers);

        if (roomUsers.size() > 0 && !roomUsersDenied) {
            showKnockInDialog(roomUsers);
        } else {
            dismissKnockInDialog();
        }
    }

    /**
     * Removes by id whatever the status, then shows or closes the dialog under the same denied
     * rule as updates.
     */
    @Override
    public void onRoomUsersDeleted(List<SessionRoster> rosters) {
        for (SessionRoster deleted : rosters) {
            Iterator<SessionRoster> it = roomUsers.iterator();
            while (it.hasNext()) {
                SessionRoster user = it.next();
                if (user.getId().equals(deleted.getId())) {
                    it.remove();
                }
            }
        }

        Log.i(TAG, "onRoomUsersDeleted==" + roomUsers);

        if (roomUsers.size() > 0 && !roomUsersDenied) {
            showKnockInDialog(roomUsers);
        } else {
            dismissKnockInDialog();
        }
    }


    /**
     * Keeps only pending users and appends them to any already held, so calling it twice with the
     * same list adds entries twice.
     */
    @Override
    public void setRoomUsers(List<SessionRoster> rosters) {
        for (SessionRoster user : rosters) {
            if (user.getWaitingStatus() == Constants.WaitingStatus.pending) {
                roomUsers.add(user);
            }
        }

        if (roomUsers != null && roomUsers.size() > 0) {
            showKnockInDialog(roomUsers);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The flag is set before denying so that resulting update callbacks close the dialog. The list
     * is not cleared here; entries leave through later update or delete callbacks.
     */
    public void denyAllRoomUsers() {
        if (roomUsers != null) {
            roomUsersDenied = true;
            for (SessionRoster user : roomUsers) {
                if (presenter != null) {
                    presenter.onDenied(user);
                }
            }
        }
    }

    /**
     * Reports unlocked when there is no presenter.
     */
    public boolean isMeetLocked() {
        return presenter != null && presenter.isMeetLocked();
    }

    /**
     * Passes the flag to the adapter's setMeetIsLocked unchanged and redraws the list.
     */
    @Override
    public void canInviteMember(boolean isCan) {
        if (adapter != null) {
            adapter.setMeetIsLocked(isCan);
            adapter.notifyDataSetChanged();
        }

    }

}
