/*
 * Keeps one shared AbsPageContainerFactory for the process. The first get creates a default
 * PageContainerFactory unless a factory was set earlier.
 */
package com.belrazo.binder.ui.page;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageContainerProvider {
    private static final Logger logger = LoggerFactory.getLogger(PageContainerProvider.class);

    private static AbsPageContainerFactory factory;

    private PageContainerProvider() {
    }

    public static AbsPageContainerFactory getPageContainerFactory() {
        // The outer check skips the lock once a factory exists. The inner check stops a second
        // thread that waited on the lock from replacing it.
        if (factory == null) {
            synchronized (PageContainerProvider.class) {
                if (factory == null) {
                    factory = new PageContainerFactory();
                }
            }
        }

        return factory;
    }

    /**
     * Set an AbsPageContainerFactory instead of using the default implementation: {@link PageContainerFactory}
     *
     * @param factory a PageContainer factory
     */
    public static void setPageContainerFactory(AbsPageContainerFactory factory) {
        // This assignment takes no lock. Passing null makes the next get create a new default
        // factory.
        PageContainerProvider.factory = factory;
    }
}
