/*
 * Drives the email-and-password login screen: it builds a LoginPresenterImpl, attaches the
 * optional partner LoginServiceProvider to that presenter, and forwards lifecycle and
 * activity-result callbacks to the provider when one exists. Button taps and the keyboard Done
 * action lead to attemptLogin, which checks the network and the input before asking the presenter
 * to log in. The presenter answers through the LoginView methods to show progress, errors or
 * navigation, or to retry. A retry starts a Handler loop that polls the SDK connection once a
 * second and logs in again once connected, or reports failure when the countdown runs out.
 */
package com.belrazo.binder.ui.login;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.provider.LoginServiceProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.net.URL;

public class LoginFragment extends MvpFragment<LoginPresenter> implements View.OnClickListener,
        TextView.OnEditorActionListener, LoginView {
    private final static String TAG = LoginFragment.class.getSimpleName();
    private EditText emailField;
    private EditText passwordField;

    private Button loginButton;
    private LoginServiceProvider loginServiceProvider;

    /**
     * 连接SDK服务器重试计数因子
     */
    private int retryCount = 10;

    /**
     * 在LoginFragment被创建时,初始化LoginFragment
     * 
     * @param savedInstanceState
     *            {@link android.os.Bundle}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created before the provider because the provider is initialized with
        // it; the view is attached to the presenter later, in onViewCreated.
        mPresenter = new LoginPresenterImpl();
        mPresenter.initialize(null);

        PartnerServiceFactory serviceFactory = ApplicationDelegate.getInstance()
                .getPartnerServiceFactory();
        // With no partner factory the provider stays null, and every later lifecycle hook checks
        // for that before forwarding.
        if (serviceFactory != null) {
            loginServiceProvider = serviceFactory.getLoginProvider();
            loginServiceProvider.initialize(mPresenter);
            loginServiceProvider.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onResume() {
        if (loginServiceProvider != null)
            loginServiceProvider.onResume(this);
        super.onResume();
    }

    /**
     * 在View创建时,fragment初始化一些必要的变量
     * 
     * @param view
     *            {@link android.view.View}
     * @param savedInstanceState
     *            {@link android.os.Bundle}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (loginServiceProvider != null) {
            loginServiceProvider.onViewCreated(this, view, savedInstanceState);
        }
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }

        emailField = (EditText) view.findViewById(R.id.edt_email);
        passwordField = (EditText) view.findViewById(R.id.edt_password);
        emailField.setOnEditorActionListener(this);
        emailField.setFocusable(true);
        emailField.requestFocus();
        passwordField.setOnEditorActionListener(this);
        // button_login and btn_back are used without a null check, so the layout has to contain
        // them; the forgot-password and other-login buttons are optional.
        loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
        Button btnForgetPwd = (Button) view.findViewById(R.id.btn_forget_password);
        if (btnForgetPwd != null) {
            btnForgetPwd.setOnClickListener(this);
        }
        ImageButton back = (ImageButton) view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        Button otherLoginButton = (Button) view.findViewById(R.id.btn_other_login);
        if (otherLoginButton != null) {
            otherLoginButton.setOnClickListener(this);
        }
        // When the flag is off, the whole other_login container is hidden, so the SSO button
        // cannot be reached.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_other_login_option)) {
            view.findViewById(R.id.other_login).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginServiceProvider != null) {
            loginServiceProvider.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * 显示正在登陆
     */
    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity(), getString(R.string.Logging_In));
    }

    /**
     * 显示登陆失败对话框
     */
    @Override
    public void showLoginError(int error) {
        Log.d(TAG, "showLoginError(), errorCode={}", error);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        Resources res = getResources();
        builder.setTitle(res.getString(R.string.Log_In_Failed));
        // Code 1234 comes from attemptLogin for a badly formed email and puts the typed address in
        // the message. The retry handler uses 3000 after it stops waiting for the connection. Any
        // code without its own branch falls back to the generic wrong-credentials message.
        if (error == 3000) {
            builder.setMessage(res.getString(R.string.Err_User_Not_Online));
        } else if (error == 2010) {
            builder.setMessage((String) res.getString(R.string.Msg_org_expired));
        } else if (error == 1234) {
            builder.setMessage(getString(R.string.Invalid_email_address,
                    emailField.getText().toString()));
        } else {
            builder.setMessage(res
                    .getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again));
        }
        builder.setPositiveButton(R.string.OK, this);
        super.showDialog(builder.create(), "login_failed_dialog");
    }

    @Override
    public void retry() {
        // Message 100 starts the polling loop in handler below.
        handler.sendEmptyMessage(100);
    }

    @Override
    public void navigateToMain() {
        Log.d(TAG, "navigateToMain()");
        Navigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void navigateToEmailVerification() {
        // not implemented
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (loginServiceProvider != null) {
            loginServiceProvider.onDestroy(this);
        }
        // Drops any pending retry message so that the handler cannot call the presenter or read
        // the fields after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action logs in; returning false for other actions leaves them to default
        // handling, such as moving focus to the next field.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            return true;
        }
        return false;
    }

    /**
     * 处理事件
     * 
     * @param v
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.button_login == id) {
            attemptLogin();
        } else if (R.id.btn_forget_password == id) {
            openForgotPassword();
        } else if (R.id.btn_back == id) {
            handleBack();
        } else if (id == R.id.btn_other_login) {
            openSsoLogin();
        }
    }

    private void openSsoLogin() {
        URL url = ApplicationDelegate.getInstance().getSSOLoginUrl();

        if (url != null) {
            UIDevice.openURL(getActivity(), url);
        }
    }

    /**
     * 处理Activity的返回事件
     */
    private void handleBack() {
        ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
        // With more than one flipper page, back returns to the first page instead of leaving; if
        // the activity has no flipper, nothing happens.
        if (flipper != null && flipper.getChildCount() > 1) {
            AndroidUtils.hideSoftKeyboard(getActivity(), flipper);
            flipper.setDisplayedChild(0);
        } else if (flipper != null) {
            getActivity().finish();
        }

    }

    /**
     * 开始忘记密码的Activity
     */
    private void openForgotPassword() {
        // With request code 10001 the result arrives in onActivityResult, which only forwards it
        // to the provider.
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 10001,
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ForgotPasswordFragment.class.getName(), null);
    }

    /**
     * 尝试进行登录,登录前先检查网络.
     */
    private void attemptLogin() {
        // Checks run in this order: network first, then the keyboard is hidden, then empty email,
        // empty password and email format. The first failure stops the attempt, and an empty field
        // only gets focus, with no message.
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        AndroidUtils.hideSoftKeyboard(getActivity(), getView());
        // 检查输入项目的正确与否，如果不对先提示
        if (TextUtils.isEmpty(emailField.getText())) {
            emailField.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(passwordField.getText())) {
            passwordField.requestFocus();
            return;
        }

        if (!StringUtils.isValidEmail(emailField.getText().toString())) {
            showLoginError(1234);
            return;
        }

        if (mPresenter != null) {
            // The third argument is true here and false on the handler's retry path.
            mPresenter.login(emailField.getText().toString(), passwordField.getText().toString(),
                    true);
        }
    }

    /**
     * 等待SDK服务器连接后重试登录，重试次数用完则提示登录失败。
     */
    private Handler handler = new Handler() {
        // Example: if the connection never arrives, the first message sees retryCount 10 and
        // reschedules. After ten one-second waits the count is 0, so about ten seconds after
        // retry() the progress is hidden and error 3000 is shown.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once connected, the login is repeated with whatever the fields hold at that moment,
            // not with the values from the original attempt.
            if (SdkFactory.getBinderSdk().getConnectionState() == MxBinderSdk.ConnectionState.CONNECTED) {
                mPresenter.login(emailField.getText().toString(),
                        passwordField.getText().toString(),
                        false);
            } else {
                if (retryCount == 0) {
                    hideProgress();
                    showLoginError(3000);
                    retryCount = 10;
                } else {
                    handler.sendEmptyMessageDelayed(100, 1000);
                    retryCount--;
                }
            }

        }
    };
}
