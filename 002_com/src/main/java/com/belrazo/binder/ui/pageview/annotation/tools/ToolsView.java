package com.belrazo.binder.ui.pageview.annotation.tools;

import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the tools screen: what its presenter asks of it.
 */
public interface ToolsView extends MvpView {

    void setListItems(List<ToolEntry> apps);
}
