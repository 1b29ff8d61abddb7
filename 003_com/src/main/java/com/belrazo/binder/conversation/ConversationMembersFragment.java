package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.category.BinderSettingsAdapter;
import com.belrazo.binder.member.BinderMemberListFragment;
import com.belrazo.binder.member.BinderSettingsSection;

/**
 * Member list of a template conversation. Its settings section uses the chat layout (options 1),
 * whose action row is of type 9.
 */
public class ConversationMembersFragment extends BinderMemberListFragment {

    @Override
    protected BinderSettingsAdapter createAdapter(BoardPresenter presenter) {
        return new BinderSettingsSection(presenter, 1);
    }

    @Override
    protected int getInviteType() {
        return 4;
    }

    @Override
    public void boardTagCreated(BoardInfo boardTag) {

    }

    @Override
    public void boardTagDeleted(BoardInfo boardTag) {

    }

    @Override
    public void boardTagUpdated(BoardInfo boardTag) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    @Override
    public void onBoardTagCreateRequestFailed(int errorCode, String errorMsg) {

    }
}
