/*
 * Holds the view contract and presenter of a transaction details screen. The presenter forwards
 * step changes from its own transaction interactor to the view, and passes on binder-level
 * transaction updates only when they match the shown transaction. It also sends button presses
 * through a callback task and builds download links for attachments. The view, the shown
 * transaction, the binder and the binder interactor come from the base presenter. initialize must
 * run before subscribeStepList, and cleanup releases the interactor.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.binder.ui.flow.FlowDetailsView;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public interface TransactionContract {
    /**
     * Callbacks the presenter drives. Each of them is reached only through a non-null mView check.
     */
    interface View extends FlowDetailsView {

        void notifyStepsCreated(List<BinderTransaction.Step> addedArray);

        void notifyStepsUpdated(List<BinderTransaction.Step> updatedArray);

        void notifyStepsDeleted(List<BinderTransaction.Step> deletedArray);

        void notifyTransactionUpdated();

        void preDownloadAttachment(EntityBase attachment);

        void onRequestDownloadUrlSuccess(String url, String path);

        void onRequestDownloadUrlFailed(int requestId, String errorMessage);

        void startTimer();

        void onTransactionCallbackSuccess();

        void onTransactionCallbackFailed(String errorMessage);

        void onNetWorkError();
    }

    class PresenterImpl extends AbsFlowDetailsPresenter<View, BinderTransaction> implements BinderInteractor.OnTransactionCallback, BinderTransactionInteractor.OnBinderTransactionCallback, PageElementsDataProvider {
        private static final String TAG = PresenterImpl.class.getSimpleName();

        /**
         * Created in initialize and set back to null in cleanup, so subscribeStepList works only
         * between those two calls.
         */
        private BinderTransactionInteractor interactor;
        /**
         * Shared between the elements callback, which writes it, and getPageElements, which reads
         * it.
         */
        private AtomicReference<List<BinderPageElement>> pageElementsRef = new AtomicReference<>();

        @Override
        public void initialize(BinderFlow data) {
            super.initialize(data);
            interactor = new BinderTransactionInteractorImpl();
        }

        public void subscribeStepList() {
            // Passes this presenter as the step callback, so the onTransSteps methods below
            // receive the changes.
            interactor.init(mBaseObject, this);
            interactor.subscribeSteps();
        }

        public void subscribeTransList() {
            // Without a binder interactor nothing is subscribed, and onBinderTransactionsUpdated
            // never fires.
            if (mBinderInteractor != null) {
                mBinderInteractor.setOnTransactionCallback(this);
                mBinderInteractor.subscribeTransactions(null);
            }
        }

        @Override
        public void cleanup() {
            super.cleanup();
            // Nulling the interactor makes a second cleanup skip it instead of cleaning it up
            // twice.
            if (interactor != null) {
                interactor.cleanup();
                interactor = null;
            }
        }

        @Override
        public void onTransStepsCreated(List<BinderTransaction.Step> addedArray) {
            if (mView != null) {
                mView.notifyStepsCreated(addedArray);
            }
        }

        @Override
        public void onTransStepsUpdated(List<BinderTransaction.Step> updatedArray) {
            if (mView != null) {
                mView.notifyStepsUpdated(updatedArray);
            }
        }

        @Override
        public void onTransStepsDeleted(List<BinderTransaction.Step> deletedArray) {
            if (mView != null) {
                mView.notifyStepsDeleted(deletedArray);
            }
        }

        @Override
        public void onBinderTransactionsCreated(List<BinderTransaction> transactions) {

        }

        @Override
        public void onBinderTransactionsUpdated(List<BinderTransaction> transactions) {
            if (transactions != null) {
                for (BinderTransaction t : transactions) {
                    // Only the shown transaction counts, matched with equals. The view is told
                    // once for each matching entry, so a list holding it twice notifies twice.
                    if (mBaseObject != null && mBaseObject.equals(t)) {
                        if (mView != null) {
                            mView.notifyTransactionUpdated();
                        }
                    }
                }
            }
        }

        @Override
        public void onBinderTransactionsDeleted(List<BinderTransaction> transactions) {

        }

        @Override
        public void onAttachmentsCreated(List<BinderReference> attachments) {

        }

        @Override
        public void onAttachmentsUpdated(List<BinderReference> attachments) {

        }

        @Override
        public void onAttachmentsDeleted(List<BinderReference> attachments) {

        }

        @Override
        public void onBinderRoutingStatusUpdated() {
        }

        @Override
        public void onBinderRSVPUpdated() {
        }

        /**
         * Posts the pressed button to the transaction's callback URL; the view's step timeout
         * runs until the task reports back.
         */
        public void onTransactionsButtonsCallback(TransactionData data) {
            if (mView != null) {
                mView.showProgress();
                mView.startTimer();
            }
            // The task is not kept here. It gets the view reference as it is at this moment, which
            // may be null, and reports to it directly.
            new TransactionCallbackTask(data, mView);
        }

        /**
         * Marks the binder of the transaction as read.
         */
        public void markTransactionAsRead() {
            if (mBinderObject != null && mBinderObject.getUserBinder() != null) {
                // Passes no callback, so neither success nor failure of the mark-as-read reaches
                // this presenter.
                mBinderObject.getUserBinder().markAsRead(null);
            }
        }

        /**
         * The attachments screen posts event 203 with the file or page to download.
         */
        @Subscribe
        public void onSubscribeEvent(ActionEvent event) {
            // Any other event id is ignored. The source is cast without a check, so it must be an
            // EntityBase for this id.
            if (event.getId() == ActionEvent.ACTION_EVENT_DOWNLOAD_TRANSACTION_ATTACHMENT && mView != null) {
                mView.preDownloadAttachment((EntityBase) event.getSource());
            }
        }

        @Override
        public List<BinderPageElement> getPageElements(BinderPage page) {
            // A new page interactor is made on every call, and the callback is the only place its
            // elements are kept.
            PageProfileInteractor pageInteractor = new PageProfileInteractorImpl();
            pageInteractor.init(page, null);
            pageInteractor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
                @Override
                public void onCompleted(List<BinderPageElement> elements) {
                    pageElementsRef.set(elements);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
                }
            });
            // Returns what the reference holds when subscribeElements returns. If the callback has
            // already run, this is the new list. Otherwise it is the list from an earlier call, or
            // null on the first call. On error the reference is left as it was.
            return pageElementsRef.get();
        }

        /**
         * The link is domain + "/board/" + binder id + deepLink, with the token of the public
         * download URL (from its last "&t=") appended.
         */
        public void requestDownloadUrl(final String deepLink, BinderResource resource) {
            // A null resource or binder interactor returns quietly, with no progress shown and no
            // view callback.
            if (resource == null || mBinderInteractor == null) {
                return;
            }
            // The name is taken before the request starts, so the resource's own name with
            // extension is what the view later receives as the path.
            final String fileName = resource.getNameWithExt();
            if (mView != null) {
                mView.showProgress();
            }
            mBinderInteractor.fetchPublicViewUrl(resource, new DownloadUrlCallback(deepLink, fileName));
        }

        /**
         * The file name comes from the first page; unless revision is set it is a PDF name.
         */
        public void requestDownloadUrl(final String deepLink, List<BinderPage> pages, boolean revision) {
            // An empty or null page list returns without showing progress.
            if (pages == null || pages.isEmpty()) {
                return;
            }
            BinderPage page = pages.get(0);
            BinderFile file = page.getFile();
            String fileName = file != null ? file.getName() : null;
            if (TextUtils.isEmpty(fileName)) {
                // Falls back to the page sequence when the file has no name, for example "7" for
                // sequence 7.
                fileName = String.valueOf(page.getSequence());
            }
            // Pages of type 70 get ".mp4" added before the revision check.
            if (page.getType() == 70) {
                fileName = fileName + ".mp4";
            }
            // When revision is false, everything from the first dot onward is replaced by ".pdf".
            // For example "report.docx" becomes "report.pdf", "a.b.c" becomes "a.pdf", and a type
            // 70 page with sequence 3 goes from "3.mp4" to "3.pdf". When revision is true, "3.mp4"
            // stays as it is.
            if (!revision) {
                if (fileName.contains(".")) {
                    fileName = fileName.substring(0, fileName.indexOf("."));
                }
                fileName = fileName + ".pdf";
            }
            if (mView != null) {
                mView.showProgress();
            }
            BinderFileFolderInteractor fileInteractor = new BinderFileFolderInteractorImpl();
            // Uses the binder object, not the binder interactor, so this overload does not depend
            // on mBinderInteractor.
            fileInteractor.init(mBinderObject, null, null);
            fileInteractor.requestPublicViewUrl(null, pages, new DownloadUrlCallback(deepLink, fileName));
        }

        /**
         * Shared by both requestDownloadUrl overloads. It carries the deep link and the chosen
         * file name to whichever result comes back.
         */
        private class DownloadUrlCallback implements OnRequestPublicViewUrlCallback {
            private final String deepLink;
            private final String fileName;

            DownloadUrlCallback(String deepLink, String fileName) {
                this.deepLink = deepLink;
                this.fileName = fileName;
            }

            @Override
            public void onRequestPublicViewUrlSuccess(String webViewUrl, String thumbnailUrl, String downloadUrl) {
                // For example, with binder id B, deep link "/x" and download URL "...?id=1&t=abc",
                // the result is domain + "/board/B/x&t=abc".
                String serviceURL = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + mBinderObject.getObjectId() + deepLink;
                // Takes everything from the last "&t=" to the end, so anything following the token
                // is kept as well.
                serviceURL = serviceURL + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                // Progress is hidden only while a view is attached. A result that arrives after
                // the view is gone is dropped.
                if (mView != null) {
                    mView.hideProgress();
                    mView.onRequestDownloadUrlSuccess(serviceURL, fileName);
                }
            }

            @Override
            public void onRequestPublicViewUrlFailed(int errorCode, String reason) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, reason);
                if (mView != null) {
                    mView.hideProgress();
                    // The interactor's error code is handed to the view as its requestId argument.
                    mView.onRequestDownloadUrlFailed(errorCode, reason);
                }
            }
        }
    }
}
