package com.belrazo.binder.ui.shelf;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.ShelfInfo;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's categories, each with its binders, and assigns a binder to the category picked
 * for it. The list is built again whenever a category is created, updated or deleted.
 */
public class ShelfPresenterImpl extends MvpPresenterBase<ShelfView, Void> implements ShelfPresenter,
        UserCategoriesInteractor.OnUserCategoryCallback {

    private static final String TAG = ShelfPresenterImpl.class.getSimpleName();

    private UserCategoriesInteractor categoriesInteractor;
    private UserBinder targetBinder;

    @Override
    public void initialize(Void data) {
        categoriesInteractor = new UserCategoriesInteractorImpl();
        categoriesInteractor.init(this);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(ShelfView view) {
        super.onViewCreate(view);
        loadShelves();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        BusProvider.getInstance().unregister(this);
        if (categoriesInteractor != null) {
            categoriesInteractor.cleanup();
            categoriesInteractor = null;
        }
        targetBinder = null;
    }

    @Override
    public void setTargetBinder(UserBinder binder) {
        targetBinder = binder;
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        if (event.getId() == ActionEvent.ACTION_CATEGORY_SELECTED) {
            UserCategory category = (UserCategory) event.getSource();
            assignCategory(targetBinder, category);
            targetBinder = null;
        }
    }

    @Override
    public void onUserCategoriesCreated(List<UserCategory> categories) {
        loadShelves();
    }

    @Override
    public void onUserCategoriesUpdated(List<UserCategory> categories) {
        loadShelves();
    }

    @Override
    public void onUserCategoriesDeleted(List<UserCategory> categories) {
        loadShelves();
    }

    private void assignCategory(UserBinder binder, UserCategory category) {
        if (binder == null || category == null || categoriesInteractor == null) {
            return;
        }
        showProgress();
        categoriesInteractor.assignToCategory(binder, category, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                loadShelves();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "assignToCategory(), errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }

    private void loadShelves() {
        if (categoriesInteractor == null || mView == null) {
            return;
        }
        categoriesInteractor.subscribeCategories(new Interactor.Callback<List<UserCategory>>() {
            @Override
            public void onCompleted(List<UserCategory> categories) {
                final List<ShelfInfo> items = new ArrayList<>();
                if (categories == null || categories.isEmpty()) {
                    showShelves(items);
                    return;
                }
                for (UserCategory category : categories) {
                    items.add(ShelfInfo.warp(category));
                }
                loadBinders(items, 0);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeCategories(), errorCode={}, message={}", errorCode, message);
                showError(message);
            }
        });
    }

    /**
     * Fills the shelves one after another, and shows them once the last one has its binders.
     */
    private void loadBinders(final List<ShelfInfo> items, final int index) {
        if (index >= items.size()) {
            showShelves(items);
            return;
        }
        if (categoriesInteractor == null) {
            return;
        }
        final ShelfInfo shelf = items.get(index);
        categoriesInteractor.retrieveBinders(shelf.getShelfObject(), new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> binders) {
                if (binders != null) {
                    shelf.getShelfList().addAll(binders);
                }
                loadBinders(items, index + 1);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveBinders(), errorCode={}, message={}", errorCode, message);
                loadBinders(items, index + 1);
            }
        });
    }

    private void showShelves(List<ShelfInfo> items) {
        if (mView != null) {
            mView.setItems(items);
        }
    }
}
