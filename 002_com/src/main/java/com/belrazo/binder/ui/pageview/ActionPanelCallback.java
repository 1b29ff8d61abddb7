package com.belrazo.binder.ui.pageview;

/**
 * What the action panel asks of the pager that hosts it: which page actions the current page
 * allows, and whether to show the recording indicator.
 */
public interface ActionPanelCallback {

    boolean canRotatePage();

    boolean canForwardPage();

    boolean canDeletePage();

    boolean canAddPage();

    boolean canCreateToDo();

    void showRecIndicator(boolean isStart);
}
