/*
 * View contract for the to-do flow list: replacing the whole list, hiding the refresh indicator,
 * and applying created, updated or deleted flows incrementally.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface FlowTodosView extends MvpView {

    void setListData(List<UserFlow> flowList);

    void hideRefreshIndicator();

    void notifyItemsDeleted(List<UserFlow> flows);

    void notifyItemsCreated(List<UserFlow> flows);

    void notifyItemsUpdated(List<UserFlow> flows);
}
