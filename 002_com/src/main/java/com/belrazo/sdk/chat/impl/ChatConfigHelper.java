/*
 * Installs a matching pair of location-service and page-container factories for a
 * ChatConfig.MapType. One goes into the ApplicationDelegate singleton and the other into
 * PageContainerProvider. TENCENT_MAP loads its pair by class name through reflection, and every
 * other value uses the directly imported implementations.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.LocationServiceFactory;
import com.belrazo.binder.ui.location.google.map.LocationServiceFactoryImpl;
import com.belrazo.binder.ui.location.google.map.PageContainerFactoryImpl;
import com.belrazo.binder.ui.page.PageContainerFactory;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.sdk.chat.controller.ChatConfig;

public class ChatConfigHelper {

    public void setMapType(ChatConfig.MapType type){
        // The type must be non-null, because a switch on a null enum throws NullPointerException
        // before any factory is set.
        switch (type){
            case TENCENT_MAP:{
                try {
                    final String TENCENT_LOCATION_SERVICE_FACTORY_IMPL = "com.belrazo.binder.ui.location.tencent.map.LocationServiceFactoryImpl";
                    final String TENCENT_PAGE_CONTAINER_FACTORY_IMPL = "com.belrazo.binder.ui.location.tencent.map.PageContainerFactoryImpl";

                    // Both classes are resolved before either factory is installed, so a class
                    // that cannot be found leaves the previous pair untouched.
                    Class tencentLocationServiceFactoryClass = Class.forName(TENCENT_LOCATION_SERVICE_FACTORY_IMPL);
                    Class tencentPageContainerFactoryImplClass = Class.forName(TENCENT_PAGE_CONTAINER_FACTORY_IMPL);

                    ApplicationDelegate.getInstance().setLocationServiceFactory(
                            (LocationServiceFactory) tencentLocationServiceFactoryClass.newInstance());

                    PageContainerProvider.setPageContainerFactory(
                            (PageContainerFactory) tencentPageContainerFactoryImplClass.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Covers every MapType not handled above, so each of them gets the imported pair.
            default:{
                ApplicationDelegate.getInstance().setLocationServiceFactory(new LocationServiceFactoryImpl());
                PageContainerProvider.setPageContainerFactory(new PageContainerFactoryImpl());
                break;
            }
        }
    }
}
