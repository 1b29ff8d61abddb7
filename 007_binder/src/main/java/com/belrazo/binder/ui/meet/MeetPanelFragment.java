package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.meetsdk.MxParticipant;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetPanelFragment extends MXFragment
        implements
            AdapterView.OnItemClickListener {

    /**
     * Group id given to every participant menu item, so onContextItemSelected can pass items from
     * other groups to super.
     */
    private final static int MENU_GROUP_PARTICIPANT_LIST = 100;

    private GridView mParticipantsView;

    private ToggleButton mSpeakerToggleBtn;

    private ParticipantsGridAdapter mParticipantAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists, so roster events can arrive while the
        // adapter is still null; each handler checks for that.
        MxMeetBusProvider.register(this);
    }

    @Override
    public void onDestroy() {
        MxMeetBusProvider.unregister(this);

        // Recycles the adapter's images before the reference is dropped.
        ImageRecycler.recycleAdapterView(mParticipantAdapter);

        if (mParticipantAdapter != null) {
            mParticipantAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflate, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflate.inflate(R.layout.fragment_meet_control, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning early after finish() leaves the grid, toggle and adapter null; the later
        // handlers check for null before using them.
        if (LiveMeetManager.getInst().getSessionProvider() == null) {
            // we are disconnected,
            getActivity().finish();
            return;
        }

        mParticipantsView = (GridView) view.findViewById(android.R.id.list);
        mSpeakerToggleBtn = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        initSpeakerToggleButton(view);
        initParticipantsView();
    }

    private void initSpeakerToggleButton(View view) {
        // The initial state is set before the listener is attached, so restoring the current
        // speakerphone state does not call turnOnSpeaker again.
        mSpeakerToggleBtn.setChecked(AndroidUtils.isSpeakerphoneOn(getContext()));

        if (LiveMeetManager.getInst().getMyRoster().isInVoipSession()) {
            // only when we join audio, the speaker control will be shown.
            mSpeakerToggleBtn.setVisibility(View.VISIBLE);
        } else {
            mSpeakerToggleBtn.setVisibility(View.GONE);
        }
        mSpeakerToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AndroidUtils.turnOnSpeaker(getContext(), isChecked);
            }
        });
    }

    private void initParticipantsView() {

        // The column width in pixels is the first entry of the cell-size array multiplied by the
        // screen density; for example, an entry of 100 at density 2.0 gives 200 px. Tablets and
        // phones use separate arrays.
        float density = UIDevice.getDensity(ApplicationDelegate.getContext());
        int width;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            width = (int) (AppDefs.MEET_GRID_VIEW_CELL_SIZE_TABLET[0] * density);
        } else {
            width = (int) (AppDefs.MEET_GRID_VIEW_CELL_SIZE_PHONE[0] * density);
        }

        mParticipantsView.setColumnWidth(width);
        mParticipantsView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

                if (mParticipantsView == null) return;

                // get the selected roster
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) contextMenuInfo;

                final int pos = info.position;
                SessionRoster selectedRoster =
                        (SessionRoster) mParticipantsView.getItemAtPosition(pos);

                // Ignore empty items in the grid
                if (selectedRoster == null
                        || selectedRoster == ParticipantsGridAdapter.INVITE_BUTTON)
                    return;

                createContextMenu(contextMenu, selectedRoster, MENU_GROUP_PARTICIPANT_LIST);
            }
        });
        mParticipantsView.setOnItemClickListener(this);

        mParticipantAdapter = new ParticipantsGridAdapter(
                ApplicationDelegate.getContext());

        // Each participant is cast to SessionRoster; the exist() check keeps duplicates out of the
        // grid.
        final List<MxParticipant> rosterList = LiveMeetManager.getInst().getAllParticipants();
        if (rosterList != null && !rosterList.isEmpty()) {
            for (MxParticipant roster : rosterList) {
                if (!mParticipantAdapter.exist((SessionRoster) roster)) {
                    mParticipantAdapter.add((SessionRoster) roster);
                }
            }
        }

        // Sorted once before the adapter is attached, so the first drawing is already in order.
        mParticipantAdapter.sort();
        mParticipantsView.setAdapter(mParticipantAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Subscribe
    public void onRosterEvent(MxMeetBusProvider.MeetRosterEvent event) {
        // Dispatches by event id: 1025 goes to the enter handler, 1026 to the update handler and
        // 1027 to the leave handler; other ids are ignored.
        switch (event.getId()) {
            case 1025:
                onUserRosterEnter(event.roster);
                break;
            case 1026:
                onUserRosterUpdated(event.roster);
                break;
            case 1027:
                onUserRosterLeft(event.roster);
                break;
            default:
                break;
        }
    }

    private void onUserRosterLeft(SessionRoster roster) {
        if (mParticipantAdapter != null) {
            mParticipantAdapter.remove(roster);
        }
    }

    /**
     * For my own roster only a redraw is needed, since my controls read live state. For others, a
     * roster unknown both by participant id and by exist() is added and re-sorted. Turning off
     * notify-on-change batches the add and sort into the single notifyDataSetChanged call.
     */
    private void onUserRosterUpdated(SessionRoster roster) {
        if (roster == null) return;

        if (roster.isMyself()) {
            // for updating my own controls
            if (mParticipantAdapter != null) {
                mParticipantAdapter.notifyDataSetChanged();
            }
            return;
        }

        if (mParticipantAdapter != null) {
            mParticipantAdapter.setNotifyOnChange(false);
            SessionRoster oldRoster = mParticipantAdapter.getRosterByParticipantId(roster.getParticipantId());
            if (oldRoster == null && !mParticipantAdapter.exist(roster)) {
                mParticipantAdapter.add(roster);
                mParticipantAdapter.sort();
            }
            mParticipantAdapter.notifyDataSetChanged();
        }
    }

    private void onUserRosterEnter(SessionRoster roster) {
        if (roster == null) return;
        // My own roster is never added on enter; it appears only when the initial participant list
        // includes it.
        if (roster.isMyself()) return;

        if (mParticipantAdapter != null && !mParticipantAdapter.exist(roster)) {
            mParticipantAdapter.setNotifyOnChange(false);
            // Notify-on-change is turned off, so the add and the sort produce one redraw instead
            // of two.
            mParticipantAdapter.add(roster);
            mParticipantAdapter.sort();
            mParticipantAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupID = item.getGroupId();
        if (groupID != MENU_GROUP_PARTICIPANT_LIST) return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The ids match those assigned in createContextMenu: 7 make host, 1 make presenter, 2 mute
        // all, 5 unmute, 0 mute, 4 join audio, 3 leave audio and 6 invite again.
        switch (item.getItemId()) {
            case 7:
                onClickMakeHost(info);
                return true;

            case 1:
                onClickMakePresenter(info);
                return true;

            case 2:
                onClickMuteAll();
                return true;

            case 5:
                onClickUnmute(info);
                return true;

            case 0:
                onClickMute(info);
                return true;

            case 4:
                showVoiceOptionDialog();
                return true;
            case 3:
                LiveMeetManager.getInst().leaveAudio();
                return true;

            case 6:
                if (mParticipantsView != null) {
                    SessionRoster selectedSessionRoster =
                            (SessionRoster) mParticipantsView.getItemAtPosition(info.position);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Unmutes the local user and ignores the menu position; createContextMenu offers Unmute only
     * on my own roster.
     */
    private void onClickUnmute(AdapterView.AdapterContextMenuInfo info) {
        if (mParticipantsView != null) {
            AudioProviderImpl voipProvider = (AudioProviderImpl) LiveMeetManager.getInst().getVoipProvider();
            if (voipProvider != null) {
                voipProvider.unmuteSelf();
            }
        }
    }

    private void onClickMuteAll() {
        AudioProviderImpl voipProvider = (AudioProviderImpl) LiveMeetManager.getInst().getVoipProvider();
        if (voipProvider != null) {
            voipProvider.muteAllOthers();
        }
    }

    /**
     * The participant is resolved from the long-pressed grid position and passed to the audio
     * provider.
     */
    private void onClickMute(AdapterView.AdapterContextMenuInfo info) {
        if (mParticipantsView != null) {
            SessionRoster rosterToMute = (SessionRoster) mParticipantsView.getItemAtPosition(info.position);
            AudioProviderImpl voipProvider = (AudioProviderImpl) LiveMeetManager.getInst().getVoipProvider();
            if (voipProvider != null) {
                voipProvider.mute(rosterToMute);
            }
        }
    }

    /**
     * Resolves the participant at the long-pressed position and hands it to the session provider;
     * nothing happens if the provider is gone.
     */
    private void onClickMakeHost(AdapterView.AdapterContextMenuInfo info) {
        if (mParticipantsView != null) {
            SessionRoster rosterToMakeHost = (SessionRoster) mParticipantsView.getItemAtPosition(info.position);
            MxSessionProvider sessionProvider = (MxSessionProvider) LiveMeetManager.getInst().getSessionProvider();
            if (sessionProvider != null) {
                sessionProvider.setHostTo(rosterToMakeHost);
            }
        }
    }

    private void onClickMakePresenter(AdapterView.AdapterContextMenuInfo info) {
        if (mParticipantsView != null) {
            SessionRoster rosterToMakeHost = (SessionRoster) mParticipantsView.getItemAtPosition(info.position);
            MxSessionProvider sessionProvider = (MxSessionProvider) LiveMeetManager.getInst().getSessionProvider();
            if (sessionProvider != null) {
                sessionProvider.setPresenterTo(rosterToMakeHost);
            }
        }
    }


    void createContextMenu(ContextMenu contextMenu, SessionRoster roster, int groupID) {
        if (roster == null) return;

        if (!hasActionsForRoster(roster))
            return;

        SessionRoster.InviteState responseState = roster.getInvitedState();
        // Invite again is offered for any offline participant who has not responded, whatever my
        // role.
        if (!roster.isRosterOnline() && responseState == SessionRoster.InviteState.NO_RESPONSE) {
            contextMenu.add(groupID, 6, 0, R.string.Invite_again);
        }

        MxSessionProvider sessionProvider = (MxSessionProvider) LiveMeetManager.getInst().getSessionProvider();
        // Both flags are false without a session provider, so the non-host path is used.
        boolean isHost = sessionProvider != null && sessionProvider.isHost();
        boolean isPresenter = sessionProvider != null && sessionProvider.isPresenter();

        if (isHost || isPresenter) {
            if (roster.isRosterOnline()) {
                if (isHost && !roster.isHost()) {
                    contextMenu.add(groupID, 7, 0, R.string.Make_Host);
                }
                if (!roster.isPresenter()) {
                    contextMenu.add(groupID, 1, 0, R.string.Make_Presenter);
                }

                SessionRoster me = (SessionRoster) LiveMeetManager.getInst().getMyRoster();
                // if we are in audio, show Mute All
                if (me != null && me.isInVoipSession())
                    contextMenu.add(groupID, 2, 0, R.string.Mute_All);

                if (roster.isInVoipSession() && !roster.isVoipMuted()) {
                    contextMenu.add(groupID, 0, 0, R.string.Mute);
                }

                // if this is myself, We may leave audio or unmute if mic is muted.
                if (roster.isMyself()) {
                    if (roster.isInVoipSession()) {
                        if (roster.isVoipMuted()) {
                            contextMenu.add(groupID, 5, 0, R.string.Unmute);
                        }
                        contextMenu.add(groupID, 3, 0, R.string.Leave_Audio);
                    } else if (!roster.isInTelephonySession()) {
                        contextMenu.add(groupID, 4, 0, R.string.Join_Audio);
                    }
                }
            }
        } else {
            if (roster.isMyself()) {
                if (roster.isInVoipSession()) {
                    // if this is myself, only enable mute-unmute and leave audio actions
                    if (roster.isVoipMuted()) {
                        contextMenu.add(groupID, 5, 0, R.string.Unmute);
                    } else {
                        contextMenu.add(groupID, 0, 0, R.string.Mute);
                    }
                    contextMenu.add(groupID, 3, 0, R.string.Leave_Audio);
                } else if (!roster.isInTelephonySession())
                {
                    contextMenu.add(groupID, 4, 0, R.string.Join_Audio);
                }
            }
        }
    }

    /**
     * Tells whether the context menu has any action for the given roster:
     * host or presenter actions (assign host/presenter, mute other, mute all),
     * mute, unmute, join or leave audio for myself,
     * or re-invite if an offline participant has not responded to the invite.
     */
    public boolean hasActionsForRoster(SessionRoster roster) {

        // Reads host and presenter status from my own roster, whereas createContextMenu asks the
        // session provider. The result is false when either roster is null.
        SessionRoster myRoster = (SessionRoster) LiveMeetManager.getInst().getMyRoster();

        if (roster == null || myRoster == null) {
            return false;
        }

        boolean canLeaveAudio = false;
        boolean canJoinAudio = false;

        boolean canBeMuteAll = false;
        boolean canBeMuteUnmuteSelf = false;
        boolean canBeMuteOther = false;

        boolean canBeAssignPresenter = false;
        boolean canBeAssignHost = false;

        boolean canReinvite = false;

        boolean isMyselfHost = myRoster.isHost();
        boolean isMyselfPresenter = myRoster.isPresenter();
        boolean isMyself = roster.isMyself();

        if (myRoster != null && myRoster.isInVoipSession() && isMyself) {
            canBeMuteUnmuteSelf = true;
        }

        // If I am host or presenter
        if (isMyselfHost || isMyselfPresenter) {

            if (isMyselfHost && !roster.isHost()) {
                canBeAssignHost = true;
            }

            if (!roster.isPresenter()) {
                canBeAssignPresenter = true;
            }

            // Muting someone else needs them in audio and unmuted, and also needs me in audio.
            if (roster.isInVoipSession()
                    && !roster.isVoipMuted()
                    && !isMyself && myRoster != null
                    && myRoster.isInVoipSession()) {
                canBeMuteOther = true;
            }
            if (myRoster != null && myRoster.isInVoipSession()) {
                canBeMuteAll = true;
            }
        }

        if (isMyself && myRoster != null && myRoster.isInVoipSession()) {
            canLeaveAudio = true;
        }

        if (isMyself && myRoster != null && !myRoster.isInVoipSession()) {
            canJoinAudio = true;
        }

        // For an offline participant the role and audio flags are cleared, and re-invite depends
        // on the invite state. For example, an offline attendee with NO_RESPONSE yields true
        // through canReinvite alone.
        if (roster != null && !roster.isRosterOnline()) {
            canBeAssignHost = false;
            canBeAssignPresenter = false;
            canBeMuteAll = false;
            canLeaveAudio = false;
            canJoinAudio = false;
            canBeMuteOther = false;
            canReinvite = (roster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE);
        }

        return canBeAssignHost || canBeAssignPresenter || canBeMuteOther
                || canBeMuteUnmuteSelf || canBeMuteAll || canLeaveAudio || canJoinAudio || canReinvite;
    }

    // show voice option dialog
    public void showVoiceOptionDialog() {
        // The menu entries are string resource ids, and the listener compares the clicked id
        // against them. Internet audio is always offered; Dial in appears only when branding
        // enables meet telephony.
        final ArrayList<Integer> menus = new ArrayList<Integer>();
        menus.add(R.string.Call_using_Internet_Audio);
        if (Branding.getInstance().hasMeetTelephony()) {
            menus.add(R.string.Dial_in);
        }
        // show the selection dialog
        MXAlertDialog.showMenuDialog(
                ApplicationDelegate.getContext(), (String) null, menus,
                new MXAlertDialog.OnMenuDialogListener() {
                    @Override
                    public void onItemClicked(int menu) {
                        if (menu == R.string.Call_using_Internet_Audio) {
                            // Joins audio over the internet connection, passing false to
                            // joinAudio.
                            LiveMeetManager.getInst().joinAudio(false);
                        } else if (menu == R.string.Dial_in) {
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }

                });

    }
}
