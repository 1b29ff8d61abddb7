package com.belrazo.binder.ui.xeagent;

import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the xe agent screen: what its presenter asks of it.
 */
public interface XeAgentView extends MvpView {

    void notifyItemsAdded(List<XeAgent> items);

    void notifyItemsDeleted(List<XeAgent> items);

    void notifyItemsUpdated(List<XeAgent> items);

    void onShareDownloadLink(String downloadLink);

    void setListItems(List<XeAgent> agents);
}
