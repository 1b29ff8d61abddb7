/*
 * Member list shown inside a conversation, built on MemberFragment with swipe turned off and rows
 * from an UrgentMemberCellAdapter. A tap on a row of item type 9 closes the list and posts a board
 * event on the app bus instead of running the parent's click handling. The event code depends on
 * pendingType, and for nonzero pendingType the event carries pendingTodoId.
 */
package com.belrazo.binder.conversation;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.binderlist.CategoryTableAdapter;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.events.BoardEvent;
import com.belrazo.binder.member.MemberFragment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

public class ConversationMemberFragment extends MemberFragment {

    @Override
    protected boolean allowsSwipe() {
        return false;
    }

    @Override
    protected CategoryTableAdapter createAdapter(BinderController controller) {
        // Kept in this.adapter as well as returned, because onItemClicked and validateInput read
        // that field; type 1 is passed through to CategoryTableAdapter.
        this.adapter = new UrgentMemberCellAdapter(controller, 1);
        return this.adapter;
    }

    @Override
    public void onItemClicked(View v, IndexPath indexPath) {
        // The keyboard is hidden on every tap, even when there is no adapter yet and the tap is
        // then ignored.
        DeviceUtils.hideKeyboard(AppContext.getContext(), v);
        if (this.adapter == null) {
            return;
        }

        int type = this.adapter.getItemType(indexPath);
        switch (type) {
            case 9:
                postPendingEvent();
                break;
            default:
                super.onItemClicked(v, indexPath);
                break;
        }

    }

    @Override
    @com.d.a.k
    public void processEvent(BoardEvent event) {
        super.processEvent(event);
    }

    private void postPendingEvent() {
        // The list is closed before posting. pendingType 0 posts code 185 with no data; any other
        // value posts 200 with pendingTodoId as data.
        closeMemberList();
        BoardEvent be = null;
        if (this.pendingType == 0) {
            be = new BoardEvent(185);
            EventBusHolder.getBus().post(be);
        } else {
            be = new BoardEvent(200);
            be.setData(this.pendingTodoId);
            EventBusHolder.getBus().post(be);
        }
    }

    @Override
    protected boolean validateInput() {
        // Without a controller or adapter the input counts as valid; otherwise the parent's
        // validation decides.
        if (this.controller != null && this.adapter != null) {
            String name = this.adapter.getBinderName();
            if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, this.controller.getName())) {
            }
            return super.validateInput();
        }
        return true;
    }

    @Override
    protected int getRowType() {
        return 10;
    }

}
