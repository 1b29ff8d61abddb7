/*
 * Span that draws a rounded or circular background with a leading icon and single-line text,
 * sizing itself from realText instead of the span's characters when realText is set. getSize
 * builds the icon bitmap into icon, which scaledBitmapWidth and draw depend on, so the icon
 * appears only after getSize has run. Both methods size the content as padding on each side plus
 * measured text plus scaled icon width, capped at maxWidth. draw paints the background in
 * backgroundColor, then leaves the shared paint set to textColor.
 */
package com.belrazo.binder.ui.annotation.pageview.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr
import com.belrazo.core.R

class RoundedBackgroundSpan(
    private val backgroundColor: Int,
    private val textColor: Int,
    private val padding: Int = 16,
    private val radius: Float? = null,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val realText: String?
) : ReplacementSpan(), LineHeightSpan {
    private var icon: Bitmap? = null

    /**
     * Icon width times the scale truncated to an Int; this is 0 before getSize sets icon.
     */
    private val scaledBitmapWidth: Int
        get() = icon?.let { it.width * AnnotationDataMgr.getInstance().scale.toInt() } ?: 0

    private val iconBitmap: Bitmap
        get() {
            val vector = AnnotationDataMgr.getInstance().resources.getDrawable(R.drawable.ic_esign_ddr)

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
        val size: Int

        // For example, padding 16, a text width of 80 and a 24-wide icon at scale 1 give 136.
        size = realText?.let {
            (padding + paint.measureText(realText, 0, realText.length) + padding + scaledBitmapWidth).toInt()
        } ?: (padding + paint.measureText(text, start, end) + padding + scaledBitmapWidth).toInt()

        if (size >= maxWidth) return maxWidth.toInt()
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
        paint.color = backgroundColor as Int

        val textWidth: Float
        var textHeight: Float
        val contentWidth: Float
        val contentHeight: Float

        textWidth = realText?.let {
            paint.measureText(realText, 0, realText.length) + padding * 2 + scaledBitmapWidth
        } ?: (paint.measureText(text, start, end) + padding * 2 + scaledBitmapWidth)

        contentWidth = if(textWidth >= maxWidth) { maxWidth } else textWidth

        // The height comes from the paint's font metrics plus padding above and below, not from
        // top and bottom; it is used only for the circle radius and the icon width.
        textHeight = paint.fontMetrics.run {
            descent - ascent
        }
        contentHeight = textHeight + padding * 2

        // With a radius, a rounded rectangle fills the line from top to bottom; without one, a
        // circle of radius contentHeight / 2 is centred on the content width and the middle of the
        // line.
        if (radius != null) {
            canvas.drawRoundRect(
                RectF(x, top.toFloat(), x + contentWidth, bottom.toFloat()),
                radius,
                radius,
                paint
            )
        } else {
            canvas.drawCircle(
                x + contentWidth / 2,
                (top + (bottom - top) / 2).toFloat(),
                contentHeight / 2,
                paint
            )
        }

        paint.color = textColor as Int

        text?.let { s ->
            icon?.let {
                val src = Rect(0, 0, it.width, it.height)
                // Integer division of bitmap height by width, so a 24x24 icon gives 1 and is drawn
                // textHeight wide.
                val k = it.height / it.width
                canvas.drawBitmap(
                    it,
                    src,
                    RectF(
                        x + padding,
                        (top + padding).toFloat(),
                        x + (contentHeight - padding * 2) * k + padding,
                        bottom.toFloat() - padding
                    ), Paint()
                )
            }

            // The drawn text comes only from realText; when it is null the empty string is drawn,
            // so only the background and icon show.
            var realText = realText ?: ""

            var realTextLength = realText.length
            var realWidth = paint.measureText(realText)

            // Truncates with "..." until the text fits in contentWidth minus the padding and the icon width.
            while (realWidth > contentWidth - padding * 2 - scaledBitmapWidth && realTextLength > 0) {
                // Each pass shortens the original prefix by one and re-appends "...", so "abcdef"
                // becomes "abcde..." and then "abcd...".
                realTextLength--
                realText = realText.substring(0, realTextLength) + "..."
                realWidth = paint.measureText(realText)
            }

            // Nothing is drawn when a bare ellipsis plus the icon exceeds contentWidth; otherwise
            // the text starts after the left padding and the icon, on baseline y.
            if (paint.measureText("...") + scaledBitmapWidth <= contentWidth)
                canvas.drawText(
                    realText,
                    0,
                    realText.length,
                    x + padding + scaledBitmapWidth,
                    y.toFloat(),
                    paint
                )
        }
    }

}
