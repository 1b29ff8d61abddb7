/*
 * Builds an Android Dialog from a layout resource and lets callers fill in the title, the message,
 * up to three buttons and a custom view, each found by a fixed view id in that layout. The Dialog
 * is created and sized in the three-argument constructor, so every setter works on a live dialog
 * and returns the builder for chaining. create() hands back that same instance. Each button click
 * runs the caller's listener with the matching DialogInterface button constant, then hides the
 * soft keyboard and dismisses the dialog.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

public final class BelrazoDialogBuilder {
    /**
     * The single dialog made in the constructor; setters change it in place, so calling create()
     * twice returns the same dialog both times.
     */
    private Dialog dialog;

    public BelrazoDialogBuilder(Context context) {
        this(context, R.layout.alert_dialog, R.style.MXDialog);
        // Only the default-layout constructor hides the list container; the layoutId constructors
        // leave the supplied layout as it is.
        dialog
                .findViewById(R.id.layout_listview_parent_container)
                .setVisibility(View.GONE);
    }

    public BelrazoDialogBuilder(Context context, int layoutId) {
        this(context, layoutId, R.style.MXDialog);
    }

    public BelrazoDialogBuilder(Context context, int layoutId, int themeResId) {
        dialog = new Dialog(context, themeResId);

        dialog.setContentView(layoutId);

        // Width comes from the alter_dialog_width dimension, overriding whatever width the theme
        // gives the window.
        setDialogWidth(context);
    }

    /**
     * Shared by the three button setters: the view at viewId must be a Button or the cast fails;
     * it is relabelled, shown, and wired to a ClickListenerImpl holding which, so the caller's
     * listener receives BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    private void addButton(int resStr, DialogInterface.OnClickListener listener, int viewId, int which) {
        View v = dialog.findViewById(viewId);
        ((Button)v).setText(resStr);
        v.setOnClickListener(new ClickListenerImpl(listener, which));
        v.setVisibility(View.VISIBLE);
    }

    public void setDialogWidth(Context context) {
        // The window attributes are read, only the width is replaced, and setAttributes writes
        // them back so the change takes effect.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.alter_dialog_width);
        dialog.getWindow().setAttributes(layoutParams);
    }

    public void enableButton(int viewId, boolean enable) {
        // Accepts any view id, not just the three buttons, and returns nothing, so it cannot be
        // chained.
        View v = dialog.findViewById(viewId);
        v.setEnabled(enable);
    }

    public Dialog create() {
        return dialog;
    }

    public BelrazoDialogBuilder setCancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        return this;
    }

    public BelrazoDialogBuilder setCanceledOnTouchOutside(boolean isCancelableOnOutside) {
        dialog.setCanceledOnTouchOutside(isCancelableOnOutside);
        return this;
    }

    public BelrazoDialogBuilder setMessage(int resStr) {
        View v = dialog.findViewById(R.id.message);
        // A resource id of 0 means no message, so the view is hidden instead of being given text.
        if (resStr != 0) {
            ((TextView)v).setText(resStr);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        return this;
    }

    public BelrazoDialogBuilder setMessage(CharSequence str) {
        View v = dialog.findViewById(R.id.message);
        // Null or empty text hides the message view, matching the 0 case of the resource overload.
        if (!TextUtils.isEmpty(str)) {
            ((TextView)v).setText(str);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        return this;
    }

    public BelrazoDialogBuilder setNegativeButton(int resStr, DialogInterface.OnClickListener listener) {
        addButton(resStr, listener, R.id.btn_negative, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    public BelrazoDialogBuilder hideNegativeButton() {
        // Only hides the button; a listener attached earlier stays on it.
        dialog.findViewById(R.id.btn_negative).setVisibility(View.GONE);
        return this;
    }

    public BelrazoDialogBuilder setNeutralButton(int resStr, DialogInterface.OnClickListener listener) {
        addButton(resStr, listener, R.id.btn_neutral, DialogInterface.BUTTON_NEUTRAL);
        return this;
    }

    public BelrazoDialogBuilder setPositiveButton(int resStr, DialogInterface.OnClickListener listener) {
        addButton(resStr, listener, R.id.btn_positive, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public BelrazoDialogBuilder setPositiveButtonEnabled(int resStr, DialogInterface.OnClickListener listener) {
        addButton(resStr, listener, R.id.btn_positive, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public BelrazoDialogBuilder setTitle(int resStr) {
        View alertTitle = dialog.findViewById(R.id.alertTitle);
        View titleBar = dialog.findViewById(R.id.layout_bar_header);
        // With 0 the whole header bar is hidden, and the title view itself is left untouched.
        if (resStr == 0) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            ((TextView)alertTitle).setText(resStr);
            alertTitle.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public BelrazoDialogBuilder setTitle(CharSequence str) {
        View alertTitle = dialog.findViewById(R.id.alertTitle);
        View titleBar = dialog.findViewById(R.id.layout_bar_header);
        // Null or empty text hides the header bar, the same as 0 in the resource overload.
        if (str == null || str.length() == 0) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            ((TextView)alertTitle).setText(str);
            alertTitle.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public BelrazoDialogBuilder setCustomView(View v) {
        ViewGroup viewHolder = (ViewGroup)dialog.findViewById(R.id.customViewHolder);
        // Each call appends another child, so two calls leave two views stacked in the holder.
        viewHolder.addView(v);
        viewHolder.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * An inner class rather than a static one, so onClick can reach the builder's dialog field.
     */
    public class ClickListenerImpl implements View.OnClickListener {
        private DialogInterface.OnClickListener listener;
        private int which;

        public ClickListenerImpl(DialogInterface.OnClickListener listener, int which) {
            this.listener = listener;
            this.which = which;
        }

        @Override
        public void onClick(View v) {
            // A null listener is allowed and the dialog still closes; the listener runs before
            // dismiss, while the dialog is still showing.
            if (listener != null) listener.onClick(dialog, which);

            AndroidUtils.hideSoftKeyboard(v.getContext(), v);
            dialog.dismiss();
        }
    }
}
