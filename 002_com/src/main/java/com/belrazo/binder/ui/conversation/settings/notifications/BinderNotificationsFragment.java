/*
 * Screen where the user picks how much notification activity one binder produces: all, related
 * only, or nothing. The binder comes from the fragment arguments and is handed to a
 * BinderNotificationPresenterImpl, which sets the initial level back through setNotificationLevel.
 * A tap on an option row updates the checkboxes and, with sync true, asks the presenter to save
 * the level. The options are enabled only while the current user's account-wide binder level is 0;
 * otherwise a link to the account notification settings is shown.
 */
package com.belrazo.binder.ui.conversation.settings.notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.settings.notifications.UserNotificationsFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class BinderNotificationsFragment extends MvpFragment<BinderNotificationPresenter>
        implements View.OnClickListener, SimpleBarConfigurationFactory, BinderNotificationView {

    public static final String TAG = BinderNotificationsFragment.class.getSimpleName();

    private CheckBox allActivitiesCheck;
    private CheckBox relatedCheck;
    private CheckBox nothingCheck;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must be initialized here, before onViewCreated calls onViewCreate, because
        // that call reads the binder.
        mPresenter = new BinderNotificationPresenterImpl();
        mPresenter.initialize(getBinderFromArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_binder_notifications, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View lineGoAppInfo = view.findViewById(R.id.line_go_settings);
        lineGoAppInfo.setOnClickListener(this);

        View lineActivities = view.findViewById(R.id.line_all_activities);
        lineActivities.setOnClickListener(this);

        allActivitiesCheck = (CheckBox) view.findViewById(R.id.chk_all_activities);
        allActivitiesCheck.setOnClickListener(this);

        View lineRelated = view.findViewById(R.id.line_related);
        lineRelated.setOnClickListener(this);

        relatedCheck = (CheckBox) view.findViewById(R.id.chk_related);

        View lineNothing = view.findViewById(R.id.line_nothing);
        lineNothing.setOnClickListener(this);

        nothingCheck = (CheckBox) view.findViewById(R.id.chk_nothing);

        View tvGoAccountSettings = view.findViewById(R.id.tv_go_account_settings);
        tvGoAccountSettings.setOnClickListener(this);

        // The checkbox fields must be set before updateViewState and before onViewCreate, which
        // calls setNotificationLevel on these checkboxes.
        updateViewState();

        mPresenter.onViewCreate(this);
    }

    private void updateViewState() {
        // Enabled only while the account-wide binder level is 0; for example, an account level of
        // 10 greys out every option row and its text.
        boolean enabled = isNotificationEnabled();

        allActivitiesCheck.setEnabled(enabled);
        TextView tvAll = (TextView) mRootView.findViewById(R.id.tv_all_activities);
        tvAll.setEnabled(enabled);
        mRootView.findViewById(R.id.line_all_activities).setEnabled(enabled);

        relatedCheck.setEnabled(enabled);
        TextView tvRelated = (TextView) mRootView.findViewById(R.id.tv_related);
        tvRelated.setEnabled(enabled);
        View lineRelated = mRootView.findViewById(R.id.line_related);
        lineRelated.setEnabled(enabled);

        nothingCheck.setEnabled(enabled);
        TextView tvNothing = (TextView) mRootView.findViewById(R.id.tv_nothing);
        tvNothing.setEnabled(enabled);
        mRootView.findViewById(R.id.line_nothing).setEnabled(enabled);

        UserBinder binder = getBinderFromArguments();
        // Conversation binders hide the related-only row, so only all or nothing can be picked
        // there.
        lineRelated.setVisibility(binder != null && binder.isConversation() ? View.GONE :
                View.VISIBLE);

        View lineGoToAccountSettings = mRootView.findViewById(R.id.line_go_account_settings);
        // Shown exactly when the options above are disabled, since both test the same account
        // level against 0, so the user can go and change it.
        lineGoToAccountSettings.setVisibility(MyProfileInteractorImpl.getInstance().getCurrentUser().getBinderNotificationLevel() ==
                0 ? View.GONE : View.VISIBLE);
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Title from the Notifications string, a default back button and no right button.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Notifications);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onResume() {
        // When the root layout is a flipper, child 1 is shown while the system allows this app's
        // notifications, and child 0 when they are turned off at system level.
        if (mRootView instanceof ViewFlipper) {
            ((ViewFlipper) mRootView).setDisplayedChild(
                    NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? 1 : 0);
        }
        // Re-read on every resume, so a change made in the account notification settings or the
        // system settings shows when the user comes back.
        updateViewState();
        super.onResume();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // BinderNotificationView
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void setNotificationLevel(int level, boolean sync) {
        Log.i(TAG, "setNotificationLevel: level={}", level);
        // 0: all activities, 10: related only, 20: nothing
        switch (level) {
            case 0:
                allActivitiesCheck.setChecked(true);
                allActivitiesCheck.setVisibility(View.VISIBLE);
                relatedCheck.setChecked(false);
                relatedCheck.setVisibility(View.GONE);
                nothingCheck.setChecked(false);
                nothingCheck.setVisibility(View.GONE);
                break;
            case 10:
                allActivitiesCheck.setChecked(false);
                allActivitiesCheck.setVisibility(View.GONE);
                relatedCheck.setChecked(true);
                relatedCheck.setVisibility(View.VISIBLE);
                nothingCheck.setChecked(false);
                nothingCheck.setVisibility(View.GONE);
                break;
            case 20:
                allActivitiesCheck.setChecked(false);
                allActivitiesCheck.setVisibility(View.GONE);
                relatedCheck.setChecked(false);
                relatedCheck.setVisibility(View.GONE);
                nothingCheck.setChecked(true);
                nothingCheck.setVisibility(View.VISIBLE);
                break;
        }

        // sync is true only for taps in onClick; the presenter's own calls pass false, so they do
        // not trigger another save.
        if (mPresenter != null && sync) {
            mPresenter.updateNotificationLevel(level);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.line_go_settings) {
            openAppSettings();
        } else if (id == R.id.btn_left_text) {
            UIDevice.popFragment(getActivity());
        } else if (id == R.id.line_all_activities) {
            // Fires only when this option is not already the shown selection; for example, with
            // level 10 shown a tap here finds the box unchecked and sets level 0, while a second
            // tap does nothing.
            if (!allActivitiesCheck.isChecked() || allActivitiesCheck.getVisibility() == View.GONE) {
                setNotificationLevel(0, true);
            }
        } else if (id == R.id.line_related) {
            if (!relatedCheck.isChecked() || relatedCheck.getVisibility() == View.GONE) {
                setNotificationLevel(10, true);
            }
        } else if (id == R.id.line_nothing) {
            if (!nothingCheck.isChecked() || nothingCheck.getVisibility() == View.GONE) {
                setNotificationLevel(20, true);
            }
        } else if (id == R.id.tv_go_account_settings) {
            openAccountSettings();
        }
    }

    private void openAppSettings() {
        try {
            Intent intent = new Intent();
            // Opens the system app details page for this package; any failure, such as no matching
            // activity, is logged instead of thrown.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", ApplicationDelegate.getPackageName(), null);
            intent.setData(uri);
            super.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "openAppInfo: cannot open app info!");
        }
    }

    private void openAccountSettings() {
        // Shows the account notification fragment in a stack activity, with no arguments.
        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, UserNotificationsFragment.class, null);
    }

    private boolean isNotificationEnabled() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getBinderNotificationLevel() == 0;
    }

    /**
     * Unwraps the Parceler-wrapped UserBinderVO stored under "binder" and converts it, returning
     * null when there are no arguments or no such value. Called from onCreate and from
     * updateViewState.
     */
    private UserBinder getBinderFromArguments() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("binder"));
        if (vo != null) {
            return vo.toUserBinder();
        }
        return null;
    }
}
