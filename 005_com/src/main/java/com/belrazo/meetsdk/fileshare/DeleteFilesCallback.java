/*
 * Continues deleteCurrentPage after the shared file has been deleted. It takes the page that now
 * sits at the deleted file's old starting index, clamped to the last page, and switches the
 * session there. If no pages remain, it stops page sharing instead, and it reports TRUE to the
 * caller.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

import java.util.List;

class DeleteFilesCallback implements Interactor.Callback<Void> {
    final FilePresentingProviderImpl presentingProvider;
    final ApiCallback<Boolean> callback;
    final int pageIndex;

    DeleteFilesCallback(FilePresentingProviderImpl filePresentingProvider,
                        ApiCallback<Boolean> booleanApiCallback, int i) {
        this.presentingProvider = filePresentingProvider;
        this.callback = booleanApiCallback;
        this.pageIndex = i;
    }

    @Override
    public void onCompleted(Void param) {
        // After stopPresenting or cleanup, the provider no longer drives the session, so the
        // deletion is reported as success without switching pages.
        if(!presentingProvider.componentValid) {
            Log.e(FilePresentingProviderImpl.TAG, "mSessionInteractor is null after delete page!");
            callback.onCompleted(Boolean.TRUE);
            return;
        }
        List<BinderPage> binderPageList = (List) presentingProvider.sessionInteractor.getAllPages();
        Log.d(FilePresentingProviderImpl.TAG, "deleteFiles, onCompleted, page size = " + binderPageList.size());

        if (binderPageList.size() > 0) {
            BinderPage binderPage;
            // The index can run past the shrunken list. For example, with pageIndex 5 and 3 pages
            // left, the last page (index 2) is chosen instead of indexing out of range.
            if (binderPageList.size() <= pageIndex) {
                binderPage = binderPageList.get(binderPageList.size() - 1);
            } else {
                binderPage = binderPageList.get(pageIndex);
            }
            presentingProvider.sessionInteractor.switchToPage(binderPage.getId(), new SwitchAfterDeleteCallback(this));
        } else {
            // With no pages left there is nothing to switch to, so sharing is stopped without a
            // callback and success is reported straight away.
            presentingProvider.sessionInteractor.stopPageSharing(null);
            callback.onCompleted(Boolean.TRUE);
        }
    }

    @Override
    public void onError(int code, String message) {
        // A failed delete passes the server's code and message through unchanged.
        callback.onFailed(SessionErrorImp.getError(code, message));
    }
}
