/*
 * Exposes the user's categories as SDK Category objects by delegating each call to the
 * UserCategoriesInteractor taken from InteractorFactory. UserCategory results are wrapped in
 * CategoryImpl, and interactor error codes are turned into SDK codes and messages. Change events
 * flow from the interactor's created, updated and deleted callbacks into the registered
 * OnRepoChangedListener, and passing null cleans the interactor up instead. The class keeps no
 * state of its own and asks the factory for the interactor on every call. Listing works only
 * through the asynchronous fetchCategories, because getList always throws.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户目录仓库
 */

public class CategoryRepoImpl implements CategoryRepo {
    private final static String logTag = CategoryRepoImpl.class.getSimpleName();

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Category> listener) {
        Log.i(logTag, "setOnChangedListener() called with listener = {}", listener);
        // A non-null listener is registered by initialising the interactor with a callback that
        // forwards all three event kinds.
        if (listener != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().init(new UserCategoriesInteractor.OnUserCategoryCallback() {
                @Override
                public void onUserCategoriesCreated(List<UserCategory> userCategories) {
                    Log.i(logTag, "CategoryEventListener onCategoriesCreated()");
                    // Each event list is wrapped afresh; a null list reaches the listener as an
                    // empty list.
                    listener.onCreated(convertToCategories(userCategories));
                }

                @Override
                public void onUserCategoriesUpdated(List<UserCategory> userCategories) {
                    Log.i(logTag, "CategoryEventListener onCategoriesUpdated()");
                    listener.onUpdated(convertToCategories(userCategories));
                }

                @Override
                public void onUserCategoriesDeleted(List<UserCategory> userCategories) {
                    Log.i(logTag, "CategoryEventListener onCategoriesDeleted()");
                    listener.onDeleted(convertToCategories(userCategories));
                }
            });
        } else {
            // Passing null registers nothing and cleans up the interactor.
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
    }

    @Override
    public List<Category> getList() {
        // Always throws UnsupportedOperationException; fetchCategories is the supported way to
        // list categories.
        throw new UnsupportedOperationException("Use API fetchCategories() instead.");
    }

    @Override
    public void deleteCategory(Category category, final ApiCallback<Void> apiCallback) {
        // getName() is evaluated for this log line, so a null category throws NullPointerException
        // before any request is made.
        Log.i(logTag, "deleteCategory() called with category = {}, callback = {}", category.getName(), apiCallback);
        // The cast requires a CategoryImpl produced by this repository.
        UserCategory userCategory = ((CategoryImpl) category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().deleteCategory(userCategory, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(logTag, "deleteCategory() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "deleteCategory() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void fetchCategories(final ApiCallback<List<Category>> apiCallback) {
        Log.i(logTag, "getCategories() called");
        // Filled inside the completion callback and then handed to the caller; a null result from
        // the interactor yields an empty list.
        final List<Category> categoryList = new ArrayList<>();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().subscribeCategories(new Interactor.Callback<List<UserCategory>>() {
            @Override
            public void onCompleted(List<UserCategory> userCategories) {
                Log.i(logTag, "getCategories() success");
                categoryList.addAll(convertToCategories(userCategories));
                apiCallback.onCompleted(categoryList);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "getCategories() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

        });
    }

    @Override
    public void cleanup() {
        // Runs the interactor's cleanup, then setOnChangedListener(null) runs it once more through
        // its null branch.
        if (InteractorFactory.getInstance().makeUserCategoriesInteractor() != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
        setOnChangedListener(null);
    }

    /**
     * Keeps input order with one CategoryImpl per entry; for example, three UserCategory items
     * give three Category items.
     */
    private List<Category> convertToCategories(List<UserCategory> userCategories) {
        List<Category> categories = new ArrayList<>();
        // Null input returns an empty list, so callers and listeners never receive null.
        if (userCategories == null) {
            return categories;
        }
        for (UserCategory category : userCategories) {
            categories.add(new CategoryImpl(category));
        }
        return categories;
    }

    @Override
    public void createCategory(String name, final ApiCallback<Category> apiCallback) {
        Log.i(logTag, "createCategory() called with name = {}, callback = {}", name, apiCallback);
        InteractorFactory.getInstance().makeUserCategoriesInteractor().createCategory(name, new Interactor.Callback<UserCategory>() {
            @Override
            public void onCompleted(UserCategory userCategory) {
                Log.i(logTag, "createCategory() success.");
                // The new category is wrapped once on success; on failure the caller only gets the
                // converted error.
                apiCallback.onCompleted(new CategoryImpl(userCategory));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "createCategory() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void updateCategoryName(Category category, String newCategoryName, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateCategoryName() called with new name = {}, callback = {}", newCategoryName, apiCallback);
        // Same CategoryImpl requirement as deleteCategory; the entity, not the id string,
        // identifies the category.
        UserCategory userCategory = ((CategoryImpl) category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().updateCategory(userCategory, newCategoryName, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(logTag, "updateCategoryName() success.");
                // The caller's Category object keeps its old name, since CategoryImpl copied the
                // name when it was built.
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "updateCategoryName() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }
}
