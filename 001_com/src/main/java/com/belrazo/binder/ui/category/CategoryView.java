package com.belrazo.binder.ui.category;

import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the category screen: what its presenter asks of it.
 */
public interface CategoryView extends MvpView {

    void notifyItemsAdded(List<UserCategory> items);

    void notifyItemsDeleted(List<UserCategory> items);

    void notifyItemsUpdated(List<UserCategory> items);

    void onCategoryCreateFailed(int errorCode, String message);

    void onCategoryCreateSuccess(UserCategory category);

    void setListItems(List<UserCategory> items);
}
