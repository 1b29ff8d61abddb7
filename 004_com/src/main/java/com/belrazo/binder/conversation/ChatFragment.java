/*
 * Chat view of a board conversation that stays on the app event bus from onCreate to onDestroy, so
 * Otto delivers board, board-list and board-view events to the handlers here. Those handlers pass
 * events on to BoardConversationFragment. Two cases are handled here instead: board event code 167
 * is dropped, and the More action goes to InviteManager with a request source chosen from the
 * current page.
 */
package com.belrazo.binder.conversation;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.g.BoardListEvent;
import com.belrazo.binder.g.BoardViewEvent;

public class ChatFragment extends BoardConversationFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate so the parent is set up before events arrive; onDestroy
        // unregisters to end delivery.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(BoardViewEvent event) {
        super.onBoardViewEvent(event);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onBoardListViewModelEvent(BoardListEvent event) {
        super.onBoardListViewModelEvent(event);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
            case 167:
                break;
            default:
                super.processEvent(event);
        }
    }

    @Override
    public void onItemSelected(int actionId, View selectView) {

        // Page index 0 marks the invite request as CHAT and 1 as PAGE_THUMBNAIL; any other index
        // leaves the earlier request source before performClick.
        if (actionId == R.string.More) {
            int currentIndex = getCurrentPageIndex();
            if (currentIndex == 0) {
                InviteManager.getInstance().setRequestSource("CHAT");
            } else if (currentIndex == 1) {
                InviteManager.getInstance().setRequestSource("PAGE_THUMBNAIL");
            }
            InviteManager.getInstance().performClick(selectView);
            return;
        }
        super.onItemSelected(actionId, selectView);
    }
}
