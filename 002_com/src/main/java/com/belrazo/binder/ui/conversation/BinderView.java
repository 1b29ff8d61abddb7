package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

public interface BinderView extends MvpView {

    void initView();

    void showLargerFileUploadAlert();

    void switchToTodo(BinderTodo todo);

    void showBinderSetting(boolean enable);

    void onBinderClosed();

    void setTitle(String title);

    void switchToChatTab();

    void onInviteSentSuccess();

    /**
     * retCode and errorMessage carry the failure as the presenter received it.
     */
    void onInviteSentFailed(int retCode, String errorMessage);

    void showPendingInviteTip();

    void navigateToAudioCall(BinderMember peer);

    /**
     * One overload opens a meeting with chosen invitees, and the other opens it for a binder by
     * ID.
     */
    void navigateToMeet(ArrayList<EntityVO> inviteeList);

    void navigateToMeet(String binderId);

    void setViewPagerScrollEnable(boolean enable);

    void updateViews();

    void setBinderCover(String cover);

    /**
     * Shows the given number of members.
     */
    void updateMembersCount(int i);

    /**
     * Enables or disables the call button.
     */
    void updateCallButton(boolean enable);

    /**
     * Closes the dialog opened by showLargerFileUploadAlert.
     */
    void dismissLargerFileAlertDialog();

    void onBinderDeleted();

    void openFlowDetail(BinderFlow flow);

    void showCallFailedAlert();

    void showAudioCallProgress();

    void showStartMeetProgress();

    void scrollToFeed(BinderFeed feed);

    void showDetailFlow(BinderFlow flow);

    void showTodoDetail(AbsTodo todo);

    void showBinderPage(BinderPage page);

    void onBinderLoaded();

    void showUploadFileErrorDialog(int errorCode, String errorString);

    void notifyOwnerCapUpdated(boolean isOwner);

    /**
     * isReplace and folderId describe the clashing file for which the replace choice is being
     * offered.
     */
    void showReplaceFileView(String binderId, boolean isReplace, String folderId);

    /**
     * This is the failure path for file creation, and onBinderFileCreatedSuccess receives the
     * created file.
     */
    void onBinderFileCreatedFailed(int errorCode, String errorMesage);

    void onBinderFileCreatedSuccess(BinderFile file);

    /**
     * Shows the feed entry at the given sequence in the named feed.
     */
    void fetchFeedBySequece(String feedId, long sequence);
}
