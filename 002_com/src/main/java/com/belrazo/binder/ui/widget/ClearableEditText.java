/*
 * A single-line text field that shows a clear icon in its right compound-drawable slot while it is
 * focused and holds non-blank text, and empties the text when that icon is pressed. It registers
 * itself as its own touch and focus listener, so listeners passed to the overridden setters are
 * stored and called only after its own handling. Text edits made while focused, and taps on the
 * icon, are reported through OnEventListener.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.R;

public class ClearableEditText
extends AppCompatEditText
implements View.OnFocusChangeListener,
View.OnTouchListener {
    private OnEventListener eventListener;
    private Drawable clearDrawable;
    /**
     * These hold listeners handed to the overridden setters, because the view's real touch and
     * focus slots are taken by this object in initView.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusListener;

    public void setOnEventListener(OnEventListener onEventListener) {
        this.eventListener = onEventListener;
    }

    public ClearableEditText(Context context) {
        super(context);
        this.initView();
    }

    public ClearableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initView();
    }

    private void initView() {
        super.setSingleLine(true);
        // Index 2 is the right-hand drawable, so an icon set from layout attributes is reused, and
        // the default clear_text resource is used otherwise.
        this.clearDrawable = this.getCompoundDrawables()[2];
        if (this.clearDrawable == null) {
            this.clearDrawable = this.getResources().getDrawable(R.drawable.clear_text);
        }
        // setCompoundDrawables draws with the bounds a drawable already has, so bounds are set
        // here to the icon's intrinsic size.
        this.clearDrawable.setBounds(0, 0, this.clearDrawable.getIntrinsicWidth(), this.clearDrawable.getIntrinsicHeight());
        // The icon starts hidden because the field is not yet focused.
        this.setClearIconVisible(false);
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                // Changes made while unfocused, such as a programmatic setText, neither show the
                // icon nor reach the listener.
                if (ClearableEditText.this.isFocused()) {
                    ClearableEditText.this.setClearIconVisible(!ClearableEditText.isEmptyText(charSequence.toString()));
                    if (ClearableEditText.this.eventListener != null) {
                        ClearableEditText.this.eventListener.onTextChanged(charSequence.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.focusListener = onFocusChangeListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.getCompoundDrawables()[2] != null && motionEvent.getAction() == 0) {
            // The hit area runs from the icon's left edge to the view's right edge, padding
            // included; with width 400, right padding 16 and icon width 48, a press at x 350
            // clears the text because it is past 336.
            boolean bl = motionEvent.getX() > (float)(this.getWidth() - this.getPaddingRight() - this.clearDrawable.getIntrinsicWidth());
            if (bl) {
                // Within this class the icon is only shown while the field is focused, so this
                // setText also triggers onTextChanged, and the listener hears onTextChanged with
                // empty text before onTextCleared. Returning true consumes the press so it is not
                // passed on to the touch listener.
                this.setText((CharSequence)"");
                if (this.eventListener != null) {
                    this.eventListener.onTextCleared();
                }
                return true;
            }
        }
        if (this.touchListener != null) {
            return this.touchListener.onTouch(view, motionEvent);
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean bl) {
        if (bl) {
            this.setClearIconVisible(!ClearableEditText.isEmptyText(((Object)this.getText()).toString()));
        } else {
            this.setClearIconVisible(false);
        }
        if (this.focusListener != null) {
            this.focusListener.onFocusChange(view, bl);
        }
    }

    protected void setClearIconVisible(boolean bl) {
        Drawable drawable = bl ? this.clearDrawable : null;
        this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], drawable, this.getCompoundDrawables()[3]);
    }

    /**
     * Whitespace-only text counts as empty, so the icon stays hidden for it.
     */
    private static boolean isEmptyText(String string) {
        return string == null || string.trim().length() == 0;
    }

    public static interface OnEventListener {
        public void onTextChanged(String text);

        public void onTextCleared();
    }

}
