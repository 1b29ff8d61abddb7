/*
 * Shows a settings screen with three switches for the current user's binder, meet and email
 * notifications, plus a row that opens the system app-details page. Each switch's state is read
 * from the profile interactor singleton's current user when the view is created, and each tap
 * writes the new state back through the same singleton. On resume, if the inflated root is a
 * ViewFlipper, it shows one of two children depending on whether the system allows notifications
 * for the app.
 */
package com.belrazo.binder.ui.settings.notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

public class UserNotificationsFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {

    private final static String logTag = UserNotificationsFragment.class.getSimpleName();

    /**
     * Holds the action bar passed to the bar configuration; it stays null until configure runs.
     */
    private ActionBarView  actionBar;

    private SwitchCompat emailSwitch;
    private SwitchCompat meetSwitch;
    private SwitchCompat binderSwitch;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_notifications, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View lineGoAppInfo = view.findViewById(R.id.line_go_settings);
        lineGoAppInfo.setOnClickListener(this);

        binderSwitch = (SwitchCompat) view.findViewById(R.id.switch_binder);
        // A click listener runs after the switch has toggled, so checked means the user just
        // turned it on. On sends level 0 and off sends level 20.
        binderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binderSwitch.isChecked()) {
                    MyProfileInteractorImpl.getInstance().setBinderNotificationLevel(0, null);
                } else {
                    MyProfileInteractorImpl.getInstance().setBinderNotificationLevel(20, null);
                }
            }
        });
        // Checked only when the stored level is exactly 0, so 20 or any other value shows as off.
        // Calling setChecked here does not fire the click listener above, so no write is sent on
        // setup.
        binderSwitch.setChecked(MyProfileInteractorImpl.getInstance().getCurrentUser().getBinderNotificationLevel() == 0);

        meetSwitch = (SwitchCompat) view.findViewById(R.id.switch_meet);
        // Same scheme as the binder switch: on sends level 0, off sends level 20.
        meetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (meetSwitch.isChecked()) {
                    MyProfileInteractorImpl.getInstance().setMeetNotificationLevel(0, null);
                } else {
                    MyProfileInteractorImpl.getInstance().setMeetNotificationLevel(20, null);
                }
            }
        });
        meetSwitch.setChecked(MyProfileInteractorImpl.getInstance().getCurrentUser().getMeetNotificationLevel() == 0);

        emailSwitch = (SwitchCompat) view.findViewById(R.id.switch_email);
        emailSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email uses a boolean rather than a level and passes the post-toggle checked
                // state straight through.
                MyProfileInteractorImpl.getInstance().setEmailNotificationEnabled(emailSwitch.isChecked(), null);
            }
        });
        emailSwitch.setChecked(MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailNotificationsEnabled());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean first) {
        // The first flag is not consulted, so every call returns the same setup: title, default
        // back button and no right button.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setTitle(R.string.Notifications);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onResume() {
        // Child 1 is shown when notifications are enabled for the app and child 0 when they are
        // blocked. Because this runs on every resume, changing the setting in system settings and
        // coming back updates the screen.
        if (mRootView instanceof ViewFlipper) {
            NotificationManagerCompat compat = NotificationManagerCompat.from(getContext());
            boolean enabled = compat.areNotificationsEnabled();
            ((ViewFlipper) mRootView).setDisplayedChild(enabled ? 1 : 0);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The settings row is the one view this fragment registers with this listener in
        // onViewCreated.
        int id = v.getId();
        if (id == R.id.line_go_settings) {
            openAppInfo();
        } else if (id == R.id.btn_left_text) {
           UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    /**
     * Builds an application-details intent with a package: URI naming this app. Any Throwable,
     * such as no activity resolving the intent, is printed and logged as a warning instead of
     * escaping the click handler.
     */
    private void openAppInfo() {
        try{
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", ApplicationDelegate.getPackageName(), null);
            intent.setData(uri);
            super.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(logTag, "openAppInfo: cannot open app info!");
        }
    }
}
