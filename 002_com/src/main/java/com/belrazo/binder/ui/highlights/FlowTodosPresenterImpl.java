/*
 * Drives the to-do flow list screen. initialize builds a flows interactor, with this class
 * registered for its change events, and a binders interactor. onViewCreate then calls reload,
 * which subscribes for the full flow list and hands it to the view. Later created, updated and
 * deleted events are forwarded to the view as they arrive. initialize must run before
 * onViewCreate, and reload must not run after cleanup, because both use the interactor fields
 * without a null check.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserFlowsInteractor;
import com.belrazo.binder.model.interactor.UserFlowsInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class FlowTodosPresenterImpl extends MvpPresenterBase<FlowTodosView, Void>
        implements UserFlowsInteractor.OnUserFlowCallback, FlowTodosPresenter, TrackingListProvider {

    private UserFlowsInteractor userFlowsInteractor;
    private UserBindersInteractor userBindersInteractor;

    @Override
    public void initialize(Void aVoid) {
        userFlowsInteractor = new UserFlowsInteractorImpl();
        // Registers this presenter as the OnUserFlowCallback, so the onUserFlows* methods below
        // receive change events.
        userFlowsInteractor.init(this);

        userBindersInteractor = new UserBindersInteractorImpl();
    }

    @Override
    public void cleanup() {
        // The null checks let cleanup run again, or before initialize, without touching a missing
        // interactor.
        super.cleanup();

        if (userFlowsInteractor != null) {
            userFlowsInteractor.cleanup();
            userFlowsInteractor = null;
        }
        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }
    }

    @Override
    public void onViewCreate(FlowTodosView view) {
        super.onViewCreate(view);
        reload();
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    @Override
    public void reload() {
        // Unlike the callbacks, this uses mView unchecked, so reload expects an attached view.
        mView.showProgress();
        userFlowsInteractor.subscribe(true, new Interactor.Callback<List<UserFlow>>() {
            // The callbacks check mView because a response can arrive after the view is gone.
            public void onResponse(List<UserFlow> result) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.hideRefreshIndicator();
                    mView.setListData(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.hideRefreshIndicator();
                }
            }

            @Override
            public void onCompleted(List<UserFlow> object) {
                // The completed result is handled exactly like an ordinary response.
                this.onResponse(object);
            }
        });
    }

    @Override
    public void onUserFlowsCreated(List<UserFlow> userFlows) {
        if (mView != null) {
            // Only created flows are filtered to to-dos; updated and deleted lists go to the view
            // unchanged.
            mView.notifyItemsCreated(filterTodos(userFlows));
        }
    }

    @Override
    public void onUserFlowsUpdated(List<UserFlow> userFlows) {
        if (mView != null) {
            mView.notifyItemsUpdated(userFlows);
        }
    }

    @Override
    public void onUserFlowsDeleted(List<UserFlow> userFlows) {
        if (mView != null) {
            mView.notifyItemsDeleted(userFlows);
        }
    }

    /**
     * Removes entries in place through the iterator and returns the same list, so the caller's
     * list is changed. For example, a flow with the to-do flag, one with a null flow and one
     * without the flag leave only the first.
     */
    private List<UserFlow> filterTodos(List<UserFlow> userFlows) {
        for (Iterator<UserFlow> iter = userFlows.iterator(); iter.hasNext(); ) {
            UserFlow userFlow = iter.next();
            BinderFlow flow = userFlow.getFlow();
            if (!(flow != null && flow.hasTodoFlag())) {
                iter.remove();
            }
        }
        return userFlows;
    }

    @Override
    public UserBinder fetchUserBinder(String id) {
        // The holder lets the anonymous callback hand back a value. The method returns null unless
        // onResponse or onCompleted runs before fetchUserBinder returns, and onError leaves it
        // null.
        final AtomicReference<UserBinder> binder = new AtomicReference<UserBinder>();
        userBindersInteractor.fetchUserBinder(id, new Interactor.Callback<UserBinder>() {
            public void onResponse(UserBinder response) {
                binder.set(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }

            @Override
            public void onCompleted(UserBinder object) {
                this.onResponse(object);
            }
        });
        return binder.get();
    }
}
