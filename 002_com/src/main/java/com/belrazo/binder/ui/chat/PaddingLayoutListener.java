package com.belrazo.binder.ui.chat;

import android.view.View;

/**
 * When the chat list is made shorter (the keyboard or a panel opens below it) while its last row
 * was in view, the list is scrolled so the last row stays in view.
 */
class PaddingLayoutListener implements View.OnLayoutChangeListener {

    final ChatFragment fragment;

    PaddingLayoutListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        final int count = fragment.chatListView.getCount();
        if (bottom < oldBottom && count > 0
                && fragment.chatListView.getLastVisiblePosition() >= count - 2) {
            fragment.chatListView.post(new Runnable() {
                @Override
                public void run() {
                    fragment.chatListView.setSelection(count - 1);
                }
            });
        }
    }
}
