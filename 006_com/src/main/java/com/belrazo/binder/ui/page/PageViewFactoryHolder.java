/*
 * Holds one shared page-view factory, created lazily on the first request.
 */
package com.belrazo.binder.ui.page;

public class PageViewFactoryHolder {

    private static final String TAG = PageViewFactoryHolder.class.getSimpleName();
    private static BasePageViewFactory instance = null;

    private PageViewFactoryHolder() {

    }

    public static BasePageViewFactory getInstance() {
        if (instance == null) {
            synchronized (PageViewFactoryHolder.class) {
                // The second check inside the lock skips creation when another thread created the
                // factory meanwhile.
                if (instance == null) {
                    instance = new PageViewFactory();
                }
            }
        }

        return instance;
    }

}
