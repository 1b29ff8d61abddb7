package com.belrazo.meetsdk.ss;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.meetsdk.ScreenShareProvider;

/**
 * @exclude
 */
public interface MxScreenShareProvider extends ScreenShareProvider {
    /**
     * Called when this component managed pages
     */
    void showPage(BinderPage page);
}
