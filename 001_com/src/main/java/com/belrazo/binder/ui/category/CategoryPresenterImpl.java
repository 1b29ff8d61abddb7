/*
 * Links the category screen to a UserCategoriesInteractor and relays results to the attached
 * CategoryView. initialize must run first: it registers on the event bus and creates the
 * interactor with this as its change callback, and until then onViewCreate and the create, rename
 * and delete methods do nothing. onViewCreate subscribes for the full category list and hands it
 * to the view, while create, update and delete notices from the interactor are forwarded as they
 * arrive. Actions pass through to the interactor and hide progress when they finish; only a create
 * reports its outcome to the view. cleanup unregisters from the bus and cleans up the interactor.
 */
package com.belrazo.binder.ui.category;

import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import java.util.List;

public class CategoryPresenterImpl extends MvpPresenterBase<CategoryView, Void>
        implements UserCategoriesInteractor.OnUserCategoryCallback, CategoryPresenter {

    private static final String TAG = CategoryPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and null before that. Every action method and onViewCreate silently
     * does nothing while it is null.
     */
    private UserCategoriesInteractor interactor;

    /************************************************************************
     ********************      MvpPresenter Impl      ********************
     ************************************************************************/
    @Override
    public void initialize(Void data) {
        // Registered here and unregistered in cleanup, so the two calls must stay paired.
        BusProvider.getInstance().register(this);

        interactor = new UserCategoriesInteractorImpl();
        // Passes this as the OnUserCategoryCallback. That is how create, update and delete notices
        // from the interactor reach the view-forwarding methods below.
        interactor.init(this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        BusProvider.getInstance().unregister(this);

        if (null != interactor) {
            interactor.cleanup();
        }
    }

    @Override
    public void onViewCreate(CategoryView view) {
        super.onViewCreate(view);
        if (null != interactor) {
            // Subscribes each time a view is created. The complete list goes to setListItems,
            // which in the fragment appends to the adapter.
            interactor.subscribeCategories(new Interactor.Callback<List<UserCategory>>() {
                public void handleCategories(List<UserCategory> response) {
                    if (mView != null) {
                        mView.setListItems(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors are only logged, so the view keeps whatever items it already shows.
                    Log.e(TAG, "subscribeCategories(), errorCode={}, message={}", errorCode, message);
                    // Nothing to do
                }

                @Override
                public void onCompleted(List<UserCategory> response) {
                    handleCategories(response);
                }
            });
        }
    }

    /************************************************************************
     ********************      UserCategoriesInteractor.OnUserCategoryCallback Impl      ***************
     ************************************************************************/
    @Override
    public void onUserCategoriesCreated(List<UserCategory> items) {
        // Each of these forwards skips the update when no view is attached.
        if (mView != null) {
            mView.notifyItemsAdded(items);
        }
    }

    @Override
    public void onUserCategoriesUpdated(List<UserCategory> items) {
        if (mView != null) {
            mView.notifyItemsUpdated(items);
        }
    }

    @Override
    public void onUserCategoriesDeleted(List<UserCategory> items) {
       if (mView != null) {
           mView.notifyItemsDeleted(items);
       }
    }

    /************************************************************************
     ********************       CategoryPresenter Impl       ********************
     ************************************************************************/
    @Override
    public void createNewCategory(String newCategoryName) {
        if (null != interactor) {
            // There is no showProgress here, unlike rename and delete; the fragment's
            // onCreateNewCategory shows a progress HUD before calling in.
            interactor.createCategory(newCategoryName, new Interactor.Callback<UserCategory>() {
                public void handleCategoryCreated(UserCategory response) {
                    Log.i(TAG, "createCategory() success");
                    hideProgress();
                    if (mView != null) {
                        mView.onCategoryCreateSuccess(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createCategory(), errorCode={}, message={}", errorCode, message);
                    hideProgress();
                    if (mView != null) {
                        // The failure code and message go to the view, whose
                        // onCategoryCreateFailed in the fragment has an empty body.
                        mView.onCategoryCreateFailed(errorCode, message);
                    }
                }

                @Override
                public void onCompleted(UserCategory response) {
                    handleCategoryCreated(response);
                }
            });
        }
    }

    @Override
    public void renameCategory(UserCategory userCategory, String newCategoryName) {
        if (null != interactor) {
            showProgress();
            // On success only the progress is hidden. In this presenter, list changes reach the
            // view only through onViewCreate and the OnUserCategoryCallback methods.
            interactor.updateCategory(userCategory, newCategoryName, new Interactor.Callback<Void>() {
                public void handleCategoryRenamed(Void response) {
                    Log.i(TAG, "updateCategoryName() success");
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCategoryName(), errorCode={}, message={}", errorCode, message);
                    hideProgress();
                }

                @Override
                public void onCompleted(Void response) {
                    handleCategoryRenamed(response);
                }
            });
        }
    }

    @Override
    public void deleteCategory(UserCategory category) {
        if (null != interactor) {
            showProgress();
            // Follows the rename pattern: a failure is logged and progress hidden without telling
            // the view.
            interactor.deleteCategory(category, new Interactor.Callback<Void>() {
                public void handleCategoryDeleted(Void response) {
                    Log.i(TAG, "deleteCategory() success");
                    hideProgress();
                }
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteCategory(), errorCode={}, message={}", errorCode, message);
                    hideProgress();
                }

                @Override
                public void onCompleted(Void response) {
                    handleCategoryDeleted(response);
                }
            });
        }
    }

}
