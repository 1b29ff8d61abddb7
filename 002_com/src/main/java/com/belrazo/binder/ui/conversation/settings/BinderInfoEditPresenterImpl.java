/*
 * Presenter for the binder info screen: it holds the binder, a BinderInteractor and the attached
 * view. initialize must run first, with non-null data. It stores the binder, creates the
 * interactor with a callback that redraws the view, and registers on the event bus. onViewCreate
 * then attaches the view and loads the binder. cleanup detaches the view, releases the interactor
 * and unregisters from the bus. Renames and cover changes go through the interactor, and on
 * completion post an ActionEvent with the binder as source.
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

public class BinderInfoEditPresenterImpl extends MvpPresenterBase<BinderInfoEditView, UserBinder> implements BinderInfoEditPresenter{

    private final static String TAG = BinderInfoEditPresenterImpl.class.getSimpleName();
    /**
     * Starts as an empty UserBinder. initialize replaces it only when given non-null data, and
     * otherwise leaves the interactor null.
     */
    private UserBinder binder = new UserBinder();
    private BinderInteractor interactor;

    /**
     * Package-private factory that initialize calls each time it receives data.
     */
    BinderInteractor createInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void initialize(UserBinder data) {
        if (data == null) {
            Log.w(TAG, "initialize(), no data");
            return;
        }
        binder = data;
        interactor = createInteractor();
        // Of these callbacks, only onBinderLoadSuccess and onBinderUpdated act. Both redraw the
        // attached view from the binder field, and every other callback is ignored.
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean isLocal) {
                if (mView != null) {
                    mView.updateViews(binder);
                }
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
            public void onBinderLoadFailed(int errorCode, String s) {

            }

            @Override
            public void onBinderUpdated() {
                if (mView != null) {
                    mView.updateViews(binder);
                }
            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String s) {

            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long time) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

            }

            @Override
            public void onBinderLoadError(int errorCode, String s) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // Registered after the interactor is set up, and unregistered in cleanup.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(BinderInfoEditView view) {
        // mView is assigned before the checks. A missing interactor, meaning initialize got null
        // or was never called, throws IllegalStateException.
        mView = view;
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }
        // Loads with a null second argument, and success comes back through the callback set in
        // initialize.
        interactor.load(binder, null);
    }

    @Override
    public void cleanup() {
        // The view is cleared first, and every callback checks mView, so results that arrive later
        // draw nothing.
        mView = null;
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void updateDescription(final String desc) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        // No callback is passed, so no success or error from this update reaches the view here.
        interactor.updateDescription(desc, null);
    }

    @Override
    public void updateBinderName(final String newName) {
        // Only completion posts the event, carrying the new name as its tag. On error, the view is
        // redrawn from the binder.
        interactor.renameBinder(newName, new Interactor.Callback<Void>() {
            // Helper on the anonymous callback, reached only through onCompleted.
            public void onBinderRenamed(Void response) {
                ActionEvent event = new ActionEvent(binder, ActionEvent.ACTION_ON_RENAME_BINDER_SUCCESS);
                event.setTag(newName);
                BusProvider.getInstance().post(event);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mView != null) {
                    // This overwrites the name the fragment already wrote into its label.
                    mView.updateViews(binder);
                }
            }

            @Override
            public void onCompleted(Void response) {
                onBinderRenamed(response);
            }
        });
    }

    @Override
    public void updateBinderCover(final String coverPath) {
        // A null or empty path makes no call, posts no event and shows no error.
        if (!TextUtils.isEmpty(coverPath)) {
            interactor.updateThumbnail(coverPath, null, new Interactor.Callback<Void>() {
                public void onCoverUpdated(Void response) {
                    ActionEvent event = new ActionEvent(binder, ActionEvent.ACTION_ON_BINDER_COVER_CHANGE_SUCCESS);
                    // The cover event's tag is the local file path that was uploaded.
                    event.setTag(coverPath);
                    BusProvider.getInstance().post(event);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        // The error code is passed through, and the view shows a dialog only for
                        // code 2050.
                        mView.showUploadCoverErrorDialog(errorCode, errorMsg);
                    }
                }

                @Override
                public void onCompleted(Void response) {
                    onCoverUpdated(response);
                }
            });
        }
    }

    @Override
    public String getDescription() {
        // Returns null before initialize has created an interactor or after cleanup has released
        // it.
        if (interactor != null) {
            return interactor.getBinder().getDescription();
        }
        return null;
    }
}
