package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

/**
 * Presenter for the page pager. Its signature-file callbacks end in PagerView.startSignNow,
 * startAssignFields or showGenericError.
 */
public interface PagerPresenter extends MvpPresenter<PagerView, BinderObject> {

    /**
     * Share specified page.
     *
     * @param page the page to be shared
     */
    void sharePage(BinderPage page);

    /**
     * Share specified binder file.
     *
     * @param binderFile the file to be shared
     */
    void shareFile(BinderFile binderFile);

    /**
     * Rotate the specified page in the binder.
     *
     * @param page the page to be rotated
     */
    void rotatePage(BinderPage page);

    /**
     * Invoked after rotating the specified page was confirmed.
     */
    void rotatePageConfirmed(BinderPage page);

    /**
     * Rename the specified page in the binder.
     *
     * @param page    the page to be renamed
     * @param newName the new name of this page
     */
    void renamePage(BinderPage page, String newName);

    /**
     * Rename the specified file in the binder.
     *
     * @param file    the file to be renamed
     * @param newName the new name of this file
     */
    void renameFile(BinderFile file, String newName);

    /**
     * Delete the specified file in the binder.
     *
     * @param file the file to be deleted
     */
    void deleteFile(BinderFile file);

    /**
     * Create a todo with specified properties and attach the specified file.
     *
     * @param todoName  the name of the todo
     * @param assignees the list of assignees
     * @param file      the file to be attached to the todo
     */
    void createTodo(String todoName, List<String> assignees, BinderFile file);

    /**
     * Create a new todo for the specified page.
     *
     * @param todoName  The name of the todo
     * @param assignees The assignees specified by current user
     * @param page      The page
     */
    void createTodo(String todoName, List<String> assignees, BinderPage page);

    void setLocalMode(boolean isLocal);

    /**
     * Request web editor for the specified page.
     *
     * @param page the page to be edited
     */
    void editWebNote(BinderPage page);

    /**
     * Lock the web editor for specified page.
     *
     * @param page the page whose web editor is locked
     */
    void lockWebEditor(BinderPage page, String bookmarkYcs, boolean views);

    /**
     * Update the web note for specified page using the specified bookmarkYcs.
     *
     * @param page the page to be updated with the note
     */
    void updateWebNote(BinderPage page, String bookmarkYcs);

    boolean handleShareResource(String resourceId, String chatId, String displayName);

    boolean handleShareResourceFailed(int errorCode, String errorMessage);

    /**
     * Request resource(page or file) download url.
     *
     * @param resource the resource of page or file
     */
    void requestDownloadUrl(String resId, BinderResource resource);

    /**
     * Overload for a list of pages. needPassword carries the showPassword flag from DownloadUtils.
     */
    void requestDownloadUrl(String resId, List<BinderPage> pages, boolean needPassword);

    String getMySignature();

    String getMyInitials();

    /**
     * Accepts any EntityBase, not only files, despite the parameter name.
     */
    boolean isSignSupported(EntityBase binderFile);

    /**
     * Accepts any EntityBase, not only pages, despite the parameter name.
     */
    boolean hasAnnotationOnFile(EntityBase binderPage);

    /**
     * Accepts any EntityBase, not only files, despite the parameter name.
     */
    void startSignWithAnnotation(EntityBase binderFile, boolean bSignWithoutSelectFile);

    /**
     * With a non-null assignee, the implementation's callback creates a signee on the new file's
     * first page before the view moves on to signing or field assignment.
     */
    void createSignFile(final EntityBase binderFile, final boolean bSign, final UserObject assignee);

    void createSignFile(EntityBase binderFile);

    void deleteSignFile();

    List<BinderSignee> getAssigneeList();

    boolean checkCanDoneAssignField();

    void doneAssignField();

    void onSignConfirm(BinderFile binderFile);

    void reloadPages(SignatureFile signatureFlow);



    void getSigneeElements(SignatureFile signatureFlow, String[] field2fileId, String[] field2Images);

    void reorderSignees(List<BinderSignee> signeeList);

    void downloadMySignature();

    void downloadMyInitials();

    /**
     * Completion reaches the callback with a Void result. SignNowCallback, one such callback,
     * reads getCurrentSignFile() in onCompleted, so that file must already be set when completion
     * is reported.
     */
    void initSign(final SignatureFile signatureFile, Interactor.Callback<Void> callback);

    BinderSignatureElement getPrevSignElement(String assignedTo);

    BinderSignatureElement getNextSignElement(String userId);

    BinderPage getPageByElement(BinderSignatureElement element);

    /**
     * In sign stage 3 this file, not the current page, becomes the download target. That caller
     * treats a null result as nothing to download.
     */
    SignatureFile getCurrentSignFile();

    void resetSignedElements();

    /**
     * signee is an identifier string, not a BinderSignee object.
     */
    boolean isAllElementSigned(String signee);

    int getSignedElementCount();

    void declineSign(SignatureFile signatureFile, String message);

    /**
     * Accepts any EntityBase despite the parameter name.
     */
    void preNavigateToFlow(EntityBase binderPage, Bundle bundle, boolean hasFile);

    void createPositionComments(BinderPage page, int angle, int row, String content, String type, long id, List<String> commentsList);

    void reloadMentionList();

    boolean canWrite();

    void checkLockedFile(BinderFile file);

    void selectClipFile();

    boolean isClipSupported(BinderPage page);

    BinderMemberPrivileges getBinderMemberPrivileges();

    void validatePassword(BinderFile file, String password);

    void checkBookmarkFlag(EntityBase entity);

    void setBookmark(EntityBase entity, boolean isAdd);

    boolean isDelegateOrOwner();

    boolean ownerHasDelegate();

    void updatePositionComment(BinderPage page, BinderPositionComment comment, float left, float top);

    void preShowCommentCount(EntityBase entity);

    boolean hasAddFile();

    boolean hasCopyMoveToAnotherBinder();

    boolean hasShareOption();

    boolean hasTodo();

    void setSignColors(String[] colorList, String[] colorListTwo);

    boolean isPublicConversation();

    void sumbitSigneeViewTime();

    boolean isSignFileDeclined();
}
