package com.belrazo.binder.ui.page;

import android.content.Context;

/**
 * Makes the page container for a page type. PageContainerProvider holds the factory in use.
 */
public abstract class AbsPageContainerFactory {
    public abstract PageContainer create(Context context, int pageType);
}
