package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the signature files the current user can act on now. It keeps the full subscribed
 * list and derives the filtered list from it. It reacts to file changes and to changes in the
 * current user's binder membership.
 */
public class SignDocListPresenterImpl extends MvpPresenterBase<SignDocListView, UserBinderVO> implements SignDocListPresenter,
        BinderFileFolderInteractor.OnSignatureFileCallback, BinderInteractor.OnBinderCallback {

    private static final String TAG = SignDocListPresenterImpl.class.getSimpleName();

    private BinderFileFolderInteractor fileInteractor;
    /**
     * Full subscribed list. The first subscription result replaces it, and the created, updated
     * and deleted callbacks then keep it current. signableFiles is always rebuilt from it.
     */
    private List<SignatureFile> signatureFiles;
    /**
     * One list instance is reused and refilled on every rebuild, so the view keeps receiving the
     * same object.
     */
    private List<SignatureFile> signableFiles;

    private BinderInteractor binderInteractor;
    private BinderObject binderObject;

    /**
     * Rebuilds signableFiles from signatureFiles. Run it after any change to the files or to the
     * current user's membership.
     */
    private void updateListItems() {
        if (signableFiles == null) {
            signableFiles = new ArrayList<>();
        } else {
            signableFiles.clear();
        }
        // keep only files with sign status 20 whose current signee is the current user
        for (SignatureFile item : signatureFiles) {
            SignatureFile signFile = item;
            // The null check on the current signee must come before getActor(), because a file may
            // have no current signee.
            if (signFile.getSignStatus() == 20 && signFile.getCurrentSignee() != null && signFile.getCurrentSignee().getActor().isMyself()) {
                signableFiles.add(signFile);
            }
        }
        // The filtered list is rebuilt even without a view; only the hand-off to the view is
        // skipped.
        if (mView != null) {
            mView.setListItems(signableFiles);
        }
    }

    @Override
    public void declineSign(final SignatureFile signatureFile, final String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        showProgress();
        // Success only hides progress. The list changes only through the signature-file callbacks,
        // not here.
        binderInteractor.declineSignatureFile(signatureFile, reason, new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                if (mView != null) {
                    // Only this exact code and message pair counts as a deleted file. Code 400
                    // with any other message shows the generic error.
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        mView.showFileWasDeletedError();
                    } else {
                        mView.showGenericError();
                    }
                }
            }
        });
    }

    @Override
    public void startSign(SignatureFile signatureFile) {
        if(mView != null) {
            mView.navToSign(binderObject, signatureFile);
        }
    }

    @Override
    public void continuePrepareDoc(SignatureFile signatureFile) {
        if(mView != null) {
            mView.navToContinuePrepSign(binderObject, signatureFile);
        }
    }

    @Override
    public void discardFile(SignatureFile signatureFile) {
        Log.i(TAG, "discardFile() called with: signatureFile = {}", signatureFile);

        showProgress();
        // As with decline, success does not touch the list here.
        binderInteractor.deleteSignatureFile(signatureFile, new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignatureFile - onCompleted() called with: response = {}", response);

                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);

                hideProgress();
                // Unlike declineSign, the server message is passed through unmapped.
                showError(message);
            }
        });
    }

    @Override
    public BinderObject getBinderObject() {
        return binderObject;
    }

    /*****************************************************
     * SignDocListPresenter/MvpPresenterBase Interface
     ******************************************************/

    @Override
    public void initialize(UserBinderVO binderVO) {
        // convert to BinderObject
        UserBinder userBinder = binderVO.toUserBinder();
        // Only the binder id is carried over. The file interactor and the navigation targets both
        // use this object.
        binderObject = new BinderObject();
        binderObject.setObjectId(userBinder.getBinderId());

        // Interactors come from overridable package-private factory methods instead of direct
        // construction.
        fileInteractor = createFileInteractor();
        fileInteractor.init(binderObject, null, SignDocListPresenterImpl.this);

        binderInteractor = makeBinderInteractor();
        binderInteractor.init(SignDocListPresenterImpl.this);
        // Of the OnBinderCallback methods this presenter implements, only onBinderMembersUpdated
        // does any work.
        binderInteractor.load(userBinder, null);
        binderInteractor.subscribeMembers(null);
    }

    @Override
    public void onViewCreate(SignDocListView view) {
        super.onViewCreate(view);
        // Progress is shown before subscribing. It is hidden only by the first result or by an
        // error.
        if (mView != null) {
            mView.showProgress();
        }

        fileInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> result) {
                Log.i(TAG, "subscribeSignatureFiles() - onCompleted() called with: size = {}", result == null ? 0 : result.size());
                // The result replaces the whole list. The list is assigned even without a view,
                // but it is rebuilt only when a view is attached.
                signatureFiles = result;
                if (mView != null) {
                    updateListItems();
                    mView.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (mView != null) {
                    mView.hideProgress();
                    mView.showError(message);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();

        // Fields are nulled after cleanup, so a repeated cleanup call does nothing.
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /*****************************************************
     * Internal methods
     ******************************************************/

    BinderFileFolderInteractor createFileInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {
        Log.i(TAG, "onSignatureFilesCreated() called with: files = {}", files);
        signatureFiles.addAll(files);
        updateListItems();
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        Log.i(TAG, "onSignatureFilesUpdated() called with: files = {}", files);
        // Changed entries are replaced by equality, and the updated copies move to the end.
        // Example: [A, B, C] with B updated becomes [A, C, B].
        signatureFiles.removeAll(files);
        signatureFiles.addAll(files);
        updateListItems();
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        Log.i(TAG, "onSignatureFilesDeleted() called with: files = {}", files);
        // Removal matches by SignatureFile equality; files not in the list are ignored.
        signatureFiles.removeAll(files);
        updateListItems();
    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String message) {}

    @Override
    public void onBinderLoadError(int errorCode, String message) {}

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {}

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long timestamp) {}

    @Override
    public void onBinderDeleted() {}

    @Override
    public void onBinderUpdated() {}

    @Override
    public void onBinderThumbnailUpdated() {}

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {}

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
        // The list is rebuilt once, and only if the current user is among the changed members.
        for (BinderMember member : members) {
            if (member.isMyself()) {
                updateListItems();
                break;
            }
        }
    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {}

    @Override
    public void onBinderUpToDate() {}

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {}

    @Override
    public void onBinderLoadSuccess(boolean needToUpdate) {}

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
