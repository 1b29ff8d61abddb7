/*
 * Hosts a stack of fragments in the R.id.layout_stack container and shows three built-in dialogs:
 * a plain alert, a two-button action dialog and a text input dialog. Callers pack a title,
 * message, button text resource ids and event ids into a Bundle and call showDialog.
 * onCreateDialog builds one AlertBuilder per dialog id on the first show, and onPrepareDialog
 * rebinds that builder to the newest Bundle on every show. Clicking a button in the action or
 * input dialog dismisses it and posts a Message to the EventBus singleton. That Message carries
 * the same Bundle plus "which", and for input also "textInput". Back-stack changes are forwarded
 * to onSystemBackStackChanged, and contentView and actionBarView are left for subclasses to
 * assign.
 */
package com.belrazo.binder.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.AlertBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Fragment stack activity that can also show alert, action and input dialogs.
 */
public class DialogStackActivity extends FragmentActivity {

    public interface BackPressListener {

        boolean handleBack();
    }

    public static final int RUNNING = 1000;
    public static final int PAUSED = 1001;
    public static final int DESTROYED = 1002;

    /**
     * Built-in dialog ids are 100, 101 and 102; onCreateDialog and onPrepareDialog hand any other
     * id to the superclass, so subclass dialog ids must stay outside this range.
     */
    public static final int FRAMEWORK_DLG_BASE = 100;
    /* dialogId for alertDialog */
    public static final int ALERT_DLG_ID = FRAMEWORK_DLG_BASE + 0;
    /* dialogId for actionDialog */
    public static final int ALERT_ACTION_DLG_ID = ALERT_DLG_ID + 1;
    /* dialogId for inputDialog */
    public static final int INPUT_DLG_ID = ALERT_ACTION_DLG_ID + 1;

    /* These are the parameter key name for dialogs */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TITLE_RES_ID = "titleResId";
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";
    /**
     * Both prepare methods read this flag with a default of false, so leaving it out shows the
     * negative button.
     */
    public static final String EXTRA_HIDE_NEGIATIVE = "negativeHidden";

    /**
     * Holds the Intent passed to showAlert(int, CharSequence, Intent) and showAlertAction(int,
     * Intent); no prepare method in this class reads it.
     */
    public static final String EXTRA_RAW_DATA = "data";

    protected View contentView;
    protected ActionBarView actionBarView;

    /**
     * Kept in a field so that onDestroy removes the same instance onCreate registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            onSystemBackStackChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Takes the fragment most recently added to R.id.layout_stack; if the container is empty the
     * fragment is null, fails both instanceof checks, and nothing changes.
     */
    protected void attachConfiguration() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        applyFragmentConfiguration(fragment);
    }

    /**
     * Both steps are optional: a fragment that is a View.OnClickListener receives action bar
     * clicks, and an ActionBarProvider supplies a config; a null config or a null actionBarView
     * leaves the bar as it was.
     */
    private void applyFragmentConfiguration(Fragment fragment) {
        // forward action bar clicks to the fragment
        if (actionBarView != null) {
            if (fragment instanceof View.OnClickListener) {
                actionBarView.setOnClickListener((View.OnClickListener) fragment);
            }
        }

        // fetch action bar configuration from fragment level
        if (fragment instanceof ActionBarProvider) {
            ActionBarProvider provider = (ActionBarProvider) fragment;
            // Each push adds one back-stack entry, so with one entry this asks the first pushed
            // fragment for its root configuration.
            ActionBarConfig config = provider.getActionBarConfig(isRootView());
            if (config != null && actionBarView != null) {
                actionBarView.setActionBarConfiguration(config);
            }
        }
    }

    /**
     * Counts back-stack entries, not fragments: zero means nothing was pushed, and one means only
     * the first pushed fragment is present.
     */
    public boolean isRootView() {
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    public void push(Class<? extends Fragment> fragmentClz) {
        push(fragmentClz, null);
    }

    /**
     * Fragment.instantiate creates the class through its public no-argument constructor and sets
     * args as its arguments; args may be null.
     */
    public void push(Class<? extends Fragment> fragmentClz, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentClz.getName(), args);

        push(fragment);
    }

    public void push(Fragment fragment) {
        push(fragment, null);
    }

    /**
     * The name is used as both the fragment tag and the back-stack entry name, so
     * findFragmentByTag(name) can find the fragment later.
     */
    public void push(Fragment fragment, String name) {
        addFragment(fragment, name, R.id.layout_stack);
    }

    public void push(Class<? extends Fragment> fragmentClz, int containerId) {
        push(fragmentClz, null, containerId);
    }

    public void push(Class<? extends Fragment> fragmentClz, Bundle args, int containerId) {
        Fragment fragment = Fragment.instantiate(this, fragmentClz.getName(), args);

        push(fragment, containerId);
    }

    public void push(Fragment fragment, int containerId) {
        addFragment(fragment, null, containerId);
    }

    /**
     * Fragments are added, not replaced, so lower fragments stay attached beneath the new one.
     * Each add goes on the back stack, so a back press or pop undoes only this push. commit is
     * asynchronous and throws IllegalStateException after the state has been saved.
     */
    private void addFragment(Fragment fragment, String name, int containerId) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(containerId, fragment, name);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(name);

        ft.commit();
    }

    /**
     * isInstance also accepts subclasses, so a subclass of fragmentClz on top returns true; an
     * empty container returns false.
     */
    public boolean isTopView(Class<? extends Fragment> fragmentClz) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);

        return (fragment != null && fragmentClz.isInstance(fragment));
    }

    /**
     * Reverses the newest push transaction asynchronously, after which onSystemBackStackChanged
     * fires.
     */
    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    public void showInput(CharSequence title, CharSequence message, int positiveEventId,
            int positiveTextResId, Bundle userData) {
        showInput(title, message, null, positiveEventId, positiveTextResId, userData);
    }

    /**
     * Title and hint are stored even when null, but the message only when non-empty. userData is
     * merged last, so its keys override the arguments; a "positiveEventId" in userData replaces
     * positiveEventId. No negative event id is written, so Cancel only dismisses unless userData
     * supplies "negativeEventId".
     */
    public void showInput(CharSequence title, CharSequence message, CharSequence inputHint,
            int positiveEventId, int positiveTextResId, Bundle userData) {
        Bundle args = new Bundle();

        args.putCharSequence(EXTRA_TITLE, title);
        if (!TextUtils.isEmpty(message)) {
            args.putCharSequence(EXTRA_MESSAGE, message);
        }
        args.putInt("positiveEventId", positiveEventId);
        args.putInt("positiveTextResId", positiveTextResId);
        args.putCharSequence("hintText", inputHint);

        if (userData != null) {
            args.putAll(userData);
        }

        showDialog(INPUT_DLG_ID, args);
        // showDialog runs onCreateDialog and onPrepareDialog before returning, so the field exists
        // here, and any text refilled from "textInput" is selected, letting typing replace it.
        if (inputEditText != null) {
            inputEditText.selectAll();
        }
    }

    /**
     * The Intent goes under EXTRA_RAW_DATA; prepareAlertDialog reads only the title and message.
     */
    public void showAlert(int titleResId, CharSequence message, Intent intent) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, titleResId);
        args.putCharSequence(EXTRA_MESSAGE, message);
        args.putParcelable(EXTRA_RAW_DATA, intent);
        showDialog(ALERT_DLG_ID, args);
    }

    /**
     * With ALERT_ACTION_DLG_ID, prepareActionDialog finds no other keys: the title is 0, the
     * positive text is 0, the negative text falls back to Cancel, and both event ids are -1, so no
     * button posts an event.
     */
    public void showAlertAction(int actionDlgId, Intent intent) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_RAW_DATA, intent);
        showDialog(actionDlgId, args);
    }

    /**
     * args is merged after the title and message, so keys in args can override them.
     */
    public void showAlert(int titleResId, CharSequence message, Bundle args) {
        Bundle dlgParams = new Bundle();
        dlgParams.putInt(EXTRA_TITLE_RES_ID, titleResId);
        dlgParams.putCharSequence(EXTRA_MESSAGE, message);
        if (args != null) {
            dlgParams.putAll(args);
        }
        showDialog(ALERT_DLG_ID, dlgParams);
    }

    /**
     * A title id of 0 is what getInt also returns for a missing key.
     */
    public void showAlert(CharSequence message) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, 0);
        args.putCharSequence(EXTRA_MESSAGE, message);
        showDialog(ALERT_DLG_ID, args);
    }

    public void showAlert(int titleResId, CharSequence message) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, titleResId);
        args.putCharSequence(EXTRA_MESSAGE, message);
        showDialog(ALERT_DLG_ID, args);
    }

    /**
     * With finishActivity true, pressing OK calls finish() on this activity.
     */
    public void showAlert(CharSequence message, boolean finishActivity) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, 0);
        args.putCharSequence(EXTRA_MESSAGE, message);
        args.putBoolean(EXTRA_FINISH_ACTIVITY, finishActivity);
        showDialog(ALERT_DLG_ID, args);
    }

    public void showAlert(int titleResId, CharSequence message, boolean finishActivity) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, titleResId);
        args.putCharSequence(EXTRA_MESSAGE, message);
        args.putBoolean(EXTRA_FINISH_ACTIVITY, finishActivity);
        showDialog(ALERT_DLG_ID, args);
    }

    /**
     * data is passed unchanged, so for a built-in id it must carry the keys that the matching
     * prepare method reads.
     */
    public void showAlertAction(int actionDlgId, Bundle data) {
        showDialog(actionDlgId, data);
    }

    /**
     * Each event id becomes the id of the Message posted when that button is clicked; -1 posts
     * nothing. A negativeTextResId of 0 becomes R.string.Cancel. Keys in userData override all of
     * these.
     */
    public void showAlertAction(int titleResId, CharSequence message, int positiveTextResId,
            int negativeTextResId,
            int positiveEventId, int negativeEventId, Bundle userData) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, titleResId);
        args.putCharSequence(EXTRA_MESSAGE, message);
        args.putInt("positiveEventId", positiveEventId);
        args.putInt("negativeEventId", negativeEventId);
        args.putInt("positiveTextResId", positiveTextResId);
        args.putInt("negativeTextResId", negativeTextResId);

        if (userData != null) {
            args.putAll(userData);
        }

        showDialog(ALERT_ACTION_DLG_ID, args);
    }

    /**
     * No negative keys are written, so prepareActionDialog shows Cancel with event id -1, which
     * only dismisses, unless userData sets EXTRA_HIDE_NEGIATIVE to true.
     */
    public void showAlertAction(int titleResId, CharSequence message, int positiveTextResId,
            int positiveEventId,
            Bundle userData) {
        Bundle args = new Bundle();

        args.putInt(EXTRA_TITLE_RES_ID, titleResId);
        args.putCharSequence(EXTRA_MESSAGE, message);
        args.putInt("positiveEventId", positiveEventId);
        args.putInt("positiveTextResId", positiveTextResId);

        if (userData != null) {
            args.putAll(userData);
        }

        showDialog(ALERT_ACTION_DLG_ID, args);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed to balance the add in onCreate. The builders are dropped so they
        // no longer reference this activity's dialogs.
        super.onDestroy();

        AndroidUtils.recycleView(this.contentView);

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

        // avoid memory leak
        this.actionDialog = null;
        this.inputDialog = null;
        this.alertDialog = null;
    }

    /**
     * Called on each back-stack change; it is empty here so subclasses can override it.
     */
    protected void onSystemBackStackChanged() {
    }

    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its font handling applies to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dlg, final Bundle args) {
        // The framework calls this on every showDialog, after onCreateDialog on the first show, so
        // each case rebinds a builder that already exists to the latest args.
        switch (id) {
            case ALERT_DLG_ID:
                prepareAlertDialog(args);
                break;

            case ALERT_ACTION_DLG_ID:
                prepareActionDialog(args);
                break;

            case INPUT_DLG_ID:
                prepareInputDialog(args);
                break;

            default:
                super.onPrepareDialog(id, dlg, args);
                break;

        }
    }

    /**
     * Built in onCreateDialog and reused for each later ALERT_DLG_ID show until onDestroy clears
     * it.
     */
    private AlertBuilder alertDialog;

    /**
     * A missing title key gives 0 and a missing message gives null. The OK listener captures this
     * call's args, so only the finish flag of the most recent show applies.
     */
    private void prepareAlertDialog(final Bundle args) {
        int alertTitleId = args.getInt(EXTRA_TITLE_RES_ID);
        CharSequence alertMessage = args.getCharSequence(EXTRA_MESSAGE);

        if (alertDialog == null) {
            return;
        }

        alertDialog.setTitleRes(alertTitleId);
        alertDialog.setMessage(alertMessage);
        alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (args != null) {
                    if (args.getBoolean(EXTRA_FINISH_ACTIVITY)) {
                        finish();
                    }
                }
            }
        });
    }

    private AlertBuilder actionDialog;

    /**
     * When args is null the builder keeps its previous bindings. Defaults are title 0, positive
     * text 0, negative text Cancel, and event ids -1.
     */
    private void prepareActionDialog(final Bundle args) {
        if (args == null) {
            return;
        }

        int titleId = args.getInt(EXTRA_TITLE_RES_ID, 0);
        CharSequence message = args.getCharSequence(EXTRA_MESSAGE);

        int btnPositiveTextId = args.getInt("positiveTextResId", 0);
        int btnNegativeTextId = args.getInt("negativeTextResId", 0);
        if (btnNegativeTextId == 0) {
            btnNegativeTextId = R.string.Cancel;
        }
        // -1 means "post nothing"; any other value becomes the id of the posted Message.
        final int positiveEventId = args.getInt("positiveEventId", -1);
        final int negativeEventId = args.getInt("negativeEventId", -1);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                if (positiveEventId != -1) {
                    // "which" is written into the caller's Bundle itself, so the Message carries
                    // the caller's userData plus the button value.
                    args.putInt("which", which);
                    Message message = new Message(positiveEventId);
                    message.setBundle(args);
                    EventBus.getInstance().post(message);
                }
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                if (negativeEventId != -1) {
                    args.putInt("which", which);
                    Message message = new Message(negativeEventId);
                    message.setBundle(args);
                    EventBus.getInstance().post(message);
                }
            }
        };

        // onCreateDialog always runs before the first onPrepareDialog for an id, so actionDialog
        // is set here.
        actionDialog.setTitleRes(titleId);
        actionDialog.setMessage(message);
        actionDialog.setPositiveButton(btnPositiveTextId, positiveListener);
        if (!args.getBoolean(EXTRA_HIDE_NEGIATIVE, false)) {
            actionDialog.setNegativeButton(btnNegativeTextId, negativeListener);
        } else {
            actionDialog.hideNegativeButton();
        }
    }

    private EditText inputEditText;

    private AlertBuilder inputDialog;

    /**
     * Unlike the other dialogs, the title is a CharSequence under EXTRA_TITLE. Cancel becomes the
     * default negative text only when the negative button is shown.
     */
    private void prepareInputDialog(final Bundle args) {
        if (args == null) {
            return;
        }

        CharSequence title = args.getCharSequence(EXTRA_TITLE);
        CharSequence message = args.getCharSequence(EXTRA_MESSAGE);

        int btnPositiveTextId = args.getInt("positiveTextResId", 0);
        int btnNegativeTextId = args.getInt("negativeTextResId", 0);
        boolean isNegativeHidden = args.getBoolean(EXTRA_HIDE_NEGIATIVE, false);
        if (btnNegativeTextId == 0 && !isNegativeHidden) {
            btnNegativeTextId = R.string.Cancel;
        }
        final int positiveEventId = args.getInt("positiveEventId", -1);
        final int negativeEventId = args.getInt("negativeEventId", -1);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Empty input returns without dismissing or posting; the TextWatcher also disables
                // the positive button while the field is empty.
                String text = inputEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                AppUtils.hideSoftKeyboard(DialogStackActivity.this, inputEditText);
                dialog.dismiss();

                if (positiveEventId != -1) {
                    args.putInt("which", which);
                    Message message = new Message(positiveEventId);
                    if (inputEditText != null) {
                        // The entered text is stored in args under "textInput", and a later
                        // prepare that receives this Bundle refills the field from that key.
                        args.putString("textInput", text);
                    }
                    message.setBundle(args);
                    EventBus.getInstance().post(message);
                }
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                AppUtils.hideSoftKeyboard(DialogStackActivity.this, inputEditText);
                dialog.dismiss();

                if (negativeEventId != -1) {
                    args.putInt("which", which);
                    Message message = new Message(negativeEventId);
                    message.setBundle(args);
                    EventBus.getInstance().post(message);
                }
            }
        };

        // Clearing first keeps text from a previous show from carrying over. If args has a
        // non-empty "textInput", for example "draft", the field shows "draft", and showInput then
        // selects all of it.
        if (null != inputEditText) {
            inputEditText.setText("");
        }

        String textInput;
        if (args != null && args.containsKey("textInput")) {
            textInput = args.getString("textInput");
            if (!TextUtils.isEmpty(textInput)) {
                inputEditText.setText(textInput);
            }
        }

        if (inputDialog != null) {
            inputDialog.setTitle(title);
            inputDialog.setMessage(message);
            inputDialog.setPositiveButton(btnPositiveTextId, positiveListener);
            if (!isNegativeHidden) {
                inputDialog.setNegativeButton(btnNegativeTextId, negativeListener);
            } else {
                inputDialog.hideNegativeButton();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // On the first show of each id, the builder is stored in its field so that onPrepareDialog
        // can rebind it on every later show.
        switch (id) {
            case ALERT_DLG_ID:
                alertDialog = new AlertBuilder(this);
                return alertDialog.getDialog();

            case ALERT_ACTION_DLG_ID:
                actionDialog = new AlertBuilder(this);
                return actionDialog.getDialog();

            case INPUT_DLG_ID:
                inputDialog = new AlertBuilder(this);
                inputEditText = (EditText) getLayoutInflater().inflate(R.layout.layout_input_dialog_edittext, null);
                inputEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The positive button, found by R.id.btn_positive, is enabled only while
                        // the text is non-empty.
                        inputDialog.setButtonEnabled(R.id.btn_positive, !TextUtils.isEmpty(s));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                inputDialog.setCustomView(inputEditText);
                inputEditText.requestFocus();
                inputEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showSoftKeyboard(DialogStackActivity.this, inputEditText);
                    }
                }, 200);
                // The hint is applied only here, when the dialog is created, so later showInput
                // calls with a different hint keep the first one.
                if ((args != null) && (args.containsKey("hintText"))) {
                    inputEditText.setHint(args.getCharSequence("hintText"));
                }
                return inputDialog.getDialog();

            default:
                return super.onCreateDialog(id, args);
        }
    }
}
