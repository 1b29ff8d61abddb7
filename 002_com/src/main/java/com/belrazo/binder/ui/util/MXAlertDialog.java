/*
 * Shows alert, confirm, menu and custom-view dialogs from any Context. It starts this activity
 * with NEW_TASK and an extras Bundle that describes the dialog, and the activity then shows an
 * MXAlertDialogFragment that builds the AlertDialog from those extras. Listeners and views cannot
 * travel in an Intent, so they wait in static collections and only their hashCode is passed as an
 * extra. Each button calls back through that code, finishes the activity and drops the stored
 * entries. The static alertActivity field lets dismissAlertByListener close the live instance from
 * outside.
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
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Show the alert dialog without Activity context.
 */
public class MXAlertDialog extends AppCompatActivity {
    /**
     * Boolean marker set by onNewIntent. It makes the recreated activity show the new dialog even
     * though savedInstanceState is then non-null.
     */
    private static final String EXTRA_NEW_ALERT_DIALOG = "@extra_new_dialog@";

    /**
     * AlertDialog Types.
     */
    private static final class AlertDialogTypes {
        /**
         * Values stored under PARAM_ALERT_DIALOG_TYPE and switched on in onCreateDialog; any other
         * value makes onCreateDialog return null.
         */
        public static final int ALERT_DIALOG = 0;
        public static final int CONFIRM_DIALOG = 1;
        public static final int MENU_DIALOG = 2;
        public static final int CUSTOMIZED_DIALOG = 3;
    }

    /**
     * The Callback interface of AlertDialog, the subclass can override this
     * callback.
     */
    public interface OnAlertDialogListener {
        /**
         * Called by the only button of an alert dialog, and by the negative button of confirm,
         * menu and custom dialogs.
         */
        void onCancelled();
    }

    /**
     * The Callback interface of Confirm Dialog, the subclass can override this
     * callback.
     */
    public interface OnConfirmDialogListener extends OnAlertDialogListener {
        /**
         * Called by the positive button of confirm and custom dialogs.
         */
        void onConfirmed();
    }

    /**
     * The Callback interface of Menu Dialog, the subclass can override this
     * callback.
     */
    public interface OnMenuDialogListener extends OnAlertDialogListener {
        /**
         * Receives the string resource id of the chosen item, not its position in the list.
         */
        void onItemClicked(int itemId);
    }

    private static final String TAG = MXAlertDialog.class.getSimpleName();

    /**
     * Keys of the parameter Bundle, which becomes both the Intent extras and the fragment
     * arguments.
     */
    private static final String PARAM_TITLE = "@alert_dialog_param_title@";
    private static final String PARAM_MESSAGE = "@alert_dialog_param_message@";
    private static final String PARAM_POSITIVE_BUTTON_MSG_ID = "@alert_dialog_param_positive_msg@";
    private static final String PARAM_NEGATIVE_BUTTON_MSG_ID = "@alert_dialog_param_negative_msg@";
    private static final String PARAM_ITEMS = "@alert_dialog_param_items@";
    
    private static final String PARAM_ALERT_DIALOG_TYPE = "@alert_dialog_type@";

    // The Theme of ALert Dialog
    private static int dialogTheme = R.style.MXAlertDialog;

    /**
     * The current instance: set in onCreate, and cleared in onDestroy and in
     * dismissAlertByListener.
     */
    private static MXAlertDialog alertActivity;
    /**
     * Listeners waiting for a dialog result, matched by hashCode against PARAM_CALLBACK_HASHID.
     * Each show method adds one here before starting the activity.
     */
    private static Vector<OnAlertDialogListener> listeners = new Vector<OnAlertDialogListener>();
    /**
     * Menu header and custom dialog views, keyed by the view's hashCode, because a View cannot be
     * put in an Intent. Putting a view whose hashCode is already a key replaces the earlier entry.
     */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();
    /**
     * Carries the listener's hashCode in the Intent and in saved fragment state; getIntExtra
     * yields 0 when no listener was given.
     */
    private static final String PARAM_CALLBACK_HASHID = "@mxalertactivity_callback_hashid@";
    private static final String PARAM_VIEW_HASHID = "@mxalertactivity_customize_view_hashid@";

    /**
     * Finishes whichever dialog activity is live, whatever listener it serves, and then removes
     * the given listener. A null listener just finishes the activity.
     */
    public static void dismissAlertByListener(OnAlertDialogListener listener) {
        Log.i(TAG, "dismissAlertByListener: gAlertActivity={}", alertActivity);
        if (alertActivity != null) {
            alertActivity.finish();
            alertActivity = null;
        }
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Show an alert dialog.
     *
     * @param ctx         The reference of Activity
     * @param msg         The message want to show on dialog, can empty or null.
     * @param posBtnMsgId The positive button string resource id.
     * @param listener    The dialog callback.
     */
    public static void showAlert(Context ctx, String msg, int posBtnMsgId,
                                 OnAlertDialogListener listener) {
        // A null title leaves PARAM_TITLE unset, so the alert shows no title.
        showDialog(ctx, AlertDialogTypes.ALERT_DIALOG, null, msg, posBtnMsgId,
                listener);
    }

    /**
     * Show an alert dialog.
     *
     * @param ctx         The reference of Activity
     * @param titleMsg    The message want to show on dialog title, can be empty or null.
     * @param msg         The message want to show on dialog, can empty or null.
     * @param posBtnMsgId The positive button string resource id.
     * @param listener    The dialog callback.
     */
    public static void showAlert(Context ctx, String titleMsg, String msg, int posBtnMsgId,
                                 OnAlertDialogListener listener) {
        showDialog(ctx, AlertDialogTypes.ALERT_DIALOG, titleMsg, msg, posBtnMsgId,
                listener);
    }

    /**
     * Show an alert dialog.
     *
     * @param ctx      The reference of Activity
     * @param msg      The message want to show on dialog, can empty or null.
     * @param listener The dialog callback.
     */
    public static void showAlert(Context ctx, String msg,
                                 OnAlertDialogListener listener) {
        // Button id 0 makes createAlertDialog fall back to android.R.string.ok.
        showDialog(ctx, AlertDialogTypes.ALERT_DIALOG, null, msg, 0, listener);
    }

    /**
     * Shared by the showAlert overloads; a null ctx is logged and nothing is shown. Title and
     * message are stored only when non-null. The listener is added to the static list before
     * startActivity, so it is present when onCreate runs.
     */
    private static void showDialog(Context ctx, int type, String title,
                                   String msg, int posBtnMsgId, OnAlertDialogListener listener) {
        if (ctx == null) {
            Log.w(TAG, "showDialog: no context!");
            return;
        }
        Log.d(TAG, "showDialog type=" + type + " title=" + title
                + " message=" + msg);
        Intent intent = new Intent(ctx, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle param = new Bundle();
        param.putInt(PARAM_ALERT_DIALOG_TYPE, type);
        if (title != null) {
            param.putString(PARAM_TITLE, title);
        }
        if (msg != null) {
            param.putString(PARAM_MESSAGE, msg);
        }
        param.putInt(PARAM_POSITIVE_BUTTON_MSG_ID, posBtnMsgId);

        intent.putExtras(param);

        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(PARAM_CALLBACK_HASHID, listener.hashCode());
        }

        ctx.startActivity(intent);
    }

    /**
     * Confirm Dialog.
     *
     * @param ctx      The reference of Activity
     * @param title    The title of the dialog.
     * @param msg      The confirm message show the dialog.
     * @param posMsgId The Positive button message.
     * @param listener The callback of confirm dialog.
     */
    public static void showConfirmDialog(Context ctx, String title,
                                         String msg, int posMsgId, OnConfirmDialogListener listener) {
        // Passing -1 stores no negative id, so the negative button uses R.string.Cancel.
        showConfirmDialog(ctx, title, msg, posMsgId, -1, listener);
    }


    /**
     * Confirm Dialog.
     *
     * @param ctx           The reference of Activity
     * @param title         The title of the dialog.
     * @param msg           The confirm message show the dialog.
     * @param posMsgId      The Positive button message.
     * @param negativeMsgId The Negative button message.
     * @param listener      The callback of confirm dialog.
     */
    public static void showConfirmDialog(Context ctx, String title,
                                         String msg, int posMsgId, int negativeMsgId, OnConfirmDialogListener listener) {
        Intent intent = new Intent(ctx, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle param = new Bundle();
        param.putInt(PARAM_ALERT_DIALOG_TYPE, AlertDialogTypes.CONFIRM_DIALOG);

        // Unlike showDialog, this stores the title and message even when null; createConfirmDialog
        // then skips an empty title.
        param.putString(PARAM_TITLE, title);
        param.putString(PARAM_MESSAGE, msg);
        param.putInt(PARAM_POSITIVE_BUTTON_MSG_ID, posMsgId);
        if (negativeMsgId != -1) {
            param.putInt(PARAM_NEGATIVE_BUTTON_MSG_ID, negativeMsgId);
        }

        intent.putExtras(param);

        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(PARAM_CALLBACK_HASHID, listener.hashCode());
        }
        ctx.startActivity(intent);
    }

    /**
     * Show Menu Dialog.
     *
     * @param ctx                 The reference of Activity
     * @param title               The title of the dialog.
     * @param items               The array list of menu items.
     * @param onMenuClickListener The callback of menu dialog.
     */
    public static void showMenuDialog(Context ctx, String title, ArrayList<Integer> items, OnMenuDialogListener onMenuClickListener) {
        // Items are string resource ids. The dialog shows their strings and reports the chosen id
        // back through onItemClicked.
        Intent intent = new Intent(ctx, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle param = new Bundle();
        param.putInt(PARAM_ALERT_DIALOG_TYPE, AlertDialogTypes.MENU_DIALOG);
        param.putString(PARAM_TITLE, title);
        param.putIntegerArrayList(PARAM_ITEMS, items);

        intent.putExtras(param);

        if (onMenuClickListener != null) {
            listeners.add(onMenuClickListener);
            intent.putExtra(PARAM_CALLBACK_HASHID, onMenuClickListener.hashCode());
        }
        ctx.startActivity(intent);
    }

    /**
     * Show Menu Dialog.
     *
     * @param ctx                 The reference of Activity
     * @param customHeaderView    The customize header view of the dialog.
     * @param items               The array list of menu items.
     * @param onMenuClickListener The callback of menu dialog.
     */
    public static void showMenuDialog(Context ctx, View customHeaderView,
                                      ArrayList<Integer> items, OnMenuDialogListener onMenuClickListener) {
        Intent intent = new Intent(ctx, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle param = new Bundle();
        param.putInt(PARAM_ALERT_DIALOG_TYPE, AlertDialogTypes.MENU_DIALOG);
        param.putIntegerArrayList(PARAM_ITEMS, items);
        // Any non-null header view is parked in customViews and only its hashCode goes in the
        // Bundle. customHeaderView must not be null, since its hashCode is taken here. No title is
        // stored, so the header view takes the title's place.
        customViews.put(customHeaderView.hashCode(), customHeaderView);
        param.putInt(PARAM_VIEW_HASHID, customHeaderView.hashCode());
        intent.putExtras(param);
        if (onMenuClickListener != null) {
            listeners.add(onMenuClickListener);
            intent.putExtra(PARAM_CALLBACK_HASHID, onMenuClickListener.hashCode());
        }
        ctx.startActivity(intent);
    }

    /**
     * To customize the alert dialog.
     *
     * @param ctx             The reference of Context
     * @param title           The title of the dialog
     * @param customView      The customize view of the dialog
     * @param posButtonMsgId  The positive button string resource id
     * @param onConfirmDialog The callback of confirm dialog.
     */
    public static void showCustomizedDialog(Context ctx, String title,
                                            View customView, int posButtonMsgId, OnCustomizedDialogListener onConfirmDialog) {
        Intent intent = new Intent(ctx, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle param = new Bundle();
        param.putInt(PARAM_ALERT_DIALOG_TYPE, AlertDialogTypes.CUSTOMIZED_DIALOG);
        if (title != null) {
            param.putString(PARAM_TITLE, title);
        }
        // This path has no default for id 0: createCustomDialog passes the id straight to
        // ApplicationDelegate.getString.
        param.putInt(PARAM_POSITIVE_BUTTON_MSG_ID, posButtonMsgId);
        customViews.put(customView.hashCode(), customView);
        param.putInt(PARAM_VIEW_HASHID, customView.hashCode());

        intent.putExtras(param);

        if (onConfirmDialog != null) {
            // Stored as an OnAlertDialogListener. The positive button casts it back to
            // OnConfirmDialogListener, which OnCustomizedDialogListener extends.
            listeners.add(onConfirmDialog);
            intent.putExtra(PARAM_CALLBACK_HASHID, onConfirmDialog.hashCode());
        }

        ctx.startActivity(intent);
    }

    /**
     * The fragment tag is the listener's hashCode, so onCreate can remove an earlier dialog by
     * that tag. Without a listener, both the code and the tag are 0.
     */
    private void showNormalDialog(int hashCode, Bundle param) {
        Log.d(TAG, "showNormalDialog args=" + param);
        FragmentManager ft = this.getSupportFragmentManager();
        MXAlertDialogFragment newFragment = new MXAlertDialogFragment();
        newFragment.setCallbackHashcode(hashCode);
        newFragment.setArguments(param);
        newFragment.show(ft, String.valueOf(hashCode));
    }

    /**
     * Linear scan that returns the first listener whose hashCode equals the given value, or null
     * when none does.
     */
    private static OnAlertDialogListener findListener(int hashCode) {
        OnAlertDialogListener matchedListener = null;
        for (OnAlertDialogListener listener : listeners) {
            if (listener.hashCode() == hashCode) {
                matchedListener = listener;
                break;
            }
        }
        return matchedListener;
    }

    /**
     * Removes one matching listener; a code with no match changes nothing.
     */
    private static void removeListener(int hashCode) {
        if (findListener(hashCode) != null) {
            listeners.remove(findListener(hashCode));
        }
    }

    private static void removeCustomView(int hashCode) {
        if (customViews != null) {
            customViews.remove(hashCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded before the intent check, so dismissAlertByListener can finish this instance
        // even when no new dialog is shown.
        alertActivity = this;
        Log.d(TAG, "onCreate");
        Intent intent = super.getIntent();
        // A dialog is built on first creation, or after onNewIntent recreated the activity with
        // the marker. A plain recreation, such as after rotation, has saved state and leaves the
        // FragmentManager to restore the existing fragment.
        if (intent != null
                && (intent.getBooleanExtra(EXTRA_NEW_ALERT_DIALOG, false)
                || savedInstanceState == null)) {
            // Removing the marker stops a later recreation without a new intent from being taken
            // for a new dialog.
            intent.removeExtra(EXTRA_NEW_ALERT_DIALOG); // keep clean

            int dialogHashId = intent.getIntExtra(PARAM_CALLBACK_HASHID, 0);
            // dismiss previous dialog
            // keep current listener only
            OnAlertDialogListener currentListener = null;
            // Every waiting listener that does not match the new dialog has its fragment, tagged
            // with its hashCode, removed.
            for (OnAlertDialogListener listener : listeners) {
                if (listener.hashCode() == dialogHashId) {
                    currentListener = listener;
                } else {
                    FragmentUtil.removeFragmentByTag(getSupportFragmentManager(),
                            String.valueOf(listener.hashCode()));
                }
            }
            // clear listener list except current one
            if (currentListener != null) {
                // Only when the new dialog has a listener is the list cut down to it. With no
                // listener, the hash is 0 and the older listeners stay in the list.
                listeners.clear();
                listeners.add(currentListener);
            }
            // The whole extras Bundle, including the type and the callback hash, becomes the
            // fragment's arguments.
            showNormalDialog(dialogHashId, intent.getExtras());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this activity as top while it is in the foreground; onPause clears the mark.
        ApplicationDelegate.setTopActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationDelegate.setTopActivity(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        if (intent != null) {
            // A new request that reaches the live instance is marked and set as the current
            // intent. recreate then rebuilds the activity, so onCreate shows the new dialog
            // through the marker branch.
            intent.putExtra(EXTRA_NEW_ALERT_DIALOG, true);
            super.setIntent(intent);
            super.recreate();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Cleared so the static field no longer points at a destroyed activity.
        alertActivity = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the AlertDialog chosen by PARAM_ALERT_DIALOG_TYPE in its arguments. It wires each
     * button to the listener found by callbackHashcode and finishes the host activity after any
     * button is pressed.
     */
    public static class MXAlertDialogFragment extends DialogFragment {
        /**
         * Set by the alert, menu and custom builders so onDestroy can detach their views;
         * createConfirmDialog returns its dialog without setting this field.
         */
        private AlertDialog dialog;
        private View customView = null;
        private View menuView = null;
        /**
         * hashCode of this dialog's listener, set by showNormalDialog before show and restored
         * from saved state after recreation.
         */
        private int callbackHashcode = 0;

        private Dialog createAlertDialog(Bundle args) {
            Log.d(TAG, "createAlertDialog args=" + args);

            String msg = args.getString(PARAM_MESSAGE);
            String title = args.getString(PARAM_TITLE);
            int posBtnMsgId = args.getInt(PARAM_POSITIVE_BUTTON_MSG_ID);
            // getInt returns 0 when no id was stored, so the alert then shows the platform OK
            // text.
            if (posBtnMsgId == 0) {
                posBtnMsgId = android.R.string.ok;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(), dialogTheme)
                    .setMessage(msg)
                    .setPositiveButton(ApplicationDelegate.getString(posBtnMsgId),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int whichButton) {
                                    if (findListener(callbackHashcode) != null) {
                                        // An alert dialog has only this button, and it reports
                                        // through onCancelled.
                                        findListener(callbackHashcode).onCancelled();
                                    }
                                    closeDialog();
                                }
                            });
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            dialog = builder.create();
            return dialog;
        }

        private Dialog createConfirmDialog(Bundle args) {
            String title = args.getString(PARAM_TITLE);
            String msg = args.getString(PARAM_MESSAGE);
            int posBtnMsgId = args.getInt(PARAM_POSITIVE_BUTTON_MSG_ID);
            // A default of -1 marks no custom negative label, and the negative button then uses
            // R.string.Cancel.
            int negBtnMsgId = args.getInt(PARAM_NEGATIVE_BUTTON_MSG_ID, -1);
            AlertDialog confirmDialog = new AlertDialog.Builder(getActivity(), dialogTheme)
                    .setMessage(msg)
                    .setPositiveButton(
                            ApplicationDelegate.getString(posBtnMsgId),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (findListener(callbackHashcode) != null) {
                                        ((OnConfirmDialogListener) findListener(callbackHashcode)).onConfirmed();
                                    }
                                    closeDialog();
                                }
                            })
                    .setNegativeButton(
                            ApplicationDelegate.getString((negBtnMsgId == -1) ? R.string.Cancel
                                    : negBtnMsgId),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (findListener(callbackHashcode) != null) {
                                        findListener(callbackHashcode).onCancelled();
                                    }
                                    closeDialog();
                                }
                            }).create();
            if (!TextUtils.isEmpty(title)) {
                confirmDialog.setTitle(title);
            }
            return confirmDialog;
        }

        private Dialog createMenuDialog(Bundle args) {
            final ArrayList<Integer> items = args.getIntegerArrayList(PARAM_ITEMS);
            String menuTitle = args.getString(PARAM_TITLE);
            // getInt returns 0 when no view id was stored. When the lookup finds no view, the menu
            // falls back to the plain title below.
            final int viewHashId = getArguments().getInt(PARAM_VIEW_HASHID);
            menuView = customViews.get(viewHashId);
            // Each item id is turned into its string in the same order, so which maps back to
            // items.get(which). For example, with items [A, B], tapping the second row reports B's
            // id.
            String[] values = new String[items.size()];
            for (int i = 0, length = items.size(); i < length; i++) {
                values[i] = getString(items.get(i));
            }
            dialog = new AlertDialog.Builder(getActivity(), dialogTheme)
                    .setItems(values, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlocks the rotation that the end of this method locked, then calls
                            // back.
                            AndroidUtils.lockScreenRotation(false, getActivity());
                            if (findListener(callbackHashcode) != null) {
                                ((OnMenuDialogListener) findListener(callbackHashcode)).onItemClicked(items.get(which));
                            }
                            closeDialog();
                        }
                    }).setNegativeButton(this.getText(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AndroidUtils.lockScreenRotation(false, getActivity());
                            if (findListener(callbackHashcode) != null) {
                                findListener(callbackHashcode).onCancelled();
                            }
                            closeDialog();
                        }
                    }).create();
            if (menuView != null) {
                // A View can have only one parent, so the header is detached from any earlier
                // parent before setCustomTitle. removeAllViews clears every child of that parent,
                // not only this view.
                ViewParent parent = menuView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeAllViews();
                }
                dialog.setCustomTitle(menuView);
            } else {
                dialog.setTitle(menuTitle);
            }
            // Locks rotation while the menu is up; both button handlers unlock it.
            AndroidUtils.lockScreenRotation(true, getActivity());
            return dialog;
        }

        private Dialog createCustomDialog(Bundle args) {
            String title = args.getString(PARAM_TITLE);
            final int viewHashId = getArguments().getInt(PARAM_VIEW_HASHID);
            customView = customViews.get(viewHashId);
            int posBtnMsgId = args.getInt(PARAM_POSITIVE_BUTTON_MSG_ID);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), dialogTheme)
                    .setPositiveButton(ApplicationDelegate.getString(posBtnMsgId), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findListener(callbackHashcode) != null) {
                                ((OnConfirmDialogListener) findListener(callbackHashcode)).onConfirmed();
                            }
                            closeDialog();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findListener(callbackHashcode) != null) {
                                findListener(callbackHashcode).onCancelled();
                            }
                            closeDialog();
                        }
                    }).create();
            if (!TextUtils.isEmpty(title)) {
                alertDialog.setTitle(title);
            }
            // Same detach-before-attach step as the menu header, so the stored view can be reused
            // in a new dialog.
            if (customView != null) {
                ViewParent parent = customView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeAllViews();
                }
                alertDialog.setView(customView);
            }
            dialog = alertDialog;
            return dialog;
        }

        /**
         * Tints the dialog buttons with the branding colour. It runs from onStart, after
         * DialogFragment has shown the dialog, because AlertDialog.getButton returns null before
         * show. Buttons the dialog lacks come back null and are skipped.
         */
        private void applyBrandingColor() {
            int color = OrgBranding.getInstance().getBrandingColor();
            if (getDialog() instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) getDialog();
                Button nBtn = alertDialog != null ? alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) : null;
                Button pBtn = alertDialog != null ? alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) : null;
                Button neutralBtn = alertDialog != null ? alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL) : null;
                if (nBtn != null) {
                    nBtn.setTextColor(color);
                }
                if (pBtn != null) {
                    pBtn.setTextColor(color);
                }
                if (neutralBtn != null) {
                    neutralBtn.setTextColor(color);
                }
            }
        }

        /**
         * Must be called before show; showNormalDialog does this when it creates the fragment.
         */
        public void setCallbackHashcode(int hashcode) {
            callbackHashcode = hashcode;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered on the event bus here and unregistered in onDestroy.
            BusProvider.getInstance().register(this);
            Log.d(TAG, "showNormalDialog savedInstance="
                    + savedInstanceState);
            // After recreation the hash comes from saved state, because setCallbackHashcode ran
            // only on the earlier fragment.
            if (savedInstanceState != null) {
                callbackHashcode = savedInstanceState
                        .getInt(PARAM_CALLBACK_HASHID);
            }
            // Without arguments no dialog can be built, so the host activity is finished.
            if (getArguments() == null) {
                getActivity().finish();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            applyBrandingColor();
        }

        @Override
        public void onDestroy() {
            // Detaching the custom title and view frees the view kept in customViews to be
            // attached to a later dialog.
            if (dialog != null) {
                dialog.setView(null);
                dialog.setCustomTitle(null);
            }
            super.onDestroy();
            BusProvider.getInstance().unregister(this);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved here and read back in onCreate after the fragment is recreated.
            outState.putInt(PARAM_CALLBACK_HASHID, callbackHashcode);
        }

        public void closeDialog() {
            // Finishing the host activity also tears down this fragment;
            // overridePendingTransition(0, 0) suppresses the exit animation.
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            // Drops this dialog's listener and any view it used from the static collections, so
            // the next dialog does not find them.
            MXAlertDialog.removeListener(callbackHashcode);
            if (menuView != null) {
                MXAlertDialog.removeCustomView(menuView.hashCode());
            }
            if (customView != null) {
                MXAlertDialog.removeCustomView(customView.hashCode());
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An unknown type leaves dialog null, so no key listener is set and null is returned.
            int dialogType = getArguments().getInt(PARAM_ALERT_DIALOG_TYPE);
            Log.d(TAG, "onCreateDialog args=" + getArguments());
            Dialog dialog = null;
            switch (dialogType) {
                case AlertDialogTypes.ALERT_DIALOG:
                    dialog = createAlertDialog(this.getArguments());
                    break;
                case AlertDialogTypes.CONFIRM_DIALOG:
                    dialog = createConfirmDialog(this.getArguments());
                    break;
                case AlertDialogTypes.MENU_DIALOG:
                    dialog = createMenuDialog(this.getArguments());
                    break;
                case AlertDialogTypes.CUSTOMIZED_DIALOG:
                    dialog = createCustomDialog(this.getArguments());
                    break;
                default:
                    break;
            }

            if (dialog != null) {
                // A listener called when a key is dispatched to the dialog.
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Consumes the back key release, so back cannot dismiss the dialog.
                        // Together with setCancelable(false) below, only the buttons can close it.
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_UP)
                                && !event.isCanceled()) {
                            return true;
                        }
                        return false;
                    }
                });

                // Set whether the dialog is cancelable or not.  Default is true.
                dialog.setCanceledOnTouchOutside(false);

                // A non-cancelable dialog also ignores outside touches and cancel requests, so
                // every exit goes through a button and its closeDialog call.
                dialog.setCancelable(false);
            }
            return dialog;
        }

    }//end of dialog fragment

    // ================================================================//
    // ========== customized dialog interface =====================//
    // ================================================================//

    /**
     * The callback of customized dialog.
     */
    public interface OnCustomizedDialogListener extends OnConfirmDialogListener {
    }

}
