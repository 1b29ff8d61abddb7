/*
 * Declares what a binder settings screen must offer so that other code can push binder details,
 * member and bot lists, category, name and cover to it, and report the results of duplicating,
 * loading and inviting.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * Interface for binder settings view
 */

public interface BinderSettingsView extends MvpView
{

	void updateChildItems(UserBinder binder);
	/**
	 * Which overload of updateChildItems runs depends on the argument's declared type, UserBinder
	 * or BinderObject, checked at compile time.
	 */
	void updateChildItems(BinderObject object);
	void showMemberList(List<BinderMember> members, boolean chatEnabled);
	void showBinderEmail(String testEmailId);
	void showDeleteBinderConfirmation(BinderObject object);
	void close();

	void updateCategory(UserCategory category);
	void onDuplicateBinderSuccess();
	void onBinderLoadSuccess();
	void navigateToTimeLine();
	void onInviteSentSuccess();
	/**
	 * A failed invite comes with both a numeric error code and a message.
	 */
	void onInviteSentFailed(int errorCode, String errorMessage);
	void updateBinderInfo(UserBinder binder);
	void setBinderName(String name);
	void setBinderCover(String coverUrl);
	void showPendingInviteTip();
	void showBotsList(List<BinderMember> bots, boolean chatEnabled);
	/**
	 * Only reports whether any bots exist; showBotsList delivers the actual list.
	 */
	void existBots(boolean hasBots);
	void showBinderMemberPrivileges();
}
