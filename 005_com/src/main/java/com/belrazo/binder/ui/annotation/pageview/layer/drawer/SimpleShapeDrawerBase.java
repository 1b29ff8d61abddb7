package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;

/**
 * Base of the drawers that build or move one shape from touch points (ellipse, arrow line,
 * selection). Their shared state and behaviour are those of DrawerBase.
 */
public abstract class SimpleShapeDrawerBase<T extends SvgElement> extends DrawerBase<T> {
}
