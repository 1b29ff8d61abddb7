/*
 * Overlays one TextAnnotationEditor on a TextElement2 so its text can be typed in place.
 * showEditor replaces any earlier editor, styles it, and adds a Done-action listener that writes
 * the text into the element, calls drawCallback.finish and hides the keyboard. It then places the
 * editor at the element's coordinates and shows the keyboard after 300 ms. hideEditor removes the
 * editor and hides the layer, and every Layer gesture method returns false.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.AnnotationLayer;
import com.belrazo.binder.ui.annotation.pageview.widget.TextAnnotationEditor;
import com.belrazo.core.R;
import com.syvilor.element.TextElement2;

/**
 * The TextEditLayer. This layer only handles the text annotation
 * editing
 */
public final class TextEditLayer extends FrameLayout implements Layer, Layer.OnMatrixChangedListener, AnnotationLayer {
    /**
     * At most one editor is attached at a time; showEditor removes the previous one before
     * creating a new one.
     */
    private TextAnnotationEditor editor;
    /**
     * Set by showEditor before the editor is positioned; the Done listener and
     * updateEditorPosition read it.
     */
    private TextElement2 textElement; // the target svgelement editing

    /**
     * The Done listener calls drawCallback.finish without a null check, so a callback must be set
     * before showEditor.
     */
    private DrawCallback drawCallback; // the tool results receiver
    private SelectCallback selectCallback;
    private PageControl pageControl; // the bound page control

    public TextEditLayer(Context context) {
        super(context);
    }

    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        return false;
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onRotate(int degree) {
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {
    }

    public void setPageSize(float w, float h) {
    }

    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    public void setDrawCallback(DrawCallback callback) {
        this.drawCallback = callback;
    }

    public void showEditor(TextElement2 target) {
        // The layer makes itself focusable and takes focus first, with FOCUS_BEFORE_DESCENDANTS
        // giving it priority over the new editor; the editor is focused later, in the delayed
        // runnable.
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        requestFocus();

        // Removes the earlier editor so that only one editor child exists.
        if (this.editor != null) {
            removeView(this.editor);
            this.editor = null;
        }

        this.textElement = target;
        editor = new TextAnnotationEditor(getContext(), target, drawCallback);

        // set the style
        editor.setBackgroundResource(android.R.color.transparent);

        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Shape-type elements get a single-line editor whose minimum width scales with the
        // annotation scale: a scale of 1.5 gives 150 px. Their background depends on whether the
        // element is transformable.
        if (ToolFactory.isShapeType(textElement.getOrder())) {

            if (!textElement.isTransformable()) {
                editor.setBackgroundColor(Color.parseColor("#FFC107"));
            } else {
                editor.setBackgroundResource(R.drawable.sign_localsigned_focus);
            }

            editor.setSingleLine(true);
            editor.setMinimumWidth((int) (AnnotationManager.getInstance().getScale() * 100));
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The text is stored in the element before finish is called, so the callback
                    // sees the new contents.
                    textElement.setContents(editor.getText().toString());
                    // tell tool controller, the element editing finished
                    drawCallback.finish();
                    // hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);

                    if (textElement != null && ToolFactory.isShapeType(textElement.getOrder())) {
                        int annotationRole = 0;
                        if (AnnotationManager.getInstance() != null) {
                            annotationRole = 0;
                        }
                        if (annotationRole == 2) {
                            selectCallback.setText(textElement.getText());
                        }
                    }
                    return true;
                }

                return false;
            }
        });

        // The editor must be added before updateEditorPosition, which casts the editor's layout
        // params and sets margins on them.
        addView(editor, params);

        updateEditorPosition();
        // Focus is cleared now; 300 ms later the runnable focuses the editor and asks for the soft
        // keyboard.
        editor.clearFocus();
        clearFocus();

        // focus the editor and show the soft keyboard after a short delay
        postDelayed(new Runnable() {

            @Override
            public void run() {
                // The editor field is read when the runnable runs, so if showEditor is called
                // again within the delay, the newer editor gets the focus.
                editor.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            }

        }, 300);

        int annotationRole = 0;
        if (AnnotationManager.getInstance() != null) {
            annotationRole = 0;
        }
        if (annotationRole != 2
                && annotationRole != 4) {
            textElement.toTagData();
        }

    }

    /**
     * Places the editor at the element's x and y, truncated to int pixels. Shape types also get
     * top-left gravity and a height set to the element's height. Does nothing when no editor
     * exists.
     */
    public void updateEditorPosition() {
        if (this.editor != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editor.getLayoutParams();
            params.leftMargin = (int) (textElement.getX());
            params.topMargin = (int) (textElement.getY());

            if (ToolFactory.isShapeType(textElement.getOrder())) {

                editor.setGravity(Gravity.TOP | Gravity.LEFT);

                params.height = (int) (textElement.getHeight());

            }

            // Lets the editor refresh itself from the annotation once the position is set.
            editor.updateFromAnnotation();
        }
    }

    /**
     * Hides the keyboard and removes the editor if there is one; the layer becomes GONE either
     * way.
     */
    public void hideEditor() {
        if (this.editor != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            removeView(this.editor);
        }

        setVisibility(View.GONE);
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * The editor's position comes from the element coordinates in updateEditorPosition, not from
     * the matrix.
     */
    @Override
    public void onMatrixChanged(Matrix mCurrent) {

    }

}
