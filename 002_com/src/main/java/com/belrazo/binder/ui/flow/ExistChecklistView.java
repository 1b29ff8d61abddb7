package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the exist checklist screen: what its presenter asks of it.
 */
public interface ExistChecklistView extends MvpView {

    void setListData(List<ChecklistTemplate> list);
}
