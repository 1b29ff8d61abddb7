/*
 * Edits the text of one SVGTextareaElement in place. Every text change is written back to the
 * element, as its label in sign stage 1 and as its contents otherwise. For elements that are not
 * signature elements, a text change also resizes the element, and every change asks drawCallback
 * to repaint the draw layer. onDraw paints an optional outline pass and then a fill pass using the
 * element's colours and weight. In sign stage 4, touches are ignored and signature elements are
 * drawn with a transparent fill. refresh pulls the element's style and text back into the view.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgSignTextElement;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.page.sign.SignUtils;

public class MovableEditText extends EditText {
    private SVGTextareaElement svgTextElement;
    private DrawCallback drawCallback;

    public MovableEditText(Context context, SVGTextareaElement element, DrawCallback drawCallback) {
        super(context);
        this.svgTextElement = element;
        this.drawCallback = drawCallback;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setPadding(0, 0, 0, 0);
        // Both branches show the label as the hint. Only stages other than 1 preload the element's
        // contents as editable text.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            setHint(element.getLabel());
        } else {
            setHint(element.getLabel());
            setText(element.getContents());
        }
    }

    public void refresh() {
        setTextColor(svgTextElement.getFillColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, svgTextElement.getWeight());
        setTypeface(svgTextElement.getTypeface());
        // setText here runs onTextChanged, which writes the same text back into the element and
        // triggers a repaint.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            setText(svgTextElement.getLabel());
        } else {
            setText(svgTextElement.getContents());
        }
        // Posting the selection makes it run later on the UI thread, placing the cursor at the end
        // of the text just set.
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().length());
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The null check covers onTextChanged calls made while the EditText constructor runs,
        // before svgTextElement has been assigned.
        if (svgTextElement != null) {
            if (!TextUtils.isEmpty(getText()) && !SignUtils.isSignElement(svgTextElement.getElementType())) {
                // Passing measure(0, 0) means both dimensions are unspecified, so the view takes
                // its natural text size. The element is then set 50 px wider than that, so a
                // measured 200 gives 250. Empty text leaves the previous size.
                measure(0, 0);
                svgTextElement.setWidth(getMeasuredWidth() + 50);
                svgTextElement.setHeight(getMeasuredHeight());
            }
            String textContent = "";
            if (getText() != null) {
                textContent = this.getText().toString();
            }
            // The stage check that picks the label or the contents matches the one in the
            // constructor and refresh, so edits land in the same field that was loaded.
            if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                svgTextElement.setLabel(textContent);
            } else {
                svgTextElement.setContents(textContent);
            }
            // The cast assumes that this type code is only used for SvgSignTextElement instances.
            // Those elements size themselves through adjustSize instead of using the measured size
            // above.
            if (svgTextElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT) {
                ((SvgSignTextElement) svgTextElement).adjustSize();
            }
            drawCallback.invalidateDrawLayer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint textPaint = getPaint();
        // The paint size is reset from the element's weight, in pixels, on every draw, so a
        // changed weight shows without calling refresh.
        textPaint.setTextSize(svgTextElement.getWeight());

        // The outline pass runs only when a stroke colour is set and is not the Integer.MIN_VALUE
        // marker, and the stroke width is positive. It draws the text stroked before the fill pass
        // draws over it.
        if (svgTextElement.getStrokeColor() != null && svgTextElement.getStrokeColor() != Integer.MIN_VALUE
                && svgTextElement.getStrokeWidth() > 0) {
            setTextColor(svgTextElement.getStrokeColor());
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(svgTextElement.getStrokeWidth());
            super.onDraw(canvas);
        }

        setTextColor(svgTextElement.getFillColor());
        if (SignUtils.isSignElement(svgTextElement.getElementType())) {
            // In stage 4 the fill of a signature element is transparent, so only an outline, if
            // one is configured, stays visible.
            if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                setTextColor(Color.TRANSPARENT);
            }
            setGravity(Gravity.CENTER_VERTICAL);
        }
        textPaint.setStyle(Paint.Style.FILL);
        // The paint is left in fill mode with zero stroke, so measuring and the next outline check
        // start from a plain paint.
        textPaint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Forces the keyboard's action key to Done for this field.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so in stage 4 the field cannot be focused
        // or edited and the event goes to its parent.
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
