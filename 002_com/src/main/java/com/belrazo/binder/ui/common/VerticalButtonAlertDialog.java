/*
 * Builds an alert dialog whose title, message and up to three buttons come from a custom layout
 * instead of the platform's button bar. The Builder's setters record each text, listener and the
 * cancel flag in fields. create() then inflates the layout, fills its views from those fields and
 * tints the buttons with the organisation's branding colour. Each button tap first runs the
 * matching listener with the standard button constant, then dismisses the dialog. show() goes
 * through create(), so both entry points yield the custom dialog.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

/**
 * Constructors are protected so instances come from the nested Builder, which configures the
 * inflated content view before returning the dialog.
 */
public class VerticalButtonAlertDialog extends AlertDialog {
    protected VerticalButtonAlertDialog(@NonNull Context context) {
        super(context);
    }

    protected VerticalButtonAlertDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters return this typed as AlertDialog.Builder, so chained calls keep resolving to these
     * overrides and the values land in the fields that create() reads.
     */
    public static class Builder extends AlertDialog.Builder {
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveButtonText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence neutralButtonText;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence negativeButtonText;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults to false: if setCancelable is never called, create() passes false to the
         * dialog, so back press or an outside touch does not cancel it.
         */
        private boolean cancelable;

        public Builder(@NonNull Context context) {
            super(context);
        }

        public Builder(@NonNull Context context, int theme) {
            super(context, theme);
        }

        // The title is shown in the custom layout only, so the base title is not set.
        @Override
        public AlertDialog.Builder setTitle(int titleId) {
            // The resource is resolved at once through the builder's context, so the text itself
            // is stored rather than the id.
            title = getContext().getText(titleId);
            return this;
        }

        @Override
        public AlertDialog.Builder setTitle(@Nullable CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(int messageId) {
            // The message goes to the base builder and is also kept locally, because create()
            // reads only the local field.
            super.setMessage(messageId);
            message = getContext().getText(messageId);
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(@Nullable CharSequence message) {
            super.setMessage(message);
            this.message = message;
            return this;
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            // Every button setter follows this pattern: base call, then text and listener stored
            // here. A later call for the same button replaces both.
            super.setPositiveButton(textId, listener);
            positiveButtonText = getContext().getText(textId);
            this.positiveListener = listener;

            return this;
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            positiveButtonText = text;
            this.positiveListener = listener;

            return this;
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            negativeButtonText = getContext().getText(textId);
            this.negativeListener = listener;

            return this;
        }

        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            negativeButtonText = text;
            this.negativeListener = listener;

            return this;
        }

        @Override
        public AlertDialog.Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            neutralButtonText = getContext().getText(textId);
            this.neutralListener = listener;

            return this;
        }

        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            super.setNeutralButton(text, listener);
            neutralButtonText = text;
            this.neutralListener = listener;

            return this;
        }

        @Override
        public AlertDialog.Builder setCancelable(boolean cancelable) {
            // Kept locally because create() applies it to the newly built dialog itself.
            super.setCancelable(cancelable);
            this.cancelable = cancelable;

            return this;
        }

        /**
         * Builds a fresh dialog rather than delegating to the base create(), so what it shows
         * comes from the custom layout and the values captured above.
         */
        @Override
        public AlertDialog create() {
            VerticalButtonAlertDialog dialog = new VerticalButtonAlertDialog(getContext());

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated without a parent; the view is attached to the dialog only through setView
            // on the next line.
            View contentView = inflater.inflate(R.layout.dialog_with_vertical_button, null);
            dialog.setView(contentView);
            dialog.setCancelable(cancelable);

            TextView tv_title = (TextView) contentView.findViewById(R.id.tv_title);
            // Title and message are made visible only when non-empty. A null or empty value leaves
            // the view at whatever visibility the layout declares.
            if (!TextUtils.isEmpty(title)) {
                tv_title.setText(title);
                tv_title.setVisibility(View.VISIBLE);
            }
            TextView tv_message = contentView.findViewById(R.id.tv_message);
            if (!TextUtils.isEmpty(message)) {
                tv_message.setText(message);
                tv_message.setVisibility(View.VISIBLE);
            }

            // One colour lookup serves all three buttons, and it is applied even to buttons that
            // stay hidden.
            int brandingColor = OrgBranding.getInstance().getBrandingColor();
            TextView btn_positive = contentView.findViewById(R.id.btn_positive);
            TextView btn_neutral = contentView.findViewById(R.id.btn_neutral);
            TextView btn_negative = contentView.findViewById(R.id.btn_negative);

            // Example: if only setPositiveButton("OK", l) was called, only this button is made
            // visible. A tap calls l.onClick(dialog, BUTTON_POSITIVE) and then dismisses.
            if (!TextUtils.isEmpty(positiveButtonText)) {
                btn_positive.setText(positiveButtonText);
                btn_positive.setVisibility(View.VISIBLE);
            }
            btn_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener is allowed; the tap then only dismisses the dialog.
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    // Dismissal always follows the listener, so the listener runs while the dialog
                    // is still showing and cannot keep it open.
                    dialog.dismiss();
                }
            });
            btn_positive.setTextColor(brandingColor);

            if (!TextUtils.isEmpty(negativeButtonText)) {
                btn_negative.setText(negativeButtonText);
                btn_negative.setVisibility(View.VISIBLE);
            }
            btn_negative.setTextColor(brandingColor);
            btn_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });

            if (!TextUtils.isEmpty(neutralButtonText)) {
                btn_neutral.setText(neutralButtonText);
                btn_neutral.setVisibility(View.VISIBLE);
            }
            btn_neutral.setTextColor(brandingColor);
            btn_neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (neutralListener != null) {
                        neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                    dialog.dismiss();
                }
            });

            return dialog;
        }

        /**
         * Overridden so show() returns the custom dialog built by create() instead of one built by
         * the base builder.
         */
        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();

            return dialog;
        }
    }
}
