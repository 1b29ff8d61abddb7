package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

/**
 * Presenter of the tools screen: what ToolsFragment asks of it.
 */
public interface ToolsPresenter extends MvpPresenter<ToolsView, Context> {

    void save(List<ToolEntry> tools);
}
