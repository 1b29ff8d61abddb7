/*
 * Display side that receives the element lists a presenter pushes.
 */
package com.belrazo.binder.ui.page.layer;

import com.belrazo.binder.model.entity.BinderPageElement;

import java.util.List;

public interface SvgReplayView {

    void setElements(List<BinderPageElement> elements);
}
