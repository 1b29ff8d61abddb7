/*
 * Runs the decline-signature screen: initialize turns the value object into a BinderObject,
 * creates a file/folder interactor and a binder interactor with this presenter as their callback,
 * and starts a binder load. Once the view exists, onViewCreate subscribes to signature-file
 * events, and a deletion that includes the tracked file is reported to the view. declineSign shows
 * progress, asks the binder interactor to decline the file with a reason, and maps the result to a
 * success or error message on the view. initialize must come before onViewCreate and declineSign,
 * which both use the interactors it creates, and cleanup releases both interactors.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.util.Log;

import java.util.List;

public class DeclineSignPresenterImpl extends MvpPresenterBase<DeclineSignView, BinderObjectVO> implements DeclineSignPresenter,
        BinderFileFolderInteractor.OnSignatureFileCallback,
        BinderInteractor.OnBinderCallback {

    private static final String TAG = DeclineSignPresenterImpl.class.getSimpleName();

    private BinderObject binderObject;
    private BinderFileFolderInteractor fileFolderInteractor;
    private BinderInteractor binderInteractor;
    /**
     * File whose deletion is watched for; stays null until setSignFile is called.
     */
    private SignatureFile signFile;

    /**
     * Passing this as the callback routes interactor events to the handlers below; the null
     * arguments to init and load are passed through as given.
     */
    @Override
    public void initialize(BinderObjectVO binderObjectVO) {
        binderObject = binderObjectVO.toBinderObject();

        fileFolderInteractor = createFileFolderInteractor();
        fileFolderInteractor.init(binderObject, null, this);

        binderInteractor = makeBinderInteractor();
        binderInteractor.init(this);
        binderInteractor.load(binderObject.getObjectId(), null);
    }

    @Override
    public void setSignFile(SignatureFile signFile) {
        this.signFile = signFile;
    }

    /**
     * Package-private factory; a subclass in the same package can override it to supply a
     * different interactor.
     */
    BinderFileFolderInteractor createFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Creation and update events need no reaction here; only deletions change what this screen can
     * do.
     */
    @Override
    public void onSignatureFilesCreated(List<SignatureFile> filesCreated) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> filesUpdated) {

    }

    /**
     * contains relies on SignatureFile equality. For example, if the deleted list holds a file
     * equal to signFile, the view is told; if signFile was never set, this matches only a null
     * list entry.
     */
    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> filesDeleted) {
        if (filesDeleted.contains(signFile)) {
            mView.onFileDeleted();
        }
    }

    /**
     * The loading of binder has completed now.
     */
    @Override
    public void onBinderLoadSuccess(boolean isPaid) {

    }

    /**
     * The loading of binder has error now.
     */
    @Override
    public void onBinderLoadFailed(int errorCode, String error) {

    }

    /**
     * The binder is already up to date.
     */
    @Override
    public void onBinderUpToDate() {

    }

    /**
     * Binder member(s) has been added.
     *
     * @param addedMembers The list of added {@link BinderMember}s.
     */
    @Override
    public void onBinderMembersCreated(List<BinderMember> addedMembers) {

    }

    /**
     * Binder member(s) has been updated.
     *
     * @param updatedMembers The list of updated {@link BinderMember}s.
     */
    @Override
    public void onBinderMembersUpdated(List<BinderMember> updatedMembers) {

    }

    /**
     * Binder member(s) has been deleted.
     *
     * @param deletedMembers The list of deleted {@link BinderMember}s.
     */
    @Override
    public void onBinderMembersDeleted(List<BinderMember> deletedMembers) {

    }

    /**
     * Binder thumbnail has been updated.
     */
    @Override
    public void onBinderThumbnailUpdated() {

    }

    /**
     * Binder has been updated.
     */
    @Override
    public void onBinderUpdated() {

    }

    /**
     * Binder has been deleted.
     */
    @Override
    public void onBinderDeleted() {

    }

    /**
     * Binder member typing event arrived.
     *
     * @param member - {@link BinderMember} who is typing.
     */
    @Override
    public void onBinderMemberTyping(BinderMember member, long state) {

    }

    /**
     * Enter binder event arrived.
     */
    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    /**
     * Binder load and up-to-date errors are not passed to the view, so the load started in
     * initialize has no visible effect here.
     */
    @Override
    public void onBinderLoadError(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMsg) {

    }

    /**
     * Subscribing only after the view is handed over lets deletion events reach mView;
     * fileFolderInteractor is null if initialize has not run.
     */
    @Override
    public void onViewCreate(DeclineSignView view) {
        super.onViewCreate(view);
        fileFolderInteractor.subscribeSignatureFiles(null);
    }

    /**
     * Fields are nulled after cleanup, so a second cleanup skips the interactors. declineSign must
     * not be called afterwards because it uses binderInteractor directly.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }

        if(binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /**
     * Progress stays visible until either callback hides it. The view is expected to close itself
     * on success.
     */
    @Override
    public void declineSign(SignatureFile signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        if (mView != null) {
            mView.showProgress();
        }

        // The callback may fire after the view is gone, so every view call is guarded by a null
        // check.
        binderInteractor.declineSignatureFile(signatureFile, reason, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", object);
                if (mView != null) {
                    mView.hideProgress();
                    mView.declineSignSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorString);
                if (mView != null) {
                    mView.hideProgress();
                }

                if (mView != null) {
                    // Only code 400 with exactly this message counts as a deleted file. For
                    // example, 400 with "item object not found" shows the deleted-file alert,
                    // while 400 with any other text, or 500, shows the generic error.
                    if (errorCode == 400 && "item object not found".equals(errorString)) {
                        mView.showFileWasDeletedError();
                    } else {
                        mView.showGenericError();
                    }
                }
            }
        });
    }

    /**
     * Routing and RSVP changes do not affect this screen.
     */
    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
