/*
 * Declares asynchronous operations on user categories and the binders assigned to them, with each
 * result delivered to a Callback rather than returned, plus a listener interface that receives
 * lists of created, updated or deleted categories.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;

import java.util.List;

public interface UserCategoriesInteractor extends Interactor {

    void init(OnUserCategoryCallback callback);

    void subscribeCategories(Callback<List<UserCategory>> callback);
    void retrieveBinders(@NonNull UserCategory category, Callback<List<UserBinder>> callback);
    void updateCategory(@NonNull UserCategory category, @NonNull String newName, Callback<Void> callback);
    void createCategory(@NonNull String categoryName, Callback<UserCategory> callback);
    void deleteCategory(@NonNull UserCategory category, Callback<Void> callback);

    void assignToCategory(@NonNull UserBinder binder, @NonNull UserCategory category, Callback<Void> callback);
    void assignToCategory(UserBinder binder, UserCategory category, UserBinder beforeBinder, Callback<Void> callback);
    void moveCategory(@NonNull UserCategory category, UserCategory beforeCategory, Callback<Void> callback);

    void cleanup();

    /**
     * Receiver type accepted by init; each method hands over a list of UserCategory for one kind
     * of change.
     */
    interface OnUserCategoryCallback {
        void onUserCategoriesCreated(List<UserCategory> categories);
        void onUserCategoriesUpdated(List<UserCategory> categories);
        void onUserCategoriesDeleted(List<UserCategory> categories);
    }
}
