package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * The category repository: the categories the current user sorts chats into.
 */
public interface CategoryRepo extends BaseRepo<Category> {

    void fetchCategories(ApiCallback<List<Category>> callback);

    void createCategory(String name, ApiCallback<Category> callback);

    void updateCategoryName(Category category, String newName, ApiCallback<Void> callback);

    void deleteCategory(Category category, ApiCallback<Void> callback);
}
