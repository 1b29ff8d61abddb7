/*
 * Keeps an editable view and one SVG textarea element in sync in both directions. refresh copies
 * colour, size, typeface and contents from the element into the view. Every text change writes the
 * contents and a measured size back into the element and asks the DrawCallback to redraw. Text is
 * drawn as an optional outline, then a fill.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;

public class MovableEditText extends EditText {
	private SVGTextareaElement mSVGTextareaElement;
	private DrawCallback mDrawCallback;

    public MovableEditText(Context context, SVGTextareaElement svgTextareaElement, DrawCallback drawCallback) {
        super(context);

		mSVGTextareaElement = svgTextareaElement;

		mDrawCallback = drawCallback;

		// disable hardware acceleration
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		setPadding(0, 0, 0, 0);
	}

	public void refresh() {
		setTextColor(mSVGTextareaElement.getFillColor());
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mSVGTextareaElement.getWeight());
		setTypeface(mSVGTextareaElement.getTypeface());
		setText(mSVGTextareaElement.getContents());
		// Posted so the cursor moves to the end only after the new text has been applied; setText
		// has already fired onTextChanged, pushing contents and size back into the element.
		post(new Runnable() {
			@Override
			public void run() {
				setSelection(getText().length());
			}
		});
	}

	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The null check covers calls that arrive before the constructor body has stored the
		// element.
		if (mSVGTextareaElement != null) {
			if (!TextUtils.isEmpty(getText())) {
				// Both specs 0 mean UNSPECIFIED, so the view measures to its content; a measured
				// width of 120 gives the element 170. With empty text the element keeps its
				// previous size.
				measure(0, 0);
				// leave extra room beyond the measured width
				mSVGTextareaElement.setWidth(getMeasuredWidth() + 50);
				mSVGTextareaElement.setHeight(getMeasuredHeight());
			}
			String correctContent = "";
			if (getText() != null) {
				correctContent = getText().toString();
			}
			mSVGTextareaElement.setContents(correctContent);
			// mDrawCallback is used without a check, so it must be non-null whenever an element is
			// set.
			mDrawCallback.invalidateDrawLayer();
		}
	}

	protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();

        paint.setTextSize(mSVGTextareaElement.getWeight());
        // The outline pass runs only when the stroke colour is non-null and not Integer.MIN_VALUE
        // and the stroke width is positive; otherwise only the fill is drawn, at the element's
        // weight as a pixel size.
        if (mSVGTextareaElement.getStrokeColor() != null && mSVGTextareaElement.getStrokeColor().intValue() != Integer.MIN_VALUE && mSVGTextareaElement.getStrokeWidth() > 0) {
            // draw the ground (stroke) text
            setTextColor(mSVGTextareaElement.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mSVGTextareaElement.getStrokeWidth()); // a stroke width
            super.onDraw(canvas);
        }
        // draw the foreground(fill) text
        setTextColor(mSVGTextareaElement.getFillColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0); // must set 0
        super.onDraw(canvas);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return super.onCreateInputConnection(outAttrs);
	}
}
