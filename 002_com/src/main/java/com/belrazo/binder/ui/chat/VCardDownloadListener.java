/*
 * When a vCard resource finishes downloading, starts a ContactFileLoadTask on the thread pool to
 * parse the file at the returned path, and stores the task in the adapter's loadingTasks keyed by
 * that path. VCardLoadCallback then binds the parsed card into the stored holder and removes the
 * entry. Progress and error reports are ignored.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.task.ContactFileLoadTask;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class VCardDownloadListener implements EntityBase.OnDownloadListener {
    final ChatListViewAdapter adapter;
    final BinderResource resource;
    final DecoratedFeed feed;
    final ChatListViewAdapter.ViewHolder holder;

    VCardDownloadListener(ChatListViewAdapter adapter,
                          BinderResource resource,
                          DecoratedFeed feed,
                          ChatListViewAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.resource = resource;
        this.feed = feed;
        this.holder = holder;
    }

    @Override
    public void onProgressUpdate(String id, long current, long total) {

    }

    @Override
    public void onComplete(String id, String filePath) {
        long ss = resource.getContentLength();
        // The threshold is 64,000 bytes, not 65,536: a 64,000-byte card is not large, while a
        // 65,536-byte card is.
        boolean large = ss > 64 * 1000 ? true : false;
        ContactFileLoadTask task = new ContactFileLoadTask(large, new VCardLoadCallback(this, filePath));
        // The pool executor lets several card parses run in parallel instead of waiting on
        // AsyncTask's serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
        adapter.loadingTasks.put(filePath, task);/*completed task is removed by VCardLoadCallback */
    }

    @Override
    public void onError(String id, int code, String error) {

    }
}
