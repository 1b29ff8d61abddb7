/*
 * Presenter contract for the highlights screen, adding nothing to MvpPresenter.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface HighLightsPresenter extends MvpPresenter<HighLightsFragmentView, Void> {

}
