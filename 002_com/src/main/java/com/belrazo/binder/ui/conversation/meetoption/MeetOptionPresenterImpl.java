/*
 * Backs the screen for starting an ad hoc meet from a binder. It loads the binder through a
 * BinderInteractor, shows the binder title and members, and starts the meet and invites the chosen
 * contacts through LiveMeetManager. initialize must run before onViewCreate, which calls
 * interactor.load. The interactor then calls back onBinderLoadSuccess, which sets edit rights and
 * subscribes to members, and the member create, update and delete callbacks keep the view's list
 * in step. The presenter also listens on the event bus for the finished invite picker, and cleanup
 * unregisters it and releases the interactor.
 */
package com.belrazo.binder.ui.conversation.meetoption;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetOptionPresenterImpl extends MvpPresenterBase<MeetOptionView, UserBinder> implements BinderInteractor.OnBinderCallback, MeetOptionPresenter {
    private static final String TAG = MeetOptionPresenterImpl.class.getSimpleName();
    private BinderInteractor interactor;
    private UserBinder binder;

    /**
     * Package-visible factory that initialize calls; a subclass in the same package can override
     * it to supply another interactor.
     */
    BinderInteractor createInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void initialize(UserBinder data) {
        // Registering here pairs with the unregister in cleanup. Without it onSubscribeEvent never
        // receives the invite result, and skipping cleanup leaves the presenter registered on the
        // shared bus.
        BusProvider.getInstance().register(this);
        binder = data;
        interactor = createInteractor();
        // The presenter passes itself as the callback, so every BinderInteractor.OnBinderCallback
        // method below is reached from this interactor.
        interactor.init(this);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        BusProvider.getInstance().unregister(this);
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(MeetOptionView view) {
        super.onViewCreate(view);

        if (mView != null) {
            mView.updateMeetTopic(BinderUtil.getDisplayTitle(binder));
        }
        // Relies on initialize having run, since interactor is used without a null check; a
        // successful load arrives in onBinderLoadSuccess.
        interactor.load(binder, null);
    }

    @Subscribe
    public void onSubscribeEvent(final ActionEvent event) {
        switch (event.getId()) {
            // invite done
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_CREATE_ADHOC_MEET:
                // The event source is cast unchecked to a contact list, so a source of another
                // type fails here with ClassCastException; a null source is passed over.
                List<ContactInfo<?>> contacts = (List<ContactInfo<?>>) event.getSource();
                if (mView != null && contacts != null) {
                    mView.onInviteDone(contacts);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        // edit stays false when the interactor was already released or has no binder, so the
        // editor view is hidden in those cases.
        boolean edit = false;
        if (interactor != null) {
            BinderObject binder = interactor.getBinder();
            if (binder != null) {
                // access type 200 and above allows editing
                edit = binder.getAccessType() >= 200;
            }
        }
        loadMembers();
        if (mView != null) {
            mView.showEditorView(edit);
        }
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> membersCreated) {
        if (mView != null) {
            // New members go through FilterBotUtil.filterBotMembers, the same filter loadMembers
            // applies, so added rows match the initial list.
            List<BinderMember> filteredMembers = FilterBotUtil.filterBotMembers(membersCreated);
            mView.notifyItemsAdded(filteredMembers);
        }
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> memberUpdated) {
        if (mView != null) {
            mView.notifyItemsUpdated(memberUpdated);
        }

        //update editor view
        if (memberUpdated != null && memberUpdated.size() > 0) {
            // Only the first updated member is examined. If it is the current user, the editor
            // view follows its flags: true for owner or editor, false for neither. If the first
            // entry is someone else, the editor view keeps its state even when the current user
            // appears later in the list.
            BinderMember myself = memberUpdated.get(0);
            if (myself != null && myself.isMyself()) {
                if (mView != null) {
                    boolean edit = memberUpdated.get(0).isOwner() || memberUpdated.get(0).isEditor();
                    mView.showEditorView(edit);
                }
            }
        }
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> membersDeleted) {
        if (mView != null) {
            mView.notifyItemsDeleted(membersDeleted);
        }
    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember whoTyping, long time) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus finalReadCount) {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void startMeet(final String topic, final List<ContactInfo<?>> participants, boolean selectAll) {
        // Only one meet runs at a time. A start request made while LiveMeetManager reports one in
        // progress is logged and dropped without showing progress.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "There is another in-progress meet!");
            return;
        }

        showProgress();
        // The binder id goes to startMeet only when selectAll is true; otherwise null is passed in
        // its place.
        final String originalBinderId = selectAll ? binder.getBinderId() : null;
        LiveMeetManager.getInst().startMeet(topic, null, originalBinderId, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String sessionKey) {
                if (participants != null && participants.size()>0) {
                    List<String> emails = new ArrayList<>();
                    List<String> userids = new ArrayList<>();
                    List<String> teamids = new ArrayList<>();
                    List<String> uniqueids = new ArrayList<>();
                    // Each contact lands in at most one list. Teams are added by team id, whether
                    // given as a UserTeam or as a team BinderMember. Any other contact is added by
                    // the first non-empty value among email, user id and unique id. For example, a
                    // contact with both an email and a user id is invited by email only, and one
                    // with none of the three is skipped.
                    for (ContactInfo<?> contactInfo : participants) {
                        if(contactInfo == null) {
                            continue;
                        }
                        Object obj = contactInfo.getUserObject();
                        if (obj instanceof UserTeam) {
                            teamids.add(((UserTeam) obj).getTeamId());
                        } else if (obj instanceof BinderMember && ((BinderMember)obj).isTeam()) {
                            UserTeam team = ((BinderMember)obj).getTeam();
                            if (team != null) {
                                teamids.add(team.getTeamId());
                            }
                        } else {
                            String email = contactInfo.getEmail();
                            String userid = contactInfo.getUserId();
                            String uniqueid = contactInfo.getUniqueId();
                            if (!TextUtils.isEmpty(email)) {
                                emails.add(email);
                            } else if (!TextUtils.isEmpty(userid)) {
                                userids.add(userid);
                            } else if(!TextUtils.isEmpty(uniqueid)){
                                uniqueids.add(uniqueid);
                            }
                        }
                    }
                    InviteesVO inviteesVO = new InviteesVO();
                    inviteesVO.setEmails(emails);
                    inviteesVO.setUserIds(userids);
                    inviteesVO.setTeamIds(teamids);
                    inviteesVO.setUniqueIds(uniqueids);
                    // Progress stays visible until this invite reports back, and both outcomes
                    // hide it.
                    LiveMeetManager.getInst().invite(inviteesVO, null, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            onSuccess(response);
                        }

                        public void onSuccess(Void response) {
                            hideProgress();
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            hideProgress();
                            Log.e(TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                            UserCapUtil.checkMeetLimitationErrorCode(error.getErrorCode());
                        }
                    });
                } else {
                    hideProgress();
                }
                // Navigation happens right after the invite is issued, without waiting for its
                // result, and also when there were no participants.
                navigateToMeet(sessionKey);
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed called with: errCode = {}, errMsg = {}", errCode, errMsg);
                // On start failure progress is hidden and nothing is navigated to.
                hideProgress();
             }
        });
    }


    private void navigateToMeet(String to) {
        if (mView != null) {
            mView.navigateToMeet(to);
        }
    }

    /**
     * Subscribes to the binder's members, and the first list, filtered as in
     * onBinderMembersCreated, replaces the view's items. Progress is hidden on both success and
     * error, and onCompleted routes through onMembersLoaded.
     */
    private void loadMembers() {
        showProgress();
        interactor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
            public void onMembersLoaded(List<BinderMember> response) {
                if (mView != null) {
                    List<BinderMember> filteredMembers = FilterBotUtil.filterBotMembers(response);
                    mView.setListItems(filteredMembers);
                }
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
            }

            @Override
            public void onCompleted(List<BinderMember> response) {
                onMembersLoaded(response);
            }
        });
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
