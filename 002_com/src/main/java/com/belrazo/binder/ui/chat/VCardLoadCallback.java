/*
 * Completes the vCard parse started by VCardDownloadListener. On success it marks the feed as
 * parsed, binds the card into the listener's holder through the adapter, and removes the task
 * entry keyed by the file path.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.task.ContactFileLoadTask;

import ezvcard.VCard;

class VCardLoadCallback implements ContactFileLoadTask.CallBack {

    final String key;
    final VCardDownloadListener listener;

    VCardLoadCallback(VCardDownloadListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    @Override
    public void onLoadSuccess(VCard vcard) {
        listener.feed.setVCardHasParse(true);
        listener.adapter.bindVCardContent(listener.holder, listener.feed, vcard);
        // The null check covers an adapter whose loadingTasks is unset, so removal is skipped
        // instead of failing.
        if (null != listener.adapter.loadingTasks) {
            listener.adapter.loadingTasks.remove(key);
        }
    }
}
