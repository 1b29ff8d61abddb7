/*
 * Floating text editor placed at absolute positions inside its layer. One inflated layout holds an
 * EditText and a resize handle. Dragging the edit field moves the box and dragging the handle
 * grows or shrinks it, never below the minimum size from resources. The layout starts hidden at
 * the minimum size. The first setBounds or moveTo after it has been hidden shows it again at that
 * minimum size, before the new position or size applies. Focus changes are broadcast on the
 * EventBus, and the focus and hide methods also show or hide the soft keyboard.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;

/**
 * Text Input Box
 */
public class TextInputBox extends AbsoluteLayout implements View.OnKeyListener {

    private final int minWidth = ApplicationDelegate.getDimensionPixelSize2(R.dimen.min_textbox_width);
    private final int minHeight = ApplicationDelegate.getDimensionPixelSize2(R.dimen.min_textbox_height);

    /**
     * Finger position in screen coordinates, updated on every touch of the edit field.
     */
    private float rawX;
    private float rawY;
    /**
     * Offset of the finger inside the edit field at ACTION_DOWN, reset to 0 on ACTION_UP.
     */
    private float downX;
    private float downY;

    /**
     * Resize tracking: the handle's current and previous raw positions. The previous one is
     * advanced after each move, so each move applies only the step since the last event.
     */
    private float resizeRawX;
    private float resizeRawY;
    private float resizeDownX;
    private float resizeDownY;

    private final View inputLayout;

    private final EditText editText;

    private final ImageView resizeHandle;

    private TextWindowListener listener;

    public TextInputBox(Context context) {
        super(context);

        inputLayout = LayoutInflater.from(context).inflate(R.layout.layout_input_box, null);

        editText = (EditText) inputLayout.findViewById(R.id.et_input);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posts a message carrying the new focus state so other components can react to
                // the field gaining or losing focus.
                Message message = new Message(217);
                message.setReplyTo(hasFocus);
                EventBus.getInstance().post(message);
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rawX = event.getRawX();
                rawY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        downX = 0;
                        downY = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Subtracting the down offset from the raw finger position keeps the
                        // first-touched point of the field under the finger. The result is used
                        // directly as the layout position.
                        int xPos = (int) (rawX - downX);
                        int yPos = (int) (rawY - downY);
                        moveTo(xPos, yPos);
                        break;
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for cursor
                // placement and focus.
                return false;
            }
        });
        editText.setOnKeyListener(this);

        resizeHandle = (ImageView) inputLayout.findViewById(R.id.iv_resize);
        resizeHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resizeRawX = event.getRawX();
                resizeRawY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        resizeDownX = event.getRawX();
                        resizeDownY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        resizeDownX = 0;
                        resizeDownY = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Change since the previous event, applied to the current size; the
                        // baseline then moves to the current position. Example: a width of 200 and
                        // a move of +30 gives 230.
                        int xLen = (int) (resizeRawX - resizeDownX);
                        int yLen = (int) (resizeRawY - resizeDownY);
                        resize(xLen, yLen);
                        resizeDownX = resizeRawX;
                        resizeDownY = resizeRawY;
                        break;
                    }
                }
                // The handle consumes its touches so they do not reach views beneath it.
                return true;
            }
        });

        // The inflated view has no layout params until it is added, and resetSize reads them, so
        // it must be added first.
        super.addView(inputLayout);

        // Reset size.
        resetSize();

        inputLayout.setVisibility(View.GONE);
    }

    public void focusInput() {
        editText.requestFocus();
        AppUtils.showSoftKeyboard(getContext(), editText);
    }

    public void unfocusInput() {
        editText.clearFocus();
        AppUtils.hideSoftKeyboard(getContext(), editText);
    }

    /**
     * Shows a hidden box first, at the minimum size, then applies the rect's position and size,
     * which replace that size.
     */
    public void setBounds(Rect rect) {
        if (inputLayout.getVisibility() != View.VISIBLE) {
            resetSize();
            inputLayout.setVisibility(View.VISIBLE);
        }

        LayoutParams params = (AbsoluteLayout.LayoutParams) inputLayout.getLayoutParams();
        params.x = rect.left;
        params.y = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        inputLayout.setLayoutParams(params);
    }

    /**
     * Changes only the position. A hidden box is first shown at the minimum size, so a moved box
     * never keeps a size left over from before it was hidden.
     */
    public void moveTo(int x, int y) {
        if (inputLayout.getVisibility() != View.VISIBLE) {
            resetSize();
            inputLayout.setVisibility(View.VISIBLE);
        }

        LayoutParams params = (AbsoluteLayout.LayoutParams) inputLayout.getLayoutParams();
        params.x = x;
        params.y = y;
        inputLayout.setLayoutParams(params);
    }

    public void setScale(float scale) {

    }

    /**
     * Read from the last completed layout, so a change made just before through setLayoutParams
     * shows up only after the next layout pass.
     */
    public Rect getEditBounds() {
        Rect rect = new Rect();

        if (inputLayout != null) {
            rect.left = inputLayout.getLeft();
            rect.top = inputLayout.getTop();
            rect.right = inputLayout.getRight();
            rect.bottom = inputLayout.getBottom();
        }

        return rect;
    }

    /**
     * EditText.getTextSize returns pixels, whereas setFontSize below passes its value to
     * setTextSize, which reads scaled pixels.
     */
    public float getFontSize() {
        if (editText != null) {
            return editText.getTextSize();
        }

        return 10.0f;
    }

    public void setFontSize(float fontSize) {
        if (editText != null) {
            editText.setTextSize(fontSize);
        }
    }

    public String getText() {
        if (editText != null) {
            return editText.getText().toString();
        }

        return "";
    }

    public boolean isShowing() {
        if (inputLayout != null) {
            return (inputLayout.getVisibility() == View.VISIBLE);
        }

        return false;
    }

    /**
     * Hiding does not clear the text; clearText does that.
     */
    public void hide() {
        if (inputLayout != null) {
            inputLayout.setVisibility(View.GONE);
        }

        AppUtils.hideSoftKeyboard(getContext(), editText);
    }

    public boolean isOutsideEditBounds(int x, int y) {
        Rect rect = getEditBounds();
        return !rect.contains(x, y);
    }

    public void setText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    public void setOnEventListener(TextWindowListener listener) {
        this.listener = listener;
    }

    public interface TextWindowListener {

    }

    /**
     * Grows by the deltas and clamps each side to the minimum. Dragging far inward leaves the box
     * at minWidth by minHeight rather than at zero or a negative size.
     */
    private void resize(int xLen, int yLen) {
        LayoutParams params = (AbsoluteLayout.LayoutParams) inputLayout.getLayoutParams();
        int width = params.width + xLen;
        int height = params.height + yLen;
        width = Math.max(width, minWidth);
        height = Math.max(height, minHeight);
        params.width = width;
        params.height = height;
        inputLayout.setLayoutParams(params);
    }

    public void clearText() {
        if (editText != null) {
            editText.setText("");
        }
    }

    /**
     * Used on construction and whenever a hidden box is shown again.
     */
    private void resetSize() {
        LayoutParams params = (AbsoluteLayout.LayoutParams) inputLayout.getLayoutParams();
        params.width = minWidth;
        params.height = minHeight;
        inputLayout.setLayoutParams(params);
    }
}
