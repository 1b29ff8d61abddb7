/*
 * Drives a CorePagerView through loading and then showing a binder's pages. initialize copies
 * binder, folder and opened page from a CorePagerVO and creates two interactors that call back
 * into this object, so it must run before onViewCreate, which reads mBinder and mBinderInteractor.
 * onViewCreate shows progress and starts a binder load by object id; a successful load fetches the
 * folder's pages, fills the view and jumps to the opened page. Later file and page change events
 * are forwarded to the view while one is attached, and cleanup releases both interactors.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.PageViewInteractorImpl;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.List;

public class CorePagerPresenterImpl implements CorePagerPresenter, BinderInteractor.OnBinderCallback,
        BinderFileFolderInteractor.OnBinderFilePageCallback {

    private static final Logger logger = LoggerFactory.getLogger(CorePagerPresenterImpl.class);
    protected PageViewInteractor mInteractor;
    protected BinderInteractor mBinderInteractor;
    protected BinderObject mBinder;
    protected CorePagerView mView;
    protected BinderFolder mOpenedFolder;
    /**
     * Either the entity passed in, or the first page of a file when one exists.
     */
    protected EntityBase mOpenedPage;

    @Override
    public void initialize(CorePagerVO value) {
        logger.warn("initialize value={}", value);
        // value is dereferenced directly, so initialize needs a non-null CorePagerVO.
        mBinder = value.getBinder();
        mOpenedFolder = value.getOpenedFolder();
        mOpenedPage = value.getOpenedPage();
        if (mOpenedPage instanceof BinderFile) {
            // For file, use the first page as the open one
            BinderPage firstPage = ((BinderFile) mOpenedPage).getFirstPage();
            // A file without a first page stays as the opened entity itself.
            if (firstPage != null) {
                mOpenedPage = firstPage;
            }
        }
        mInteractor = new PageViewInteractorImpl();
        // The page interactor is bound to mBinder, and both interactors report back to this
        // presenter.
        mInteractor.init(mBinder, this);
        mBinderInteractor = new BinderInteractorImpl();
        mBinderInteractor.init(this);
    }

    @Override
    public void cleanup() {
        logger.warn("cleanup");
        // Null checks and nulling let cleanup be called more than once without touching a released
        // interactor.
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }
        if (mBinderInteractor != null) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        mView = view;
        mView.showProgress();
        // With an empty object id no load starts, and nothing in this class then hides the
        // progress shown above.
        if (!TextUtils.isEmpty(mBinder.getObjectId())) {
            mBinderInteractor.load(mBinder.getObjectId());
        }
    }

    @Override
    public void onViewDestroy() {
        mView = null;
    }

    @Override
    public void reload(Interactor.Callback<List<EntityBase>> callback) {
        // Pages are always fetched for mOpenedFolder; the callback decides what happens with the
        // result.
        mInteractor.retrievePages(mOpenedFolder, callback);
    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        // Pages are reloaded on every successful load, whatever the value of upToDate.
        reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> response) {
                logger.info("retrievePages - onCompleted called with: response = {}", response);
                // mView is null after onViewDestroy, so results arriving late are dropped instead
                // of reaching a destroyed view.
                if (mView != null) {
                    mView.hideProgress();
                    // The list is set before jumpTo so the target page is already among the items
                    // when the view looks for it.
                    mView.setListItems(response);
                    if (mOpenedPage != null) {
                        mView.jumpTo(mOpenedPage);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                logger.error("retrievePages - onError called with: errorCode = {}, message = {}", errorCode,
                        message);
                // On error only the progress is hidden; the view keeps whatever items it had.
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {
        logger.error("onBinderLoadFailed called with: code = {}, message = {}", code, message);
        if (mView != null) {
            mView.hideProgress();
        }
    }

    /**
     * Binder-level and member events below leave the pager untouched.
     */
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
    public void onBinderMemberTyping(BinderMember member, long whenTyping) {

    }

    @Override
    public void onBinderFilesCreated(final List<BinderFile> files) {
        // Files and pages go to the same generic notify methods, so the view receives either
        // element type.
        if (mView != null) {
            mView.notifyItemsCreated(files);
        }
    }

    @Override
    public void onBinderFilesUpdated(final List<BinderFile> files) {
        if (mView != null) {
            mView.notifyItemsUpdated(files);
        }
    }

    @Override
    public void onBinderFilesDeleted(final List<BinderFile> files) {
        if (mView != null) {
            mView.notifyItemsDeleted(files);
        }
    }

    @Override
    public void onBinderFileOrderUpdated(final BinderFolder folder) {
        // The folder argument is not passed on; any order change is reported to the whole view.
        if (mView != null) {
            mView.notifyItemsOrderUpdated();
        }
    }

    @Override
    public void onBinderPagesCreated(final List<BinderPage> pages) {
        if (mView != null) {
            mView.notifyItemsCreated(pages);
        }
    }

    @Override
    public void onBinderPagesUpdated(final List<BinderPage> pages) {
        if (mView != null) {
            mView.notifyItemsUpdated(pages);
        }
    }

    @Override
    public void onBinderPagesDeleted(final List<BinderPage> pages) {
        if (mView != null) {
            mView.notifyItemsDeleted(pages);
        }
    }

    @Override
    public void onBinderPageOrderUpdated() {
        if (mView != null) {
            mView.notifyItemsOrderUpdated();
        }
    }

}
