package com.belrazo.binder.ui.shelf;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ShelfInfo;

import java.util.List;

/**
 * View of the categories tab: shows each category with its binders.
 */
public interface ShelfView extends MvpView {

    void setItems(List<ShelfInfo> items);
}
