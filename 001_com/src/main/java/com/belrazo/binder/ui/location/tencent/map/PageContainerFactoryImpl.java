package com.belrazo.binder.ui.location.tencent.map;

import android.content.Context;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerFactoryBase;

/**
 * Implementation of PageContainerFactory
 * Contains the logic to produce PageContainer instances.
 * Location pages are created here, all other page types by PageContainerFactoryBase.
 */
public class PageContainerFactoryImpl extends PageContainerFactoryBase {

    /**
     * The location container comes back unattached. It only shows the map after a BinderPage is
     * set as its tag and it is attached to a window.
     */
    @Override
    public PageContainer create(Context context, int pageType) {
        PageContainer pageView = null;
        switch (pageType) {
            // location page
            case Constants.BinderPageType.PAGE_TYPE_GEO:
                pageView = new LocationPageContainerImpl(context);
                break;
            default:
                pageView = super.create(context, pageType);
                break;
        }
        return pageView;
    }
}
