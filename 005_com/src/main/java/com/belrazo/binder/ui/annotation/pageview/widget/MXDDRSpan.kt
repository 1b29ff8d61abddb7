/*
 * Draws a label with a rounded background in place of its spanned text, shown as "{first /
 * second}" or "{second}" and shrunk to fit maxTextWidth. getSize measures and shortens both
 * sections with a trailing "..." and stores the result in values, which draw then paints, so
 * getSize must run before draw.
 */
package com.belrazo.binder.ui.annotation.pageview.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan

class MXDDRSpan(
    private val backgroundColor: Int? = null,
    private val textColor: Int,
    private var maxTextWidth: Int,
    private val firstSectionText: String? = "",
    private val secondSectionText: String? = ""
) : ReplacementSpan(), LineHeightSpan {
    private var values = ""
    private var textWidth = maxTextWidth

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Space left for section text is maxTextWidth minus the braces and separator and an
        // 8-pixel margin on each side; e.g. 200 with a 20-pixel "{ / }" gives 200 - (20 + 16) =
        // 164.
        textWidth = (maxTextWidth - (paint.measureText("{ / }", 0, "{ / }".length) + 8 * 2)).toInt()
        var widthSecond = 0
        secondSectionText?.let { widthSecond = paint.measureText(it, 0, it.length).toInt() }
        var textSecond = secondSectionText

        var trimmedFirstText = firstSectionText?.trim()
        var firstCount = trimmedFirstText?.length ?: 0
        var secondCount = secondSectionText?.length ?: 0

        // When the second section alone overflows, it is cut one character at a time with "..."
        // appended, and the first section is dropped entirely.
        if (widthSecond > textWidth) {
            while ((widthSecond > textWidth) && secondCount > 0) {
                secondCount--
                textSecond = secondSectionText?.substring(0, secondCount) + "..."
                textSecond.let {
                    widthSecond = paint.measureText(it, 0, it.length).toInt()
                }
            }
            firstCount = 0
            trimmedFirstText = ""
        }

        // The first section may use whatever width the second leaves; with 164 available and a
        // 100-pixel second section, the first may take 64.
        var fix =
            (textWidth - widthSecond).toInt()

        trimmedFirstText?.let {
            var width = paint.measureText(it, 0, it.length).toInt()
            while (width > fix && firstCount > 0) {
                firstCount--
                trimmedFirstText = trimmedFirstText?.substring(0, firstCount) + "..."
                trimmedFirstText?.let {
                    width = paint.measureText(it, 0, it.length).toInt()
                }
            }
        }

        values = if (!trimmedFirstText.isNullOrEmpty()) {
            "{" + trimmedFirstText + " / " + textSecond + "}"
        } else {
            "{" + textSecond + "}"
        }

        // The reported width is the label plus both 8-pixel margins, the same width draw uses for
        // the background.
        return (paint.measureText(values, 0, values.length) + 8 * 2).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        backgroundColor?.let {
            paint.color = it
            // The background is inset 4 pixels on each side, 3 from the top and 1 from the bottom,
            // inside the margins added by getSize.
            val textWidth = paint.measureText(values, 0, values.length) + 8 * 2
            canvas.drawRoundRect(
                RectF(
                    x + 4,
                    (top + 3).toFloat(),
                    x + textWidth - 4,
                    (bottom - 1).toFloat()
                ), 9f, 9f, paint
            )
        }

        paint.color = textColor
        val metrics = paint.fontMetrics
        // This centres the text vertically: with top 0, bottom 40, ascent -20 and descent 5, the
        // baseline is 20 + 7.5 = 27.5.
        val baseLine = top + ((bottom - top) / 2) - (metrics.ascent + metrics.descent) / 2
        text?.let {
            canvas.drawText(values, 0, values.length, x + 8 /* the outer margin of the text */, baseLine.toFloat(), paint)
        }
    }

    override fun chooseHeight(
        text: CharSequence?,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt
    ) {
    }

}
