/*
 * Form for editing first name, last name, email and phone number through a MemberPresenter that
 * the caller injects with setPresenter. The fields are filled from the presenter when the view is
 * created. The email field is locked or unlocked in onResume. Saving starts from the save button
 * or the Done action on the phone field. The name is always sent, while phone and email are sent
 * only when they differ, and the fragment then pops itself. Without a presenter the fields stay
 * empty and saving just pops.
 */
package com.belrazo.binder.account;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class ProfileEditorFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,ActionBarProvider {
    public static final String TAG = ProfileEditorFragment.class.getSimpleName();
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText emailEdit = null;
    private EditText phoneEdit = null;
    private MemberPresenter presenter = null;


    /**
     * Must be called before onCreateView, since the fields are filled only there and the presenter
     * is not fetched anywhere else.
     */
    public void setPresenter(MemberPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_editor, container, false);

        firstNameEdit = (EditText) rootView.findViewById(R.id.edt_first_name);
        lastNameEdit = (EditText) rootView.findViewById(R.id.edt_last_name);
        emailEdit = (EditText) rootView.findViewById(R.id.edit_profile_email);
        phoneEdit = (EditText) rootView.findViewById(R.id.edit_profile_phone);

        // On API level 10 and below the fields are explicitly aligned left and centred vertically.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            firstNameEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            lastNameEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            emailEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            phoneEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        // Only the phone field gets the editor listener, so only its Done action saves.
        phoneEdit.setOnEditorActionListener(this);

        if (presenter != null) {
            emailEdit.setText(presenter.getEmail());
            String phoneNumber = presenter.getPhoneNumber();
            // A null or empty number leaves the phone field as inflated.
            if (!StringUtils.isEmpty(phoneNumber)) {
                phoneEdit.setText(phoneNumber);
            }
        }

        if (presenter != null && firstNameEdit != null) {
            firstNameEdit.setText(presenter.getFirstName());
        }

        if (presenter != null && lastNameEdit != null) {
            lastNameEdit.setText(presenter.getLastName());
        }

        final Button saveButton = (Button) rootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null && emailEdit != null) {
            // Email editing is blocked for SSO accounts or when the presenter has a current
            // binder. It is checked on every resume, so the state updates each time the screen
            // returns.
            if (presenter.isSsoAccount() || presenter.hasCurrentBinder()) {
                emailEdit.setEnabled(false);
                emailEdit.setTextColor(Color.GRAY);
            } else {
                emailEdit.setEnabled(true);
                emailEdit.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean create) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Change);
                actionBarView.showLeftButtonAsNormal(R.string.Back);
                actionBarView.hideRightButton();
            }
        };
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done saves and consumes the event; other actions return false so default IME handling
        // goes on.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveProfile();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_save) {
            saveProfile();
        } else if (id == R.id.btn_left_text) {
            AppUtils.popFragment(getActivity());
        }
    }

    private void saveProfile() {
        // The keyboard is hidden before the fragment is popped.
        AndroidUtils.hideKeyboard(getActivity(), getView());

        if (presenter != null) {
            String newFirstName = firstNameEdit.getText().toString();
            String newLastName = lastNameEdit.getText().toString();
            // The name is sent even when it is unchanged.
            presenter.updateName(newFirstName, newLastName);

            String oldPhone = presenter.getPhoneNumber();

            // The phone is trimmed before comparing, so a stored "555" and a field holding " 555 "
            // count as equal. A null stored number against an empty field compares null to "", so
            // updatePhoneNumber("") is called.
            String newPhone = phoneEdit.getText().toString().trim();
            if (!TextUtils.equals(oldPhone, newPhone)) {
                presenter.updatePhoneNumber(newPhone);
            }

            String oldEmail = presenter.getEmail();

            // The email is not trimmed. When it changes, UserProfileModel.updateEmail sends it
            // through the presenter.
            String newEmail = emailEdit.getText().toString();

            if (!TextUtils.equals(oldEmail, newEmail)) {
                // The email change goes through the UserProfileModel singleton, not through
                // presenter.updateEmail.
                UserProfileModel.getInstance().updateEmail(newEmail);
            }
        }

        // Pops the back stack every time, even without a presenter, whereas the Back path uses
        // AppUtils.popFragment.
        getFragmentManager().popBackStack();
    }
}
