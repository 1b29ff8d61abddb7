/*
 * Mediates between the binder edit screen and a BinderInteractor. initialize stores the binder,
 * creates the interactor, registers a callback that redraws the view when the binder loads or
 * changes, and subscribes to the event bus. onViewCreate must come after initialize, because it
 * throws without an interactor; it attaches the view and starts the load. Name and cover changes
 * post an ActionEvent on success and redraw the view on failure. cleanup detaches the view,
 * releases the interactor and unregisters from the bus.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import java.util.List;

public class BinderInfoEditPresenterImpl extends MvpPresenterBase<BinderInfoEditView, UserBinder> implements BinderInfoEditPresenter {
    private static final String TAG = BinderInfoEditPresenterImpl.class.getSimpleName();

    /**
     * Starts as an empty UserBinder, so the field is non-null even when initialize receives null.
     */
    private UserBinder binder = new UserBinder();
    private BinderInteractor interactor;

    /**
     * Package-private factory for the interactor; initialize calls it once for each non-null
     * binder.
     */
    BinderInteractor createInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void initialize(UserBinder data) {
        // With null data nothing is set up: interactor stays null, so onViewCreate throws and
        // getDescription returns null.
        if (data == null) {
            Log.w(TAG, "initialize(), no data");
            return;
        }

        binder = data;
        interactor = createInteractor();

        // Only the load-success and binder-updated callbacks act. Each redraws the view from the
        // stored binder when a view is attached; the other callbacks do nothing.
        interactor.init(new BinderInteractor.OnBinderCallback() {
            public void onBinderLoadSuccess(boolean isBinderCreator) {
                if (mView != null) {
                    mView.updateViews(binder);
                }
            }

            public void onBinderLoadFailed(int errorCode, String errorMessage) {
            }

            public void onBinderLoadError(int error, String message) {

            }

            public void onBinderUpToDateFailed(int error, String message) {

            }

            public void onBinderUpToDate() {

            }

            public void onBinderMembersCreated(List<BinderMember> binderMembers) {

            }

            public void onBinderMembersUpdated(List<BinderMember> binderMembers) {

            }

            public void onBinderMembersDeleted(List<BinderMember> binderMembers) {

            }

            public void onBinderThumbnailUpdated() {

            }

            public void onBinderUpdated() {
                if (mView != null) {
                    mView.updateViews(binder);
                }
            }

            public void onBinderDeleted() {

            }

            public void onBinderMemberTyping(BinderMember binderMember, long timestamp) {

            }
        });

        // Subscribes this presenter to the shared bus; cleanup unregisters it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(BinderInfoEditView view) {
        mView = view;

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // The load passes no per-call callback, so its outcome reaches the view only through the
        // callback registered in initialize.
        interactor.load(binder, null);
    }

    @Override
    public void cleanup() {
        // Clearing mView first makes any late callback skip its redraw, since every redraw in this
        // class checks mView for null.
        mView = null;

        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void updateDescription(String newDescription) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        // No callback is passed, so nothing here reports success or failure. The view refreshes
        // only if the interactor later fires onBinderUpdated.
        interactor.updateDescription(newDescription, null);
    }

    @Override
    public void updateBinderName(final String newName) {
        // On success, posts an ActionEvent with code 136, tagged with the new name. On error, the
        // view is redrawn from the binder.
        interactor.renameBinder(newName, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // 136: binder renamed
                ActionEvent event = new ActionEvent(binder, ActionEvent.ACTION_ON_RENAME_BINDER_SUCCESS);
                event.setTag(newName);
                BusProvider.getInstance().post(event);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "renameBinder failed: " + errorCode + " " + errorMessage);
                if (mView != null) {
                    mView.updateViews(binder);
                }
            }
        });
    }

    @Override
    public void updateBinderCover(final String coverPath) {
        // Empty or null paths send nothing to the interactor.
        if (!TextUtils.isEmpty(coverPath)) {
            interactor.updateThumbnail(coverPath, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    // 165: binder thumbnail updated
                    ActionEvent event = new ActionEvent(binder, ActionEvent.ACTION_ON_BINDER_COVER_CHANGE_SUCCESS);
                    // The event carries the binder and the local cover path as its tag.
                    event.setTag(coverPath);
                    BusProvider.getInstance().post(event);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "updateThumbnail failed: " + errorCode + " " + errorMessage);
                    if (mView != null) {
                        mView.updateViews(binder);
                    }
                }
            });
        }
    }

    @Override
    public String getDescription() {
        // Reads the interactor's binder, not the stored field. It returns null before a successful
        // initialize or after cleanup.
        if (interactor != null) {
            return interactor.getBinder().getDescription();
        }

        return null;
    }
}
