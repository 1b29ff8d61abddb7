package com.belrazo.binder.ui.chat;

import android.view.View;

/**
 * The unread-messages badge: scrolls the chat to the first unread message and hides the badge.
 */
class NewMessagesClickListener implements View.OnClickListener {

    final ChatFragment fragment;

    NewMessagesClickListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.chatAdapter != null) {
            final int position = fragment.chatAdapter.getNewMessagesScrollToPosition();
            if (position != -1) {
                fragment.chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.chatListView.setSelectionFromTop(position, 50);
                    }
                });
            }
        }
        fragment.inputLayout.setVisibility(View.GONE);
    }
}
