/*
 * Handles the download of a contact file's resource. When the file is saved, it parses the file on
 * the AsyncTask thread pool and passes the result, through a ContactLoadCallback that holds this
 * listener, to the container. Progress and errors are ignored.
 */
package com.belrazo.binder.ui.page;

import android.os.AsyncTask;

import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.task.ContactFileLoadTask;

class ContactDownloadListener implements EntityBase.OnDownloadListener {

    final BinderResource resource;
    final UnknownPageContainer container;

    ContactDownloadListener(UnknownPageContainer container, BinderResource resource) {
        this.container = container;
        this.resource = resource;
    }

    public void onProgressUpdate(String id, long bytesRead, long contentLength) {

    }

    @Override
    public void onError(String id, int errorCode, String message) {

    }

    public void onComplete(String id, String path) {
        // The task is told whether the resource is over 64000 bytes, so 70000 gives true and 64000
        // gives false.
        boolean isFile = resource.getContentLength() > 64000L;
        new ContactFileLoadTask(isFile, new ContactLoadCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

}
