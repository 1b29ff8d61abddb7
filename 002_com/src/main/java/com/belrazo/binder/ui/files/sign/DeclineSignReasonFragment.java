/*
 * A fragment that collects a reason for declining a signature file and acts as the presenter's
 * view. onCreate creates the presenter, reads the signature file and a Parceler-wrapped
 * BinderObjectVO from the arguments, and initializes the presenter only when that object is
 * present. The Decline button does not call the presenter. Instead it returns the typed reason
 * with the original arguments to the host activity as RESULT_OK and closes. The presenter calls
 * back into this fragment to report deletion or errors, and declineSignSuccess broadcasts
 * ACTION_DECLINE_SIGN within the app before closing.
 */
package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class DeclineSignReasonFragment extends MvpFragment<DeclineSignPresenter> implements
        SimpleBarConfigurationFactory, View.OnClickListener, DeclineSignView {

    private EditText reasonInput;

    /**
     * Creator's full name, used in the deleted-file messages; remains null when no sign file was
     * passed.
     */
    private String creatorName;

    private SignatureFile signFile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new DeclineSignPresenterImpl();

        Bundle args = getArguments();
        signFile = args.getParcelable("KEY_SIGN_FILE");

        if (signFile != null) {
            creatorName = UserNameUtil.getActorFullName(signFile.getCreator());
        }

        BinderObjectVO bo = null;
        if (getArguments() != null) {
            // The object is stored wrapped by Parceler, so it is unwrapped here. onClick passes
            // the still-wrapped Parcelable on unchanged.
            bo = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        }

        // setSignFile follows initialize, so the deletion check uses this file from the first
        // event onward.
        if (bo != null) {
            mPresenter.initialize(bo);
            mPresenter.setSignFile(signFile);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_decline_reason, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reasonInput = (EditText) view.findViewById(R.id.et_reason);
        TextView countTV = (TextView) view.findViewById(R.id.tv_max_characters);
        // 100 is passed as the format argument of the max-characters label.
        countTV.setText(ApplicationDelegate.getString(R.string.Max_number_characters, 100));

        // Called after the views are found, so presenter callbacks triggered by the subscription
        // see a ready view.
        mPresenter.onViewCreate(this);
    }

    /**
     * The title comes from signFile, so this bar needs a sign file to have been supplied in the
     * arguments.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isCompactMode) {
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView view) {
                view.setTitle(signFile.getName());
                view.showLeftButtonAsNormal(R.string.Cancel);
                view.showRightButtonAsNormal(R.string.Decline);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (id == R.id.btn_right_text) {
            // Without a network connection the click does nothing and the screen stays open.
            if (!AndroidUtils.checkNetwork(getContext())) {
                return;
            }

            // The result reuses the argument keys, so the caller gets the reason plus the same
            // BinderObjectVO and sign file it sent and can perform the decline itself.
            Intent intent = new Intent();
            intent.putExtra("KEY_DECLINE_REASON", reasonInput.getText().toString());
            intent.putExtra("BinderObjectVO", (Parcelable) getArguments().getParcelable("BinderObjectVO"));
            intent.putExtra("KEY_SIGN_FILE", (Parcelable) getArguments().getParcelable("KEY_SIGN_FILE"));
            getActivity().setResult(Activity.RESULT_OK, intent);

            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onFileDeleted() {
        // The screen closes only when the alert is cancelled, because the file no longer exists to
        // decline.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        });
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same text as onFileDeleted, but the listener is empty, so the screen stays open
     * after the alert.
     */
    @Override
    public void showFileWasDeletedError() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    public void declineSignSuccess() {
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app process
        // get it, and the screen then closes.
        Intent intent = new Intent(SdkIntent.ACTION_DECLINE_SIGN);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
