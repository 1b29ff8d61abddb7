/*
 * Shows the screen where a signer types initials and picks a signature image before accepting, as
 * the view half of SignatureInitialsPresentImpl. onCreate unpacks the binder and file from the
 * arguments and builds the presenter. onViewCreated wires the widgets and fills in stored values
 * unless the signer is anonymous. Accept is enabled only while the trimmed initials and the
 * signature path held in AnnotationDataMgr are both non-empty. Accepting hands the typed initials
 * to the presenter, which answers with gotoSign or showSomeError. Tapping the signature area opens
 * the signature editor for a result, and onActivityResult stores the path it returns.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * signature initials page
 */
public class SignatureInitialsFragment extends MXFragment implements SignatureInitialsView, SimpleBarConfigurationFactory, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private static final String TAG = SignatureInitialsFragment.class.getSimpleName();
    private SignatureInitialsPresenter presenter;
    private TextInputEditText initialsEditText;

    private ConstraintLayout signatureLayout;
    private ImageView signatureImage;
    private ImageView signatureDeleteButton;
    private BrandingBgButton acceptButton;

    private BinderObject binderObject;
    private SignatureFile signatureFile;
    private boolean signNow;
    private boolean anonymousSign;

    /**
     * Time in milliseconds of the last editor launch. Together with minClickInterval (2000 ms), it
     * drops taps that come within two seconds of a launch, so a double tap opens one editor.
     */
    private long lastClickTime = 0;
    private int minClickInterval = 2000;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment expects an arguments bundle holding the Parceler-wrapped VOs and the two
        // flags; a missing VO leaves its field null. presenter.initialize reads the creator and
        // current signee from signatureFile, so the file VO has to be supplied.
        BinderObjectVO binderObjectVO = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        if (binderObjectVO != null)
            binderObject = binderObjectVO.toBinderObject();

        BinderFileVO fileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (fileVO != null)
            signatureFile = fileVO.toSignatureFile();

        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymousSign = getArguments().getBoolean("key_anonymous_sign", false);
        // The presenter is built here, before any view exists, and only gets this fragment as its
        // view in onViewCreated. setsSignatureFileCallback subscribes to the binder's signature
        // files so that a deletion of this file can be reported.
        presenter = new SignatureInitialsPresentImpl();
        presenter.initialize(signatureFile);
        presenter.setsSignatureFileCallback(binderObject);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.signature_initials_fragment, container, false);
        // A touch on the root that falls outside the initials field closes the soft keyboard.
        // Returning false leaves the event unconsumed.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isTouchOutsideInput(view, event))
                    UIDevice.hideSoftKeyboard(getActivity());
                return false;
            }
        });
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initialsEditText = (TextInputEditText) mRootView.findViewById(R.id.ab_editText);
        initialsEditText.addTextChangedListener(this);

        signatureLayout = (ConstraintLayout) mRootView.findViewById(R.id.signature_layout);
        // Builds a state-list background. The normal drawable is used when the window lacks focus.
        // When the layout is focused, the focus drawable is used, re-stroked in the org branding
        // color at width dimen_2. Any failure, such as the focus drawable not being a
        // GradientDrawable, is logged and the default background stays.
        try {
            StateListDrawable signerBg = new StateListDrawable();
            signerBg.addState(new int[]{-android.R.attr.state_window_focused}, ApplicationDelegate.getDrawable(R.drawable.select_signer_edittext_normal));
            GradientDrawable focusDrawable = (GradientDrawable) ApplicationDelegate.getDrawable(R.drawable.select_signer_edittext_focus);
            focusDrawable.setStroke(ApplicationDelegate.getDimen(R.dimen.dimen_2), OrgBranding.getInstance().getBrandingColor());
            signerBg.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            signatureLayout.setBackground(signerBg);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }
        signatureLayout.setOnClickListener(this);
        signatureLayout.setOnFocusChangeListener(this);

        signatureImage = (ImageView) mRootView.findViewById(R.id.signature_image);
        signatureImage.setOnClickListener(this);

        signatureDeleteButton = (ImageView) mRootView.findViewById(R.id.signature_image_delete);
        signatureDeleteButton.setOnClickListener(this);

        acceptButton = (BrandingBgButton) mRootView.findViewById(R.id.accept_signature);
        acceptButton.setOnClickListener(this);

        // The view is attached first so the presenter can call showSignature back. Anonymous
        // signers start with an empty field and no loaded signature. Other signers get their
        // profile initials and profile signature, and the signature may arrive later through a
        // download.
        if (presenter != null) {
            presenter.onViewCreate(this);
            if (!anonymousSign) {
                showInitials(presenter.getInitials());
                presenter.getSignaturePath();
            }
            updateAcceptButtonState();
        }
    }

    /**
     * Accept is enabled only when the trimmed initials are non-empty and AnnotationDataMgr holds a
     * signature path. For example, initials of "  " trim to empty and keep the button disabled
     * even with a signature. The check reads the shared AnnotationDataMgr, so a path set anywhere
     * else also counts.
     */
    private void updateAcceptButtonState() {
        boolean hasInitials = false;
        if (initialsEditText != null) {
            hasInitials = !TextUtils.isEmpty(initialsEditText.getText().toString().trim());
        }
        boolean hasSignature = false;
        hasSignature = !TextUtils.isEmpty(AnnotationDataMgr.getInstance().getMySignaturePath());
        if (acceptButton != null)
            acceptButton.setEnabled(hasInitials && hasSignature);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        // onClick treats btn_left_text, the Cancel side of this bar, by finishing the activity.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Sign_Document);
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            getActivity().finish();
        } else if (v.getId() == R.id.accept_signature) {
            // The raw, untrimmed text is sent; the button is enabled only while it has non-blank
            // content.
            presenter.createInitials(initialsEditText.getText().toString(), anonymousSign);
        } else if (v.getId() == R.id.signature_image || v.getId() == R.id.signature_image_delete || v.getId() == R.id.signature_layout) {
            // The image, the delete icon and the whole layout all open the editor; none of them
            // clears the signature directly.
            openSignatureEditor();
        }
    }

    @Override
    public void showInitials(String initials) {
        if (initialsEditText != null) {
            // The cursor goes after the last character so typing appends. setText also fires
            // onTextChanged, which requests the signature path again.
            initialsEditText.setText(initials);
            if (!TextUtils.isEmpty(initials)) {
                initialsEditText.setSelection(initials.length());
            }
        }
    }

    @Override
    public void showSignature(String signaturePath) {
        // The path is stored before the button check, because updateAcceptButtonState reads it
        // from AnnotationDataMgr. The image view's current size is passed to the loader.
        AnnotationDataMgr.getInstance().setMySignaturePath(signaturePath);
        if (signatureImage != null) {
            MXImageLoader.load(signaturePath, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
        }
        updateAcceptButtonState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 202 is the request code openSignatureEditor passes. Only an OK result is read for
        // KEY_SIGN_FILE_PATH, which replaces both the shared signature path and the shown image.
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            String file = data.getStringExtra("KEY_SIGN_FILE_PATH");
            AnnotationDataMgr.getInstance().setMySignaturePath(file);
            if (signatureImage != null) {
                MXImageLoader.load(file, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
                updateAcceptButtonState();
            }
        }

    }

    @Override
    public void clearSignatureResult(boolean isSuccess) {
        // On failure the image and the button are left as they were.
        if (isSuccess) {
            if (signatureImage != null) {
                updateAcceptButtonState();
                signatureImage.setImageDrawable(null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke re-requests the signature path, except for anonymous signers, whose
        // button is re-evaluated directly. showSignature then re-evaluates the accept button,
        // which is how the button follows the typed initials.
        SignatureInitialsPresenter currentPresenter = presenter;
        if (anonymousSign) {
            updateAcceptButtonState();
        } else if (currentPresenter != null) {
            currentPresenter.getSignaturePath();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {


    }

    @Override
    public void gotoSign() {
        // With signNow the caller only gets RESULT_OK with no data; otherwise navigation goes on
        // to signing this file. In both cases the adaptive UI hosting this fragment is then
        // closed.
        if (signNow) {
            getActivity().setResult(Activity.RESULT_OK, null);
        } else {
            Navigator.navigateToSignAtFile(getActivity(), binderObject, signatureFile, false);
        }
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void showSomeError() {
        // The application context is used so the toast does not depend on this fragment's
        // lifetime.
        Toast.makeText(ApplicationDelegate.getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is detached here, and presenter callbacks check for it. The file subscription
        // is only dropped later, in onDestroy through cleanup.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void showFileWasDeletedError(String fileName) {
        // Once the alert is dismissed, the activity finishes, because the file being signed was
        // deleted.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, fileName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                getActivity().finish();
            }
        });
    }

    private void openSignatureEditor() {
        long now = System.currentTimeMillis();
        // A tap at 10,000 ms after a launch at 9,000 ms is 1,000 ms apart, which is not over
        // 2,000, so nothing opens. lastClickTime moves only when the editor actually opens, and
        // the anonymous flag goes to it as isAnonymous.
        if (now - lastClickTime > minClickInterval) {
            Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymousSign);
            UIDevice.showAdaptiveUIForResult(getActivity(), this, 202, Navigator.getActivity(Navigator.STACK_ACTIVITY), SignatureFragment.class.getName(), args);
            lastClickTime = System.currentTimeMillis();
        }
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Compares the event's raw screen coordinates with the field's on-screen box; edges count as
     * outside. For a field at left 100, top 400, 300 wide and 50 high, a touch at (250, 420) is
     * inside and gives false, while (250, 460) is below bottom 450 and gives true. Without the
     * field, the result is false and the keyboard is left alone.
     */
    private boolean isTouchOutsideInput(View v, MotionEvent event) {
        if (initialsEditText != null) {
            int l[] = new int[]{0, 0};
            initialsEditText.getLocationOnScreen(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + initialsEditText.getHeight();
            int right = left + initialsEditText.getWidth();
            if (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top && event.getRawY() < bottom) {
                return false;
            }
            return true;
        }
        return false;
    }
}
