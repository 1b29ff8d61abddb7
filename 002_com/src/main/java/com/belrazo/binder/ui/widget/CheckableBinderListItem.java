/*
 * A RelativeLayout list row that satisfies Checkable by forwarding setChecked, isChecked and
 * toggle to a child CheckBox with id checkbox, which it finds once inflation completes, so the
 * checked state a list sets on the row shows up in the box.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.belrazo.binder.R;

public class CheckableBinderListItem
extends RelativeLayout
implements Checkable {
    private CheckBox checkBox;

    public CheckableBinderListItem(Context context) {
        super(context);
    }

    public CheckableBinderListItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CheckableBinderListItem(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookup runs after super.onFinishInflate so that the inflated children exist, and all
        // three Checkable methods below depend on this field being set here.
        this.checkBox = (CheckBox)super.findViewById(R.id.checkbox);
    }

    @Override
    public void setChecked(boolean bl) {
        this.checkBox.setChecked(bl);
    }

    @Override
    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    @Override
    public void toggle() {
        this.checkBox.toggle();
    }
}
