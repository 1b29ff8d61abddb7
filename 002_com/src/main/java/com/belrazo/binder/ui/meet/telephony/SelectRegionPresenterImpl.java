/*
 * Supplies the call-in numbers to the region list once its view is created, and drops the view on
 * destroy. initialize and cleanup do nothing.
 */
package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class SelectRegionPresenterImpl implements SelectRegionPresenter {
    private SelectRegionView view;

    @Override
    public void initialize(Void initialData) {

    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(SelectRegionView v) {
        view = v;
        view.setListItems(LiveMeetManager.getInst().getTelephonyCallinNumbers());
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }
}
