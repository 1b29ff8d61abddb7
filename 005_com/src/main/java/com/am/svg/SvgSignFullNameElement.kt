/*
 * Configures a sign text element of type 110 that is always single line, centered and vertically
 * middle, with 10 by 10 minimums. It has no fixed text size and no text height calculation, and it
 * truncates at the end only when the sign stage is 4.
 */
package com.am.svg

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr

class SvgSignFullNameElement : SvgSignTextElement() {

    init {
        MIN_HEIGHT = 10f
        MIN_WIDTH = 10f
        setVerticalAlign("middle")
        // Truncate long names at the end while in sign stage 4
        if (AnnotationDataMgr.getInstance().signStage == 4) {
            mAutoTruncateAtEnd = true
        }
        setAlign("center")
    }

    override fun getElementType(): Int {
        return 110
    }

    override fun supportFixedTextSize(): Boolean = false

    override fun getVerticalAlign(): String? {
        return mVerticalAlign
    }

    override fun initSingleLine() {
        mSingleLine = true
    }

    override fun shouldCalculateTextHeight(): Boolean {
        return false
    }

    override fun getWeight(): Float {
        // Recomputed from the current width on every read and stored back through setWeight, e.g.
        // a width of 80 gives 40.
        val weight = 0.5f * width
        setWeight(weight)
        return weight
    }

}
