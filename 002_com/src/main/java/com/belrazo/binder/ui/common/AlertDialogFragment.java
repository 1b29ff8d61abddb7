package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * An alert dialog kept by the fragment manager: a title, a message or a view given by a
 * ViewDelegate, and up to three buttons reported to an OnClickListener. What the Builder's
 * setExtras gives is in getArguments(), for the listener to read back. A dialog recreated by the
 * system reports to its parent fragment (else its activity) where that is a listener.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface OnClickListener {
        void onClickPositive(AlertDialogFragment dialog);

        void onClickNegative(AlertDialogFragment dialog);

        void onClickNeutral(AlertDialogFragment dialog);
    }

    public interface ViewDelegate {
        /**
         * The view shown in the dialog, or null for none.
         */
        View getView(AlertDialogFragment dialog);
    }

    public interface OnDismissListener {
        void onDismiss(AlertDialogFragment dialog);
    }

    private static final String ARG_TITLE = "alert_dialog_title";
    private static final String ARG_MESSAGE = "alert_dialog_message";
    private static final String ARG_POSITIVE = "alert_dialog_positive";
    private static final String ARG_NEGATIVE = "alert_dialog_negative";
    private static final String ARG_NEUTRAL = "alert_dialog_neutral";
    private static final String ARG_POSITIVE_ENABLED = "alert_dialog_positive_enabled";

    private OnClickListener mClickListener;
    private ViewDelegate mViewDelegate;
    private OnDismissListener mDismissListener;
    private boolean mPositiveEnabled = true;

    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mPositiveEnabled = args.getBoolean(ARG_POSITIVE_ENABLED, true);
        }
        if (savedInstanceState != null) {
            mPositiveEnabled = savedInstanceState.getBoolean(ARG_POSITIVE_ENABLED, mPositiveEnabled);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_POSITIVE_ENABLED, mPositiveEnabled);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (message != null) {
            builder.setMessage(message);
        }
        ViewDelegate viewDelegate = findListener(mViewDelegate, ViewDelegate.class);
        if (viewDelegate != null) {
            View view = viewDelegate.getView(this);
            if (view != null) {
                builder.setView(view);
            }
        }
        CharSequence positive = args.getCharSequence(ARG_POSITIVE);
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnClickListener listener = findListener(mClickListener, OnClickListener.class);
                    if (listener != null) {
                        listener.onClickPositive(AlertDialogFragment.this);
                    }
                }
            });
        }
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnClickListener listener = findListener(mClickListener, OnClickListener.class);
                    if (listener != null) {
                        listener.onClickNegative(AlertDialogFragment.this);
                    }
                }
            });
        }
        CharSequence neutral = args.getCharSequence(ARG_NEUTRAL);
        if (neutral != null) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnClickListener listener = findListener(mClickListener, OnClickListener.class);
                    if (listener != null) {
                        listener.onClickNeutral(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePositiveButton();
    }

    /**
     * Enables or disables the positive button, now if the dialog is showing, else when it shows.
     */
    public void setPositiveEnable(boolean enabled) {
        mPositiveEnabled = enabled;
        updatePositiveButton();
    }

    private void updatePositiveButton() {
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(mPositiveEnabled);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        OnDismissListener listener = findListener(mDismissListener, OnDismissListener.class);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    /**
     * The listener given to the Builder, else the parent fragment or the activity where it is one.
     */
    private <L> L findListener(L given, Class<L> type) {
        if (given != null) {
            return given;
        }
        Fragment parent = getParentFragment();
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }

    public static class Builder {
        private final Context mContext;
        private final Bundle mArgs = new Bundle();
        private OnClickListener mClickListener;
        private ViewDelegate mViewDelegate;
        private OnDismissListener mDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getString(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mArgs.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getString(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mArgs.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int textId) {
            return setPositiveButton(mContext.getString(textId), null);
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return setPositiveButton(mContext.getString(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text) {
            return setPositiveButton(text, null);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            mArgs.putCharSequence(ARG_POSITIVE, text);
            setClickListener(listener);
            return this;
        }

        public Builder setNegativeButton(int textId) {
            return setNegativeButton(mContext.getString(textId), null);
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setNegativeButton(mContext.getString(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text) {
            return setNegativeButton(text, null);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            mArgs.putCharSequence(ARG_NEGATIVE, text);
            setClickListener(listener);
            return this;
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            return setNeutralButton(mContext.getString(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            mArgs.putCharSequence(ARG_NEUTRAL, text);
            setClickListener(listener);
            return this;
        }

        private void setClickListener(OnClickListener listener) {
            if (listener != null) {
                mClickListener = listener;
            }
        }

        /**
         * Put into the dialog's arguments, for the listener to read back.
         */
        public Builder setExtras(Bundle extras) {
            if (extras != null) {
                mArgs.putAll(extras);
            }
            return this;
        }

        public Builder setView(ViewDelegate viewDelegate) {
            mViewDelegate = viewDelegate;
            return this;
        }

        public Builder setPositiveEnable(boolean enabled) {
            mArgs.putBoolean(ARG_POSITIVE_ENABLED, enabled);
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        /**
         * The dialog's theme gives its background; kept for the callers that still set it.
         */
        public Builder setInverseBackgroundForced(boolean useInverseBackground) {
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(new Bundle(mArgs));
            fragment.mClickListener = mClickListener;
            fragment.mViewDelegate = mViewDelegate;
            fragment.mDismissListener = mDismissListener;
            return fragment;
        }

        public AlertDialogFragment show(FragmentManager manager, String tag) {
            AlertDialogFragment fragment = create();
            fragment.show(manager, tag);
            return fragment;
        }
    }
}
