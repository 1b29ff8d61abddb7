/*
 * Span that replaces its text range with single-line text and a dropdown icon placed at the right
 * edge of maxWidth; the icon is tinted with dropDownColor on API 21 and later. getSize rebuilds
 * the icon bitmap on every call and stores it in icon, which iconWidth and draw both read. No icon
 * is drawn or reserved until getSize has run once. draw sets the shared paint to textColor, then
 * truncates the text with an ellipsis so it fits beside the icon.
 */
package com.belrazo.binder.ui.annotation.pageview.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr
import com.belrazo.core.R

class PDFOptionBackgroundSpan(
    private val textColor: Int,
    private val padding: Int = 16,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val dropDownColor: Int
) : ReplacementSpan(), LineHeightSpan {
    private var icon: Bitmap? = null

    /**
     * Scales the icon so its height equals maxHeight while keeping its aspect ratio, so a 24-wide,
     * 48-tall bitmap with maxHeight 40 gives 20; without an icon the result is 0.
     */
    private val iconWidth: Int
        get() = (maxHeight * (icon?.width ?: 0) / (icon?.height ?: 1)).toInt()

    /**
     * The scale is truncated to an Int before multiplying, so scale 1.5 with padding 16 gives 16,
     * and any scale below 1 gives 0.
     */
    private val scaledPadding: Int
        get() = padding * AnnotationDataMgr.getInstance().scale.toInt()


    private val iconBitmap: Bitmap
        get() {
            val vector = AnnotationDataMgr.getInstance().resources.getDrawable(R.drawable.ic_dropdown_close)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                vector.setTint(dropDownColor)
            }

            val bitmap = Bitmap.createBitmap(
                vector.intrinsicWidth,
                vector.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            vector.setBounds(0, 0, canvas.width, canvas.height)
            vector.draw(canvas)
            return bitmap
        }

    override fun chooseHeight(
        text: CharSequence?,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt?
    ) {
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        icon = iconBitmap

        var size = scaledPadding + paint.measureText(text, start, end).toInt()
        // Size is padding plus measured text, capped at maxWidth: a padding of 32 and a text width
        // of 100 give 132, which becomes 120 when maxWidth is 120.
        if (size >= maxWidth) size = maxWidth.toInt()
        return size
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
        paint.color = textColor as Int

        text?.let { s ->
            icon?.let {
                val src = Rect(0, 0, it.width, it.height)

                // The icon position does not depend on x: the icon sits scaledPadding in from
                // maxWidth and spans from top plus padding down to top plus maxHeight.
                canvas.drawBitmap(
                    it,
                    src,
                    RectF(
                        maxWidth - iconWidth - scaledPadding,
                        (top + scaledPadding).toFloat(),
                        maxWidth - scaledPadding.toFloat(),
                        top + maxHeight
                    ), Paint()
                )
            }

            var realText = s.subSequence(start, end).toString()

            var realTextLength = realText.length
            var realWidth = paint.measureText(realText)

            // Each pass drops one more character of the original prefix and appends "...", so
            // "abcdef" becomes "abcde..." and then "abcd...", until the text fits or only "..." is
            // left.
            while (realWidth > maxWidth - iconWidth && realTextLength > 0) {
                realTextLength--
                realText = realText.substring(0, realTextLength) + "..."
                realWidth = paint.measureText(realText)
            }

            // Nothing is drawn when even a bare ellipsis plus the icon exceeds maxWidth.
            if (paint.measureText("...") + iconWidth <= maxWidth)
                canvas.drawText(
                    realText,
                    0,
                    realText.length,
                    x + scaledPadding,
                    y.toFloat(),
                    paint
                )
        }

    }

}
