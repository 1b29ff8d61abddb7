package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;

import java.util.List;

/**
 * View of the action panel screen: what its presenter asks of it.
 */
public interface ActionPanelView extends MvpView {

    void setActiveTools(List<ToolEntry> tools);
}
