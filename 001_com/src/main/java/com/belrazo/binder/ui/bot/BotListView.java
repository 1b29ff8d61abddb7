/*
 * Callbacks the bot-list presenter uses to update the screen: show the fetched bots, toggle the
 * Add button, return the selected bots, or open a chat.
 */
package com.belrazo.binder.ui.bot;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface BotListView extends MvpView {

    void showAllBots(List<BizGroupMember> bizGroupMembers);

    void isShowAddButton(boolean isShowAdd);

    void addBotList(InviteesVO inviteesVO);

    void navigateToChat(InviteesVO inviteesVO);

}
