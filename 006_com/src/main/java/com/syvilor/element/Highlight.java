/*
 * A freehand shape whose alpha starts at 127 of 255 and which reports the Highlight annotation
 * type.
 */
package com.syvilor.element;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

public final class Highlight extends FreehandShape {

    public Highlight() {
        super();
        setAlpha(127);
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.Highlight;
    }
}
