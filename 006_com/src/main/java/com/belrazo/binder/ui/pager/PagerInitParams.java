/*
 * Carries the root binder that PagerPresenter.attachPageTag starts from.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Binder;

public final class PagerInitParams {
    private Binder root;

    public final Binder getRoot() {
        return root;
    }
}
