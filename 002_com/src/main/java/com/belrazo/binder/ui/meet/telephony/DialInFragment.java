/*
 * Shows dial-in details for a meet and places the phone call. The presenter is created in onCreate
 * with saved call-in data, attached in onViewCreated and detached and cleaned up as the view and
 * fragment are destroyed. It pushes the meet id, participant number and location and number
 * through the setters. Tapping the location opens SelectRegionFragment, whose result is saved and
 * shown; tapping the number asks for confirmation and hands it to the presenter, and dial requests
 * call permission before starting the call.
 */
package com.belrazo.binder.ui.meet.telephony;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;

import org.apache.commons.lang3.StringUtils;

public class DialInFragment extends MXFragment implements DialInView,
        SimpleBarConfigurationFactory, View.OnClickListener {
    public static final String EXTRA_KEY_NUMBER = "extra_key_number";
    public static final String EXTRA_KEY_LOCATION = "extra_key_location";
    private DialInPresenter presenter;
    private TextView locationView;
    private TextView numberView;
    private TextView meetIdView;
    private TextView participantNumberView;
    private TextView meetInfoView;

    /**
     * Closing tears down the adaptive UI that hosts this fragment.
     */
    private void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isActivityOwner) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView barView) {
                barView.setTitle(R.string.Dial_in);
                barView.hideLeftButton();
                barView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view and is seeded with the last call-in data read
        // through LiveMeetManager.
        presenter = new DialInPresenterImpl();
        presenter.initialize(LiveMeetManager.readLastCallInData(getContext()));
    }

    @Override
    public void onDestroy() {
        // The reference is dropped after cleanup so later callbacks such as the dial confirmation,
        // which null-check it, do nothing.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_dial_in, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView.findViewById(R.id.layout_location).setOnClickListener(this);
        locationView = (TextView) mRootView.findViewById(R.id.tv_location);
        numberView = (TextView) mRootView.findViewById(R.id.tv_number);
        numberView.setOnClickListener(this);
        meetIdView = (TextView) mRootView.findViewById(R.id.tv_meet_id);
        participantNumberView = (TextView) mRootView.findViewById(R.id.tv_participant_number);
        meetInfoView = (TextView) mRootView.findViewById(R.id.tv_meet_info);

        meetInfoView.setText(ApplicationDelegate.getString(R.string.information));

        // Attached only after every view is found, so setters the presenter calls see non-null
        // views.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detached before the views are torn down.
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void setMeetId(String meetId) {
        // Inserts a space after every full group of three characters: "123456789" becomes "123 456
        // 789 " and "12345" becomes "123 45"; a null or empty id leaves the old text.
        if (meetIdView != null && !TextUtils.isEmpty(meetId)) {
            meetIdView.setText(meetId.replaceAll("(.{3})", "$1 "));
        }
    }

    @Override
    public void setParticipantNumber(String pwd) {
        // A null or empty value keeps the existing text.
        if (participantNumberView != null && !StringUtils.isEmpty(pwd)) {
            participantNumberView.setText(pwd);
        }
    }

    @Override
    public void requestCallPermission(final ApiCallback<Void> callback) {
        FragmentActivity activity = getActivity();
        // Without an activity there is no prompt and the callback never runs.
        if (activity == null) {
            return;
        }
        // With no callback the request still runs, but nothing is told when it is granted.
        PermissionHelper.ResultListener permissionHelper = null;
        if (callback != null) {
            permissionHelper = new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
                    callback.onCompleted(null);
                }
            };
        }
        // The callback fires only when all permissions are granted; request code 20230 labels this
        // request to the helper.
        mPermissionHelper.checkAndRequestPermissions(activity, 20230, permissionHelper);
    }

    @Override
    public void dial(final String number) {
        // A null or empty number is ignored.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // ACTION_CALL places the call directly and needs the call-phone permission, so the call
        // starts only once permission is granted; a refusal does nothing.
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestCallPermission(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                startActivity(intent);
            }

            @Override
            public void onFailed(SessionError error) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) { // On Close
            onClose();
        } else if (id == R.id.layout_location) {
            Bundle bundle = new Bundle();
            // Both views are bound together in onViewCreated, so checking one covers the other;
            // before that the bundle stays empty.
            if (this.locationView != null) {
                bundle.putString(EXTRA_KEY_LOCATION, locationView.getText().toString());
                bundle.putString(EXTRA_KEY_NUMBER, numberView.getText().toString());
            }
            // Request code 11 must match the check in onActivityResult.
            UIDevice.showAdaptiveUIForResult(getActivity(), this,
                    11, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectRegionFragment.class.getName(), bundle, null);
        } else if (id == R.id.tv_number) {
            onNumberClicked(v);
        }
    }

    public void onNumberClicked(View v) {
        if (v == null) {
            return;
        }
        // The tapped view is the number TextView, so its text is the number to call.
        final String number = ((TextView) v).getText().toString();
        if (StringUtils.isEmpty(number)) {
            return;
        }
        // The app's label fills the Dial_return text so the prompt names this app.
        String appName = ApplicationDelegate.getContext().getPackageManager().getApplicationLabel(
                ApplicationDelegate.getContext().getApplicationInfo()).toString();
        String message = getString(R.string.Dial_confirm) + '\n' + String.format(
                getString(R.string.Dial_return), appName);
        MXAlertDialog.showConfirmDialog(getActivity(), null, message, R.string.Dial,
                new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        if (presenter != null) {
                            presenter.onSelectPhoneNumber(number);
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results from the region picker, request 11, are handled; the picked location and
        // number are saved through LiveMeetManager, then shown.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 11)) {
            String location = (String) data.getExtras().get(EXTRA_KEY_LOCATION);
            String number = (String) data.getExtras().get(EXTRA_KEY_NUMBER);
            LiveMeetManager.writeLastCallInData(getContext(), location, number);
            setLocationNumber(location, number);
        }
    }

    @Override
    public void setLocationNumber(String location, String number) {
        // Each value is applied on its own; an empty location or number leaves that field
        // unchanged.
        if (locationView != null && !StringUtils.isEmpty(location)) {
            locationView.setText(location);
        }
        if (numberView != null && !StringUtils.isEmpty(number)) {
            numberView.setText(number);
        }
    }
}
