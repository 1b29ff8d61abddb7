package com.belrazo.binder.ui.annotation.pageview.tool;

import com.syvilor.element.SvgElement;

/**
 * <p>
 * Base class of the tools which work on <code>SvgElement</code>s.
 */
public abstract class ElementTool<T extends SvgElement> extends BaseTool<T> {

}
