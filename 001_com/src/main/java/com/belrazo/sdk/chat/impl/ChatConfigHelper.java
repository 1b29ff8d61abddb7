/*
 * Chooses which map provider backs location features by installing a location service factory and
 * a page container factory into global holders. TENCENT_MAP installs the Tencent implementations,
 * and every other MapType falls to the Google ones. The two factories are always replaced
 * together, so both come from one provider.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.location.tencent.map.LocationServiceFactoryImpl;
import com.belrazo.binder.ui.location.tencent.map.PageContainerFactoryImpl;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.sdk.chat.controller.ChatConfig;

/**
 * 根据用户替换的MapType生成对应的Map和调用对应的地图服务
 */

public class ChatConfigHelper {

    public void setMapType(ChatConfig.MapType mapType) {
        // Switching on a null mapType throws NullPointerException before any factory is set.
        switch (mapType) {
            case TENCENT_MAP: {
                ApplicationDelegate.getInstance().setLocationServiceFactory(new LocationServiceFactoryImpl());
                PageContainerProvider.setPageContainerFactory(new PageContainerFactoryImpl());
            }
            // This break ends the Tencent case; without it, execution would fall into default and
            // overwrite both factories with the Google ones.
            break;
            default:
                ApplicationDelegate.getInstance().setLocationServiceFactory(new com.belrazo.binder.ui.location.google.map.LocationServiceFactoryImpl());
                PageContainerProvider.setPageContainerFactory(new com.belrazo.binder.ui.location.google.map.PageContainerFactoryImpl());
                break;
        }
    }

}
