package com.belrazo.binder.ui.bot;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * fetch all bots, start chat with bot, add bot
 */
public interface BotListFragmentPresenter extends MvpPresenter<BotListView, Void> {

    /**
     * Adds one member to the selection and refreshes the Add button.
     */
    void addSelectBizGroupMember(BizGroupMember bizGroupMember);

    void removeSelectBizGroupMember(BizGroupMember bizGroupMember);

    void addBot();

    void startChat(BizGroupMember bizGroupMember);
}
