/*
 * Drives the page pager during a live meeting, taking its page list and current page from the live
 * session rather than from the binder. initialize reads the binder, folder and page from the value
 * object. It registers this presenter for file and page events on the session's
 * LiveSessionInteractor and subscribes to the binder's document-share events, so that a switch of
 * shared page moves the view to that page. onViewCreate stores the view and reloads, which lists
 * every session page and jumps to the opened page. Page create and delete events only notify the
 * view, and cleanup undoes both registrations.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.ui.pager.CorePagerPresenterImpl;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.util.Log;

import java.util.List;

public class MeetPagerPresenterImpl extends CorePagerPresenterImpl implements LiveSessionInteractor.OnFilePageEventListener {
    static final String TAG = "MeetPagerPresenterImpl";
    private LiveSessionInteractor sessionInteractor;
    private LiveSessionEvents sessionEvents;

    @Override
    public void initialize(CorePagerVO inValue) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize value=" + inValue + " MeetPagerPresenterImpl");
        mBinder = inValue.getBinder();
        // A missing binder or binder id is only logged; initialization carries on, but no share
        // events are subscribed below.
        if (mBinder == null || mBinder.getObjectId() == null) {
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }

        mOpenedFolder = inValue.getOpenedFolder();
        mOpenedPage = inValue.getOpenedPage();
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            if (sessionInteractor != null) {
                // Unregisters from the previous interactor first, so a repeated initialize neither
                // registers this presenter twice nor leaves it on a stale interactor.
                sessionInteractor.removeOnFilePageEventListener(this);
            }
            sessionInteractor = MxSessionManager.getInstance().getSessionProvider().getLiveSessionInteractor();
            sessionInteractor.addOnFilePageEventListener(this);
            // The page currently shared in the session overrides the page taken from the value
            // object.
            mOpenedPage = sessionInteractor.getSharingPage();
        }
        // This guard stops repeated initialize() calls from subscribing a second set of events.
        // cleanup() nulls the field, so a later initialize() subscribes again. With no binder
        // nothing is subscribed.
        if (sessionEvents == null && mBinder != null) {
            sessionEvents = new LiveSessionEvents(SdkFactory.getBinderSdk(), mBinder.getObjectId());
            sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {

                @Override
                public void onVideoStatusUpdate(String id, int status, long time) {
                }

                @Override
                public void onPageSharingSwitched() {
                    Log.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    // The event carries no page, so the shared page is read again from the
                    // interactor; nothing jumps until a view exists.
                    mOpenedPage = sessionInteractor.getSharingPage();
                    if (mView != null && mOpenedPage != null) {
                        mView.jumpTo(mOpenedPage);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                }

                @Override
                public void onLaserPointerMoved(String pageId, long x, long y) {
                }

                @Override
                public void onLaserPointerCleared(String pageId) {
                }
            });
            sessionEvents.subscribeEvents();
        }
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        // The interactor reference is kept after unregistering, so reload can still read pages
        // from it.
        super.cleanup();
        if (sessionInteractor != null) {
            sessionInteractor.removeOnFilePageEventListener(this);
        }
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        Log.d(TAG, "onViewCreate");
        this.mView = view;
        // Progress is shown first, and reload then fills the list through its callback.
        mView.showProgress();
        reload();
    }

    @Override
    public void reload(Interactor.Callback<List<EntityBase>> callback) {
        Log.d(TAG, "reload");
        // Without an interactor the callback is never called, so the view's list is left
        // unchanged.
        if (sessionInteractor != null) {
            List<EntityBase> pages = sessionInteractor.getAllPages();
            callback.onCompleted(pages);
        }
    }

    @Override
    public void disableAutoReload() {
    }

    @Override
    public void onFileCreated(BinderFile binderFile) {
        Log.d(TAG, "onFileCreated");
    }

    @Override
    public void onFileUpdated(BinderFile binderFile) {
        Log.d(TAG, "onFileUpdated");
    }

    @Override
    public void onFileDeleted(BinderFile binderFile) {
        Log.d(TAG, "onFileDeleted");
    }

    @Override
    public void onPageCreated(List<BinderPage> binderPages) {
        Log.d(TAG, "onPageCreated page=" + binderPages.size());
        if (mView != null) {
            // Passes null rather than the new pages, so the view gets only a notice that items
            // were created.
            mView.notifyItemsCreated(null);
        }
    }

    @Override
    public void onPageDeleted(List<BinderPage> binderPages) {
        Log.d(TAG, "onPageDeleted page=" + binderPages.size());
        if (mView != null) {
            // As with creation, only a notice is passed, not the deleted pages.
            mView.notifyItemsDeleted(null);
        }
    }

    @Override
    public void onFileConvertFailed(BinderFile binderFile) {
    }

    public void reload() {
        reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> result) {
                // Depends on mView being set, which onViewCreate does before calling reload; the
                // list is filled before the jump, so the jump runs against the new list.
                mView.setListItems(result);
                //for jump page
                Log.d(TAG, "reload() mOpenedPage=" + mOpenedPage);
                mView.jumpTo(mOpenedPage);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }
}
