/*
 * Shows alert, confirm, menu and customized dialogs from any Context by starting this activity in
 * a new task and hosting a DialogFragment inside it. The static show methods pack the dialog type,
 * texts and string resource ids into intent extras. They park the caller's listener, if any, in a
 * shared static list and any custom View in a static map, and pass their hash codes through the
 * intent so the fragment can look them back up. onCreate trims the listener list to the one named
 * by the intent and shows the fragment. Its button handlers call the listener and then
 * closeDialog, which finishes the activity and drops that listener and its parked views.
 */
package com.belrazo.binder.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class MXProxyAuthorizationDialog extends MXActivity {
    private final static String tag = MXProxyAuthorizationDialog.class.getSimpleName();

    /**
     * Listeners waiting for a dialog result, matched by hashCode() against the id carried in the
     * intent and shared by the activity and the fragment. Two listeners with equal hash codes
     * cannot be told apart; findListener returns the one added first.
     */
    private static Vector<OnAlertDialogListener> listeners = new Vector<>();

    /**
     * Extra key for the dialog kind: 0 alert, 1 confirm, 2 menu, 3 customized, as switched on in
     * onCreateDialog.
     */
    private static final String keyAlertDialogType = "@alert_dialog_type@";

    public static final String keyHashCode = "@mxalertactivity_callback_hashid@";

    public static final String keyCustomizeViewHashCode = "@mxalertactivity_customize_view_hashid@";

    public static final String keyPositiveMsgId = "@alert_dialog_param_positive_msg@";

    public static final String keyNegativeMsgId = "@alert_dialog_param_negative_msg@";

    public static final String keyAlertDialogTitle = "@alert_dialog_param_title@";

    public static final String keyAlertDialogMessage = "@alert_dialog_param_message@";

    public static final String keyAlertDialogItems = "@alert_dialog_param_items@";

    /**
     * Set only by onNewIntent so that onCreate, after recreate, treats the activity as showing a
     * new dialog even though savedInstanceState is not null; onCreate removes it again.
     */
    private static final String keyNewDialogFlag = "@extra_new_dialog@";

    /**
     * Theme passed to every AlertDialog.Builder in the fragment.
     */
    private static int themeResId = R.style.MXAlertDialog;

    /**
     * Keyed by View.hashCode(). An entry stays until closeDialog removes it or its dialog is
     * destroyed while the host activity is finishing.
     */
    private static HashMap<Integer, View> customViews = new HashMap<>();

    /**
     * Activity currently hosting a dialog; set in onCreate and cleared in onDestroy and by
     * dismissAlertByListener.
     */
    private static MXProxyAuthorizationDialog activeDialog;

    public interface OnAlertDialogListener {
        void onCancelled();
    }

    public interface OnConfirmDialogListener extends OnAlertDialogListener {
        void onConfirmed();
    }

    public interface OnMenuDialogListener extends OnAlertDialogListener {
        void onItemClicked(int res);
    }

    public interface OnCustomizedDialogListener extends OnConfirmDialogListener {
    }

    /**
     * Finishes whichever dialog activity is open, whatever listener it serves, then drops the
     * given listener from the list without calling any of its callbacks.
     */
    public static void dismissAlertByListener(OnAlertDialogListener listener) {
        if (activeDialog != null) {
            activeDialog.finish();
            activeDialog = null;
        }

        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * positiveMsg 0 makes createAlertDialog use android.R.string.ok for the single button.
     */
    public static void showAlert(Context context, String message,
                                 int positiveMsg, OnAlertDialogListener listener) {
        // type 0: alert dialog
        startDialogActivity(context, 0, null, message, positiveMsg, listener);
    }

    /**
     * Passes positiveMsg 0, so the button shows the platform OK text.
     */
    public static void showAlert(Context context, String message,
                                 OnAlertDialogListener listener) {
        startDialogActivity(context, 0, null, message, 0, listener);
    }

    /**
     * Launch path shared by both showAlert overloads. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * Context start the activity. Title and message are stored only when non-null. The listener is
     * added to the list before startActivity so onCreate can find it by the hash id.
     */
    private static void startDialogActivity(Context context, int type,
                                            String title, String message,
                                            int positiveMsg, OnAlertDialogListener listener) {
        Log.d(tag, "showDialog type=" + type + " title=" + title + " message=" + message);
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        args.putInt(keyAlertDialogType, type);
        if (title != null) {
            args.putString(keyAlertDialogTitle, title);
        }
        if (message != null) {
            args.putString(keyAlertDialogMessage, message);
        }

        args.putInt(keyPositiveMsgId, positiveMsg);

        intent.putExtras(args);
        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(keyHashCode, listener.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * Passes -1 as the negative text, so no negative extra is stored and createConfirmDialog falls
     * back to R.string.Cancel.
     */
    public static void showConfirmDialog(Context context, String title,
                                         String message, int positiveMsg, OnConfirmDialogListener listener) {
        showConfirmDialog(context, title, message, positiveMsg, -1, listener);
    }

    /**
     * Title and message are always put, even when null; createConfirmDialog skips setTitle for a
     * null or empty title. The listener must implement OnConfirmDialogListener because the
     * positive button casts to it.
     */
    public static void showConfirmDialog(Context context, String title,
                                         String message, int positiveMsg, int negativeMsg, OnConfirmDialogListener listener) {
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        // type 1: confirm dialog
        args.putInt(keyAlertDialogType, 1);
        args.putString(keyAlertDialogTitle, title);
        args.putString(keyAlertDialogMessage, message);
        args.putInt(keyPositiveMsgId, positiveMsg);
        if (negativeMsg != -1) {
            args.putInt(keyNegativeMsgId, negativeMsg);
        }
        intent.putExtras(args);
        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(keyHashCode, listener.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * items holds string resource ids. Each id is shown via getString, and the clicked id, not its
     * row position, is passed back to onItemClicked.
     */
    public static void showMenuDialog(Context context, String title,
                                      ArrayList<Integer> items, OnMenuDialogListener listener) {
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        // type 2: menu dialog
        args.putInt(keyAlertDialogType, 2);
        args.putString(keyAlertDialogTitle, title);
        args.putIntegerArrayList(keyAlertDialogItems, items);
        intent.putExtras(args);
        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(keyHashCode, listener.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * customView must not be null, since its hashCode is taken. It is parked in customViews under
     * that hash so the fragment, which only receives the int through the bundle, can use it as the
     * dialog's custom title. No title string is stored here.
     */
    public static void showMenuDialog(Context context, View customView,
                                      ArrayList<Integer> items, OnMenuDialogListener listener) {
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        args.putInt(keyAlertDialogType, 2);
        args.putIntegerArrayList(keyAlertDialogItems, items);
        customViews.put(customView.hashCode(), customView);
        args.putInt(keyCustomizeViewHashCode, customView.hashCode());
        intent.putExtras(args);
        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(keyHashCode, listener.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * The view is parked the same way as in the menu variant but becomes the dialog body.
     * positiveMsg goes straight to setPositiveButton. The listener must implement
     * OnConfirmDialogListener for the positive button's cast.
     */
    public static void showCustomizedDialog(Context context, String title,
                                            View customView, int positiveMsg, OnCustomizedDialogListener listener) {
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        // type 3: customized dialog
        args.putInt(keyAlertDialogType, 3);
        if (title != null) {
            args.putString(keyAlertDialogTitle, title);
        }
        args.putInt(keyPositiveMsgId, positiveMsg);
        customViews.put(customView.hashCode(), customView);
        args.putInt(keyCustomizeViewHashCode, customView.hashCode());
        intent.putExtras(args);
        if (listener != null) {
            listeners.add(listener);

            intent.putExtra(keyHashCode, listener.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * Tags the fragment with the callback hash in decimal, the same tag onCreate uses to remove
     * fragments that belong to other listeners.
     */
    private void showFragmentDialog(int callbackHashCode, Bundle args) {
        Log.d(tag, "showNormalDialog args=" + args);
        FragmentManager fragmentManager = getSupportFragmentManager();

        MXProxyAuthorizationDialogFragment dialog = new MXProxyAuthorizationDialogFragment();
        dialog.setCallbackHashcode(callbackHashCode);
        dialog.setArguments(args);
        dialog.show(fragmentManager, String.valueOf(callbackHashCode));
    }

    /**
     * Linear search that returns the first listener whose hashCode equals hashid, or null when
     * none does.
     */
    private static OnAlertDialogListener findListener(int hashid) {
        OnAlertDialogListener ret = null;
        for (OnAlertDialogListener listener : listeners) {
            if (listener.hashCode() == hashid) {
                ret = listener;
                break;
            }
        }
        return ret;
    }

    /**
     * Removes the first matching listener and does nothing when none matches.
     */
    private static void removeListener(int hashid) {
        if (findListener(hashid) != null) {
            listeners.remove(findListener(hashid));
        }
    }

    private static void removeCustomView(int hashid) {
        if (customViews != null) {
            customViews.remove(hashid);
        }
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before any other check so dismissAlertByListener can finish this instance.
        activeDialog = this;
        Log.d(tag, "onCreate");
        Intent intent = super.getIntent();
        // Runs on a first launch or after onNewIntent's recreate. A plain configuration-change
        // recreation has saved state and no flag, so it skips this block and relies on the
        // fragment manager restoring the dialog fragment.
        if (intent != null && (intent.getBooleanExtra(keyNewDialogFlag, false)
                || (savedInstanceState == null))) {
            // Removed so the flag is honoured only once per new intent.
            intent.removeExtra(keyNewDialogFlag);

            // Reads 0 when the caller passed no listener.
            int callbackHashCode = intent.getIntExtra(keyHashCode, 0);
            OnAlertDialogListener lastListener = null;
            // Each other listener's fragment is removed by its tag, so only the dialog for the
            // newest request remains.
            for (OnAlertDialogListener listener : listeners) {
                if (listener.hashCode() != callbackHashCode) {
                    FragmentUtil.removeFragmentByTag(getSupportFragmentManager(), String.valueOf(listener.hashCode()));
                } else {
                    lastListener = listener;
                }
            }
            // When the intent's listener is found, every other listener is dropped and will never
            // be called back; with no match the list is left as it was.
            if (lastListener != null) {
                listeners.clear();
                listeners.add(lastListener);
            }
            // The whole extras bundle, type included, becomes the fragment's arguments.
            showFragmentDialog(callbackHashCode, intent.getExtras());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            intent.putExtra(keyNewDialogFlag, true);
            super.setIntent(intent);
            super.recreate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activeDialog = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the dialog for the type in its arguments and routes button presses to the listener
     * found by callbackHashcode. Every button ends in closeDialog, and back and outside touches do
     * not cancel the dialog, so a button press is the way it closes.
     */
    public static class MXProxyAuthorizationDialogFragment extends DialogFragment {
        /**
         * Hash id of the listener, set by the host before show and restored from saved state after
         * recreation.
         */
        private int callbackHashcode = 0;
        /**
         * Views taken from customViews, kept so their map entries can be removed when this dialog
         * ends.
         */
        private View menuCustomView;
        private View customView;
        /**
         * Kept so onDestroy can detach the custom title and body views.
         */
        private AlertDialog alertDialog;

        /**
         * The single button reports onCancelled, not a confirm. A positive text of 0 falls back to
         * the platform OK string.
         */
        private Dialog createAlertDialog(Bundle args) {
            Log.d(tag, "createAlertDialog args=" + args);
            String message = args.getString(keyAlertDialogMessage);
            int positiveMsg = args.getInt(keyPositiveMsgId);
            if (positiveMsg == 0)
                positiveMsg = android.R.string.ok;

            alertDialog =  new AlertDialog.Builder(getActivity(), themeResId)
                    .setMessage(message)
                    .setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findListener(callbackHashcode) != null) {
                                findListener(callbackHashcode).onCancelled();
                            }
                            closeDialog();
                        }
                    }).create();
            return alertDialog;
        }

        private Dialog createConfirmDialog(Bundle args) {
            String title = args.getString(keyAlertDialogTitle);
            String message = args.getString(keyAlertDialogMessage);
            int positiveId = args.getInt(keyPositiveMsgId);
            // -1 when no negative extra was stored, which selects R.string.Cancel below.
            int negativeId = args.getInt(keyNegativeMsgId, -1);

            AlertDialog dialog =
                    new AlertDialog.Builder(getActivity(), themeResId)
                            .setMessage(message)
                            .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cast requires the listener to be an OnConfirmDialogListener.
                                    if (findListener(callbackHashcode) != null) {
                                        ((OnConfirmDialogListener) findListener(callbackHashcode)).onConfirmed();
                                    }

                                    closeDialog();
                                }
                            })
                            .setNegativeButton(negativeId == -1 ? R.string.Cancel : negativeId,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (findListener(callbackHashcode) != null) {
                                                findListener(callbackHashcode).onCancelled();
                                            }
                                            closeDialog();
                                        }
                                    })
                            .create();
            if (!TextUtils.isEmpty(title)) {
                dialog.setTitle(title);
            }
            return dialog;
        }

        /**
         * Reads the custom view id from getArguments(), which is the same bundle as args when
         * called from onCreateDialog. With no id stored, the key reads 0 and the plain title is
         * used unless a view was parked under that key.
         */
        private Dialog createMenuDialog(Bundle args) {
            final ArrayList<Integer> items = args.getIntegerArrayList(keyAlertDialogItems);
            String title = args.getString(keyAlertDialogTitle);
            int customizedViewHashcode = this.getArguments().getInt(keyCustomizeViewHashCode);
            menuCustomView = customViews.get(customizedViewHashcode);
            // Resolves each resource id to its string, so items must not be null.
            final String[] stringItems = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                stringItems[i] =  this.getString(items.get(i));
            }

            alertDialog = new AlertDialog.Builder(getActivity(), themeResId)
                    .setItems(stringItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons undo the lockScreenRotation(true, ...) call made when
                            // this dialog was built, before reporting to the listener.
                            AndroidUtils.lockScreenRotation(false, getActivity());
                            if (findListener(callbackHashcode) != null) {
                                ((OnMenuDialogListener) findListener(callbackHashcode)).onItemClicked(items.get(which));
                            }
                            closeDialog();
                        }
            }).setNegativeButton(MXProxyAuthorizationDialogFragment.this.getText(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AndroidUtils.lockScreenRotation(false, getActivity());
                    if (findListener(callbackHashcode) != null) {
                        findListener(callbackHashcode).onCancelled();
                    }
                    closeDialog();
                }
            }).create();

            // A View can have only one parent, so the view is detached first by clearing every
            // child of its current parent, then set as the custom title.
            if (menuCustomView != null) {
                ViewParent parent = menuCustomView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup)parent;
                    viewGroup.removeAllViews();
                }
                alertDialog.setCustomTitle(menuCustomView);
            }
            else
                alertDialog.setTitle(title);
            // Taken after the dialog is built and released in the two button handlers above.
            AndroidUtils.lockScreenRotation(true, getActivity());
            return alertDialog;
        }

        /**
         * Shows the parked view as the dialog body, with a positive button reporting onConfirmed
         * and a Cancel button reporting onCancelled.
         */
        private Dialog createCustomizedDialog(Bundle args) {
            String title = args.getString(keyAlertDialogTitle);
            int customizedViewHashcode = this.getArguments().getInt(keyCustomizeViewHashCode);
            customView = customViews.get(customizedViewHashcode);
            Dialog dialog;
            int positiveMsg = args.getInt(keyPositiveMsgId);
            // dialog and customDialog refer to the same AlertDialog; the Dialog-typed reference is
            // the one returned.
            AlertDialog customDialog = (AlertDialog) (dialog = (new AlertDialog.Builder(getActivity(), themeResId))
                    .setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (findListener(callbackHashcode) != null) {
                                        ((OnConfirmDialogListener) findListener(callbackHashcode)).onConfirmed();
                                    }
                                    closeDialog();
                                }
                            }
            ).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (findListener(callbackHashcode) != null) {
                        findListener(callbackHashcode).onCancelled();
                    }
                    closeDialog();
                }
            }).create());
            if (!TextUtils.isEmpty(title)) {
                customDialog.setTitle(title);
            }
            if (customView != null) {
                // Same detaching step as in the menu dialog, since setView fails for a view that
                // still has a parent.
                ViewParent parent = customView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup)parent;
                    viewGroup.removeAllViews();
                }
                customDialog.setView(customView);
            }
            alertDialog = customDialog;
            return dialog;
        }

        public void setCallbackHashcode(int hashcode) {
            callbackHashcode = hashcode;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered for the fragment's lifetime and unregistered in onDestroy.
            BusProvider.getInstance().register(this);
            Log.d(tag, "showNormalDialog savedInstance=" + savedInstanceState);
            // Restored here because setCallbackHashcode is not called again on a recreated
            // fragment.
            if (savedInstanceState != null) callbackHashcode =
                    savedInstanceState.getInt(keyHashCode);
            // A fragment without arguments cannot build a dialog, so the host activity is
            // finished.
            if (this.getArguments() == null) {
                this.getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Drops the dialog's references to the custom body and title views.
            if (alertDialog != null) {
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            // The host is going away for good, so the parked views are no longer needed.
            if (getActivity() != null && getActivity().isFinishing()) {
                removeCustomViews();
            }
            super.onDestroy();
            BusProvider.getInstance().unregister(this);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved so the restored fragment still finds its listener.
            outState.putInt(keyHashCode, callbackHashcode);
        }

        /**
         * Finishes the host with no exit animation, since overridePendingTransition(0, 0) follows
         * finish. It then drops this dialog's listener and parked views, so a later click finds no
         * listener to call.
         */
        public void closeDialog() {
            this.getActivity().finish();
            this.getActivity().overridePendingTransition(0, 0);
            removeListener(callbackHashcode);
            removeCustomViews();
        }

        /**
         * Removes only this fragment's own views from the shared map, by their hash codes.
         */
        private void removeCustomViews() {
            if (this.menuCustomView != null) {
                removeCustomView(this.menuCustomView.hashCode());
            }
            if (this.customView != null) {
                removeCustomView(this.customView.hashCode());
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An unknown type leaves dialog null and skips the setup below.
            int type = this.getArguments().getInt(keyAlertDialogType);
            Log.d(tag, "onCreateDialog args=" + this.getArguments());
            Dialog dialog = null;
            // 0: alert, 1: confirm, 2: menu, 3: customized
            switch (type) {
                case 0:
                    dialog = createAlertDialog(this.getArguments());
                    break;
                case 1:
                    dialog = createConfirmDialog(this.getArguments());
                    break;
                case 2:
                    dialog = createMenuDialog(this.getArguments());
                    break;
                case 3:
                    dialog = createCustomizedDialog(this.getArguments());
                    break;
            }

            if (dialog != null) {
                // Consumes the release of an uncancelled back key so it does not dismiss the
                // dialog. Together with the two setters below, only the buttons close it.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean ret = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            ret = true;
                        }
                        return ret;
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }

            return dialog;
        }
    }
}
