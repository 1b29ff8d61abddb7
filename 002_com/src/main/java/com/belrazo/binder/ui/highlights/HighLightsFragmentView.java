/*
 * View contract for the highlights screen, adding nothing to MvpView.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.ui.base.MvpView;

public interface HighLightsFragmentView extends MvpView {

}
