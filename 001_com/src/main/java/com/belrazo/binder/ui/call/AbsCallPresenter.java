/*
 * Abstract base presenter for a call screen. It keeps the launch parameter, the attached view and
 * a session object, and turns view requests such as hang-up, mute, video, screen, whiteboard and
 * content sharing, and invitations into asynchronous session calls. A typical sharing request
 * checks its input, shows progress, calls a session method with an ApiCallback, and then either
 * hides progress and switches the view to the meet or floating layout, or hides progress and
 * reports the error code. Subclasses supply the connected check and the cancel path. The view can
 * be detached at any time, so each callback that touches the UI first checks mView for null.
 */
package com.belrazo.binder.ui.call;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk2.call2.CallManager;
import com.belrazo.sdk2.meet.AbstractMeetSession;
import com.belrazo.sdk2.meet.MeetActions;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * K is the session type that receives the actions, T is the view, and V is the parameter handed to
 * initialize. This class never assigns mCallSession itself, so each session-backed action sends
 * nothing until the session is set.
 */
public abstract class AbsCallPresenter<K extends MeetActions, T extends CallView, V> implements CallPresenter<T, V> {
    private static final String TAG = AbsCallPresenter.class.getSimpleName();

    protected V mCallParam;
    protected T mView;
    protected K mCallSession;

    /**
     * Implemented by subclasses; nothing in this class calls it.
     */
    public abstract boolean isCallConnected();

    /**
     * Only stores the parameter; no session is created or contacted here.
     */
    @Override
    public void initialize(V param) {
        this.mCallParam = param;
    }

    /**
     * Attaches the view that later callbacks update. Callbacks that arrive before this call find
     * no view and skip their UI work.
     */
    @Override
    public void onViewCreate(T view) {
        this.mView = view;
    }

    /**
     * Detaching the view does not cancel pending session calls. Their callbacks run later, find
     * mView null and skip the UI updates.
     */
    @Override
    public void onViewDestroy() {
        mView = null;
    }

    /**
     * search online users
     */
    protected void searchOnline(String number) {
        // StringUtils.isEmpty treats null and "" alike, so either one skips the server search with
        // no callback and no log.
        if (!StringUtils.isEmpty(number)) {
            // This copy of the number is the one captured by the anonymous callback for the phone
            // comparisons.
            final String final_number = number;
            Log.i(TAG, "searchOnline(), search from server.");
            ContactsSearchApi.getInstance().searchOnline(number, new Interactor.Callback<List<BizGroupMember>>() {
                @Override
                public void onCompleted(List<BizGroupMember> response) {
                    Log.i(TAG, "searchOnline(), completed.");
                    if (response != null) {
                        // add the first member whose phone number matches
                        for (BizGroupMember m : response) {
                            // A member matches if any one of its extension, phone or work numbers
                            // compares equal to the searched number. PhoneNumberUtils.compare
                            // matches loosely and ignores formatting characters, so a dashed and
                            // an undashed form of the same digits count as equal.
                            if (PhoneNumberUtils.compare(m.getExtPhoneNum(), final_number) ||
                                    PhoneNumberUtils.compare(m.getPhoneNum(), final_number) ||
                                    PhoneNumberUtils.compare(m.getWorkPhoneNum(), final_number)) {
                                // Only the matched member's user id goes to
                                // CallManager.addContact. A failure there is only logged.
                                CallManager.getInstance().addContact(m.getUserId(),
                                        new ApiCallback<User>() {

                                            @Override
                                            public void onCompleted(User result) {
                                                onUserLoaded(result);
                                            }

                                            private void onUserLoaded(User result) {
                                            }

                                            @Override
                                            public void onError(int errorCode, String errorMsg) {
                                                Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                            }
                                        });
                                // Stops at the first match, so at most one contact is added per
                                // search, even if several members share the number.
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // A search failure is only logged; the view is not told.
                    Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, errorMsg);
                }

            });
        }
    }


    @Override
    public void startScreenShare() {
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!= null){
            // On success the view switches to its floating layout. The other sharing actions below
            // switch to the meet layout instead.
            mCallSession.startScreenSharing2(new ApiCallback<MeetSession2>() {

                @Override
                public void onCompleted(MeetSession2 meet) {
                    Log.i(TAG, "onCompleted");
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToFloating();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    public void endCall() {
        Log.i(TAG, "endCall: begin");
        // With a session, hang-up goes through hangup2. The result and any error are only logged,
        // and the view is not updated here.
        if (mCallSession != null) {
            mCallSession.hangup2(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    Log.i(TAG, "onCompleted: result={}", result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);

                }
            });
        } else {
            // With no session there is nothing to hang up. The view is set to CANCELED first, and
            // then the subclass's cancelCall does the rest.
            Log.w(TAG, "endCall: call session not existing!");
            if (mView != null) {
                mView.onCallStateChanged(CallState.CANCELED);
            }
            cancelCall();
        }
        Log.i(TAG, "endCall: end");
    }

    @Override
    public void sendDtmfCode(String digits) {
        // Always throws, so callers must not route digits through this presenter.
        throw new UnsupportedOperationException("DTMF only support UC call");
    }

    /**
     * endCall calls this only when no session exists.
     */
    protected abstract void cancelCall();


    @Override
    public void mute(final boolean mute) {
        // Without a session the mute request is dropped, and the view gets neither a success nor a
        // failure callback.
        if (mCallSession != null) {
            // No progress indicator is shown for mute. The outcome reaches the view only through
            // onMuteSuccess or onMuteFailed(errorCode, errorMsg).
            mCallSession.mute2(mute,new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (mView != null) {
                        mView.onMuteSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.onMuteFailed(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    @Override
    public void startMyVideo() {
        Log.i(TAG, "startMyVideo");
        if (mView != null) {
            mView.showProgress();
        }
        if (mCallSession != null){
            // Always starts the front camera. On success the view switches to meet mode with true.
            mCallSession.startMyVideo2(CameraCapture.VideoCaptureSource.Front, new ApiCallback<MeetSession2>() {

                @Override
                public void onCompleted(MeetSession2 meet) {
                    Log.i(TAG, "onCompleted");
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    public void startWhiteBoard(String compId) {
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!= null){
            // Uses the same pattern as startMyVideo: on success, progress is hidden and the view
            // switches to meet mode; on error, progress is hidden and showSwitchFailed gets the
            // error code.
            mCallSession.startWhiteboardSharing2(new ApiCallback<MeetSession2>() {

                @Override
                public void onCompleted(MeetSession2 meet) {
                    Log.i(TAG, "onCompleted");
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    public void startShareWebNote(String url,String title) {
        // A null or empty url shows an error and returns before progress is shown or the session
        // is touched.
        if (StringUtils.isEmpty(url)) {
            if (mView != null) {
                mView.showError("The file Path is empty!");
            }
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        // The session is cast to AbstractMeetSession to reach startWebNoteSharing2. A session of
        // any other type throws ClassCastException here.
        if(mCallSession != null){
            ((AbstractMeetSession) mCallSession).startWebNoteSharing2(url, title, new ApiCallback<MeetSession2>() {


                @Override
                public void onCompleted(MeetSession2 meet) {
                    Log.i(TAG, "onCompleted");
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }


                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    public void startShareUrlFile(String url,String title) {
        // Same input rule as startShareWebNote, and the session is cast the same way to reach
        // startWebUrlSharing2.
        if (StringUtils.isEmpty(url)) {
            if (mView != null) {
                mView.showError("The file Path is empty!");
            }
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!=null){
            ((AbstractMeetSession) mCallSession).startWebUrlSharing2(url, title, new ApiCallback<MeetSession2>() {

                @Override
                public void onCompleted(MeetSession2 meet) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }


                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    public void startShareFile(String filePath) {
        // Only the path string is checked; whether the file exists is left to startFileSharing2.
        if (StringUtils.isEmpty(filePath)) {
            if (mView != null) {
                mView.showError("The file Path is empty!");
            }
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!=null){
            // This call goes through the MeetActions type directly, so no cast is needed, unlike
            // the web, video, location, binder and agent sharing calls.
            mCallSession.startFileSharing2(filePath, new ApiCallback<MeetSession2>() {

                @Override
                public void onCompleted(MeetSession2 meet) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }


                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    public void startShareVideoFile(ImageProcessor.VideoInfo videoInfo) {
        // Needs a non-null info with a non-empty path. A path whose file does not exist returns
        // silently, with no error shown and no progress started, unlike the empty-path branch.
        if (videoInfo != null && !StringUtils.isEmpty(videoInfo.path)) {
            File file = new File(videoInfo.path);
            if (!file.exists()) {
                return;
            }
            if (mView != null) {
                mView.showProgress();
            }
            // The session receives the absolute path, a null second argument, and the width,
            // height, background path, thumbnail path and length taken from videoInfo.
            if(mCallSession!=null) {
                ((AbstractMeetSession) mCallSession).startVideoFileSharing2(file.getAbsolutePath(), null, videoInfo.width, videoInfo.height, videoInfo.backgroupPath, videoInfo.thumbnailPath, videoInfo.length, new ApiCallback<MeetSession2>() {
                    @Override
                    public void onCompleted(MeetSession2 meet) {
                        if (mView != null) {
                            mView.hideProgress();
                            mView.switchToMeet(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (mView != null) {
                            mView.hideProgress();
                            mView.showSwitchFailed(errorCode);
                        }
                    }
                });
            }
        } else {
            if (mView != null) {
                mView.showError("The file Path is empty!");
            }
        }
    }

    @Override
    public void startShareGeoLocation(ImageProcessor.BitmapInfo imageInfo, String title) {
        // Only a null info is rejected. Its path, size, thumbnail and tags are passed through to
        // startLocationSharing2 unchecked.
        if (imageInfo == null) {
            if (mView != null) {
                mView.showError("The file Path is empty!");
            }
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!= null){
            ((AbstractMeetSession) mCallSession).startLocationSharing2(imageInfo.path, title, imageInfo.outWidth, imageInfo.outHeight, imageInfo.thumbnailPath, imageInfo.tags, new ApiCallback<MeetSession2>() {

                @Override
                public void onCompleted(MeetSession2 meet) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void startShareBinderFiles(String binderId, List<BinderFile> binderFileList) {
        // A null or empty list is rejected with an error. binderId itself is not checked.
        if (binderFileList == null || binderFileList.size() == 0) {
            if (mView != null) {
                mView.showError("The file Path is empty!");
            }
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!= null){
            ((AbstractMeetSession) mCallSession).startBinderFilesSharing2(binderId,
                    binderFileList, new ApiCallback<MeetSession2>() {
                        @Override
                        public void onCompleted(MeetSession2 meet) {
                            if (mView != null) {
                                mView.hideProgress();
                                mView.switchToMeet(true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            if (mView != null) {
                                mView.hideProgress();
                                mView.showSwitchFailed(errorCode);
                            }
                        }
                    });
        }
    }

    @Override
    public void startShareAgentFiles(XeAgent agent, Entry agentFile, UserBinder userBinder) {
        // Only agent and agentFile are required; userBinder is passed on as given, even if it is
        // null.
        if (agent == null || agentFile == null) {
            if (mView != null) {
                mView.showError("Share Agent Files Failed!");
            }
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        if(mCallSession!=null) {
            ((AbstractMeetSession) mCallSession).startAgentFilesSharing(agent, agentFile, userBinder, new ApiCallback<MeetSession2>() {
                @Override
                public void onCompleted(MeetSession2 meet) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.switchToMeet(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSwitchFailed(errorCode);
                    }
                }
            });
        }
    }
    /**
     * The event source must be a List of ContactInfo, because the unchecked cast throws on any
     * other type. The list is only handed to the view for selection; nobody is invited at this
     * step.
     */
    protected void onInvite(ActionEvent event) {
        @SuppressWarnings("unchecked")
        List<ContactInfo> inviteeList = (List<ContactInfo>) event.getSource();
        if (mView != null) {
            mView.onSelectInvitees(inviteeList);
        }
    }

    @Override
    public void inviteToMeet(List<ContactInfo> inviteeList) {
        // A null or empty list is logged and ignored, before invitees are built or the session is
        // read.
        if (inviteeList == null || inviteeList.isEmpty()) {
            Log.w(TAG, "inviteToMeet: no invitees!!");
            return;
        }

        InviteesVO invitees = buildInvitees(inviteeList);

        if (mCallSession != null) {
            // userCount adds the new invitees, excluding the current user, to the non-host
            // participants who have already joined. For example, three selected contacts including
            // the current user give 2, and with three joined non-host participants the total is 5.
            int userCount = 0;
            if (inviteeList != null) {
                for (ContactInfo c : inviteeList) {
                    if (!c.isMyself()) {
                        userCount++;
                    }
                }
            }
            // A null meet session means the meet has ended, so the invite returns without a view
            // update.
            MeetSession2 meetSession = ((AbstractMeetSession) mCallSession).getMeetSession();
            if (meetSession == null) {// session closed
                Log.i(TAG,"inviteToMeet: meet ended");
                return;
            }
            List<MeetParticipant> participants = meetSession.getParticipants2();
            if (participants != null) {
                for (MeetParticipant p : participants) {
                    // Each participant is cast to MeetParticipantImpl to read its roster, so any
                    // other participant implementation throws here.
                    SessionRoster sessionRoster = ((MeetParticipantImpl) p).getSessionRoster();
                    // The host is skipped, and only participants whose invite state is JOINED are
                    // counted; people who were invited but have not joined are left out.
                    if (sessionRoster != null && !sessionRoster.isHost()) {
                        SessionRoster.InviteState state = sessionRoster.getInvitedState();
                        if (state == SessionRoster.InviteState.JOINED) {
                            userCount++;
                        }
                    }
                }
            }
            Log.i(TAG, "inviteToMeet: userCount={}",userCount);

            // When checkSessionUsersLimitation returns true, the invite is dropped with only a
            // warning log, and the view is not told.
            if (UserCapUtil.checkSessionUsersLimitation(true, userCount)) {
                Log.w(TAG, "inviteToMeet: exceed max limitation!");
                return;
            }

            ((AbstractMeetSession) mCallSession).addUsers2(invitees.getEmails(), invitees.getUserIds(), invitees.getTeamIds(), new ApiCallback<MeetSession2>() {
                // Success switches the view to meet mode, while an error is only logged. No
                // progress indicator is used for invites.
                @Override
                public void onCompleted(MeetSession2 meet) {
                    Log.i(TAG, "onCompleted");
                    if (mView != null) {
                        mView.switchToMeet(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }

            });
        }
    }

    /**
     * Sorts contacts into three id lists. A contact with a non-empty email goes to emails only,
     * even if it also has a user object. Otherwise its user object adds a user id if it is a
     * UserObject, or a team id if it is a UserTeam. A contact that has neither is dropped. For
     * example, contact A with an email, contact B holding user U1 and contact C holding team T1
     * give emails [A's], userIds [U1], teamIds [T1].
     */
    private InviteesVO buildInvitees(List<ContactInfo> inviteeList) {
        InviteesVO invitees = new InviteesVO();
        // A null list returns an InviteesVO whose lists were never set. inviteToMeet never passes
        // null here.
        if (inviteeList == null) {
            return invitees;
        }
        List<String> emailList = new ArrayList<>();
        List<String> userIdList = new ArrayList<>();
        List<String> teamIdList = new ArrayList<>();
        // The lists are attached before the loop, and the loop then fills them in place.
        invitees.setEmails(emailList);
        invitees.setUserIds(userIdList);
        invitees.setTeamIds(teamIdList);

        for (ContactInfo contactInfo : inviteeList) {
            if (!StringUtils.isEmpty(contactInfo.getEmail())) {
                emailList.add(contactInfo.getEmail());
            } else {
                Object userObject = contactInfo.getUserObject();
                if (userObject instanceof UserObject) {
                    userIdList.add(((UserObject) userObject).getUserId());
                }
                // This check is separate from the UserObject check above, so an object that is
                // both types would add a user id and a team id.
                if (userObject instanceof UserTeam) {
                    teamIdList.add(((UserTeam) userObject).getTeamId());
                }
            }
        }
        return invitees;
    }
}
