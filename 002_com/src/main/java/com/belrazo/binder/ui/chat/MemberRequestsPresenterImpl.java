/*
 * Presents the pending member requests of one binder: it loads them through a feeds interactor,
 * pushes them to the view, and turns approve and deny actions into feed status changes. Call order
 * matters: initialize creates the interactor and must come before onViewCreate, which subscribes
 * to pending invites only if the interactor exists. cleanup releases the interactor and the
 * event-bus registration made in initialize. Feed create and update callbacks go to the current
 * view, and a role-change event closes the view when the member is neither delegate nor owner.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MemberRequestsPresenterImpl implements MemberRequestsPresenter, BinderFeedsInteractor.OnBinderFeedCallback {
    private final static String TAG = MemberRequestsPresenterImpl.class.getSimpleName();
    /**
     * Set in onViewCreate and cleared in onViewDestroy; each callback checks it for null because
     * results can arrive after the view is gone.
     */
    private MemberRequestsView view;
    private BinderFeedsInteractor interactor;
    /**
     * Carries only the object id of the user's binder; it is built in initialize and returned by
     * getBinder, and is null before that.
     */
    private BinderObject binder;

    @Override
    public void initialize(UserBinderVO params) {
        interactor = new BinderFeedsInteractorImpl();

        UserBinder userBinder = params.toUserBinder();
        binder = new BinderObject();
        binder.setObjectId(userBinder.getBinderId());
        interactor.init(binder, this);
        // Registering on the bus is what lets subscribeEvents receive role updates; cleanup
        // unregisters.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup()");
        if (interactor != null) {
            interactor.cleanup();
            // Nulling the interactor turns any later approve, deny or subscribe call into a no-op.
            interactor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void subscribeEvents(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_MY_ROLE_UPDATED_IN_BINDER:
                BinderMember member = (BinderMember) event.getTag();
                if (member == null) {
                    return;
                }

                // A member who is still a delegate or owner keeps the screen open; any other role
                // closes it through the view. A null member is ignored.
                if (member.isDelegate()) {
                    return;
                }

                if (member.isOwner()) {
                    return;
                }

                if (view != null) {
                    view.close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreate(MemberRequestsView view) {
        this.view = view;
        if (interactor != null) {
            interactor.subscribePendingInvites(new Interactor.Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> items) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    if (MemberRequestsPresenterImpl.this.view != null && items != null) {
                        // The collection is copied into a new list because setListItems takes a
                        // List; the view then keeps only the status-10 feeds.
                        MemberRequestsPresenterImpl.this.view.setListItems(new ArrayList<>(items));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // Errors are only logged, and the list stays as it was.
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public BinderObject getBinder() {
        return binder;
    }

    @Override
    public void denyInviteRequest(BinderFeed feed) {
        if (interactor != null) {
            // Deny sets the feed status to 30; the outcome is only logged.
            interactor.setFeedStatus(feed, 30, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void approveInviteRequest(BinderFeed feed) {
        if (interactor != null) {
            // Approve sets the feed status to 20; otherwise it is identical to denyInviteRequest.
            interactor.setFeedStatus(feed, 20, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void denyAllRequests(List<BinderFeed> feeds) {
        Log.i(TAG, "denyAllRequests()");
        if (feeds != null) {
            // Each feed gets its own status call, so a failure on one does not stop the rest; a
            // null list does nothing. approveAllRequests below works the same way.
            for (BinderFeed feed : feeds) {
                denyInviteRequest(feed);
            }
        }
    }

    @Override
    public void approveAllRequests(List<BinderFeed> feeds) {
        Log.i(TAG, "approveAllRequests()");
        if (feeds != null) {
            for (BinderFeed feed : feeds) {
                approveInviteRequest(feed);
            }
        }
    }

    @Override
    public void onBinderFeedsCreated(List<BinderFeed> items) {
        if (view != null) {
            // New feeds are forwarded as they arrive; the view adds them without filtering.
            view.notifyItemsCreated(items);
        }
    }

    @Override
    public void onBinderFeedsUpdated(List<BinderFeed> items) {
        if (view != null) {
            view.notifyItemsUpdated(items);
        }
    }

    @Override
    public void onBinderFeedsDeleted(List<BinderFeed> items) {

    }

    @Override
    public void onBinderTooManyFeeds() {

    }
}
