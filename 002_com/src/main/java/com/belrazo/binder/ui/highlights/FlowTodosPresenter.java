/*
 * Presenter contract for the to-do flow list, with no init argument and a reload call.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface FlowTodosPresenter extends MvpPresenter<FlowTodosView, Void> {
    void reload();
}
