/*
 * Drives the start-meet flow for MeetJoinView. initialize registers on the event bus and turns
 * argument invitees into ContactInfo entries; the view is held only between onViewCreate and
 * onViewDestroy, and every UI call checks it for null because callbacks can arrive after detach.
 * startMeet asks LiveMeetManager to start the meet, then invites the participants sorted into
 * email, user, team and unique ID lists. It also turns on recording if asked, applies the agenda
 * through a meet query and update, and finally navigates. cleanup releases the interactor and
 * unregisters from the bus.
 */
package com.belrazo.binder.ui.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetJoinPresenterImpl implements MeetJoinPresenter {
    private static final String LOG_TAG = MeetJoinPresenterImpl.class.getSimpleName();

    private MeetJoinView mView;

    private UserMeetsInteractor mMeetsInteractor;

    private MyProfileInteractor mProfileInteractor;

    /**
     * Built from the arguments in initialize and pushed to each view that attaches; invitees added
     * later by events go to the view but are not stored here.
     */
    List<ContactInfo<?>> mInvitees = new ArrayList<>();

    public MeetJoinPresenterImpl() {
    }

    @Override
    public void initialize(List<EntityVO> argInvitees) {
        // Registration lets onSubscribeEvent receive ActionEvents. Otto's unregister throws for an
        // object that is not registered, so cleanup needs this call to have run first.
        BusProvider.getInstance().register(this);

        mMeetsInteractor = createMeetsInteractor();
        mProfileInteractor = MyProfileInteractorImpl.getInstance();

        if (argInvitees != null) {
            for (EntityVO vo : argInvitees) {
                // Only BinderMemberVO entries are kept; other EntityVO kinds are dropped. The
                // current user is skipped, but any team entry passes.
                if (vo instanceof BinderMemberVO) {
                    BinderMember member = ((BinderMemberVO) vo).toBinderMember();
                    if (member.isTeam() || !member.isMyself()) {
                        mInvitees.add(ContactInfo.wrap(member));
                    }
                }
            }
        }

    }

    /**
     * Package-private factory; a subclass in this package can override it to supply another
     * interactor.
     */
    UserMeetsInteractor createMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    @Override
    public void onViewCreate(MeetJoinView view) {
        // A newly attached view receives the full invitee list at once, so a recreated view is
        // refilled.
        this.mView = view;
        if (mView != null) {
            mView.setAttendeeItems(mInvitees);
        }
    }

    @Override
    public void onViewDestroy() {
        // With the view cleared, every later callback below skips its UI calls through the mView
        // null checks.
        this.mView = null;
    }

    @Override
    public void cleanup() {
        // The interactor is nulled here, so an agenda query that returns after cleanup skips
        // updateMeet.
        if (mMeetsInteractor != null) {
            mMeetsInteractor.cleanup();
            mMeetsInteractor = null;
        }

        if (mProfileInteractor != null) {
            mProfileInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
    }


    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            // invitees added
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_START_MEET: {
                // The event source is cast to a list of ContactInfo. It is forwarded only while a
                // view is attached and is otherwise dropped.
                List<ContactInfo<?>> inviteeList = (List<ContactInfo<?>>) event.getSource();
                if (mView != null) {
                    mView.notifyAttendeeItemsAdded(inviteeList);
                }
                break;
            }
        }
    }


    @Override
    public void startMeet(final String topic, UserBinder userBinder, final String agenda, final boolean autoRecordingEnabled, final List<ContactInfo<?>> participants) {
        String binderId = null;
        // The binder ID is passed only when a binder was given and its members match the
        // participants; otherwise the meet starts with a null binder ID.
        if (userBinder != null && BinderUtil.isBinderMembersSameAsInvitees(userBinder, participants)) {
            binderId = userBinder.getBinderId();
        }
        if (mView != null) {
            // The progress shown here is hidden by the invite callbacks, by the no-participants
            // branch, or on start failure.
            mView.showProgress();
        }
        LiveMeetManager.getInst().startMeet(topic, null, binderId, new LiveMeetManager.OnMeetStartCallback() {

            @Override
            public void onMeetStarted(String meetId) {
                // Each participant lands in at most one list. Teams, given directly or as a team
                // BinderMember, go to teamIds; anyone else goes to the first non-empty of email,
                // user ID or unique ID. Example: a contact with an empty email and user ID "u7"
                // goes only to userIds. A contact with none of the three, or a team member whose
                // getTeam is null, is dropped.
                if (participants != null && participants.size() > 0) {
                    List<String> emails = new ArrayList<>();
                    List<String> userIds = new ArrayList<>();
                    List<String> teamIds = new ArrayList<>();
                    List<String> uniqueIds = new ArrayList<>();

                    for (ContactInfo<?> c : participants) {
                        if (c == null) {
                            continue;
                        }
                        Object userObject = c.getUserObject();
                        if (userObject instanceof UserTeam) {
                            teamIds.add(((UserTeam) userObject).getTeamId());
                        } else if (userObject instanceof BinderMember) {
                            if (((BinderMember) userObject).isTeam()) {
                                UserTeam team = ((BinderMember) userObject).getTeam();
                                if (team != null) {
                                    teamIds.add(team.getTeamId());
                                }
                            } else {
                                String email = c.getEmail();
                                String userId = c.getUserId();
                                String uniqueId = c.getUniqueId();
                                if (!TextUtils.isEmpty(email)) {
                                    emails.add(email);
                                } else if (!TextUtils.isEmpty(userId)) {
                                    userIds.add(userId);
                                } else if (!TextUtils.isEmpty(uniqueId)) {
                                    uniqueIds.add(uniqueId);
                                }
                            }
                        } else {
                            String email = c.getEmail();
                            String userId = c.getUserId();
                            String uniqueId = c.getUniqueId();
                            if (!TextUtils.isEmpty(email)) {
                                emails.add(email);
                            } else if (!TextUtils.isEmpty(userId)) {
                                userIds.add(userId);
                            } else if (!TextUtils.isEmpty(uniqueId)) {
                                uniqueIds.add(uniqueId);
                            }
                        }
                    }

                    InviteesVO inviteesVO = new InviteesVO();
                    inviteesVO.setEmails(emails);
                    inviteesVO.setUserIds(userIds);
                    inviteesVO.setTeamIds(teamIds);
                    inviteesVO.setUniqueIds(uniqueIds);

                    // Progress is hidden whether the invite succeeds or fails; a failure is logged
                    // and its code passed to UserCapUtil.checkMeetLimitationErrorCode.
                    LiveMeetManager.getInst().invite(inviteesVO, null, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            onInvited(result);
                        }

                        public void onInvited(Void inviteResult) {
                            if (mView != null) {
                                mView.hideProgress();
                            }
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            if (mView != null) {
                                mView.hideProgress();
                            }
                            Log.e(LOG_TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                            UserCapUtil.checkMeetLimitationErrorCode(error.getErrorCode());
                        }
                    });
                } else {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }

                // Recording is started right after the meet starts, without waiting for the invite
                // result.
                if (autoRecordingEnabled) {
                    LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.STARTED);
                }

                // The agenda is applied by querying the new meet by ID and then updating it with
                // the agenda and auto-recording flag. A failed query is ignored and a failed
                // update is only logged.
                if (!TextUtils.isEmpty(agenda)) {
                    new UserBindersInteractorImpl().queryMeet(meetId, new Interactor.Callback<UserBinder>() {

                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            onMeetQueried(userBinder);
                        }

                        public void onMeetQueried(UserBinder userBinder) {
                            if (mMeetsInteractor != null && !TextUtils.isEmpty(agenda)) {
                                mMeetsInteractor.updateMeet(userBinder, null, 0, 0, agenda, autoRecordingEnabled, null, new Interactor.Callback<UserBinder>() {

                                    @Override
                                    public void onCompleted(UserBinder o) {

                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        Log.e(LOG_TAG, "onError updateMeet: errorCode = {}, message = {}", errorCode, message);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                        }
                    });
                }
                // Navigation and closing happen within this onMeetStarted call, without waiting
                // for the invite or agenda callbacks; they are skipped if the view has already
                // detached.
                if (mView != null) {
                    mView.navigateToMeet();
                    mView.onClose();
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                // MXProgressHUD.dismiss runs even with no view attached; the alert and
                // hideProgress need a view.
                MXProgressHUD.dismiss();
                if (mView != null) {
                    mView.showAlert();
                    mView.hideProgress();
                }
            }
        });
    }
}
