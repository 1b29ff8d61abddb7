/*
 * Adapts the user-categories interactor to the SDK's CategoryRepo. Each request builds an
 * Interactor.Callback that wraps UserCategory results in CategoryImpl and maps interactor error
 * codes to SDK codes before calling the caller's ApiCallback. Every method asks InteractorFactory
 * for the categories interactor at call time instead of holding one. A change listener is attached
 * by initialising that interactor with a relay for create, update and delete events, and passing
 * null cleans the interactor up instead. getList() is not supported, and fetchCategories()
 * delivers the list asynchronously.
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

public class CategoryRepoImpl implements CategoryRepo {
    private static final  String TAG = "CategoryRepoImpl";

    /**
     * Wraps each UserCategory in a CategoryImpl, keeping the order. A null input yields an empty
     * list instead of null, so listeners and callbacks always get a list; for example three
     * categories give three elements, and null gives size 0.
     */
    private List<Category> convertCategories(List<UserCategory> categories) {
        List<Category> userCategories = new ArrayList<>();
        if (categories == null) {
            return  userCategories;
        }

        for (UserCategory category : categories) {
            userCategories.add(new CategoryImpl(category));
        }

        return userCategories;
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Category> listener) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", listener);
        // A non-null listener registers one relay per event kind, and each relay converts the
        // changed categories before calling onCreated, onUpdated or onDeleted. Null cleans up the
        // interactor instead, which is how cleanup() detaches.
        if (listener != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().init(new UserCategoriesInteractor.OnUserCategoryCallback() {
                @Override
                public void onUserCategoriesCreated(List<UserCategory> userCategories) {
                    Log.i(TAG, "CategoryEventListener onCategoriesCreated()");
                    listener.onCreated(convertCategories(userCategories));
                }

                @Override
                public void onUserCategoriesUpdated(List<UserCategory> userCategories) {
                    Log.i(TAG, "CategoryEventListener onCategoriesUpdated()");
                    listener.onUpdated(convertCategories(userCategories));
                }

                @Override
                public void onUserCategoriesDeleted(List<UserCategory> userCategories) {
                    Log.i(TAG, "CategoryEventListener onCategoriesDeleted()");
                    listener.onDeleted(convertCategories(userCategories));
                }
            });
        } else {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
    }

    @Override
    public List<Category> getList() {
        // Always throws, so callers must read categories through fetchCategories().
        throw new UnsupportedOperationException("Use API fetchCategories() instead.");
    }

    @Override
    public void deleteCategory(Category category, final ApiCallback<Void> callback) {
        Log.i(TAG, "deleteCategory() called with category = {}, callback = {}", category.getName(), callback);

        // The category must be a CategoryImpl, or the cast throws; the interactor deletes the
        // UserCategory it wraps.
        UserCategory userCategory = ((CategoryImpl) category).getUserCategory();

        Interactor.Callback<Void> deleteCallback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteCategory() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteCategory() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                // The caller gets a message derived from the converted SDK code, and the
                // interactor's own message appears only in the log.
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                callback.onError(sdkErrorCode, sdkErrorMsg);
            }
        };
        InteractorFactory.getInstance().makeUserCategoriesInteractor().deleteCategory(userCategory, deleteCallback);
    }

    @Override
    public void fetchCategories(final ApiCallback<List<Category>> callback) {
        Log.i(TAG, "getCategories() called");

        // Created once per fetch and filled when the interactor answers; the caller receives this
        // same list instance.
        final List<Category> result = new ArrayList<>();
        Interactor.Callback<List<UserCategory>> getCallback = new Interactor.Callback<List<UserCategory>>() {
            @Override
            public void onCompleted(List<UserCategory> response) {
                Log.i(TAG, "getCategories() success");
                result.addAll(convertCategories(response));
                callback.onCompleted(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "getCategories() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                // Same code and message mapping as in deleteCategory().
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                callback.onError(sdkErrorCode, sdkErrorMsg);
            }
        };
        // The request goes through subscribeCategories(), so the answer arrives in getCallback
        // instead of as a return value.
        InteractorFactory.getInstance().makeUserCategoriesInteractor().subscribeCategories(getCallback);
    }

    @Override
    public void cleanup() {
        // The interactor is cleaned here, and setOnChangedListener(null) then cleans it again.
        // Both steps fetch it from the factory on each call.
        if (InteractorFactory.getInstance().makeUserCategoriesInteractor() != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
        setOnChangedListener(null);
    }

    @Override
    public void createCategory(String name, final ApiCallback<Category> callback) {
        Log.i(TAG, "createCategory() called with name = {}, callback = {}", name, callback);

        Interactor.Callback<UserCategory> createCallback = new Interactor.Callback<UserCategory>() {
            @Override
            public void onCompleted(UserCategory response) {
                Log.i(TAG, "createCategory() success.");
                // The new UserCategory is wrapped, so the caller gets a Category it can later pass
                // to updateCategoryName() or deleteCategory().
                callback.onCompleted(new CategoryImpl(response));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createCategory() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                // Same code and message mapping as in deleteCategory().
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                callback.onError(sdkErrorCode, sdkErrorMsg);
            }
        };
        InteractorFactory.getInstance().makeUserCategoriesInteractor().createCategory(name, createCallback);
    }

    @Override
    public void updateCategoryName(Category category, String newName, final ApiCallback<Void> callback) {
        Log.i(TAG, "updateCategoryName() called with new name = {}, callback = {}", newName, callback);

        // As in deleteCategory(), the Category must be a CategoryImpl. The rename is applied to
        // its wrapped UserCategory, and the caller gets null on success.
        UserCategory userCategory = ((CategoryImpl) category).getUserCategory();

        Interactor.Callback<Void> updateCallback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateCategoryName() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateCategoryName() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                // Same code and message mapping as in deleteCategory().
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                callback.onError(sdkErrorCode, sdkErrorMsg);
            }
        };
        InteractorFactory.getInstance().makeUserCategoriesInteractor().updateCategory(userCategory, newName, updateCallback);
    }
}
