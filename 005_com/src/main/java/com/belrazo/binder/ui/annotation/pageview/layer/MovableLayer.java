/*
 * Hosts a floating text editor over the page for one SVG textarea element at a time. startEditText
 * builds the editor, styles signature elements differently, places it at the element's coordinates
 * through refreshEditText, and asks for the keyboard after a short delay. Pressing Done writes the
 * text into the element as label or contents, depending on the sign stage held by the annotation
 * data manager, then notifies the draw callback. doneEdit removes the editor and hides the layer,
 * which consumes no gestures and keeps no undo history.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.widget.MovableEditText;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.R;

import java.util.List;

public class MovableLayer extends FrameLayout implements ILayer, Undoable, ILayer.MatrixListener,IMovableLayer {

    /**
     * The one editor attached to this layer; startEditText replaces it, and the other editing
     * methods do nothing while it is null.
     */
    private MovableEditText editText;
    private Matrix matrix;
    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    /**
     * Element being edited; its x, y, width and height drive the editor's placement and size, and
     * the Done handler writes the typed text into it.
     */
    private SVGTextareaElement textElement;
    private boolean softInputPending;
    private IPageControl pageControl;

    public MovableLayer(Context context) {
        super(context);
    }

    public MovableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelectCallback(SelectCallback cb) {
        this.selectCallback = cb;
    }

    @Override
    public void setDrawCallback(DrawCallback cb) {
        this.drawCallback = cb;
    }

    @Override
    public void setPageSize(float width, float height) {

    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    /**
     * Returning false leaves touches on the layer's empty area unhandled, so they can go to views
     * beneath; the editor child still gets its own touches through normal dispatch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public void startEditText(SVGTextareaElement SVGTextareaElement) {
        // The layer takes focus ahead of its children first, so focus stays on it while the
        // previous editor is removed and the new one is built.
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        this.requestFocus();
        if (editText != null) {
            removeView(editText);
            editText = null;
        }
        textElement = SVGTextareaElement;
        editText = new MovableEditText(getContext(), textElement, drawCallback);
        editText.setBackgroundResource(android.R.color.transparent);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMinWidth(10);

        // Signature elements get a single-line editor with white, vertically centred text at least
        // as wide as the element; sign stage 4 drops the background, any other stage uses the
        // focus drawable.
        if(SignUtils.isSignElement(textElement.getElementType())){
            if(AnnotationDataMgr.getInstance().getSignStage() == 4 )
                editText.setBackgroundDrawable(null);
            else
                editText.setBackgroundResource(R.drawable.sign_localsigned_focus);
            editText.setSingleLine(true);
            editText.setTextColor(Color.WHITE);
            editText.setMinWidth((int)textElement.getWidth());
            editText.setGravity(Gravity.CENTER_VERTICAL);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Sign stage 1 stores the text as the element's label, every other stage as
                    // its contents; drawCallback must be set by then, and returning true skips the
                    // editor's default Done handling.
                    if(AnnotationDataMgr.getInstance().getSignStage() == 1){
                        textElement.setLabel(editText.getText().toString());
                    }else {
                        textElement.setContents(editText.getText().toString());
                    }
                    drawCallback.onDrawFinished();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });
        this.addView(editText, layoutParams);
        // Also hides the keyboard, which the delayed task below asks for again.
        refreshEditText(true);

        // Focus is dropped now and taken back after 300 ms, when the editor requests focus, shows
        // its caret and asks for the keyboard with SHOW_IMPLICIT.
        editText.clearFocus();
        this.clearFocus();
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                editText.setCursorVisible(true);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

        // The text style selector opens at the element's x for every sign stage except 1, 2 and 4;
        // setPageControl must have been called first, since pageControl is used without a null
        // check.
        if((AnnotationDataMgr.getInstance().getSignStage() != 2 &&
                AnnotationDataMgr.getInstance().getSignStage() != 4 &&
                AnnotationDataMgr.getInstance().getSignStage() != 1)){
            //will show TextStyleSelectView
            pageControl.showTextStyleSelectView(textElement.getTextTagData(), textElement.getX(), 0);
        }
    }

    @Override
    public void refreshEditText(boolean patternEveryTime) {
        // Does nothing before the first startEditText; otherwise it hides the keyboard and moves
        // the editor to the element's position, truncating floats, so x 12.7 gives a left margin
        // of 12.
        if (editText != null) {
            hideSoftInput();
            LayoutParams layoutParams = (LayoutParams) editText.getLayoutParams();
            layoutParams.leftMargin = (int) textElement.getX();
            layoutParams.topMargin = (int) textElement.getY();

            // Signature elements are pinned to the element's height and switched to top-left
            // gravity, replacing the centred gravity set in startEditText.
            if(SignUtils.isSignElement(textElement.getElementType())){
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                layoutParams.height = (int)textElement.getHeight();
            }

            // The margins were written into the params object in place; the true branch leaves the
            // rest to the editor's own refresh, the false branch reassigns the params, which
            // requests a new layout.
            if(patternEveryTime){
                editText.refresh();
            }else {
                editText.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void showSoftInput() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses flags 0, an explicit request unlike the implicit one made after startEditText,
            // and clears the pending flag.
            imm.showSoftInput(editText, 0);
            softInputPending = false;
        }
    }

    @Override
    public void hideSoftInput() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void doneEdit() {
        // Hides the keyboard before detaching the editor, since the window token is read from the
        // attached view; the layer is set GONE whether or not an editor exists.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            removeView(editText);
            pageControl.hideTextStyleSelectView();
        }
        setVisibility(View.GONE);
    }

    @Override
    public void setPageControl(IPageControl control) {
        pageControl = control;
    }

    /**
     * The transform hooks return false, so this layer never consumes page scaling, scrolling or
     * rotation.
     */
    @Override
    public boolean scaleTo(float focusX, float focusY, float scale, float previous) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    @Override
    public boolean rotate(int degrees) {
        return false;
    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void undo(int actionId, SvgElement element) {

    }

    @Override
    public void undo(int actionId, List<SvgElement> elements) {

    }

    @Override
    public void redo(int actionId, SvgElement element) {

    }

    @Override
    public void redo(int actionId, List<SvgElement> elements) {

    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        matrix = displayMatrix;

    }

    @Override
    public void selectPosition(MotionEvent event) {
        // Converts the touch into editor-local coordinates: a touch at (150, 80) with the editor
        // at (100, 60) asks for the offset at (50, 20). An offset of 0 is skipped, so this never
        // moves the caret to the very start.
        if (editText != null) {
            float x = event.getX();
            float y = event.getY();
            int pos = editText.getOffsetForPosition(x - editText.getX() , y - editText.getY());
            if (pos > 0){
                editText.setSelection(pos);
            }
        }
    }
}
