/*
 * Contract for the pager screen's presenter, bound through MvpPresenter to a PagerView and a
 * BinderObject. Its methods cover page and file actions such as sharing, rotating, renaming,
 * deleting, to-dos, web note editing and download links. It also covers the signature workflow on
 * a SignatureFile.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface PagerPresenter extends MvpPresenter<PagerView, BinderObject> {
    public void sharePage(BinderPage page);

    public void shareFile(BinderFile file);

    public void rotatePage(BinderPage page);

    /**
     * PagerView declares showRotatePageConfirm for the same page type, the view-side counterpart
     * of this two-step pair.
     */
    public void rotatePageConfirmed(BinderPage page);

    public void renamePage(BinderPage page, String newName);

    public void renameFile(BinderFile file, String newName);

    public void deleteFile(BinderFile file);

    public void createTodo(String todoText, BinderFile file);

    public void createTodo(String todoText, BinderPage page);

    public void setLocalMode(boolean localMode);

    public void editWebNote(BinderPage page);

    /**
     * Paired on the view side with onLockWebEditorSuccess, which receives the same page and url,
     * and onLockWebEditorFailed, which receives a result code and message.
     */
    public void lockWebEditor(BinderPage page, String url, boolean lock);

    public void updateWebNote(BinderPage page, String data);

    public boolean handleShareResource(String binderId, final String message, final String userIds);

    public boolean handleShareResourceFailed(int resultCode, String message);

    public void requestDownloadUrl(String pageUri, BinderResource resource);

    /**
     * This overload is keyed by file id and a list of pages rather than by one page URI and
     * resource; PagerView reports success by file id and url.
     */
    public void requestDownloadUrl(String fileId, List<BinderPage> pages, boolean bAnnotated);

    public String getMySignature();

    public String getMyInitials();


    public boolean isSignSupported(EntityBase entity);

    public boolean hasAnnotationOnFile(EntityBase entity);

    public void startSignWithAnnotation(EntityBase entity, boolean callFromAnnotationSDK);

    public void createSignFile(EntityBase entity, boolean callFromAnnotationSDK, UserObject me);

    public void deleteSignFile();

    List<BinderSignee> getAssigneeList();

    void doneAssignField();

    void onSignConfirm(BinderFile file);

    void reloadPages(SignatureFile binderFile);

    void reorderSignees(List<BinderSignee> list);

    void downloadMySignature();

    void downloadMyInitials();


    void initSign(SignatureFile document);

    /**
     * Step through sign elements relative to the given sid; getPageByElement then maps an element
     * to its BinderPage.
     */
    BinderSignatureElement getPrevSignElement(String sid);

    BinderSignatureElement getNextSignElement(String sid);

    BinderPage getPageByElement(BinderSignatureElement element);

    SignatureFile getCurrentSignFile();

    void resetSignedElements();

    boolean isAllElementSigned(String sid);

    boolean isDelegateOrOwner();

    boolean ownerHasDelegate();
}
