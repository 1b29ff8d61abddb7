package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.PasswordRuleVo;

import java.util.List;

public interface ChangePassContract {
    interface View extends MvpView {
        /**
         * Show alert with message.
         *
         * @param errCode The error code
         * @param message Error message
         */
        void showAlert(int errCode, String message);

        /**
         * Called on success
         */
        void onSuccess();

        /**
         * Receives the rule list built from the server response; it may be empty.
         */
        void setPasswordRules(List<PasswordRuleVo> passwordRuleVos);
    }

    interface Presenter extends MvpPresenter<View, Void> {

        /**
         * Save password
         *
         * @param oldPass    The old password
         * @param newPass    The new password
         */
        void save(final String oldPass, final String newPass);

        /**
         * Asynchronous call. Results arrive through View.setPasswordRules, and nothing is
         * delivered on error.
         */
        void getPasswordRule();
    }

}
