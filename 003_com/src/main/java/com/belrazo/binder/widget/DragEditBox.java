/*
 * Floats a text input box in its own window over the app, placed through WindowManager at absolute
 * screen coordinates. The first moveTo clears the text, adds the window and brings up the keyboard
 * shortly after; later calls only move it. Dragging the text field moves the window so the touched
 * point follows the finger. Dragging the resize handle grows or shrinks the field by the finger's
 * travel, and the enter key is passed to the OnEventListener. frameRect tracks the window's
 * position from moveTo and its size from onSizeChanged.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;

public class DragEditBox extends FrameLayout implements View.OnKeyListener {

    public interface OnEventListener {
        public void onEnterPressed(View v);
    }

    OnEventListener eventListener;

    /**
     * Resize tracking: resizeStart holds the last raw point already applied, so each move resizes
     * by the travel since the previous event.
     */
    private float resizeStartX;
    private float resizeStartY;
    private float resizeRawX;
    private float resizeRawY;

    /**
     * Drag tracking: dragRaw is the latest raw screen point, and dragOffset is the touch point
     * inside the text field at ACTION_DOWN.
     */
    private float dragRawX;
    private float dragRawY;
    private float dragOffsetX;
    private float dragOffsetY;

    public void setOnEventListener(OnEventListener l) {
        eventListener = l;
    }

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private EditText inputEdit;
    private ImageView resizeHandle;
    private final Rect frameRect;
    /**
     * Set by the first moveTo, so the window is added only once.
     */
    private boolean shown;
    private int minWidth;

    public DragEditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameRect = new Rect();
        layoutParams = new WindowManager.LayoutParams();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.layout_input_box, this);

        this.inputEdit = (EditText) super.findViewById(R.id.et_input);
        this.resizeHandle = (ImageView) super.findViewById(R.id.iv_resize);
        this.inputEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dragRawX = event.getRawX();
                dragRawY = event.getRawY();

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragOffsetX = event.getX();
                    dragOffsetY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    dragOffsetX = dragOffsetY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: touching at (30, 10) inside the field and moving to raw (230, 410)
                    // places the window at (200, 400), keeping the touched point under the finger.
                    int left = (int) (dragRawX - dragOffsetX);
                    int top = (int) (dragRawY - dragOffsetY);
                    moveTo(left, top);
                    break;
                }

                // Returning false leaves the event to the text field, so it still handles its own
                // focus and cursor taps.
                return false;
            }
        });
        this.inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.inputEdit.setOnKeyListener(this);

        this.resizeHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resizeRawX = event.getRawX();
                resizeRawY = event.getRawY();

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    resizeStartX = event.getRawX();
                    resizeStartY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    resizeStartX = resizeStartY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (resizeRawX - resizeStartX);
                    int dy = (int) (resizeRawY - resizeStartY);
                    // Example: a press at raw x 100 and a move to 112 widen the field by 12; the
                    // start then becomes 112, so the next move counts from there.
                    resizeBy(dx, dy);

                    resizeStartX = resizeRawX;
                    resizeStartY = resizeRawY;
                    break;
                }
                // The handle consumes all of its touches.
                return true;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setupWindowParams();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps right and bottom equal to the stored left and top plus the new size.
        this.frameRect.right = this.frameRect.left + w;
        this.frameRect.bottom = this.frameRect.top + h;
    }

    public void moveTo(int x, int y) {
        if (!shown) {
            inputEdit.setText("");

            // The view must be added before updateViewLayout below, which works only on a view
            // already held by the window manager.
            windowManager.addView(this, layoutParams);
            shown = true;

            // The keyboard is requested 200 ms later rather than at once.
            inputEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.showKeyboard(getContext(), inputEdit);
                }
            }, 200);
        }

        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(this, layoutParams);

        frameRect.left = x;
        frameRect.top = y;
    }

    public EditText getTextView() {
        return inputEdit;
    }

    public String getText() {
        return inputEdit.getText().toString();
    }

    public Rect getFrameRect() {
        return frameRect;
    }

    private void setupWindowParams() {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Touches outside the box still reach the windows behind it, and the box is told of them;
        // LEFT|TOP gravity makes x and y offsets from the top-left corner.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // min_textbox_width sets the text field's starting width.
        this.minWidth = getResources().getDimensionPixelSize(R.dimen.min_textbox_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.minWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.inputEdit.setLayoutParams(params);
    }

    private void resizeBy(int dx, int dy) {
        // The new size is the field's current drawn size plus the finger's travel, written into
        // its layout params to trigger a new layout.
        int width = inputEdit.getWidth() + dx;
        int height = inputEdit.getHeight() + dy;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputEdit.getLayoutParams();
        params.width = width;
        params.height = height;
        inputEdit.setLayoutParams(params);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (eventListener != null) {
                eventListener.onEnterPressed(v);
            }
            // Enter is consumed even when no listener is set; other keys return false and go on to
            // the field.
            return true;
        }

        return false;
    }
}
