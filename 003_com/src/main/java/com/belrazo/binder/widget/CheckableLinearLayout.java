/*
 * Gives a linear layout a single checked state that it mirrors onto the Checkable views found
 * anywhere beneath it once inflation ends: setChecked copies the value to each one, and toggle
 * flips each one. A CompoundButton listener set on the layout is passed to the collected
 * RadioButtons. The hierarchy callbacks attach that listener to, or remove it from, RadioButtons
 * added or removed as direct children. The collected list is filled only in onFinishInflate.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class CheckableLinearLayout extends LinearLayout implements ViewGroup.OnHierarchyChangeListener,
        Checkable {

    private boolean checked;

    /**
     * Filled once by collectCheckables from onFinishInflate; until then it is empty, and
     * setChecked only updates the flag.
     */
    private List<Checkable> checkables;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        for (Checkable cb : checkables) {
            cb.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        for (Checkable cb : checkables) {
            cb.toggle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = this.getChildAt(i);
            collectCheckables(childView);
        }
    }

    private void init(AttributeSet attrs) {
        checked = false;
        checkables = new ArrayList<Checkable>(5);
        // Registers the layout as its own hierarchy listener through super, so onChildViewAdded
        // and onChildViewRemoved run for every direct child change, including children added
        // during inflation.
        super.setOnHierarchyChangeListener(this);
    }

    private void collectCheckables(View v) {
        if (v instanceof Checkable) {
            checkables.add((Checkable) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = g.getChildAt(i);
                collectCheckables(childView);
            }
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;

        // If this is called before inflation finishes, the list is still empty, so only
        // RadioButtons added afterwards as direct children receive the listener.
        if (checkables != null) {
            for (Checkable cb : checkables) {
                if (cb instanceof RadioButton) {
                    ((RadioButton) cb).setOnCheckedChangeListener(checkedChangeListener);
                }
            }
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (parent == this) {
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (parent == this) {
            // A removed RadioButton has its listener cleared, so it no longer reports to the
            // layout's listener.
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            }
        }
    }
}
