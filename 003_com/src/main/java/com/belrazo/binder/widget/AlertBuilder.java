/*
 * Builds a themed alert Dialog up front and fills in its title, message, buttons and custom
 * content through chained setters. The setters find views by id in that one live dialog, which
 * getDialog returns for showing. Button presses go through ButtonClickListener, which reports the
 * press, hides the keyboard and dismisses the dialog.
 */
package com.belrazo.binder.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;

public final class AlertBuilder {

    /**
     * Created once per builder and shared with the inner listener class, which is why
     * ButtonClickListener is not static.
     */
    private Dialog dialog;

    /**
     * Turns a view click into the DialogInterface callback form; the stored which value is one of
     * DialogInterface's button constants, set by setButton.
     */
    public class ButtonClickListener implements View.OnClickListener {
        private DialogInterface.OnClickListener listener;
        private int which;

        public ButtonClickListener(DialogInterface.OnClickListener lis, int w) {
            listener = lis;
            which = w;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(dialog, which);
            }
            AndroidUtils.hideKeyboard(v.getContext(), v);
            // Dismisses after the callback even when no listener was given, so a button with a
            // null listener just closes the dialog.
            dialog.dismiss();
        }
    }

    public AlertBuilder(Context ctx) {
        this(ctx, R.layout.alert_dialog, R.style.MXDialog);
        // Runs after the delegated constructor has set the content view, because the container
        // exists only once alert_dialog is inflated.
        dialog.findViewById(R.id.layout_listview_parent_container).setVisibility(View.GONE);
    }

    public AlertBuilder(Context ctx, int layout, int theme) {
        dialog = new Dialog(ctx, theme);
        dialog.setContentView(layout);
        applyWidth(ctx);
    }

    /**
     * Changes only the window width, in pixels from the alter_dialog_width dimension, and writes
     * the other attributes back unchanged.
     */
    public void applyWidth(Context ctx) {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        Resources resources = ctx.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.alter_dialog_width);
        lp.width = width;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shared by the positive and negative setters; it makes the button visible, so a button hidden
     * earlier shows again when it is set again.
     */
    private void setButton(int textId, DialogInterface.OnClickListener lis, int buttonId, int which) {
        View b = dialog.findViewById(buttonId);
        ((Button) b).setText(textId);
        b.setOnClickListener(new ButtonClickListener(lis, which));
        b.setVisibility(View.VISIBLE);
    }

    public void setButtonEnabled(int buttonId, boolean enabled) {
        dialog.findViewById(buttonId).setEnabled(enabled);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public AlertBuilder setMessageRes(int textId) {
        View v = dialog.findViewById(R.id.message);
        // A resource id of 0 means no message, and hides the view instead of setting text.
        if (textId != 0) {
            ((TextView) v).setText(textId);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }

        return this;
    }

    public AlertBuilder setMessage(CharSequence str) {
        View v = dialog.findViewById(R.id.message);
        // Null and empty text both hide the message view, since TextUtils.isEmpty is true for
        // either.
        if (!TextUtils.isEmpty(str)) {
            ((TextView) v).setText(str);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }

        return this;
    }

    public AlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener lis) {
        setButton(textId, lis, R.id.btn_negative, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    public AlertBuilder hideNegativeButton() {
        dialog.findViewById(R.id.btn_negative).setVisibility(View.GONE);
        return this;
    }

    public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener lis) {
        setButton(textId, lis, R.id.btn_positive, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public AlertBuilder setTitleRes(int textId) {
        View v = dialog.findViewById(R.id.alertTitle);
        View headerLayout = dialog.findViewById(R.id.layout_bar_header);
        // Id 0 hides the whole header bar, not just the title text.
        if (textId == 0) {
            headerLayout.setVisibility(View.GONE);

        } else {
            headerLayout.setVisibility(View.VISIBLE);
            ((TextView) v).setText(textId);
            v.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public AlertBuilder setTitle(CharSequence txt) {
        View v = dialog.findViewById(R.id.alertTitle);
        View headerLayout = dialog.findViewById(R.id.layout_bar_header);
        if (txt == null || txt.length() == 0) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
            ((TextView) v).setText(txt);
            v.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public AlertBuilder setCustomView(View view) {
        ViewGroup v = (ViewGroup) dialog.findViewById(R.id.customViewHolder);
        // Each call adds another child to the holder, and earlier custom views stay.
        v.addView(view);
        v.setVisibility(View.VISIBLE);
        return this;
    }
}
