/*
 * Connects the tools fragment to ToolsInteractorImpl. initialize builds the interactor with the
 * context, onViewCreate loads the tools synchronously and hands them straight to the view, and
 * save forwards the chosen entries.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import java.util.List;

public class ToolsPresenterImpl implements ToolsPresenter {
    private ToolsView view;
    private ToolsInteractor interactor;

    @Override
    public void initialize(Context context) {
        this.interactor = new ToolsInteractorImpl();
        this.interactor.initialize(context);
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(ToolsView view) {
        this.view = view;
        List<ToolEntry> apps = this.interactor.load();
        this.view.setListItems(apps);
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void save(List<ToolEntry> tools) {
        if(interactor != null) {
            interactor.save(tools);
        }
    }
}
