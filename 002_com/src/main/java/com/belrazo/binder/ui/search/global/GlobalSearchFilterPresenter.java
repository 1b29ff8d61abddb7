/*
 * Passes contact selections from the default event bus to the filter view: while a view is
 * attached, ActionEvents with id 207 or 208 hand their source list to updateSharedBy.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.ui.eventbus.ActionEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GlobalSearchFilterPresenter implements GlobalSearchFilterContract$Presenter {
    private GlobalSearchFilterContract$View view;

    @Override
    public void initialize(Void args) {
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(GlobalSearchFilterContract$View view) {
        this.view = view;
        // Registration keeps this presenter on the default bus until onViewDestroy unregisters it,
        // so the two calls must be paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        List contactInfoList;
        switch (event.getId()) {
        // events carrying the selected contacts
        case 207:
        case 208:
            // The event source is cast unchecked and is expected to be a list of ContactInfo.
            contactInfoList = (List) event.getSource();
            if (view != null) {
                view.updateSharedBy(contactInfoList);
            }
        }
    }

}
