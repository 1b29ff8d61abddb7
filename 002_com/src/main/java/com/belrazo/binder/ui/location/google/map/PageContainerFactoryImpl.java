/*
 * Creates page containers by type: type 90 gets the map-backed location container, and every other
 * type goes to the base factory.
 */
package com.belrazo.binder.ui.location.google.map;

import android.content.Context;

import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerFactoryBase;

public class PageContainerFactoryImpl extends PageContainerFactoryBase {

    @Override
    public PageContainer create(Context context, int type) {
        PageContainer pageContainer = null;
        switch (type) {
            // location page
            case 90:
                pageContainer = new LocationPageContainerImpl(context);
                break;
            default:
                // Whatever the base factory returns for other types is passed back unchanged.
                pageContainer = super.create(context, type);
                break;
        }
        return pageContainer;
    }
}
