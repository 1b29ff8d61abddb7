/*
 * Presents the details of one file inside a flow and keeps its view in step with server-side
 * changes. After the base subscriptions, it also listens to the parent folder's files, so the file
 * and page callbacks below can tell the view to refresh or close when the shown file changes or
 * goes away. Sharing fetches a public view URL and remembers the resource in publicViewResource. A
 * later invite event then emails that link to the selected contacts. A copy event copies the shown
 * file into another binder and folder.
 */
package com.belrazo.binder.ui.flow.file;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFilePageDetailsPresenter;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class FileFlowDetailsPresenterImpl extends AbsFilePageDetailsPresenter<BinderFile> {
    public static final String TAG = FileFlowDetailsPresenterImpl.class.getSimpleName();
    /**
     * Set only when a public view URL fetch succeeds, and read by the invite event. It is reset to
     * null once the email request completes or fails, so a new invite needs another successful
     * share first.
     */
    private BinderResource publicViewResource = null;

    @Override
    public void subscribeFileCallback() {
        super.subscribeFileCallback();
        if (mBaseObject != null) {
            BinderFolder folder = mBaseObject.getParent();
            mFileInteractor.subscribeSubFiles(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    @Override
    public void share(final BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        final BinderResource resource = file.getOriginalResource();
        if (resource == null) {
            Log.w(TAG, "No original resource found!");
            sharePage(file.getFirstPage());
            return;
        }

        if (mView != null) {
            mView.showProgress();
        }
        mBinderInteractor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String publicUrl, String password, String qrCodeUrl) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.
                            onResourcePublicViewUrlRequestSuccess(file, publicUrl, password, qrCodeUrl);
                }
                // The resource is stored only on success, so the invite event can email only a
                // link that was actually produced.
                publicViewResource = resource;
            }

            @Override
            public void onRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.
                            onResourcePublicViewUrlRequestFailed(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> folders) {

    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> folders) {

    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> folders) {

    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> files) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    /**
     * Scans for the entry whose id matches the base file. The first match asks the view to refresh
     * and stops the scan. TextUtils.equals also counts two null ids as equal.
     */
    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (BinderFile file : files) {
            if (TextUtils.equals(file.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectUpdate();
                }
                return;
            }
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (BinderFile file : files) {
            if (TextUtils.equals(file.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectDelete();
                }
                return;
            }
        }
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (BinderPage page : pages) {
            BinderFile file = page.getFile();
            if (file == null) {
                return;
            }
            if (TextUtils.equals(file.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectUpdate();
                }
                return;
            }
        }
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (BinderPage page : pages) {
            BinderFile file = page.getFile();
            if (file == null) {
                return;
            }
            if (TextUtils.equals(file.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    mView.notifyBaseObjectDelete();
                }
                return;
            }
        }
    }

    @Override
    public void onBinderPageOrderUpdated() {

    }

    @Subscribe
    @Override
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_SHARE_PUBLIC_LINK:
                // The link type comes from the event arguments and the contacts from the event
                // source. Recipients are the emails of the selected contacts, in order, and the
                // list stays empty when the source is null.
                int linkType = event.getArguments().getInt("email_public_link_type");
                List<ContactInfo> mSelectedContacts = (List<ContactInfo>) event.getSource();
                List<String> mRecipients = new ArrayList<>();
                event.getArguments().getString("email_public_link_url");
                if (mSelectedContacts != null) {
                    for (ContactInfo contactInfo : mSelectedContacts) {
                        mRecipients.add(contactInfo.getEmail());
                    }
                }
                // The email is sent only when the link type equals 2 and a resource from an
                // earlier successful share is held.
                if (linkType == 2) {
                    if (publicViewResource == null) {
                        return;
                    }

                    // A new BinderInteractorImpl initialised with null performs the send here,
                    // rather than the presenter's mBinderInteractor.
                    BinderInteractor binderInteractor = new BinderInteractorImpl();
                    binderInteractor.init(null);

                    binderInteractor.emailPublicViewUrl(publicViewResource, mRecipients, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            publicViewResource = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}",
                                    errorCode, errorMsg);
                            publicViewResource = null;
                        }
                    });
                }
                break;
            case ActionEvent.ACTION_COPY_FEED_RESOURCE_TO:
                Bundle args = event.getArguments();
                int actionModule = args.getInt("action_module");
                // Only action module 4 is handled. The destination folder is unwrapped from its
                // Parceler parcel and becomes null when no folder value object was passed. The
                // target binder, taken from the event source, is required.
                if (actionModule == 4) {
                    Parcelable dstFolderParcel = args.getParcelable("BinderFolderVO");
                    final BinderFolderVO dstFolderVO = (BinderFolderVO) Parcels.unwrap(dstFolderParcel);
                    final BinderFolder folder = dstFolderVO == null ? null : dstFolderVO.toBinderFolder();
                    final UserBinder binder = (UserBinder) event.getSource();
                    if (binder == null) {
                        return;
                    }
                    if (mBaseObject != null && mFileInteractor != null) {
                        // The copy list holds just the base file. The suppress-feed argument comes
                        // from a feature flag, and progress is hidden on both success and error.
                        ArrayList<BinderFile> files = new ArrayList<>();
                        files.add(mBaseObject);

                        showProgress();
                        boolean enableSuppressFeedForCopyFile = Flaggr.getInstance().isEnabled(R.bool
                                .enable_suppress_feed_for_copy_file);
                        mFileInteractor.copyFiles(files, binder.getBinderId(), folder, null, enableSuppressFeedForCopyFile, false,
                                new Interactor.Callback<List<BinderFile>>() {
                                    @Override
                                    public void onCompleted(List<BinderFile> result) {
                                        hideProgress();
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}",
                                                errorCode, errorMsg);
                                        hideProgress();
                                    }
                                });
                    }
                }
                break;
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
