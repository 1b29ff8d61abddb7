package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;

import java.util.List;

/**
 * Category operations for the current user's binders. Results arrive through each Callback, and
 * changes pushed by the server arrive through the listener passed to init.
 */
public interface UserCategoriesInteractor extends Interactor {

    void init(OnUserCategoryCallback listener);

    void retrieveCategories(final Callback<List<UserCategory>> callback);

    void retrieveBinders(@NonNull UserCategory category, final Callback<List<UserBinder>> callback);

    void updateCategory(@NonNull UserCategory category, @NonNull String name, final Callback<Void> callback);

    void createCategory(@NonNull String name, final Callback<UserCategory> callback);

    void deleteCategory(@NonNull UserCategory category, final Callback<Void> callback);

    void assignToCategory(@NonNull UserBinder binder, @NonNull UserCategory category, final Callback<Void> callback);

    void assignToCategory(UserBinder binder, UserCategory category, UserBinder nextBoard, final Callback<Void> callback);

    /**
     * A null nextCategory is allowed and sends only the source category.
     */
    void moveCategory(@NonNull UserCategory category, UserCategory nextCategory, final Callback<Void> callback);

    /**
     * Drops the category subscription and the listener; retrieveCategories must be called again to
     * receive pushes.
     */
    void cleanup();

    interface OnUserCategoryCallback {

        /**
         * Invoked when new user categories are been created
         *
         * @param categories - newly created UserCategory list
         */
        void onUserCategoriesCreated(List<UserCategory> categories);

        /**
         * Invoked when the specified user categories are been updated
         *
         * @param categories the updated categories
         */
        void onUserCategoriesUpdated(List<UserCategory> categories);

        /**
         * Invoked when the specified user categories are been deleted
         *
         * @param categories the deleted user categories
         */
        void onUserCategoriesDeleted(List<UserCategory> categories);
    }
}
