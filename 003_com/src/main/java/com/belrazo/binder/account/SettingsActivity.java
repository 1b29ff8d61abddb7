/*
 * Stack activity that hosts the settings screen and asks for logout confirmation.
 * prepareAlertDialog pushes a SettingsFragment on a fresh start and looks it up by tag after
 * recreation. The activity is registered on the EventBus from onCreate until onDestroy. Dialog id
 * 1 asks for confirmation; confirming notifies the fragment, finishes the activity and posts
 * message 104.
 */
package com.belrazo.binder.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.settings.SettingsFragment;
import com.belrazo.binder.util.AppUtils;

public class SettingsActivity extends MXStackActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * The fragment that a fresh start creates in prepareAlertDialog.
     */
    private static Class<? extends SettingsFragment> settingsFragmentClass = SettingsFragment.class;
    /**
     * Held so the logout handler can notify the fragment; it is re-found by tag after recreation.
     */
    private SettingsFragment settingsFragment;

    /**
     * Returns the class that prepareAlertDialog instantiates on a fresh start.
     */
    public static Class<? extends SettingsFragment> getSettingsFragmentClass() {
        return settingsFragmentClass;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, which runs before super.onDestroy.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void prepareAlertDialog(Bundle savedInstanceState) {
        // After recreation the stack already holds the fragment, so it is found by the same tag
        // instead of being pushed a second time. Both branches must use "settings_fragment".
        if (savedInstanceState == null) {
            settingsFragment = (SettingsFragment)Fragment.instantiate(this, getSettingsFragmentClass().getName());
            super.push(settingsFragment, "settings_fragment");
        } else {
            settingsFragment = (SettingsFragment) super.findFragmentByTag("settings_fragment");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // 1 is the logout confirmation dialog
        if (id == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
            builder.setPositiveButton(R.string.Logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The order is: notify the fragment, then finish the activity, then post
                    // message 104 on the EventBus.
                    if (settingsFragment != null) {
                        settingsFragment.onSettingsChanged();
                    }
                    AppUtils.finishActivity(SettingsActivity.this);
                    final Message message = new Message(104);
                    EventBus.getInstance().post(message);
                }
            });
            // Cancel has no action; AlertDialog buttons dismiss the dialog by default.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            return builder.create();
        }
        else
            return super.onCreateDialog(id, args);
    }

}
