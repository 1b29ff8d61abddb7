package com.belrazo.binder.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Feedback form: a category and a message, sent as the user's feedback with the category as
 * subject and the app version and device under the message.
 */
public class SendFeedbackFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    private Spinner categorySpinner;
    private EditText messageEdit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categorySpinner = (Spinner) view.findViewById(R.id.sp_feedback_category);
        categorySpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getCategories()));
        messageEdit = (EditText) view.findViewById(R.id.et_feedback_message);
    }

    protected String[] getCategories() {
        return new String[]{AppDefs.FEEDBACK_CATEGORY_BUG, AppDefs.FEEDBACK_CATEGORY_PRODUCT};
    }

    protected int getTitleResId() {
        return R.string.Submit_Feedback;
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(getTitleResId());
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.showRightButtonAsNormal(R.string.Send);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_text:
                close();
                break;
            case R.id.btn_right_text:
                send();
                break;
            default:
                break;
        }
    }

    private void send() {
        String message = messageEdit.getText().toString();
        if (TextUtils.isEmpty(message)) {
            messageEdit.requestFocus();
            return;
        }
        UIDevice.hideSoftKeyboard(getActivity());
        String subject = (String) categorySpinner.getSelectedItem();
        String content = String.format(AppDefs.FEEDBACK_CONTENT_PATTERN, subject, message, getString(R.string.app_name),
                UIDevice.getVersionName(getActivity()), Build.MODEL + "/Android " + Build.VERSION.RELEASE);
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        MyProfileInteractorImpl.getInstance().sendFeedback(subject, content, me.getFirstName(), me.getEmail(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                close();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                showError(errorMsg);
            }
        });
    }

    private void close() {
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            UIDevice.popFragment(getActivity());
        } else {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }
}
