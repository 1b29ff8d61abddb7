/*
 * Shows alert, confirmation, item-list and custom-view dialogs from any Context by starting this
 * activity, which hosts one AlertDialogFragment. The static show methods put the dialog type and
 * texts into intent extras, keep the caller's callback in the static callbacks list and any View
 * in the static customViews map, and pass only their hashCodes along. The fragment looks these up
 * by hash when a button is pressed, calls the callback, then finishes the activity and removes the
 * entries. postDismissEvent closes a dialog from outside by posting that callback's hash on the
 * shared EventBus.
 */
package com.belrazo.binder.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.event.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <h1>MXAlertDialog</h1> <p>Use this helper to show a message dialog in
 * any activity</p>
 *
 * Usage:
 *
 * <pre>
 * MXAlertDialog.showSimpleMessage(this, &quot;Some Information&quot;, callback);
 *
 *
 * ...callback.onCancel() ...
 * // dismiss dialog
 * MXAlertDialog.postDismissEvent(callback);
 * </pre>
 *
 */
public class MXAlertDialog extends MediaPickerActivity {
    private final static String TAG = MXAlertDialog.class.getSimpleName();

    /**
     * The message button and every Cancel button report through onCancel. Only confirm buttons and
     * list choices use the sub-interfaces.
     */
    public interface DialogCallback {
        /**
         * Callback method when the message is confirmed or the dialog is cancelled.
         */
        public void onCancel();
    }

    public interface ItemCallback extends DialogCallback {
        /**
         * Callback method when confirmed the specified item.
         * @param res string res id
         */
        public void onItemSelected(int res);
    }

    public interface ConfirmCallback extends DialogCallback {
        /**
         * Callback method when confirmed the yes / no type dialog.
         */
        public void onConfirm();
    }

    /**
     * Adds nothing to ConfirmCallback. showCustomView requires it, and that dialog's buttons call
     * onConfirm or onCancel.
     */
    public interface ViewCallback extends ConfirmCallback {

    }

    /**
     * Posts event 205 with the callback's hashCode in arg1. Every live AlertDialogFragment
     * receives it, but only the one whose callbackId equals that hash closes. A null callback
     * throws when hashCode is read.
     */
    public static void postDismissEvent(DialogCallback callback) {
        Message msg = new Message(205);
        msg.arg1 = callback.hashCode();
        EventBus.getInstance().post(msg);
    }

    /**
     * An okResId of 0 makes createMessageDialog fall back to R.string.OK.
     */
    public static void showMessage(Context context, String message, int okResId, DialogCallback callback) {
        showDialog(context, 0, null, message, okResId, callback);
    }

    public static void showSimpleMessage(Context context, String message, DialogCallback callback) {
        showDialog(context, 0, null, message, 0, callback);
    }

    /**
     * Theme passed to every AlertDialog.Builder in the fragment.
     */
    private static int dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
    // 0: Alert dialog
    // 1: Confirnation dialog
    // 2: item list
    // 3: view
    private final static String ALERT_DIALOG_TYPE = "@alert_dialog_type@";
    private final static String ALERT_DIALOG_PARAM_MESSAGE = "@alert_dialog_param_message@";
    private final static String ALERT_DIALOG_PARAM_TITLE = "@alert_dialog_param_title@";
    private final static String ALERT_DIALOG_PARAM_ITEMS = "@alert_dialog_param_items@";
    private final static String ALERT_DIALOG_PARAM_POSITIVE_MSG_RES = "@alert_dialog_param_positive_msg@";

    /**
     * Title and message are put only when non-null, so the fragment reads null for absent ones.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the dialog activity.
     */
    private static void showDialog(Context context, int dialogType, String title, String message, int okResId,
            DialogCallback callback) {
        Logger.debug(TAG, "showDialog type=" + dialogType + " title=" + title + " message=" + message);

        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();

        b.putInt(ALERT_DIALOG_TYPE, dialogType);
        if (title != null) {
            b.putString(ALERT_DIALOG_PARAM_TITLE, title);
        }
        if (message != null) {
            b.putString(ALERT_DIALOG_PARAM_MESSAGE, message);
        }
        b.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG_RES, okResId);
        intent.putExtras(b);
        // The callback object stays in the static list until dismissAndCleanup removes it by hash.
        // Only the int hash travels in the intent.
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(CALLBACK_HASHCODE, callback.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * Unlike showDialog, title and message are always put, even when null. okResId is passed on
     * with no default, so the caller chooses the positive label.
     */
    public static void showConfirm(Context context, String title, String message, int okResId,
            ConfirmCallback callback) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();

        b.putInt(ALERT_DIALOG_TYPE, 1);
        b.putString(ALERT_DIALOG_PARAM_TITLE, title);
        b.putString(ALERT_DIALOG_PARAM_MESSAGE, message);
        b.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG_RES, okResId);
        intent.putExtras(b);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(CALLBACK_HASHCODE, callback.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * items holds string resource ids. The dialog shows the string for each id and returns the
     * chosen id through onItemSelected. No custom view is stored, so the text title is used.
     */
    public static void showItemList(Context context, String title, ArrayList<Integer> items, ItemCallback callback) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();

        b.putInt(ALERT_DIALOG_TYPE, 2);
        b.putString(ALERT_DIALOG_PARAM_TITLE, title);
        b.putIntegerArrayList(ALERT_DIALOG_PARAM_ITEMS, items);
        intent.putExtras(b);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(CALLBACK_HASHCODE, callback.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * The given view replaces the title. It is stored in customViews under its hashCode, and that
     * key travels in the arguments. No text title is put.
     */
    public static void showItemListWithView(Context context, View view, ArrayList<Integer> items, ItemCallback callback) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();

        b.putInt(ALERT_DIALOG_TYPE, 2);
        b.putIntegerArrayList(ALERT_DIALOG_PARAM_ITEMS, items);
        customViews.put(view.hashCode(), view);
        b.putInt(CUSTOMIZE_VIEW_HASHCODE, view.hashCode());
        intent.putExtras(b);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(CALLBACK_HASHCODE, callback.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * customView becomes the dialog body and is stored by hash like the list header view. A null
     * customView throws when its hashCode is read.
     */
    public static void showCustomView(Context context, String title, View customView, int okResId, ViewCallback callback) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();

        b.putInt(ALERT_DIALOG_TYPE, 3);
        if (title != null) {
            b.putString(ALERT_DIALOG_PARAM_TITLE, title);
        }
        b.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG_RES, okResId);
        customViews.put(customView.hashCode(), customView);
        b.putInt(CUSTOMIZE_VIEW_HASHCODE, customView.hashCode());

        intent.putExtras(b);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(CALLBACK_HASHCODE, callback.hashCode());
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");
        // Only a fresh start shows the fragment. After recreation the FragmentManager restores the
        // existing dialog fragment, so showing it again would add a second one.
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {

                // A missing extra gives 0. findCallback(0) finds nothing unless a listed callback
                // hashes to 0, so the buttons then just close the dialog.
                int hashCode = intent.getIntExtra(CALLBACK_HASHCODE, 0);
                int type = intent.getExtras().getInt(ALERT_DIALOG_TYPE);
                showFragment(hashCode, intent.getExtras());

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The callback hash doubles as the fragment tag; for example, hash 12345 gives the tag
     * "12345". The whole extras bundle becomes the fragment's arguments, view hash included.
     */
    private void showFragment(int hashCode, Bundle args) {
        Logger.debug(TAG, "showNormalDialog args=" + args);
        FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setCallbackId(hashCode);
        fragment.setArguments(args);
        fragment.show(fm, String.valueOf(hashCode));
    }

    /**
     * Builds the dialog that matches the type argument, listens for dismiss events, and ends the
     * host activity whenever one of its buttons closes it.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private final static String TAG = AlertDialogFragment.class.getSimpleName();
        /**
         * Key into the static callbacks list, and the value compared with dismiss events. It is
         * saved in onSaveInstanceState and restored in onCreate.
         */
        private int callbackId = 0;
        /**
         * Only the message, list and custom-view builders store their dialog here, and onDestroy
         * clears views only on the stored dialog.
         */
        private AlertDialog dialog;
        /**
         * Views taken from customViews are kept so dismissAndCleanup can remove their map entries.
         */
        private View customTitleView;
        private View customContentView;

        public void setCallbackId(int hashCode) {
            callbackId = hashCode;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Paired with unregister in onDestroy. Between the two calls, onProcessBelrazoEvent
            // receives posted Message events.
            EventBus.getInstance().register(this);

            Logger.debug(TAG, "showNormalDialog savedInstance=" + savedInstanceState);

            // setCallbackId runs only on the first show, so after recreation the hash comes from
            // the saved state.
            if (savedInstanceState != null) {
                callbackId = savedInstanceState.getInt(CALLBACK_HASHCODE);
            }
            // With no arguments there is no dialog type to show, so the host activity is closed.
            if (getArguments() == null) {
                getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Detaches the custom body and title from the stored dialog before the fragment goes
            // away.
            if (dialog != null) {
                dialog.setView(null);
                dialog.setCustomTitle(null);
            }
            super.onDestroy();
            EventBus.getInstance().unregister(this);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            //save state here.
            outState.putInt(CALLBACK_HASHCODE, callbackId);
        }

        @Subscribe
        public void onProcessBelrazoEvent(Message msg) {
            switch (msg.getWhat()) {
                // 205 is the code postDismissEvent posts. Every other code is ignored here.
                case 205: {
                    // close current dialog.
                    if ((Integer) msg.arg1 == callbackId) {
                        dismissAndCleanup();
                    }

                    break;
                }
            }

        }

        /**
         * Finishes the host activity with no exit animation, then drops this dialog's callback and
         * custom views from the static stores. Every button calls the callback before calling
         * this, because after removal findCallback no longer finds it.
         */
        public void dismissAndCleanup() {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            removeCallback(callbackId);
            if (customTitleView != null) {
                removeCustomView(customTitleView.hashCode());
            }
            if (customContentView != null) {
                removeCustomView(customContentView.hashCode());
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = null;
            // Type values follow the list above ALERT_DIALOG_TYPE. Any other value leaves dialog
            // null.
            int type = getArguments().getInt(ALERT_DIALOG_TYPE);
            Logger.debug(TAG, "onCreateDialog args=" + getArguments());

            switch (type) {
                case 0:
                    dialog = createMessageDialog(getArguments());
                    break;
                case 1:
                    dialog = createConfirmDialog(getArguments());
                    break;
                case 2:
                    dialog = createListDialog(getArguments());
                    break;
                case 3:
                    dialog = createCustomViewDialog(getArguments());
                    break;
                default:
                    break;
            }

            if (dialog != null) {
                // Consumes the release of an uncanceled back key. Together with
                // setCancelable(false) and no cancel on outside touch, the dialog closes through
                // its buttons or a dismiss event rather than back or an outside tap.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if(event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }

            return dialog;
        }

        private Dialog createMessageDialog(Bundle args) {
            Logger.debug(TAG, "createAlertDialog args=" + args);
            String message = args.getString(ALERT_DIALOG_PARAM_MESSAGE);
            int positiveStr = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG_RES);
            // 0 means no label was given. For example, showSimpleMessage passes 0 and gets
            // R.string.OK.
            positiveStr = positiveStr == 0 ? R.string.OK : positiveStr;

            dialog = new AlertDialog.Builder(getActivity(), dialogTheme).setMessage(message)
                    .setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The single button reports through onCancel.
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onCancel();
                            }
                            dismissAndCleanup();
                        }
                    }).create();

            return dialog;
        }

        private Dialog createConfirmDialog(Bundle arg) {
            String title = arg.getString(ALERT_DIALOG_PARAM_TITLE);
            String message = arg.getString(ALERT_DIALOG_PARAM_MESSAGE);
            int okRes = arg.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG_RES);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), dialogTheme).setMessage(message)
                    .setPositiveButton(okRes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findCallback(callbackId) != null) {
                                ((ConfirmCallback) findCallback(callbackId)).onConfirm();
                            }
                            dismissAndCleanup();
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports through onCancel, which DialogCallback documents as
                            // covering cancellation too.
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onCancel();
                            }
                            dismissAndCleanup();
                        }
                    }).create();

            // The dialog's buttons exist only once it is created, so the positive button is styled
            // red and bold on show.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okBtn.setTextColor(Color.RED);
                    okBtn.setTypeface(null, Typeface.BOLD);
                }
            });
            // A null or empty title leaves the title unset.
            if (!TextUtils.isEmpty(title)) {
                alertDialog.setTitle(title);
            }
            return alertDialog;
        }

        private Dialog createListDialog(Bundle arg) {
            // Each id is resolved to its string in the same order, so a tapped row maps back to
            // its id. For example, tapping row 1 of [idA, idB] reports idB.
            final ArrayList<Integer> items = arg.getIntegerArrayList(ALERT_DIALOG_PARAM_ITEMS);
            String title = arg.getString(ALERT_DIALOG_PARAM_TITLE);

            // Without a stored view this key reads 0. That matches no map entry unless a view
            // hashed to 0, so the text title is used.
            int customViewId = getArguments().getInt(CUSTOMIZE_VIEW_HASHCODE);
            customTitleView = customViews.get(customViewId);

            String[] listItems = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                listItems[i] = getString(items.get(i));
            }
            dialog = new AlertDialog.Builder(getActivity(), dialogTheme).setItems(listItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Releases the orientation lock taken when the list dialog was built.
                    AndroidUtils.lockOrientation(false, getActivity());
                    if (findCallback(callbackId) != null) {
                        ((ItemCallback) findCallback(callbackId)).onItemSelected(items.get(which));
                    }
                    dismissAndCleanup();
                }
            }).setNegativeButton(getText(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AndroidUtils.lockOrientation(false, getActivity());
                    if (findCallback(callbackId) != null) {
                        findCallback(callbackId).onCancel();
                    }
                    dismissAndCleanup();
                }
            }).create();
            if (customTitleView != null) {

                // A view can have only one parent, so it is detached from any earlier parent
                // before it becomes the title.
                ViewParent parent = customTitleView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeAllViews();
                }
                dialog.setCustomTitle(customTitleView);
            } else {
                dialog.setTitle(title);
            }
            // Orientation stays locked while the list is open. Both buttons unlock it.
            AndroidUtils.lockOrientation(true, getActivity());
            return dialog;
        }

        private Dialog createCustomViewDialog(Bundle args) {
            String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
            int customViewId = getArguments().getInt(CUSTOMIZE_VIEW_HASHCODE);
            customContentView = customViews.get(customViewId);

            int okRes = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG_RES);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), dialogTheme).setPositiveButton(okRes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findCallback(callbackId) != null) {
                                ((ConfirmCallback) findCallback(callbackId)).onConfirm();
                            }
                            dismissAndCleanup();
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onCancel();
                            }
                            dismissAndCleanup();
                        }
                    }).create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okBtn.setTextColor(Color.RED);
                    okBtn.setTypeface(null, Typeface.BOLD);
                }
            });
            if (!TextUtils.isEmpty(title)) {
                alertDialog.setTitle(title);
            }
            // Same detach step as the list header, so the view can be added as the dialog body.
            if (customContentView != null) {
                ViewParent parent = customContentView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeAllViews();
                }

                alertDialog.setView(customContentView);
            }
            // Stored so onDestroy can detach the body again.
            dialog = alertDialog;
            return alertDialog;
        }
    }

    /**
     * Removes the first callback whose hash matches. An unknown hash does nothing.
     */
    private static void removeCallback(int callbackHashCode) {
        if (findCallback(callbackHashCode) != null) {
            callbacks.remove(findCallback(callbackHashCode));
        }
    }

    /**
     * Linear search for the first callback with the given hashCode. If two callbacks hash alike,
     * the one added earlier wins; null means none matched.
     */
    private static DialogCallback findCallback(int hashCode) {
        DialogCallback c = null;
        Iterator<DialogCallback> it = callbacks.iterator();
        while(it.hasNext()) {
            DialogCallback callback = it.next();
            if (callback.hashCode() == hashCode) {
                c = callback;
                break;
            }
        }
        return c;
    }

    private static void removeCustomView(int hashCode) {
        if (customViews != null) {
            customViews.remove(hashCode);
        }
    }

    /**
     * Extra keys carrying the hashes that link an intent to its callback and custom view.
     */
    private final static String CALLBACK_HASHCODE = "@mxalertactivity_callback_hashid@";
    private final static String CUSTOMIZE_VIEW_HASHCODE = "@mxalertactivity_customize_view_hashid@";

    /**
     * Static, so entries outlive any single activity and are shared by every dialog.
     * dismissAndCleanup is the only place entries are removed.
     */
    private static ArrayList<DialogCallback> callbacks = new ArrayList<DialogCallback>();
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();
}
