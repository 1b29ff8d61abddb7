/*
 * Connects the agent list view to an agent interactor. initialize registers on the event bus and
 * starts the interactor for the current user. onViewCreate shows progress and subscribes, and the
 * subscription's result or error feeds setListItems. Later create, update and delete callbacks
 * from the interactor pass straight to the view's notify methods. cleanup undoes initialize by
 * unregistering from the bus and releasing the interactor, after which subscription and link
 * requests are skipped.
 */
package com.belrazo.binder.ui.xeagent;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import java.util.List;

public class XeAgentPresenterImpl extends MvpPresenterBase<XeAgentView,UserObject> implements XeAgentPresenter, XeAgentInteractor.OnXeAgentCallback {
    private final static String TAG = XeAgentPresenterImpl.class.getSimpleName();
    private XeAgentInteractor interactor;

    public XeAgentPresenterImpl() {
    }

    @Override
    public void initialize(UserObject object) {
        BusProvider.getInstance().register(this);
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        interactor = new XeAgentInteractorImpl();
        // The presenter passes itself as the callback, which is how the onAgents methods below get
        // called.
        interactor.init(me, this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        BusProvider.getInstance().unregister(this);
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(XeAgentView view) {
        super.onViewCreate(view);
        showProgress();
        if (interactor != null) {
            interactor.subscribeAgents(new Interactor.Callback<List<XeAgent>>() {
                @Override
                public void onCompleted(List<XeAgent> agents) {
                    hideProgress();
                    if (mView != null) {
                        mView.setListItems(agents);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    if (mView != null) {
                        // On error the view receives null, which the login fragment treats like an
                        // empty list by showing the empty page.
                        mView.setListItems(null);
                    }
                    Log.e(TAG, "Error when subscribeAgents: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void requestDownloadLink() {
        if (interactor != null) {
            // The link is read synchronously and passed to the view as returned, even if it is
            // null.
            String downloadLink = interactor.getAgentDownloadLink();
            if (mView != null) {
                mView.onShareDownloadLink(downloadLink);
            }
        }
    }

    /**
     * With no view attached, these callbacks are dropped rather than queued, so changes that
     * arrive then never reach the table.
     */
    public void onAgentsCreated(List<XeAgent> agents) {
        if (mView != null) {
            mView.notifyItemsAdded(agents);
        }
    }

    public void onAgentsUpdated(List<XeAgent> agents) {
        if (mView != null) {
            mView.notifyItemsUpdated(agents);
        }
    }

    public void onAgentsDeleted(List<XeAgent> agents) {
        if (mView != null) {
            mView.notifyItemsDeleted(agents);
        }
    }
}
