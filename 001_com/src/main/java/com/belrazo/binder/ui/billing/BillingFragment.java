package com.belrazo.binder.ui.billing;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.settings.EmailVerificationActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import org.json.JSONObject;

/**
 * Shows the user's plan in a PackPreference. Picking the business free plan without an org offers
 * "Upgrade", which creates the org (after the email is verified); moving to business pro offers
 * "Send", which asks for more information.
 */
public class BillingFragment extends PreferenceFragmentCompat implements BillingView,
        RadioGroup.OnCheckedChangeListener, View.OnClickListener, SimpleBarConfigurationFactory {

    private static final String logTag = BillingFragment.class.getSimpleName();

    private BillingPresenter presenter;
    private PackPreference packPref;
    private ActionBarView actionBar;
    private boolean moreInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BillingPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
        packPref = new PackPreference(getContext());
        packPref.setOnCheckedChangeListener(this);
        screen.addPreference(packPref);
        setPreferenceScreen(screen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(0xffffffff);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean showBack) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                BillingFragment.this.actionBar = actionbar;
                actionbar.setTitle(R.string.your_plan);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (presenter != null && checkedId == R.id.radio_standard) {
            presenter.onPlanChanged("belrazo-business-free");
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_left_text) {
            UIDevice.popFragment(getActivity());
        } else if (id == R.id.btn_right_text && presenter != null) {
            if (moreInfo) {
                presenter.sendMoreInfo();
            } else {
                presenter.isEmailVerified();
            }
        }
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void setPackInfo(JSONObject packInfo) {
        Log.i(logTag, "setPackInfo(), packInfo={}", packInfo);
    }

    @Override
    public void showBusinessFreeOption(boolean show) {
        packPref.showBusinessFreeOption(show);
    }

    @Override
    public void showPlanDetail(String planCode) {
        if ("belrazo-business-free".equals(planCode)) {
            packPref.setPlanType(getString(R.string.business_free));
        } else if ("belrazo-business-single".equals(planCode)) {
            packPref.setPlanType(getString(R.string.individual_free));
        } else {
            packPref.setPlanType(getString(R.string.business_pro));
        }
    }

    @Override
    public void setCurrentPlan(String planCode) {
        if ("belrazo-business-free".equals(planCode)) {
            packPref.check(R.id.radio_standard);
        }
    }

    @Override
    public void hideCreateButton() {
        if (actionBar != null) {
            actionBar.hideRightButton();
        }
    }

    @Override
    public void setUpgrade() {
        moreInfo = false;
        if (actionBar != null) {
            actionBar.showRightButtonAsNormal(R.string.Upgrade);
        }
    }

    @Override
    public void setMoreInfo() {
        moreInfo = true;
        if (actionBar != null) {
            actionBar.showRightButtonAsNormal(R.string.Send);
        }
    }

    @Override
    public void onSendBusinessProInfoSuccess() {
        hideCreateButton();
    }

    @Override
    public void onSendBusinessProInfoFailed() {
        UIDevice.showShortToast(getActivity(), R.string.Failed);
    }

    @Override
    public void isEmailVerified(boolean verified) {
        if (verified) {
            UIDevice.showAdaptiveUI(getActivity(), BillingActivity.class, CreateOrgFragment.class.getName(), null);
        } else {
            EmailVerificationActivity.open(getActivity(), null);
        }
    }
}
