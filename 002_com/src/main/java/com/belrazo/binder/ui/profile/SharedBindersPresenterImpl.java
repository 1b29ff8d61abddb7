/*
 * Loads the binders shared with a given user through a member profile interactor and passes them
 * to the attached view. initialize must run first to create the interactor. onViewCreate then
 * attaches the view and starts the fetch, and cleanup releases the interactor.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MemberProfileInteractor;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.List;

public class SharedBindersPresenterImpl implements SharedBindersContract.Presenter {
    private static final String TAG = SharedBindersPresenterImpl.class.getSimpleName();
    private SharedBindersContract.View view;
    private UserObject userObject;
    private MemberProfileInteractor interactor;

    public SharedBindersPresenterImpl() {
    }

    /**
     * The interactor is bound to the SDK from SdkFactory and to the user object, which may be
     * null.
     */
    public void initialize(UserObject data) {
        this.userObject = data;
        this.interactor = new MemberProfileInteractorImpl();
        this.interactor.init(SdkFactory.getBinderSdk(), this.userObject);
    }

    /**
     * The null check makes a second call harmless, but any fetch after cleanup throws.
     */
    public void cleanup() {
        if (this.interactor != null) {
            this.interactor.cleanup();
            this.interactor = null;
        }
    }

    public void onViewCreate(SharedBindersContract.View view) {
        this.view = view;
        this.fetchSharedBinders();
    }

    public void onViewDestroy() {
        this.view = null;
    }

    /**
     * Results arrive through the callback, where onCompleted forwards to handleBinders. Each path
     * checks the view, so results that arrive after onViewDestroy are dropped. On an error the
     * view receives a null list.
     */
    private void fetchSharedBinders() {
        if (this.interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        } else {
            this.interactor.fetchSharedBinders(new Interactor.Callback<List<UserBinder>>() {
                public void handleBinders(List<UserBinder> binders) {
                    Log.i(SharedBindersPresenterImpl.TAG, "onCompleted()");
                    if (SharedBindersPresenterImpl.this.view != null) {
                        SharedBindersPresenterImpl.this.view.showSharedBinders(binders);
                    }

                }

                public void onError(int errorCode, String message) {
                    Log.w(SharedBindersPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (SharedBindersPresenterImpl.this.view != null) {
                        SharedBindersPresenterImpl.this.view.showSharedBinders((List)null);
                    }

                }

                public void onCompleted(List<UserBinder> binders) {
                    this.handleBinders(binders);
                }
            });
        }

    }
}
