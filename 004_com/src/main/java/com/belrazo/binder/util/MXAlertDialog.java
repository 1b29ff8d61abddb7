/*
 * Shows message, confirm and item-list dialogs from any Context by starting this activity with the
 * dialog kind, texts and labels in intent extras. Callbacks and custom title views cannot travel
 * in an intent, so they are kept in static stores and only their hashCode goes in the extras.
 * onCreate hands the extras to an AlertDialogFragment, which builds the dialog by type (0 message,
 * 1 confirm, 2 item list), looks the callback up by hash when a button is pressed, then finishes
 * the activity and drops the callback and view from the stores. The fragment also listens on the
 * event bus, so dismissDialog can close a dialog from outside by its callback.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.d.a.k;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.BaseBinderActivity;
import com.belrazo.binder.event.BoardEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class MXAlertDialog extends BaseBinderActivity {
    private static final String TAG = MXAlertDialog.class.getSimpleName();


    /**
     * Shared by every dialog the fragment builds, since all three builders pass it to
     * AlertDialog.Builder.
     */
    private static int dialogTheme = AlertDialog.THEME_HOLO_LIGHT;

    /**
     * Callbacks are added by the show methods and removed by closeDialog; dialogs find theirs by
     * hashCode, so when two registered callbacks share a hash the first one added is used.
     */
    private static ArrayList<Callback> callbacks = new ArrayList<>();
    /**
     * Custom title views keyed by their own hashCode; createItemListDialog reads from this map and
     * closeDialog removes the entry.
     */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();


    /**
     * onResult is called by the OK button of a message dialog and by the Cancel button of a
     * confirm or item list dialog.
     */
    public interface Callback {
        void onResult();
    }

    public interface ItemCallback extends Callback {
        /**
         * Receives the element of the items list at the tapped position, which is a string
         * resource ID, not the position itself.
         */
        void onItemSelected(int itemIndex);

    }

    public interface ConfirmCallback extends Callback {
        /**
         * Called by the positive button of a confirm dialog; the Cancel button calls onResult
         * instead.
         */
        void onConfirm();
    }

    public static void dismissDialog(Callback callback) {
        // event type 205 closes the dialog registered with the callback's hash
        BoardEvent event = new BoardEvent(205);
        // The fragment compares this value with its callbackId, so callback must be non-null and
        // must be the same object that was passed to a show method.
        event.data = callback.hashCode();
        EventBusHolder.getBus().c(event);
    }

    public static void showMessage(Context context, String message, int positiveStringResId, Callback callback) {
        showDialog(context, 0, null, message, positiveStringResId, callback);
    }

    /**
     * Passing 0 as the label makes createAlertDialog fall back to R.string.OK.
     */
    public static void showSimpleMessage(Context context, String message, Callback callback) {
        showDialog(context, 0, null, message, 0, callback);
    }

    /**
     * Title and message are put only when non-null, so the fragment reads null for whichever was
     * left out.
     */
    private static void showDialog(Context context, int dialogType, String title, String message, int positiveStringResId, Callback callback) {
        Logger.debug(TAG, "showDialog type=" + dialogType + " title=" + title + " message=" + message);
        Intent it = new Intent(context, MXAlertDialog.class);
        // Needed because the context may be an application or service context, which cannot start
        // an activity without a new task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("@alert_dialog_type@", dialogType);
        if (title != null) {
            bundle.putString("@alert_dialog_param_title@", title);
        }

        if (message != null) {
            bundle.putString("@alert_dialog_param_message@", message);
        }

        bundle.putInt("@alert_dialog_param_positive_msg@", positiveStringResId);
        it.putExtras(bundle);
        // With no callback, no hash extra is sent and onCreate reads 0, so the dialog finds a
        // callback only if one in the list happens to hash to 0.
        if (callback != null) {
            callbacks.add(callback);
            it.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }
        context.startActivity(it);
    }

    public static void showConfirm(Context context, String title, String message, int positiveStringResId, ConfirmCallback callback) {
        Intent it = new Intent(context, MXAlertDialog.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // Type 1 routes to createConfirmDialog; this dialog always carries a title and message,
        // even if null.
        bundle.putInt("@alert_dialog_type@", 1);
        bundle.putString("@alert_dialog_param_title@", title);
        bundle.putString("@alert_dialog_param_message@", message);
        bundle.putInt("@alert_dialog_param_positive_msg@", positiveStringResId);
        it.putExtras(bundle);
        if (callback != null) {
            callbacks.add(callback);
            it.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }
        context.startActivity(it);
    }


    /**
     * Items are string resource IDs; createItemListDialog resolves each with getString, and the
     * chosen ID is passed to onItemSelected.
     */
    public static void showItemList(Context context, String title, final ArrayList<Integer> items, ItemCallback callback) {
        Intent it = new Intent(context, MXAlertDialog.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("@alert_dialog_type@", 2);
        bundle.putString("@alert_dialog_param_title@", title);
        bundle.putIntegerArrayList("@alert_dialog_param_items@", items);
        it.putExtras(bundle);
        if (callback != null) {
            callbacks.add(callback);
            it.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }
        context.startActivity(it);
    }

    public static void showCustomItemList(Context context, View view, final ArrayList<Integer> items, ItemCallback callback) {
        Intent it = new Intent(context, MXAlertDialog.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("@alert_dialog_type@", 2);
        bundle.putIntegerArrayList("@alert_dialog_param_items@", items);
        // view must be non-null; only its hash goes in the bundle, and no title is set, so the
        // custom view stands in for it.
        customViews.put(view.hashCode(), view);
        bundle.putInt("@mxalertactivity_customize_view_hashid@", view.hashCode());
        it.putExtras(bundle);

        if (callback != null) {
            callbacks.add(callback);
            it.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        // On recreation the fragment manager restores the existing fragment, so showing a new one
        // here would stack a second dialog.
        if (savedInstanceState == null) {
            Intent it = super.getIntent();
            if (it != null) {
                // Defaults to 0 when the caller passed no callback.
                int hashId = it.getIntExtra("@mxalertactivity_callback_hashid@", 0);
                int dialogType = it.getExtras().getInt("@alert_dialog_type@");
                showNormalDialog(hashId, it.getExtras());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showNormalDialog(int callbackId, Bundle args) {
        Logger.debug(TAG, "showNormalDialog args=" + args);
        FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setCallbackId(callbackId);
        dialogFragment.setArguments(args);
        // The callback hash doubles as the fragment tag.
        dialogFragment.show(fm, String.valueOf(callbackId));
    }

    /**
     * Linear scan that returns the first callback whose hash matches, or null when none does.
     */
    private static Callback findCallback(int hashId) {
        Callback callback = null;
        for (Callback tmpCallback : callbacks) {
            if (tmpCallback.hashCode() == hashId) {
                callback = tmpCallback;
                break;
            }
        }
        return callback;
    }

    /**
     * Removes only the first entry with this hash.
     */
    private static void removeCallback(int hashId) {
        if (findCallback(hashId) == null) return;
        callbacks.remove(findCallback(hashId));
    }

    private static void removeCustomView(int hashId) {
        if (customViews == null) return;
        customViews.remove(hashId);
    }

    /**
     * Hosts the actual dialog inside MXAlertDialog, keeps the callback hash across recreation, and
     * closes itself on a matching bus event.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private static final String TAG = AlertDialogFragment.class.getSimpleName();
        /**
         * Stays 0 until setCallbackId is called or the value is restored from saved state.
         */
        private int callbackId = 0;

        private AlertDialog alertDialog;
        private View customView;

        public void setCallbackId(int id) {
            this.callbackId = id;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Registration lets onProcessBelrazoEvent receive events; it is undone in onDestroy so
            // a destroyed fragment stops receiving them.
            EventBusHolder.getBus().a(this);

            Logger.debug(TAG, "showNormalDialog savedInstance=" + savedInstanceState);
            if (savedInstanceState != null) {
                // After recreation setCallbackId is not called again, so the id saved in
                // onSaveInstanceState is the only source.
                callbackId = savedInstanceState.getInt("@mxalertactivity_callback_hashid@");
            }

            // Without arguments onCreateDialog has no type or texts to build from, so the host
            // activity is finished.
            if (getArguments() == null) {
                getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            EventBusHolder.getBus().b(this);
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putInt("@mxalertactivity_callback_hashid@", callbackId);
        }


        @k
        public void onProcessBelrazoEvent(BoardEvent event) {
            // Other event types on the shared bus are ignored.
            if (event.getType() != 205) {
                return;
            }
            // data is the Integer hash set by dismissDialog; only the fragment whose callbackId
            // matches closes.
            if (((Integer) event.data).intValue() == callbackId) {
                this.closeDialog();
            }
        }

        /**
         * Finishes the host activity with no exit animation, then drops this dialog's callback and
         * custom view so the static stores do not keep them after it closes.
         */
        public void closeDialog() {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            MXAlertDialog.removeCallback(callbackId);
            if (customView != null) {
                MXAlertDialog.removeCustomView(customView.hashCode());
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An unknown type leaves dialog null and none of the setup below runs.
            int dialogType = getArguments().getInt("@alert_dialog_type@");
            Logger.debug(TAG, "onCreateDialog args=" + getArguments());

            Dialog dialog = null;
            switch (dialogType) {
                case 0:
                    dialog = createAlertDialog(getArguments());
                    break;
                case 1:
                    dialog = createConfirmDialog(getArguments());
                    break;
                case 2:
                    dialog = createItemListDialog(getArguments());
                    break;
            }

            if (dialog != null) {
                // The listener consumes a back key release that was not cancelled, so with the two
                // settings below the dialog closes only through its buttons or a dismiss event.
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Prevent dialog close on back press button
                        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }

            return dialog;
        }

        private Dialog createAlertDialog(Bundle args) {
            Logger.debug(TAG, "createAlertDialog args=" + args);
            String message = args.getString("@alert_dialog_param_message@");
            int positiveStringResId = args.getInt("@alert_dialog_param_positive_msg@");
            // 0 means the caller gave no label, as showSimpleMessage does.
            if (positiveStringResId == 0) {
                positiveStringResId = R.string.OK;
            }
            alertDialog = new AlertDialog.Builder(getActivity(), dialogTheme)
                    .setMessage(message)
                    .setPositiveButton(positiveStringResId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The callback may be absent, so the dialog still closes without one.
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onResult();
                            }

                            AlertDialogFragment.this.closeDialog();
                        }
                    })
                    .create();
            return alertDialog;
        }

        private Dialog createConfirmDialog(Bundle args) {
            String message = args.getString("@alert_dialog_param_message@");
            // No fallback here, so the caller must pass a valid string resource.
            int positiveStringResId = args.getInt("@alert_dialog_param_positive_msg@");
            final AlertDialog dialog = new AlertDialog.Builder(getActivity(), dialogTheme)
                    .setMessage(message)
                    .setPositiveButton(positiveStringResId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The cast holds because showConfirm accepts only a ConfirmCallback.
                            if (findCallback(callbackId) != null) {
                                ((ConfirmCallback) findCallback(callbackId)).onConfirm();
                            }

                            AlertDialogFragment.this.closeDialog();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onResult();
                            }
                            AlertDialogFragment.this.closeDialog();
                        }
                    })
                    .create();
            // Dialog buttons exist only once the dialog is shown, so the positive button is styled
            // in this listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    // Set positive button text color and bold style
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextColor(Color.RED);
                    btn.setTypeface(null, Typeface.BOLD);
                }
            });
            return dialog;
        }

        private Dialog createItemListDialog(Bundle args) {
            final ArrayList<Integer> items = args.getIntegerArrayList("@alert_dialog_param_items@");
            String title = args.getString("@alert_dialog_param_title@");

            // When no custom view was sent the key reads as 0, the lookup finds nothing, and the
            // plain title is used below.
            int viewHashId = getArguments().getInt("@mxalertactivity_customize_view_hashid@");
            customView = MXAlertDialog.customViews.get(viewHashId);

            final String[] itemsString = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // Each Integer is resolved as a string resource; an ID that is not a string
                // resource makes getString throw.
                itemsString[i] = this.getString(items.get(i));
            }

            alertDialog = new AlertDialog.Builder(getActivity(), dialogTheme)
                    .setItems(itemsString, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the showing flag set at the end of this method before the
                            // callback runs.
                            DeviceUtils.setDialogShowing(false, getActivity());
                            if (findCallback(callbackId) != null) {
                                ((ItemCallback) findCallback(callbackId)).onItemSelected(items.get(which));
                            }

                            AlertDialogFragment.this.closeDialog();
                        }
                    })
                    .setNegativeButton(getText(R.string.Cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeviceUtils.setDialogShowing(false, getActivity());
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onResult();
                            }
                            AlertDialogFragment.this.closeDialog();
                        }
                    })
                            // Create dialog
                    .create();

            if (customView != null) {
                alertDialog.setCustomTitle(customView);
            } else {
                alertDialog.setTitle(title);
            }
            // Marked as showing when the dialog is built; both buttons clear it again.
            DeviceUtils.setDialogShowing(true, getActivity());
            return alertDialog;
        }
    }
}
