/*
 * Hosts a stack of fragments in R.id.layout_stack and shows three kinds of managed dialogs built
 * on AlertDialogBuilder. The push overloads add fragments to the container and to the back stack,
 * so the fragment findFragmentById returns is the top one, and pop removes it. Each change to the
 * stack reaches onSystemBackStackChanged through a listener registered in onCreate and removed in
 * onDestroy. The show methods pack title, message, button texts and event ids into a Bundle and
 * call showDialog. onCreateDialog builds a dialog and keeps its builder once per id, and
 * onPrepareDialog reconfigures that builder from the Bundle before every showing. Button presses
 * dismiss the dialog and, when an event id was given, post a BoardEvent carrying the Bundle on the
 * shared event bus.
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
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.ui.ActionBarConfig;
import com.belrazo.binder.ui.ActionBarProvider;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.AlertDialogBuilder;

public class DialogStackActivity extends FragmentActivity {

    public static final int RUNNING = 1000;

    public static final int PAUSED = 1001;

    public static final int DESTROYED = 1002;

    /**
     * Dialog ids 100 to 102 are handled here; any other id passed to showAlertAction or showDialog
     * falls through to the superclass create and prepare methods.
     */
    public static final int FRAMEWORK_DLG_BASE = 100;

    public static final int ALERT_DLG_ID = FRAMEWORK_DLG_BASE;

    public static final int ALERT_ACTION_DLG_ID = FRAMEWORK_DLG_BASE + 1;

    public static final int INPUT_DLG_ID = FRAMEWORK_DLG_BASE + 2;

    public static final String EXTRA_MESSAGE = "message";

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_TITLE_RES_ID = "titleResId";

    /**
     * Key for a boolean read by the alert dialog's OK button; when true, pressing OK also finishes
     * the activity.
     */
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";

    /**
     * Key for a boolean that, when true, hides the negative button of the confirm and input
     * dialogs instead of showing it.
     */
    public static final String EXTRA_HIDE_NEGIATIVE = "negativeHidden";

    public static final String EXTRA_RAW_DATA = "data";

    /**
     * Builders are created in onCreateDialog and kept so onPrepareDialog can reconfigure the same
     * dialog for each showing. They are dropped in onDestroy.
     */
    private AlertDialogBuilder mInputDialogBuilder;

    private AlertDialogBuilder mConfirmDialogBuilder;

    private AlertDialogBuilder mAlertDialogBuilder;

    /**
     * Text field of the input dialog, created with that dialog and reused, which is why
     * prepareInputDialog clears it before each showing.
     */
    private EditText mDlgEdit;

    /**
     * Released through DeviceUtils in onDestroy.
     */
    protected View mRootView;

    /**
     * attachConfiguration leaves the action bar alone while this field is null.
     */
    protected ActionBarView mActionBar;

    /**
     * Held in a field so the same instance can be removed in onDestroy; forwards every back-stack
     * change to the overridable hook.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            onSystemBackStackChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.getSupportFragmentManager()
                .addOnBackStackChangedListener(mBackStackChangedListener);
    }

    /**
     * Takes the fragment now shown in R.id.layout_stack, the most recently added one, and applies
     * its action-bar settings.
     */
    protected void attachConfiguration() {
        attachConfiguration(getSupportFragmentManager().findFragmentById(R.id.layout_stack));
    }

    /**
     * Gives the fragment the action bar's clicks if it is a View.OnClickListener, and takes its
     * ActionBarConfig if it is an ActionBarProvider; a null config leaves the current bar settings
     * in place. The config is requested with isRootView, so a fragment can supply one bar as root
     * and another when stacked.
     */
    private void attachConfiguration(Fragment fragment) {
        if (mActionBar != null && fragment instanceof View.OnClickListener) {
            mActionBar.setOnClickListener((View.OnClickListener) fragment);
        }

        if (fragment instanceof ActionBarProvider) {
            ActionBarConfig cfg = ((ActionBarProvider) fragment).getActionBarConfig(isRootView());
            if (cfg != null && mActionBar != null) {
                mActionBar.setActionBarConfiguration(cfg);
            }
        }
    }

    /**
     * True while the back stack holds at most one entry. Because push also records the first
     * fragment on the back stack, one push gives a count of 1 and a root view, and two pushes give
     * 2 and no longer a root.
     */
    public boolean isRootView() {
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    /**
     * Without a container id the push overloads target R.id.layout_stack; without a tag the
     * fragment is added untagged.
     */
    public void push(Class<? extends Fragment> fragment) {
        push(fragment, null);
    }

    public void push(Class<? extends Fragment> fragment, Bundle args) {
        // Fragment.instantiate builds the fragment by class name through its no-argument
        // constructor and sets args as its arguments.
        push(Fragment.instantiate(this, fragment.getName(), args));
    }

    public void push(Fragment fragment) {
        push(fragment, null);
    }

    public void push(Fragment fragment, String tag) {
        push(fragment, tag, R.id.layout_stack);
    }

    public void push(Class<? extends Fragment> fragment, int containerId) {
        push(fragment, null, containerId);
    }

    public void push(Class<? extends Fragment> fragment, Bundle args, int containerId) {
        push(Fragment.instantiate(this, fragment.getName(), args), containerId);
    }

    public void push(Fragment fragment, int containerId) {
        push(fragment, null, containerId);
    }

    /**
     * Every push overload ends here; a null fragment is ignored.
     */
    private void push(Fragment fragment, String tag, int containerId) {
        if (fragment == null) {
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // add rather than replace keeps the lower fragments in the container, so popping this one
        // shows them again.
        transaction.add(containerId, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The back-stack entry is what lets pop undo this add and what isRootView counts; the tag
        // doubles as the entry name.
        transaction.addToBackStack(tag);
        // commit is asynchronous, so until the transaction runs findFragmentById and isTopView
        // still see the previous top.
        transaction.commit();
    }

    /**
     * True only if the fragment now shown in R.id.layout_stack is an instance of clz or a
     * subclass; false when the container is empty.
     */
    public boolean isTopView(Class<? extends Fragment> clz) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.layout_stack);
        if (fragment == null)
            return false;

        return clz.isInstance(fragment);
    }

    /**
     * Asynchronously undoes the latest back-stack transaction, removing the fragment the last push
     * added.
     */
    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    public void showInput(CharSequence title, CharSequence message, int positiveId, int positiveTextId,
            Bundle args) {
        showInput(title, message, null, positiveId, positiveTextId, args);
    }

    /**
     * The title is stored as text under EXTRA_TITLE, unlike the alerts, which use a resource id;
     * an empty message is left out, so the dialog gets null. args is merged last and overrides
     * these keys, so a caller can add a negativeTextResId, EXTRA_HIDE_NEGIATIVE or a "textInput"
     * to prefill the field.
     */
    public void showInput(CharSequence title, CharSequence message, CharSequence hintText,
            int positiveId, int positiveTextId, Bundle args) {
        Bundle data = new Bundle();
        data.putCharSequence(EXTRA_TITLE, title);
        if (!TextUtils.isEmpty(message)) {
            data.putCharSequence(EXTRA_MESSAGE, message);
        }
        data.putInt("positiveEventId", positiveId);
        data.putInt("positiveTextResId", positiveTextId);
        // The hint is read only in onCreateDialog, so it takes effect only on the call that first
        // creates the input dialog.
        data.putCharSequence("hintText", hintText);
        if (args != null) {
            data.putAll(args);
        }

        // showDialog runs onCreateDialog on first use and then onPrepareDialog synchronously, so
        // any prefilled text is already in the field here; selecting it lets typing replace it.
        showDialog(INPUT_DLG_ID, data);
        if (mDlgEdit != null) {
            mDlgEdit.selectAll();
        }
    }

    /**
     * The Intent travels in the Bundle under EXTRA_RAW_DATA next to the title resource and
     * message.
     */
    public void showAlert(int titleId, CharSequence message, Intent data) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, titleId);
        b.putCharSequence(EXTRA_MESSAGE, message);
        b.putParcelable(EXTRA_RAW_DATA, data);
        showDialog(ALERT_DLG_ID, b);
    }

    /**
     * Shows any dialog id with only the Intent as argument; ids outside 100 to 102 are created and
     * prepared by the superclass methods.
     */
    public void showAlertAction(int dialogId, Intent data) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_RAW_DATA, data);
        showDialog(dialogId, args);
    }

    /**
     * args is merged after the title and message, so its keys override them and can add
     * EXTRA_FINISH_ACTIVITY.
     */
    public void showAlert(int titleId, CharSequence message, Bundle args) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE_RES_ID, titleId);
        bundle.putCharSequence(EXTRA_MESSAGE, message);
        if (args != null) {
            bundle.putAll(args);
        }

        showDialog(ALERT_DLG_ID, bundle);
    }

    public void showAlert(CharSequence message) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, 0);
        b.putCharSequence(EXTRA_MESSAGE, message);

        showDialog(ALERT_DLG_ID, b);
    }

    public void showAlert(int titleId, CharSequence message) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, titleId);
        b.putCharSequence(EXTRA_MESSAGE, message);

        showDialog(ALERT_DLG_ID, b);
    }

    /**
     * When finishActivity is true, pressing OK also finishes this activity.
     */
    public void showAlert(CharSequence message, boolean finishActivity) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, 0);
        b.putCharSequence(EXTRA_MESSAGE, message);
        b.putBoolean(EXTRA_FINISH_ACTIVITY, finishActivity);
        showDialog(ALERT_DLG_ID, b);
    }

    public void showAlert(int titleId, CharSequence message, boolean finishActivity) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, titleId);
        b.putCharSequence(EXTRA_MESSAGE, message);
        b.putBoolean(EXTRA_FINISH_ACTIVITY, finishActivity);

        showDialog(ALERT_DLG_ID, b);
    }

    /**
     * Passes args to showDialog unchanged; for ids 100 to 102 the Bundle must use the keys the
     * matching prepare method reads.
     */
    public void showAlertAction(int dialogId, Bundle args) {
        showDialog(dialogId, args);
    }

    /**
     * Builds a two-button confirm dialog. An event id of -1 posts nothing for that button, and a
     * negativeTextResId of 0 is shown as Cancel. Example: positiveEventId 7 with negativeEventId
     * -1 makes OK post BoardEvent 7, while Cancel only dismisses.
     */
    public void showAlertAction(int titleId, CharSequence message, int positiveTextResId,
            int negativeTextResId, int positiveEventId, int negativeEventId, Bundle args) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, titleId);
        b.putCharSequence(EXTRA_MESSAGE, message);
        b.putInt("positiveEventId", positiveEventId);
        b.putInt("negativeEventId", negativeEventId);
        b.putInt("positiveTextResId", positiveTextResId);
        b.putInt("negativeTextResId", negativeTextResId);
        if (args != null) {
            b.putAll(args);
        }

        showDialog(ALERT_ACTION_DLG_ID, b);
    }

    /**
     * Only a positive event is set: negativeEventId is absent and reads back as -1, so the Cancel
     * button that prepareConfirmDialog adds only dismisses. Mind the order: positiveId is the
     * button text resource and eventId the event.
     */
    public void showAlertAction(int titleId, CharSequence message, int positiveId, int eventId,
            Bundle args) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RES_ID, titleId);
        b.putCharSequence(EXTRA_MESSAGE, message);
        b.putInt("positiveEventId", eventId);
        b.putInt("positiveTextResId", positiveId);
        if (args != null) {
            b.putAll(args);
        }

        showDialog(ALERT_ACTION_DLG_ID, b);
    }

    /**
     * Removes the listener added in onCreate so the FragmentManager stops calling back into this
     * activity, and drops the builders, which were built with this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceUtils.releaseView(mRootView);

        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);

        mConfirmDialogBuilder = null;
        mInputDialogBuilder = null;
        mAlertDialogBuilder = null;
    }
    /**
     * When fragment-stack change.
     */
    protected void onSystemBackStackChanged() {}


    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and service lookup of this activity goes through the wrapper created here
        // around newBase.
        super.attachBaseContext(new a.a.a.a.b(newBase));
    }

    /**
     * The framework calls this before every showing of a managed dialog, after onCreateDialog has
     * run once for that id; each framework id is routed to the method that reconfigures its
     * builder from args.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case ALERT_DLG_ID:
                prepareAlertDialog(args);
                break;
            case ALERT_ACTION_DLG_ID:
                prepareConfirmDialog(args);
                break;
            case INPUT_DLG_ID:
                prepareInputDialog(args);
                break;
            default:
                super.onPrepareDialog(id, dialog, args);
        }

        return;
    }

    /**
     * Applies title resource and message to the kept builder; before onCreateDialog has run the
     * builder is null and nothing is set. OK finishes the activity only when args carries
     * EXTRA_FINISH_ACTIVITY true; otherwise its listener does nothing.
     */
    private void prepareAlertDialog(final Bundle args) {
        int titleId = args.getInt(EXTRA_TITLE_RES_ID);
        CharSequence message = args.getCharSequence(EXTRA_MESSAGE);
        if (mAlertDialogBuilder != null) {
            mAlertDialogBuilder.setTitle(titleId);
            mAlertDialogBuilder.setMessage(message);
            mAlertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (args != null && args.getBoolean(EXTRA_FINISH_ACTIVITY)) {
                        DialogStackActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Reconfigures the reused input dialog for this showing; without args it keeps the previous
     * configuration.
     */
    private void prepareInputDialog(final Bundle args) {
        if (args == null) {
            return;
        }

        final CharSequence title = args.getCharSequence(EXTRA_TITLE);
        final CharSequence message = args.getCharSequence(EXTRA_MESSAGE);

        int positiveResId = args.getInt("positiveTextResId", 0);
        int negativeResId = args.getInt("negativeTextResId", 0);
        boolean hideNegative = args.getBoolean(EXTRA_HIDE_NEGIATIVE, false);
        // Cancel text is substituted only when no negative text was given and the button is not
        // hidden.
        if (negativeResId == 0 && !hideNegative) {
            // Show Cancel for empty
            negativeResId = R.string.Cancel;
        }

        // -1 marks a button with no event to post.
        final int positiveEventId = args.getInt("positiveEventId", -1);
        final int negativeEventId = args.getInt("negativeEventId", -1);
        // OK with an empty field returns before hiding the keyboard, dismissing or posting.
        // Otherwise the pressed button and the typed text go into args under "which" and
        // "textInput", and args becomes the event's extras, so a subscriber gets the caller's keys
        // together with the input.
        DialogInterface.OnClickListener defaultOkHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = mDlgEdit.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    return;
                }

                UiUtils.hideKeyboard(DialogStackActivity.this, mDlgEdit);
                dialog.dismiss();
                if (positiveEventId != -1) {
                    args.putInt("which", which);
                    BoardEvent event = new BoardEvent(positiveEventId);
                    if (mDlgEdit != null) {
                        args.putString("textInput", input);
                    }
                    event.setExtras(args);
                    EventBusHolder.getBus().post(event);
                }
            }
        };

        // Cancel hides the keyboard and dismisses; it posts an event only when negativeEventId was
        // given, with "which" added but no "textInput".
        DialogInterface.OnClickListener defaultCancelHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UiUtils.hideKeyboard(DialogStackActivity.this, mDlgEdit);
                        dialog.dismiss();
                        if (negativeEventId != -1) {
                            args.putInt("which", which);
                            BoardEvent event = new BoardEvent(negativeEventId);
                            event.setExtras(args);
                            EventBusHolder.getBus().post(event);
                        }
                    }
                };

        // Cleared before every showing so text from an earlier input does not carry over.
        if (mDlgEdit != null) {
            mDlgEdit.setText("");
        }

        // A "textInput" put into args by the caller prefills the field; an empty one leaves it
        // cleared.
        if (args != null && args.containsKey("textInput")) {
            String input = args.getString("textInput");
            if (!TextUtils.isEmpty(input)) {
                mDlgEdit.setText(input);
            }
        }

        if (mInputDialogBuilder != null) {
            mInputDialogBuilder.setTitle(title);
            mInputDialogBuilder.setMessage(message);
            mInputDialogBuilder.setPositiveButton(positiveResId, defaultOkHandler);
            if (!hideNegative) {
                mInputDialogBuilder.setNegativeButton(negativeResId, defaultCancelHandler);
            } else {
                mInputDialogBuilder.hideNegativeButton();
            }
        }
    }

    /**
     * Same handling as the input dialog, without a text field: missing negative text becomes
     * Cancel, -1 event ids post nothing, and each press dismisses and posts args with "which"
     * added. Here Cancel text is defaulted before the hide flag is checked.
     */
    private void prepareConfirmDialog(final Bundle args) {
        if (args == null) {
            return;
        }

        int titleId = args.getInt(EXTRA_TITLE_RES_ID, 0);
        CharSequence message = args.getCharSequence(EXTRA_MESSAGE);

        int positiveResId = args.getInt("positiveTextResId", 0);
        int negativeResId = args.getInt("negativeTextResId", 0);
        if (negativeResId == 0) {
            // Show Cancel for empty
            negativeResId = R.string.Cancel;
        }

        final int positiveEventId = args.getInt("positiveEventId", -1);
        final int negativeEventId = args.getInt("negativeEventId", -1);
        DialogInterface.OnClickListener defaultOkHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (positiveEventId != -1) {
                    args.putInt("which", which);
                    BoardEvent event = new BoardEvent(positiveEventId);
                    event.setExtras(args);
                    EventBusHolder.getBus().post(event);
                }
            }
        };

        DialogInterface.OnClickListener defaultCancelHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (negativeEventId != -1) {
                            args.putInt("which", which);
                            BoardEvent event = new BoardEvent(negativeEventId);
                            event.setExtras(args);
                            EventBusHolder.getBus().post(event);
                        }
                    }
                };

        mConfirmDialogBuilder.setTitle(titleId);
        mConfirmDialogBuilder.setMessage(message);
        mConfirmDialogBuilder.setPositiveButton(positiveResId, defaultOkHandler);

        // EXTRA_HIDE_NEGIATIVE defaults to false, so the negative button shows unless a caller
        // sets it.
        if (!args.getBoolean(EXTRA_HIDE_NEGIATIVE, false)) {
            mConfirmDialogBuilder.setNegativeButton(negativeResId, defaultCancelHandler);
        }else {
            mConfirmDialogBuilder.hideNegativeButton();
        }

    }

    /**
     * Runs once per dialog id before its first showing; the builder goes into a field so
     * onPrepareDialog can change title, message and buttons on later showings without building a
     * new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case ALERT_DLG_ID:
                mAlertDialogBuilder = new AlertDialogBuilder(this);
                return mAlertDialogBuilder.create();
            case ALERT_ACTION_DLG_ID:
                mConfirmDialogBuilder = new AlertDialogBuilder(this);
                return mConfirmDialogBuilder.create();
            case INPUT_DLG_ID:
                mInputDialogBuilder = new AlertDialogBuilder(this);
                // Inflated with no parent; the builder takes it as the dialog's content view.
                mDlgEdit = (EditText) getLayoutInflater().inflate(
                        R.layout.layout_input_dialog_edittext, null);
                // Keeps the positive button enabled only while the field holds text, in step with
                // the empty-input check in the OK handler.
                mDlgEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mInputDialogBuilder.setButtonEnabled(R.id.btn_positive, !TextUtils.isEmpty(s));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                mInputDialogBuilder.setView(mDlgEdit);
                mDlgEdit.requestFocus();
                // showDialog shows the dialog only after onCreateDialog returns, so the 200 ms
                // delay lets the keyboard request run once the field is on screen.
                mDlgEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.showKeyboard(DialogStackActivity.this, mDlgEdit);
                    }
                }, 200);

                // set hint-text
                if (args != null && args.containsKey("hintText")) {
                    mDlgEdit.setHint(args.getCharSequence("hintText"));
                }

                return mInputDialogBuilder.create();
        }

        // Ids other than 100 to 102 are left to the superclass onCreateDialog.
        return super.onCreateDialog(id, args);
    }

    public interface BackInterceptor{
        boolean shouldIntercept();
    }
}
