package com.belrazo.binder.board;

import com.belrazo.binder.util.TagLogger;

/**
 * Base class with a cleanup hook. Override cleanup() to add additional resources to be cleared.
 * 
 */
public class CleanupBase {
    private static final TagLogger log = TagLogger.forClass(CleanupBase.class);

    /**
     * Cleanup routine which lets registered objects release themselves.
     * 
     * Override cleanup() method and release necessary resources accordingly
     */
    public void cleanup() {
        // The base version only logs; overrides that call super keep this log line.
        log.debug("cleanup");
    }
}
