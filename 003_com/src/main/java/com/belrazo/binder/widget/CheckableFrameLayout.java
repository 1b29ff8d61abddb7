/*
 * Lets a frame layout act as one checkable item. After inflation it gathers every Checkable in its
 * subtree, at any depth, and pushes its own checked state or a toggle onto them. One
 * CompoundButton listener is handed to the RadioButtons among those views. The layout also watches
 * its own child additions and removals to attach or clear that listener on direct RadioButton
 * children. Views added after inflation get the listener but are never put in the gathered list,
 * so setChecked and toggle don't reach them.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class CheckableFrameLayout extends FrameLayout implements ViewGroup.OnHierarchyChangeListener, Checkable {

    private boolean checked;

    private List<Checkable> checkables;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CheckableFrameLayout(Context context) {
        super(context);
        init(null);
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
        // Each child flips its own state, so a child that already differed from the layout stays
        // opposite: layout false with a child true ends as layout true and child false.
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
        super.setOnHierarchyChangeListener(this);
    }

    private void collectCheckables(View v) {
        // A Checkable that is also a ViewGroup is added and then searched, so Checkables nested
        // inside it are collected as well.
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
        // Only direct children count here; nested RadioButtons get the listener only if they were
        // collected before setOnCheckedChangeListener ran.
        if (parent == this) {
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (parent == this) {
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            }
        }
    }
}
