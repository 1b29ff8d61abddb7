package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View side of the page pager. The signature-file and signee callbacks check for a null view
 * before calling into it, so calls can stop once the view is detached.
 */
public interface PagerView extends MvpView {

    /**
     * Invoked when requesting public view url of the specified page is succeeded.
     *
     * @param page the requested page
     * @param url  the public view url
     */
    void onPagePublicViewUrlRequestSuccess(BinderPage page, String url, String title, String summary);

    /**
     * Invoked when requesting public view url of the specified page is failed.
     *
     * @param errorCode the error code
     * @param message   the error message
     */
    void onPagePublicViewUrlRequestFailed(int errorCode, String message);

    /**
     * Invoked when requesting public view url of the specified file is succeeded.
     *
     * @param file the requested file
     * @param url  the public view url
     */
    void onResourcePublicViewUrlRequestSuccess(BinderFile file, String url, String title, String summary);

    /**
     * Invoked when requesting public view url of the specified file is failed.
     *
     * @param errorCode the error code
     * @param message   the error message
     */
    void onResourcePublicViewUrlRequestFailed(int errorCode, String message);

    /**
     * Show the confirm for rotating the specified page.
     *
     * @param page the page
     */
    void showRotatePageConfirm(BinderPage page);

    void refreshTitle();

    /**
     * Invoked when creating the specified todo is succeeded.
     */
    void onBinderTodoRequestSuccess();

    /**
     * Invoked when creating the specified todo is failed.
     *
     * @param errorCode the error code
     * @param message   the error message
     */
    void onBinderTodoRequestFailed(int errorCode, String message);

    /**
     * Invoked when requesting copy page to another binder is succeeded.
     */
    void onBinderPageCopyRequestSuccess(UserBinder binder);

    /**
     * Invoked when requesting copy page to another binder is failed.
     *
     * @param errorCode the error code
     * @param message   the error message
     */
    void onBinderPageCopyRequestFailed(int errorCode, String message);

    /**
     * Invoked when requesting copy file to another binder is succeeded.
     */
    void onBinderFileCopyRequestSuccess(UserBinder binder);

    /**
     * Invoked when requesting copy file to another binder is failed.
     *
     * @param errorCode the error code
     * @param message   the error message
     */
    void onBinderFileCopyRequestFailed(int errorCode, String message);

    /**
     * Invoked when requesting web editor url is succeeded.
     *
     * @param page the page to be edited
     * @param url  the web editor url
     */
    void openWebEditor(BinderPage page, String url);

    /**
     * Invoked when requesting locking the web editor of the specified page is succeeded.
     *
     * @param page the locked page
     * @param url  the locked url
     */
    void onLockWebEditorSuccess(BinderPage page, String url);

    /**
     * Invoked when requesting locking the web editor of the specified page is failed.
     *
     * @param errorCode    the error code
     * @param errorMessage the error message
     */
    void onLockWebEditorFailed(int errorCode, String errorMessage);

    void onRequestDownloadUrlSuccess(String url, String resId);
    void onRequestDownloadUrlFailed(int errorCode, String errorMessage);

    void sharePage(EntityBase page);

    void showSignOptionMenu();

    /**
     * Called by the signature-file and signee callbacks when signNow is true, always right after
     * hideProgress.
     */
    void startSignNow(SignatureFile signatureFile);

    /**
     * Called by the same callbacks when signNow is false, always right after hideProgress.
     */
    void startAssignFields(SignatureFile signatureFile);
    /**
     * Shown right after hideProgress when creating the signature file or its signee fails. No
     * error code or message is passed.
     */
    void showGenericError();

    void showPagesForSign(final List<EntityBase> arrPages);

    void doneAssignFieldsConfirmed();

    EntityBase getCurrentPage();

    EntityBase getOpenedPage();

    void updateSigner();

    void closeView();

    void updateUIForSign(boolean signEnable);

    void navigateToViewSignFileAfterAssignField(SignatureFile signatureFile, boolean setNavigate);

    void showFileWasDeletedError(SignatureFile signatureFile);

    void hideCommentsView();

    void jumpToPage(BinderPage page);

    void doneSign();

    void navigateToFlow(BinderFlow flow, Bundle bundle, boolean artificial);

    void doneCreatePositionComments();

    void updateViewsAfterRoleChange();

    void reloadBinderMembers(List<BinderMember> arrMembers);

    /**
     * The list holds bots, despite the parameter name.
     */
    void reloadBots(List<Bot> arrMembers);

    void showValidatingPassword(BinderFile file);

    void showInvalidPassword(BinderFile file);

    void showFile(List<BinderFile> arrFiles);

    void navigateToFileSelector(Bundle bl);

    void showBinderMemberPrivileges();

    void setBookmarkActivated(boolean isAdded);

    void setCommentCount(int commentCount);

    void openPdf(BinderFile file, String url, String title);

    void toChooseSignee(SignatureFile signatureFile);

    void setSignFileName(SignatureFile signatureFile);
}
