/*
 * Text field that edits a textarea annotation in place: every text change writes the content, and
 * for non-shape annotations the measured size, back into the element, then cancels the draw
 * callback. Drawing mirrors the element's style, painting an optional stroke pass under the fill
 * pass. updateFromAnnotation pulls color, font and content from the element into the field.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.syvilor.element.TextElement;
import com.syvilor.element.TextareaElement;

public final class TextAnnotationEditor extends EditText {
    private TextareaElement annotation;
    private DrawCallback drawCallback;

    public TextAnnotationEditor(Context context, TextareaElement annotation, DrawCallback drawCallback) {
        super(context);
        this.annotation = annotation;
        this.drawCallback = drawCallback;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setPadding(0, 0, 0, 0);
        // Both fields are assigned before this, so the onTextChanged it triggers already resizes
        // the element and cancels the callback.
        setText(annotation.getContents());
    }

    public void updateFromAnnotation() {
        setTextColor(annotation.getFillColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, annotation.getFontSize());
        setTypeface(annotation.getTypeface());

        setText(annotation.getContents());
        // Posted so the cursor moves to the end on a later turn of the message queue, after
        // setText has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().length());
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // the element may not be set yet while the super constructor runs
        if (annotation != null) {
            if (!TextUtils.isEmpty(getText()) && !ToolFactory.isShapeType(annotation.getOrder())) {
                // Both specs 0 mean UNSPECIFIED, so the field reports its natural size; e.g. a
                // measured width of 120 stores a width of 170.
                measure(0, 0);
                annotation.setWidth(getMeasuredWidth() + 50);
                annotation.setHeight(getMeasuredHeight());
            }
            annotation.setContents(getText() == null ? "" : getText().toString());
            // The cast requires order-90 annotations to be TextElement instances, whose sign
            // element is kept in step with the contents.
            if (annotation.getOrder() == 90) {
                ((TextElement) annotation).syncSignElement();
            }
            drawCallback.cancel();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        Paint paint = getPaint();
        paint.setTextSize(annotation.getFontSize());
        // Integer.MIN_VALUE marks an unset stroke color
        if (annotation.getStrokeColor() != null
                && annotation.getStrokeColor() != Integer.MIN_VALUE
                && annotation.getStrokeWidth() > 0f) {
            // Stroke pass first, so the fill pass drawn next sits on top of the outline.
            setTextColor(annotation.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(annotation.getStrokeWidth());
            super.onDraw(canvas);
        }
        // Paint is reset to fill with zero stroke so the fill pass and later draws do not inherit
        // the stroke state.
        setTextColor(annotation.getFillColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        super.onDraw(canvas);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Replaces any other imeOptions flags so the keyboard offers a Done action.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return super.onCreateInputConnection(outAttrs);
    }
}
