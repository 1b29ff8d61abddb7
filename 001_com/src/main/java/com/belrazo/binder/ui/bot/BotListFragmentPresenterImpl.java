/*
 * Holds the bot-list logic: it loads the bots, tracks which ones the user has selected, and turns
 * either a selection or a single bot into an InviteesVO for the view. initialize must run first to
 * obtain the interactor. onViewCreate then stores the view and requests the bots, passing the
 * result to showAllBots. The selected list is shared by the add, remove and addBot paths, and each
 * add or remove re-evaluates whether the Add button is shown.
 */
package com.belrazo.binder.ui.bot;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Support fetch all bots, start chat with bot, add bot
 */
public class BotListFragmentPresenterImpl implements BotListFragmentPresenter {
    private final static String TAG = BotListFragmentPresenterImpl.class.getSimpleName();
    private MyProfileInteractor interactor;
    private BotListView view;
    /**
     * Kept in selection order, and addBot copies the user ids in this same order.
     */
    private List<BizGroupMember> selectedMembers = new ArrayList<>();

    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(BotListView view) {
        this.view = view;
        // Without initialize the interactor is null and no fetch is made, so the view stays empty.
        if (interactor != null) {
            interactor.fetchAllBots(new Interactor.Callback<List<BizGroupMember>>() {
                public void onBotsFetched(List<BizGroupMember> response) {
                    if (BotListFragmentPresenterImpl.this.view != null) {
                        BotListFragmentPresenterImpl.this.view.showAllBots(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message==" + message);
                }

                @Override
                public void onCompleted(List<BizGroupMember> response) {
                    onBotsFetched(response);
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {

    }

    @Override
    public void addSelectBizGroupMember(BizGroupMember bizGroupMember) {
        selectedMembers.add(bizGroupMember);
        updateAddButton();
    }

    @Override
    public void removeSelectBizGroupMember(BizGroupMember bizGroupMember) {
        // Removes the first element equal to the argument; a member that is not in the list leaves
        // it unchanged, but the button is still refreshed.
        selectedMembers.remove(bizGroupMember);
        updateAddButton();
    }

    /**
     * Shows Add when one or more bots are selected and hides it at zero, for example after the
     * last checked bot is unticked.
     */
    private void updateAddButton() {
        if (view != null) {
            if (selectedMembers.size() > 0) {
                view.isShowAddButton(true);
            } else {
                view.isShowAddButton(false);
            }
        }
    }

    @Override
    public void addBot() {
        // An empty selection does nothing; with two bots selected, the InviteesVO gets two user
        // ids.
        if (selectedMembers.size() > 0) {
            InviteesVO inviteesVO = new InviteesVO();
            List<String> userIds = new ArrayList<>();
            inviteesVO.setUserIds(userIds);
            for (BizGroupMember bizGroupMember : selectedMembers) {
                userIds.add(bizGroupMember.getUserId());
            }

            if (view != null) {
                view.addBotList(inviteesVO);
            }
        }
    }

    @Override
    public void startChat(BizGroupMember bizGroupMember) {
        InviteesVO invitees = new InviteesVO();
        List<String> userIds = new ArrayList<>();
        userIds.add(bizGroupMember.getUserId());
        invitees.setUserIds(userIds);

        if (view != null) {
            view.navigateToChat(invitees);
        }
    }

}
