package com.belrazo.binder.ui.flow.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

/**
 * Fragment for the details of a signature flow (base type 50): the signature file with its
 * signees, and sign and decline.
 */
public class SignFlowDetailsFragment extends AbsFlowDetailsFragment<SignFlowDetailsPresenterImpl, SignatureFile, SignFlowViewHolder>
        implements SignFlowDetailsView, SignFlowViewHolder.OnSignatureFlowListener {

    public static final String TAG = SignFlowDetailsFragment.class.getSimpleName();

    @Override
    protected SignFlowDetailsPresenterImpl getPresenter() {
        return new SignFlowDetailsPresenterImpl();
    }

    @Override
    protected SignFlowViewHolder createHeaderViewHolder() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.partial_signature_details, null, false);
        return new SignFlowViewHolder(getContext(), view, this, this);
    }

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

    }

    /**
     * Opens the signing viewer, as the tracking list does. The sign screen needs the binder id on
     * the file itself.
     */
    @Override
    public void onSignClick(View v) {
        if (mBaseObject == null || mFlow == null) {
            return;
        }
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(mFlow.getBinderId());
        mBaseObject.setObjectId(mFlow.getBinderId());
        Navigator.navigateToSignAtFile(getActivity(), binderObject, mBaseObject, false);
    }

    /**
     * Asks for the decline reason. Its result comes back under request code 125 with the keys read
     * in onActivityResult.
     */
    @Override
    public void onDeclineClick(View v) {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        if (mBaseObject == null || mFlow == null) {
            return;
        }
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(mFlow.getBinderId());
        mBaseObject.setObjectId(mFlow.getBinderId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_SIGN_FILE", mBaseObject);
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        UIDevice.showAdaptiveUIForResult(getActivity(), this, AppDefs.REQUEST_CODE_DECLINE_SIGN_REASON, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                DeclineSignReasonFragment.class.getName(), bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppDefs.REQUEST_CODE_DECLINE_SIGN_REASON) {
            if (resultCode == Activity.RESULT_OK && data != null && mPresenter != null) {
                mPresenter.declineSignature(data.getStringExtra("KEY_DECLINE_REASON"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void notifyUI() {
        if (mViewHolder != null) {
            mViewHolder.reload();
        }
    }

    @Override
    public void showFileWasDeletedError() {
        String creatorName = mBaseObject != null ? UserNameUtil.getActorFullName(mBaseObject.getCreator()) : "";
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }
}
