/*
 * Connects a pager view to meeting page sharing. attachPageTag records the root binder and starts
 * a PageSharingManager whose switch callback moves the view to the opened item. attachView stores
 * the view and fills it through loadPages, and detach stops the manager. binder, pageFilter,
 * openedItem and view come from PagerPresenter and are shared by these methods.
 */
package com.belrazo.meetsdk.pager;

import com.belrazo.binder.model.SdkProvider;
import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.todo.AnnotationListener;
import com.belrazo.binder.model.service.PageSharingManager;
import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.binder.model.service.page.BinderPage;
import com.belrazo.binder.ui.pager.PagerInitParams;
import com.belrazo.binder.ui.pager.PagerPresenter;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.meetsdk.session.SessionManager;
import com.belrazo.util.Log;

import java.util.List;

/**
 * An implementation for PagerPresenter, which is also responsible for creating PageSharingManager.
 */
public class MeetPagerPresenterImpl extends PagerPresenter implements AnnotationListener {

    static final String TAG2 = MeetPagerPresenterImpl.class.getSimpleName();

    private BinderPage binderPage;
    private PageSharingManager pageSharingManager;

    @Override
    public final void attachPageTag(PagerInitParams value) {
        Log.d(TAG2, "MeetPagerPresenterImpl->initialize value=" + value + " MeetPagerPresenterImpl");
        binder = value.getRoot();
        // When the root or its id is missing, returns before resetting state, so no manager is
        // created and openedItem keeps its earlier value.
        if (null == this.binder || null == this.binder.getId()) {
            Log.e(TAG2, "MeetPagerPresenterImpl->initialize binderId is null!");
            return;
        }
        pageFilter = null;
        openedItem = null;

        SessionManager.getInstance();
        // The manager is created only once per attach cycle; a repeated call keeps the running
        // manager instead of starting a second one.
        if (null == pageSharingManager) {
            pageSharingManager = new PageSharingManager(SdkProvider.getInstance(), binder.getId());
            pageSharingManager.setOnSwitchListener(new PageSharingManager.OnSwitchListener() {
                @Override
                public void onPageSharingSwitched() {
                    Log.d(TAG2, "onPageSharingSwitched MeetPagerPresenterImpl");
                    openedItem = binderPage.getOpenedItem();
                    // Checks both the view, which stays null until attachView runs, and the opened
                    // item before moving the pager.
                    if (null != view && null != openedItem) {
                        view.setCurrentPage(openedItem);
                    }
                }
            });
            pageSharingManager.start();
        }
    }

    @Override
    public final void detach() {
        Log.d(TAG2, "cleanup");
        super.detach();

        // Stopping and clearing the manager lets the next attachPageTag build and start a fresh
        // one.
        if (null != this.pageSharingManager) {
            this.pageSharingManager.stop();
            this.pageSharingManager = null;
        }
    }

    @Override
    public final void attachView(PagerView view) {
        Log.d(TAG2, "onViewCreate");

        this.view = view;

        this.loadPages(new ResourceLoader.LoadCallback<List<Entity>>() {
            @Override
            public void onLoaded(List<Entity> resources) {
                MeetPagerPresenterImpl.this.view.setPages(resources);

                Log.d(TAG2, "reload() mOpenedPage=" + openedItem);

                MeetPagerPresenterImpl.this.view.setCurrentPage(openedItem);
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    @Override
    public final void loadPages(ResourceLoader.LoadCallback<List<Entity>> callback) {
        Log.d(TAG2, "reload");

        // When binderPage is null the callback is never invoked, so attachView gives the view no
        // pages and no current page.
        if (null != binderPage) {
            callback.onLoaded(binderPage.getPages());
        }
    }
}
