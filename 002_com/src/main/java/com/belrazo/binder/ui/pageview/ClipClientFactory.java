/*
 * Offers one static lookup for a clip client, which always returns null.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.clip.BelrazoClipClient;

public class ClipClientFactory {

    public static BelrazoClipClient getOldClient() {
        return null;
    }

}
