package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the page group screen: what its presenter asks of it.
 */
public interface PageGroupView extends MvpView {

    void setListItems(List<BinderPage> linkedPageList);
}
