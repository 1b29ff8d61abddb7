package com.belrazo.binder.meet;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.util.AppUtils;

public class MemberSelectFragment extends SelectBinderFragment {

    @Override
    protected boolean shouldShowAccessory() {
        return false;
    }

    /**
     * The activity is finished first. The chosen item then goes out as the replyTo of Message
     * 210.
     */
    @Override
    protected void openBinder(BoardItem3 item) {
        AppUtils.finishActivity(getActivity());
        Message msg = new Message(210);
        msg.setReplyTo(item);
        EventBus.getInstance().post(msg);
    }

}
