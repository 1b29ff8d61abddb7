package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.PageViewInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Passes itself as the listener to several interactors, so it implements their callback
 * interfaces. Callbacks with empty bodies deliberately ignore those events.
 */
public class CorePagerPresenterImpl implements CorePagerPresenter, BinderInteractor.OnBinderCallback, BinderFileFolderInteractor.OnBinderFilePageCallback,
        BinderFileFolderInteractor.OnBinderFileFolderCallback, BinderFlowInteractor.OnBinderFlowCallback, BinderFlowInteractor.OnFlowActivityCallback, BinderTransactionInteractor.OnBinderTransactionCallback {
    private static final String TAG = "CorePagerPresenterImpl";

    protected CorePagerView mView;
    protected BinderObject mBinder;
    protected BinderFolder mOpenedFolder;
    /**
     * Holds either a BinderFile or a BinderPage. showFirstPage swaps a file for its first page
     * when that page exists.
     */
    protected EntityBase mOpenedPage;
    protected PageViewInteractor mInteractor;
    protected BinderInteractor mBinderInteractor;
    private BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Once disableAutoReload sets this to false, nothing sets it back. reload, onBinderLoadSuccess
     * and the reload completion callback all return early after that.
     */
    private boolean autoReload = true;
    private BinderTransaction transaction;
    /**
     * When true and an opened page exists, reload results keep only the items that belong to the
     * opened page's file.
     */
    private boolean justShowThisFile;
    private BinderFlow flow;
    private BinderFlowInteractor flowInteractor;
    private BinderTodo todo;
    private TodoProfileInteractor todoProfileInteractor;
    private BinderTransactionInteractor transactionInteractor;

    @Override
    public void initialize(CorePagerVO value) {
        Log.w(TAG, "initialize value=" + value);

        mBinder = value.getBinder();
        mOpenedFolder = value.getOpenedFolder();
        mOpenedPage = value.getOpenedPage();
        // Runs right after mOpenedPage is set, so an opened file is already replaced by its first
        // page before any reload or jump uses it.
        showFirstPage();
        transaction = value.getTransaction();
        justShowThisFile = value.isJustShowThisFile();
        flow = value.getFlow();
        todo = value.getTodo();

        // These two interactors exist only after initialize. onViewCreate calls mBinderInteractor
        // and onBinderLoadSuccess calls fileFolderInteractor, so both depend on this call coming
        // first.
        mBinderInteractor = new BinderInteractorImpl();
        mBinderInteractor.init(this);
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(mBinder, this, null);
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }

        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        if (transactionInteractor != null) {
            transactionInteractor.cleanup();
            transactionInteractor = null;
        }

        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }

        if (mBinderInteractor != null) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }

        if (todoProfileInteractor != null) {
            todoProfileInteractor.cleanup();
            todoProfileInteractor = null;
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        // Progress stays visible until a reload callback or a failed binder load hides it. If the
        // binder id is empty, no load starts and nothing here hides it.
        mView = view;
        mView.showProgress();

        // mBinder comes from initialize, so it must be set before the view is created. A null
        // binder would throw on this line.
        if (!TextUtils.isEmpty(mBinder.getObjectId())) {
            mBinderInteractor.load(mBinder.getObjectId(), null);
        }
    }

    @Override
    public void onViewDestroy() {
        // Dropping the view reference makes every later callback skip its view updates, since each
        // one checks mView first.
        mView = null;
    }

    @Override
    public void reload(final Interactor.Callback<List<EntityBase>> callback) {
        Log.i(TAG, "reload: mReload={}, mFlow={}", autoReload, flow);

        // Callers such as onBinderLoadSuccess then get no callback at all, so their completion
        // handling never runs.
        if (!autoReload) return;

        // The transaction interactor is reused across reloads but re-initialised with the current
        // transaction on every call.
        if (transaction != null) {
            if (transactionInteractor == null) {
                transactionInteractor = new BinderTransactionInteractorImpl();
            }
            transactionInteractor.init(transaction, this);
            transactionInteractor.subscribeReferences(new Interactor.Callback<List<BinderReference>>() {
                @Override
                public void onCompleted(List<BinderReference> references) {
                    // A reference whose original file was deleted contributes nothing. Each
                    // remaining reference adds its pages through getReferencePages.
                    List<EntityBase> datas = new ArrayList<>();
                    if(references != null) {
                        for (BinderReference w : references) {
                            if (!w.isOriginalFileDeleted()) {
                                datas.addAll(getReferencePages(w));
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(datas);
                    }

                    // After delivering the list, subscribes to the page changes of the first
                    // item's parent folder. No result callback is passed, so changes arrive only
                    // through the page callbacks below. The page interactor is created on first
                    // use.
                    if (!datas.isEmpty()) {
                        EntityBase object = datas.get(0);
                        BinderFolder folder = null;
                        if (object instanceof BinderFile) {
                            folder = ((BinderFile) object).getParent();
                        } else if (object instanceof BinderPage) {
                            // A page's folder is reached through its file, so getFile is expected
                            // to be non-null for every page in the list.
                            folder = ((BinderPage) object).getFile().getParent();
                        }

                        if (folder != null) {
                            if (mInteractor == null) {
                                mInteractor = new PageViewInteractorImpl();
                                mInteractor.init(mBinder, CorePagerPresenterImpl.this);
                            }
                            mInteractor.subscribePages(folder, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else if (flow != null) {
            Log.i(TAG, "reload: show flow attachments");
            if (flowInteractor == null) {
                flowInteractor = new BinderFlowInteractorImpl();
            }
            // The presenter is passed both as the flow callback and as the flow-activity callback.
            flowInteractor.init(flow, this, this, null, null);
            flowInteractor.subscribe(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    // Flow attachment pages are only collected after the flow subscription
                    // completes, so an error here means the pages are never requested.
                    subscribeFlowPages(callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else if (todo != null) {
            Log.i(TAG, "reload: show todo attachments");
            if (todoProfileInteractor == null) {
                todoProfileInteractor = new TodoProfileInteractorImpl();
            }
            todoProfileInteractor.init(todo, new TodoProfileInteractor.OnTodoProfileCallback() {
                @Override
                public void onCommentsCreated(List<BinderComment> newItems) {

                }

                @Override
                public void onCommentsUpdated(List<BinderComment> updateItems) {

                }

                @Override
                public void onCommentsDeleted(List<BinderComment> deleteItems) {

                }

                @Override
                public void onActivitiesCreated(List<BinderFeed> newItems) {

                }

                @Override
                public void onActivitiesUpdated(List<BinderFeed> updateItems) {

                }

                @Override
                public void onActivitiesDeleted(List<BinderFeed> deleteItems) {
                    CorePagerPresenterImpl.this.onActivitiesDeleted(deleteItems);
                }

                @Override
                public void onAttachmentsCreated(List<BinderReference> newItems) {

                }

                @Override
                public void onAttachmentsUpdated(List<BinderReference> updateItems) {

                }

                @Override
                public void onAttachmentsDeleted(List<BinderReference> deleteItems) {

                }

                @Override
                public void onTodoUpdated() {

                }

                @Override
                public void onTodoDeleted() {

                }

                @Override
                public void onTodoReminderUpdated() {

                }
            });
            // Subscribing to activities with no callback still lets deletion events reach the
            // listener registered above.
            todoProfileInteractor.subscribeActivities(null);
            todoProfileInteractor.subscribeReferences(new Interactor.Callback<List<BinderReference>>() {
                @Override
                public void onCompleted(List<BinderReference> references) {
                    List<EntityBase> datas = new ArrayList<>();
                    if(references != null) {
                        for (BinderReference w : references) {
                            if (!w.isOriginalFileDeleted()) {
                                datas.addAll(getReferencePages(w));
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(datas);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });

            if (mOpenedPage != null) {
                Log.i(TAG, "reload: show normal pages");

                if (mInteractor == null) {
                    mInteractor = new PageViewInteractorImpl();
                    mInteractor.init(mBinder, CorePagerPresenterImpl.this);
                }
                mInteractor.subscribePages(mOpenedFolder, null);
            }

        } else if (mOpenedPage != null) {
            Log.i(TAG, "reload: show normal pages");

            if (mInteractor == null) {
                mInteractor = new PageViewInteractorImpl();
                mInteractor.init(mBinder, CorePagerPresenterImpl.this);
            }
            // Only in this plain case do the folder's own pages become the list passed to the
            // callback.
            mInteractor.subscribePages(mOpenedFolder, callback);
        } else {
            // The callback is never called here, so progress shown by onViewCreate stays visible.
            Log.w(TAG, "reload: no opened page!");
        }
    }

    @Override
    public void onBinderFlowUpdated() {

    }

    @Override
    public void onBinderFlowDeleted() {

    }

    @Override
    public void onFlowAttachmentsCreated(List<FlowReference> attachments) {

    }

    @Override
    public void onFlowAttachmentsUpdated(List<FlowReference> attachments) {

    }

    @Override
    public void onFlowAttachmentsDeleted(List<FlowReference> attachments) {

    }

    @Override
    public void onFlowTodoUpdated() {

    }

    @Override
    public void onActivitiesCreated(List<BinderFeed> activities) {
        if (activities != null && !activities.isEmpty()) {
            for (BinderFeed feed : activities) {
                if (feed.getType() == Constants.BinderFeedType.FEED_TODO_ATTACHMENT && mView != null && !feed.isTodoAttachmentDeleted()) {
                    mView.notifyItemsCreated(null);
                }
            }
        }
    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> activities) {

    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> activities) {
        if (activities != null && !activities.isEmpty()) {
            for (BinderFeed feed : activities) {
                if (feed.getType() == Constants.BinderFeedType.FEED_TODO_ATTACHMENT && mView != null) {
                    if (feed.isTodoAttachmentDeleted() || isFeedTargetDeleted(feed)) {
                        mView.notifyItemsDeleted(null);
                    }
                }
            }
        }
    }

    @Override
    public void disableAutoReload() {
        autoReload = false;
    }

    @Override
    public void onBinderLoadSuccess(final boolean success) {
        if (!autoReload) return;

        // The sub-folder subscription result is only logged. The subscription itself appears to be
        // what enables folder callbacks such as onBinderFoldersDeleted.
        fileFolderInteractor.subscribeSubFolders(null, new Interactor.Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> binderFolders) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
            }
        });

        this.reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> files) {
                // Checked again because auto-reload can be disabled while the reload is still
                // running asynchronously.
                if (!autoReload) return;
                Log.i(TAG, "reload - onCompleted called with: response = {}", files);

                final List<EntityBase> data = new ArrayList<>();
                // Flattens files into pages. A file with 3 pages becomes 3 entries, a file with no
                // pages stays as one entry, and page entries are kept as they are.
                for (EntityBase f : files) {
                    Log.d(TAG, "reload is file : " + f);
                    if (f instanceof BinderFile) {
                        List<BinderPage> pages = ((BinderFile) f).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            Log.d(TAG, "reload is file : pages = " + pages);
                            data.addAll(pages);
                        } else {
                            data.add(f);
                        }
                    } else {
                        Log.d(TAG, "reload 2 is page : " + f);
                        data.add(f);
                    }
                }
                Log.d(TAG, "reload 2 is page size : " + data.size());

                // Example: the opened page belongs to file A and data holds pages from A and B.
                // The B pages are removed, as is any item whose file cannot be resolved.
                if (mOpenedPage != null && justShowThisFile) {
                    Iterator<EntityBase> iterator = data.iterator();
                    while (iterator.hasNext()) {
                        EntityBase item = iterator.next();
                        BinderFile openedFile = null;
                        if (mOpenedPage instanceof BinderPage) {
                            openedFile = ((BinderPage) mOpenedPage).getFile();
                        } else if (mOpenedPage instanceof BinderFile) {
                            openedFile = (BinderFile) mOpenedPage;
                        }
                        BinderFile file = null;
                        if (item instanceof BinderPage) {
                            file = ((BinderPage) item).getFile();
                        } else if (item instanceof BinderFile) {
                            file = (BinderFile) item;
                        }
                        // The opened file is recomputed for every item but never changes within
                        // the loop. Items are matched by BinderFile.equals.
                        if (!(openedFile != null && file != null && openedFile.equals(file))) {
                            iterator.remove();
                        }
                    }
                }

                // With no view attached the collected list is discarded, and progress stays with
                // whatever view shows next.
                if (mView != null) {
                    mView.hideProgress();
                    mView.setListItems(data);
                    // Runs again so that an opened file whose first page was unknown during
                    // initialize now resolves to that page before jumpTo.
                    showFirstPage();
                    if (mOpenedPage != null) {
                        mView.jumpTo(mOpenedPage);
                    }
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {
        if (mView != null) {
            mView.hideProgress();
        }
    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long time) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    @Override
    public void onBinderRoutingStatusUpdated() {

    }

    @Override
    public void onBinderRSVPUpdated() {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> files) {
        if (mView != null) mView.notifyItemsCreated(files);
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        if (mView != null) mView.notifyItemsUpdated(files);
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        if (mView != null) mView.notifyItemsDeleted(files);
        if (todo != null) {
            EventBus.getDefault().post(CoreEvent.obtain(null, 507));
        }
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder folder) {
        if (mView != null) mView.notifyItemsOrderUpdated();
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pages) {
        if (mView != null) mView.notifyItemsCreated(pages);
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> pages) {
        if (mView != null) mView.notifyItemsUpdated(pages);
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pages) {
        if (mView != null) mView.notifyItemsDeleted(pages);
    }

    @Override
    public void onBinderPageOrderUpdated() {
        if (mView != null) mView.notifyItemsOrderUpdated();
    }

    @Override
    public void onTransStepsCreated(List<BinderTransaction.Step> steps) {

    }

    @Override
    public void onTransStepsUpdated(List<BinderTransaction.Step> steps) {

    }

    @Override
    public void onTransStepsDeleted(List<BinderTransaction.Step> steps) {

    }

    @Override
    public void onAttachmentsCreated(List<BinderReference> attachments) {
        // Attachment creates, updates and deletes are all reported to the view the same way, as a
        // created notification with a null list.
        if (mView != null) mView.notifyItemsCreated(null);
    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> attachments) {
        if (mView != null) mView.notifyItemsCreated(null);
    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> attachments) {
        if (mView != null) mView.notifyItemsCreated(null);
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> folders) {

    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> folders) {

    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> folders) {
        // If any deleted folder has the same object id as the opened folder, the view gets the
        // whole deleted list once and the scan stops. Otherwise nothing happens. The deleted
        // folder's id must be non-null, since equals is called on it.
        if (folders != null && mOpenedFolder != null) {
            for (BinderFolder folder : folders) {
                if (folder.getObjectId().equals(mOpenedFolder.getObjectId())) {

                    if (mView != null) {
                        mView.notifyItemsDeleted(folders);
                    }

                    return;
                }
            }
        }
    }

    /**
     * Leaves mOpenedPage unchanged when it is a page, or when it is a file with no first page.
     */
    private void showFirstPage() {
        if (mOpenedPage instanceof BinderFile) {
            BinderPage firstPage = ((BinderFile) mOpenedPage).getFirstPage();
            if (firstPage != null) {
                mOpenedPage = firstPage;
            }
        }
    }

    private void subscribeFlowPages(final Interactor.Callback<List<EntityBase>> callback) {
        // After cleanup the flow interactor is null, so the callback is never called.
        if (flowInteractor != null) {
            flowInteractor.subscribeActivities(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> feeds) {
                    List<EntityBase> datas = new ArrayList<>();
                    if (feeds != null) {
                        for (BinderFeed feed : feeds) {
                            if (feed.getType() == Constants.BinderFeedType.FEED_TODO_ATTACHMENT && !feed.isTodoAttachmentDeleted()) {
                                BinderReference reference = feed.getTodoReference();
                                datas.addAll(getReferencePages(reference));
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(datas);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Returns an empty list for a null or deleted reference. Only the first entry of the
     * reference's files is used. A file with 2 pages yields those 2 pages, a file with no pages
     * yields the file itself, and a lone page yields that page.
     */
    private List<EntityBase> getReferencePages(BinderReference reference) {
        List<EntityBase> datas = new ArrayList<>();
        if (reference != null && !reference.isDeleted()) {
            List<EntityBase> files = reference.getFiles();
            if (files != null && !files.isEmpty()) {
                EntityBase object = files.get(0);
                if (object instanceof BinderFile) {
                    List<BinderPage> pages = ((BinderFile) object).getPages();
                    if (pages != null && !pages.isEmpty()) {
                        datas.addAll(pages);
                    } else {
                        datas.add(object);
                    }

                } else if (object instanceof BinderPage) {
                    datas.add(object);
                }
            }

        }
        return datas;
    }

    private boolean isFeedTargetDeleted(BinderFeed feed) {
        BinderReference reference = feed.getTodoReference();
        if (reference != null) {
            return reference.isOriginalFileDeleted();
        }

        FlowReference fReference = feed.getFlowReference();
        if (fReference != null) {
            return fReference.isOriginalFileDeleted();
        }

        return false;
    }
}
