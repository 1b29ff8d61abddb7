package com.belrazo.binder.ui.category;

import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the category screen: what CategoryMgrFragment, SelectCategoryBaseFragment ask of it.
 */
public interface CategoryPresenter extends MvpPresenter<CategoryView, Void> {

    void renameCategory(UserCategory userCategory, String newCategoryName);

    void createNewCategory(String newCategoryName);

    void deleteCategory(UserCategory category);
}
