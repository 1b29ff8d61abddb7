/*
 * Keeps one global page container factory, creating the default PageContainerFactory lazily on
 * first request unless another was set.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class PageContainerProvider {

    private final static Logger logger = LoggerFactory.getLogger(PageContainerProvider.class);

    private static AbsPageContainerFactory mFactory = null;

    private PageContainerProvider() {
    }

    /**
     * @return the page view factory.
     */
    public static AbsPageContainerFactory getPageContainerFactory() {
        if(mFactory == null) {
            synchronized (PageContainerProvider.class) {
                if(mFactory == null) {
                    mFactory = new PageContainerFactory();
                }
            }
        }
        return mFactory;
    }

    /**
     * Set the page view factory.
     * @param factory the page view factory.
     */
    public static void setPageContainerFactory(AbsPageContainerFactory factory){
        // Replaces the factory for all later callers; passing null makes the next
        // getPageContainerFactory call create a new default one.
        mFactory = factory;
    }

}
