/*
 * Shows a floating text entry box, inflated from a layout, that starts hidden and appears at the
 * minimum size the first time it is positioned or given bounds. Dragging inside the text field
 * moves the box, and dragging the resize image grows or shrinks it, never below the minimum width
 * and height. Focus changes are posted on the shared event bus as a board event carrying the focus
 * flag, and the Enter key is handed to an optional listener. Callers read the typed text and the
 * box's laid-out rectangle, and hide the box or drop focus to dismiss the soft keyboard.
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
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.util.AppUtils;

public class InputBoxView extends AbsoluteLayout implements View.OnKeyListener {
    private final int minWidth = ApplicationDelegate.getDimensionPixelSize2(R.dimen.min_textbox_width);
    private final int minHeight = ApplicationDelegate.getDimensionPixelSize2(R.dimen.min_textbox_height);
    private final EditText editText;
    private final ImageView resizeHandle;
    /**
     * Screen coordinates of the latest touch on the text field, updated on every event before the
     * action is examined.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Touch point inside the text field at ACTION_DOWN, kept so the box follows the finger at the
     * same offset; zeroed on ACTION_UP.
     */
    private float downX;
    private float downY;
    /**
     * Raw screen point of the previous resize event; each move advances it, so the next delta is
     * measured only from that event.
     */
    private float resizeDownX;
    private float resizeDownY;
    private float resizeRawX;
    private float resizeRawY;
    private OnEnterListener listener;
    private final View inputView;

    public InputBoxView(Context context) {
        super(context);
        this.inputView = LayoutInflater.from(context).inflate(R.layout.layout_input_box, null);
        this.editText = (EditText) this.inputView.findViewById(R.id.et_input);
        // Posts on both gaining and losing focus, so clearInputFocus on a focused field also
        // produces an event carrying false.
        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                BoardEvent event = new BoardEvent(217);
                event.setValue(Boolean.valueOf(hasFocus));
                EventBusHolder.getBus().post(event);
            }
        });
        // Drag to move: on ACTION_MOVE the box's top-left becomes the raw touch point minus the
        // down offset. For example, a touch that went down at (30, 10) inside the field and is now
        // at raw (400, 250) places the box at (370, 240).
        this.editText.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputBoxView.this.lastRawX = event.getRawX();
                InputBoxView.this.lastRawY = event.getRawY();
                int x;
                int y;
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    InputBoxView.this.downX = event.getX();
                    InputBoxView.this.downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    InputBoxView.this.downY = 0.0F;
                    InputBoxView.this.downX = 0.0F;
                    break;
                case MotionEvent.ACTION_MOVE:
                    x = (int) (InputBoxView.this.lastRawX - InputBoxView.this.downX);
                    y = (int) (InputBoxView.this.lastRawY - InputBoxView.this.downY);
                    InputBoxView.this.setPosition(x, y);
                }

                // Returning false leaves the event to the EditText as well, so taps still place
                // the cursor and take focus while drags move the box.
                return false;
            }
        });
        this.editText.setOnKeyListener(this);
        this.resizeHandle = (ImageView) this.inputView.findViewById(R.id.iv_resize);
        this.resizeHandle.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputBoxView.this.resizeRawX = event.getRawX();
                InputBoxView.this.resizeRawY = event.getRawY();
                int x;
                int y;
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    InputBoxView.this.resizeDownX = event.getRawX();
                    InputBoxView.this.resizeDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    InputBoxView.this.resizeDownX = 0.0F;
                    InputBoxView.this.resizeDownY = 0.0F;
                    break;
                // Resize by the change since the previous event: a down at raw (500, 300) followed
                // by a move to (520, 295) grows the width by 20 and shrinks the height by 5, and
                // (520, 295) becomes the new reference.
                case MotionEvent.ACTION_MOVE:
                    x = (int) (InputBoxView.this.resizeRawX - InputBoxView.this.resizeDownX);
                    y = (int) (InputBoxView.this.resizeRawY - InputBoxView.this.resizeDownY);
                    InputBoxView.this.resizeTo(x, y);
                    InputBoxView.this.resizeDownX = InputBoxView.this.resizeRawX;
                    InputBoxView.this.resizeDownY = InputBoxView.this.resizeRawY;
                }

                // Consumes every event on the handle, so none reaches the views underneath it.
                return true;
            }
        });
        // Order matters here: the inflated view has no layout params until addView supplies
        // AbsoluteLayout defaults, and resetSize casts and edits those params.
        super.addView(this.inputView);
        this.resetSize();
        // The box stays GONE until setBounds or setPosition first shows it.
        this.inputView.setVisibility(View.GONE);
    }

    /**
     * Clearing focus fires the focus listener, which posts the focus-lost event, and then the
     * keyboard is hidden.
     */
    public void clearInputFocus() {
        this.editText.clearFocus();
        AppUtils.hideSoftKeyboard(this.getContext(), this.editText);
    }

    /**
     * Shows a hidden box, then places it at the rectangle's top-left with the rectangle's width
     * and height, in this layout's coordinates.
     */
    public void setBounds(Rect bounds) {
        if (this.inputView.getVisibility() != View.VISIBLE) {
            this.resetSize();
            this.inputView.setVisibility(View.VISIBLE);
        }

        LayoutParams laparams = (LayoutParams) this.inputView.getLayoutParams();
        laparams.x = bounds.left;
        laparams.y = bounds.top;
        laparams.width = bounds.width();
        laparams.height = bounds.height();
        this.inputView.setLayoutParams(laparams);
    }

    /**
     * Moves the top-left without changing the size; a hidden box is first shown at the minimum
     * size, so a stale size from an earlier resize is not kept.
     */
    public void setPosition(int x, int y) {
        if (this.inputView.getVisibility() != View.VISIBLE) {
            this.resetSize();
            this.inputView.setVisibility(View.VISIBLE);
        }

        LayoutParams laparams = (LayoutParams) this.inputView.getLayoutParams();
        laparams.x = x;
        laparams.y = y;
        this.inputView.setLayoutParams(laparams);
    }

    public void setScale(float scale) {
    }

    /**
     * Reads the edges from the last layout pass, relative to this layout, so a change just made
     * through setPosition or setBounds shows up only after the next layout.
     */
    public Rect getEditBounds() {
        Rect rect = new Rect();
        if (this.inputView != null) {
            rect.left = this.inputView.getLeft();
            rect.top = this.inputView.getTop();
            rect.right = this.inputView.getRight();
            rect.bottom = this.inputView.getBottom();
        }

        return rect;
    }

    /**
     * The value is in pixels, as EditText.getTextSize returns it; 10 is only the fallback.
     */
    public float getFontSize() {
        return this.editText != null ? this.editText.getTextSize() : 10.0F;
    }

    /**
     * TextView.setTextSize(float) reads the value as scaled pixels, not the pixel units that
     * getFontSize returns.
     */
    public void setFontSize(float fontSize) {
        if (this.editText != null) {
            this.editText.setTextSize(fontSize);
        }

    }

    public String getText() {
        return this.editText != null ? this.editText.getText().toString() : "";
    }

    public boolean isShowing() {
        return this.inputView != null ? this.inputView.getVisibility() == View.VISIBLE : false;
    }

    /**
     * Leaves the text and focus as they are; only the visibility and the keyboard change.
     */
    public void hide() {
        if (this.inputView != null) {
            this.inputView.setVisibility(View.GONE);
        }

        AppUtils.hideSoftKeyboard(this.getContext(), this.editText);
    }

    /**
     * Rect.contains treats the right and bottom edges as outside, and an empty rect contains
     * nothing, so a point on the right edge, or any point before the first layout, counts as
     * outside.
     */
    public boolean isOutsideEditBounds(int x, int y) {
        Rect rect = this.getEditBounds();
        return !rect.contains(x, y);
    }

    public void setText(String text) {
        if (this.editText != null) {
            this.editText.setText(text);
        }

    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every KEYCODE_ENTER event, down and up alike, is consumed, so no
        // line break reaches the text and the listener runs for each event.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (this.listener != null) {
                this.listener.onEnter(v);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only one listener is kept and a later call replaces it; with null, Enter keys are still
     * consumed but nothing runs.
     */
    public void setOnEventListener(OnEnterListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the drag deltas to the current size and raises each side to its minimum, with no upper
     * bound. For example, width 150 with deltaX -80 gives 70, which is then raised to minWidth.
     */
    private void resizeTo(int deltaX, int deltaY) {
        LayoutParams laparams = (LayoutParams) this.inputView.getLayoutParams();
        int width = laparams.width + deltaX;
        int height = laparams.height + deltaY;
        width = Math.max(width, this.minWidth);
        height = Math.max(height, this.minHeight);
        laparams.width = width;
        laparams.height = height;
        this.inputView.setLayoutParams(laparams);
    }

    public void clearText() {
        if (this.editText != null) {
            this.editText.setText("");
        }

    }

    /**
     * Sets both sides to the dimen minimums, the same floor that resizeTo enforces.
     */
    private void resetSize() {
        LayoutParams laparams = (LayoutParams) this.inputView.getLayoutParams();
        laparams.width = this.minWidth;
        laparams.height = this.minHeight;
        this.inputView.setLayoutParams(laparams);
    }

    /**
     * Called from onKey for each Enter key event, with the text field as the argument.
     */
    public interface OnEnterListener {
        void onEnter(View view);
    }
}
