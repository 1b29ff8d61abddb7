/*
 * Callbacks the pager presenter uses to drive the screen. Request results come as success and
 * failure pairs, and each failure carries an error code and message. The other methods open
 * editors, show sign steps and menus, jump between pages, and refresh or close the view.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface PagerView extends MvpView {

    /**
     * Success passes the page with a share name, view type and transaction id; the failed
     * counterpart gives only the code and message.
     */
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String sharePageName, String viewType, String transId);

    public void onPagePublicViewUrlRequestFailed(int errorCode, String errorMsg);

    public void onResourcePublicViewUrlRequestSuccess(BinderFile file, String shareFileName, String viewType, String transId);

    public void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg);

    void showRotatePageConfirm(BinderPage page);

    public void refreshTitle();

    public void onBinderTodoRequestSuccess();

    public void onBinderTodoRequestFailed(int errorCode, String message);

    void onBinderPageCopyRequestSuccess(UserBinder userBinder);

    void onBinderPageCopyRequestFailed(int errorCode, String message);

    public void onBinderFileCopyRequestSuccess(UserBinder userBinder);

    public void onBinderFileCopyRequestFailed(int errorCode, String message);

    void openWebEditor(BinderPage page, String url);

    void onLockWebEditorSuccess(BinderPage page, String url);

    void onLockWebEditorFailed(int resultCode, String message);

    void onRequestDownloadUrlSuccess(String fileId, String url);
    void onRequestDownloadUrlFailed(int resultCode, String message);

    void sharePage(EntityBase entity);

    void showSignOptionMenu();

    void startSignNow(SignatureFile file);

    void startAssignFields(SignatureFile file);

    void showGenericError();

    void showPagesForSign(List<EntityBase> entityList);

    void doneAssignFieldsConfirmed();

    /**
     * The only method here that returns a value, so the presenter can ask which entity is on
     * screen.
     */
    EntityBase getCurrentPage();

    void updateSigner();

    void closeView();

    void updateUIForSign(boolean isSigning);

    void navigateToViewSignFileAfterAssignField(SignatureFile file);

    void showFileWasDeletedError(SignatureFile file);

    void hideCommentsView();

    void jumpToPage(BinderPage page);

    void doneSign();
}
