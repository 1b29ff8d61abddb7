/*
 * Screen contract the meet details presenter drives: refreshing meet state, owner and
 * participants, navigating to a meet session or an audio call, and reporting the results of
 * sharing or copying the recording.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.flow.FlowDetailsView;

import java.util.List;

public interface MeetFlowDetailsView extends FlowDetailsView {
    void updateAutoRecordingState(boolean autoRecording);
    void updateMeetOwner(BinderMember owner);
    void updateUI();

    /**
     * Receives the session key from a started or joined meet.
     */
    void navigateToMeet(String sessionId);

    void onPublicViewUrlSuccess(String url);

    void onPublicViewUrlFailed();

    void showProgressWithMsg();

    void onCopyBoardResourceSuccess();

    void onCopyBoardResourceFailed(int errorCode, String errorMessage);

    void navigateToCall(BinderMember member);

    void showCallFailedAlert();

    void showMeetParticipant(List<BinderMember> binderMembers);
}
