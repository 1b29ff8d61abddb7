/*
 * Shows a transaction's details under a version-3 header and reloads its steps whenever the shared
 * TransactionProcessor reports new counts. newInstance packs the transaction and binder id into
 * the arguments. onCreate rebuilds the base object from them, wires the share helper, chat
 * controller and presenter for that binder, and registers with the processor; onDestroy
 * unregisters it.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.binder.ui.flow.FlowShareFileHelper;
import com.belrazo.binder.ui.flow.transaction.TransactionDetailsFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class TransactionV3DetailsFragment extends TransactionDetailsFragment implements
        TransactionProcessor.IProcessListener {

    public static final String TAG = TransactionV3DetailsFragment.class.getSimpleName();

    /**
     * The transaction is copied into a value object and wrapped with Parceler so it fits in the
     * arguments bundle; the binder id is stored separately under "binderId".
     */
    public static TransactionV3DetailsFragment newInstance(UserBinderTransaction mUserTransaction) {
        TransactionV3DetailsFragment fragment = new TransactionV3DetailsFragment();

        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(mUserTransaction);

        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        bundle.putString("binderId", mUserTransaction.getBinderId());

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Without a "binderId" argument, the share helper, chat controller and presenter binder id
     * stay unset. The processor listener is registered in every case, and the presenter gets the
     * base object last.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO vo = Parcels.unwrap(getArguments().getParcelable("BinderTransactionVO"));
            mBaseObject = vo.toBinderTransaction();
        }

        String binderId = null;
        if (getArguments().containsKey("binderId")) {
            binderId = getArguments().getString("binderId");
        }
        if (binderId != null) {
            mShareHelper = new FlowShareFileHelper(this, mPermissionHelper, this, this);
            mShareHelper.setBinderId(binderId);

            // The chat controller is looked up by binder id; when none is stored, mChatConfig is
            // left as it was.
            mChatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
            if (mChatController != null) {
                mChatConfig = mChatController.getChatConfig();
            }

            ((AbsFlowDetailsPresenter) mPresenter).setBinderId(binderId);
        }

        TransactionProcessor.getInstance().registerProcessListener(this);

        mPresenter.setBaseObject(mBaseObject);
    }

    /**
     * The singleton processor keeps listeners until they unregister or cleanup runs, so this
     * fragment must remove itself here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TransactionProcessor.getInstance().unregisterProcessListener(this);
    }

    @Override
    protected TransactionV3ViewHolder createHeaderViewHolder() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_transaction_details_v3, null, false);
        mViewHolder = new TransactionV3ViewHolder(getContext(), headerView, this, this);
        return (TransactionV3ViewHolder) mViewHolder;
    }

    /**
     * The base object is replaced before the superclass handles the flow, and the transaction is
     * marked read only afterwards. A null flow keeps the current base object.
     */
    @Override
    public void onFlowDataReady(BinderFlow flow) {
        if (flow != null) {
            mBaseObject = (BinderTransaction) flow.getBaseObject();
        }

        super.onFlowDataReady(flow);

        if (mPresenter != null) {
            mPresenter.markTransactionAsRead();
        }
    }

    /**
     * Alerts only while the app is in the foreground; version 300 transactions get the
     * transaction-specific message instead of the binder one.
     */
    @Override
    public void showBinderDeletedAlert() {
        if (Foreground.get().isForeground()) {
            if (mBaseObject.getVersion() == 300) {
                showTransactionDeletedAlert();
            } else {
                super.showBinderDeletedAlert();
            }
        }
    }

    /**
     * Cancelling the alert closes this screen; nothing is shown once the fragment has no activity.
     */
    public void showTransactionDeletedAlert() {
        if (getActivity() == null) {
            return;
        }

        String message = getString(R.string.This_transaction_has_been_deleted);
        MXAlertDialog.showAlert(getContext(), message, R.string.Dismiss, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                TransactionV3DetailsFragment.this.onClose();
            }
        });
    }


    /**
     * Only the step list is reloaded and the counts themselves are not shown; nothing happens
     * before the header view holder exists.
     */
    @Override
    public void onProcessResult(int total, int done, int failure) {
        if (mViewHolder != null) {
            mViewHolder.reloadSteps();
        }
    }
}
