package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks the binder presenter uses to update the screen and to start navigation.
 */
public interface BinderView extends MvpView {
	void initView();

	void onBinderFileCreatedSuccess(BinderFile binderFile);

	/**
	 * Receives the failure's code and message as they were reported when the file could not be
	 * created.
	 */
	void onBinderFileCreatedFailed(int errorCode, String errorMsg);


    void showLargerFileUploadAlert();

	void switchToTodo(BinderTodo mTodo);

	void showBinderSetting(boolean show);

	void onBinderClosed();

	void setTitle(String title);

	void switchToChatTab();

	void onInviteSentSuccess();

    void onInviteSentFailed(int errorCode, String errorMsg);

	void showPendingInviteTip();

	void navigateToAudioCall(BinderMember member);

	void navigateToMeet(ArrayList<EntityVO> participants);

    void navigatorToScheduleMeet(List<BinderMember> members);

    /**
     * Turns swiping between the pager's tabs on or off.
     */
    void setViewPagerScrollEnable(boolean enable);

    void updateViews();

    void setBinderCover(String url);

	void updateMembersCount(int memberCount);

	/**
	 * Shows or hides the call button.
	 */
	void updateCallButton(boolean show);

	void dismissLargerFileAlertDialog();

	void onBinderDeleted();
}
