/*
 * Shows who must sign a signature file and where each signee stands. onCreate unwraps the file and
 * binder from the fragment arguments, creates the presenter, and passes it a BinderObject holding
 * only the binder id, then the file data. onViewCreated attaches the fragment to the presenter,
 * which starts listening for file changes, and fills the list with the file's ordered signees.
 * When the presenter reports that the file was deleted, an alert names the file's creator and
 * closes the screen once it is dismissed. signatureFile is set in onCreate and read later by
 * onViewCreated and the action bar.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import org.parceler.Parcels;

/**
 * The fragment shows the sign status of a signable document.
 */
public class SignStatusFragment extends MvpListFragment<SignStatusPresenter> implements View.OnClickListener, SimpleBarConfigurationFactory, SignStatusView {

    /**
     * Row adapter, built in onViewCreated once the view exists.
     */
    private SigneeListAdapter adapter;
    /**
     * Entity form of the BinderFileVO argument; it supplies the signee list and the action bar
     * title.
     */
    private SignatureFile signatureFile;
    /**
     * Full name of the file's creator, resolved once here so the deleted-file alert can name it.
     */
    private String creatorName;

    /**
     * The presenter must hold both the binder and the file before onViewCreated calls
     * onViewCreate, which hands the binder to the interactor.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new SignStatusPresenterImpl();

        BinderFileVO binderFileVO = null;
        if (super.getArguments() != null) {
            // The VO is parceled with Parceler, so it is unwrapped from the "BinderFileVO" key.
            binderFileVO = Parcels.unwrap(super.getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFileVO.toSignatureFile();
            creatorName = UserNameUtil.getActorFullName(signatureFile.getCreator());
        }
        // The binder arrives as a separate "UserBinderVO" argument; when it is absent, no binder
        // is given to the presenter.
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            UserBinder userBinder = userBinderVO.toUserBinder();
            // The presenter receives a BinderObject carrying only the binder id taken from the
            // UserBinder.
            BinderObject binder = new BinderObject();
            binder.setObjectId(userBinder.getBinderId());
            mPresenter.setBinderObject(binder);
        }
        if (binderFileVO != null) {
            mPresenter.initialize(binderFileVO);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_sign_status, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching the view here starts the presenter's subscription to signature file changes,
        // so deletion alerts can arrive from this point on.
        mPresenter.onViewCreate(this);
        adapter = new SigneeListAdapter(getContext());
        // Rows follow the order returned by getOrderedSigneesToSign.
        adapter.addAll(signatureFile.getOrderedSigneesToSign());

        setListAdapter(adapter);
    }

    /**
     * Built fresh on each call: the title is the signature file name, with the default back button
     * and the right button shown.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean root) {
        SimpleBarConfiguration configuration = new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(signatureFile.getName());
                actionbar.showDefaultBackButton(0);
                actionbar.showRightButton();
            }
        };

        return configuration;
    }

    /**
     * Only the left text button reacts; it closes the screen the same way a dismissed deleted-file
     * alert does.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left_text) {
            destroyAdaptiveUi();
        }
    }

    /**
     * Array adapter over BinderSignee rows using a view holder: newView builds a row and its
     * holder, and bindView refills it for the item at that position.
     */
    private class SigneeListAdapter extends EnhancedArrayAdapter<BinderSignee> {

        public SigneeListAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View convertView, Context context, int resId) {
            BinderSignee signee = getItem(resId);
            SigneeViewHolder viewHolder = (SigneeViewHolder) convertView.getTag();
            viewHolder.bindSignee(signee);
        }

        @Override
        protected View newView(Context context, int resId, ViewGroup parent, int resource) {
            SigneeViewHolder viewHolder = new SigneeViewHolder();
            // Each child view is looked up once here and kept in the holder, so binding avoids
            // repeated findViewById calls.
            View convertView = LayoutInflater.from(context).inflate(R.layout.layout_signee_item, null);
            viewHolder.avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.subTitleView = (TextView) convertView.findViewById(R.id.tv_sub_title);
            viewHolder.declineReasonView = (TextView) convertView.findViewById(R.id.tv_decline_reason);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(viewHolder);
            return convertView;
        }

        private class SigneeViewHolder {
            MXAvatarImageView avatarView;
            TextView nameView;
            TextView subTitleView;
            TextView declineReasonView;
            TextView statusView;

            /**
             * Sets the avatar and name, then picks the status text and optional subtitle lines
             * from the signee's status.
             */
            void bindSignee(BinderSignee signee) {
                avatarView.setShapeType(MXAvatarImageView.SHAPE_CIRCLE);
                avatarView.setAvatarPicture(signee.getActor().getPicture(), UserNameUtil.getInitials(signee.getActor()));
                nameView.setText(UserNameUtil.getActorFullName(signee.getActor()));
                // Both extra lines start hidden because rows are reused; only DECLINED and
                // COMPLETED turn them back on.
                subTitleView.setVisibility(View.GONE);
                declineReasonView.setVisibility(View.GONE);
                switch (signee.getStatus()) {
                    case Constants.BinderSigneeStatus.INVALID:
                        statusView.setText(R.string.VOID);
                        break;
                    case Constants.BinderSigneeStatus.PENDING:
                        statusView.setText(R.string.WAITING_TO_SIGN);
                        break;
                    case Constants.BinderSigneeStatus.SIGNING:
                        // A SIGNING signee who is the current user sees YOUR_TURN instead of the
                        // generic SIGNING label.
                        if (signee.getActor().isMyself()) {
                            statusView.setText(R.string.YOUR_TURN);
                        } else {
                            statusView.setText(R.string.SIGNING);
                        }
                        break;
                    case Constants.BinderSigneeStatus.DECLINED:
                        statusView.setText(R.string.DECLINED);
                        subTitleView.setVisibility(View.VISIBLE);
                        declineReasonView.setVisibility(View.VISIBLE);
                        // The subtitle joins the Declined_to_sign string, two spaces, and the
                        // update time formatted relative to now.
                        String subTitle = statusView.getContext().getString(R.string.Declined_to_sign) + "  " + AndroidUtils.formatRelativeTimeStampString(subTitleView.getContext(), signee.getUpdatedTime());
                        subTitleView.setText(subTitle);
                        // The quoted reason shows only when non-empty; for example, a decline with
                        // an empty reason shows the subtitle but hides the reason line.
                        if (!TextUtils.isEmpty(signee.getDeclineReason())) {
                            declineReasonView.setText("\"" + signee.getDeclineReason() + "\"");
                        } else {
                            declineReasonView.setVisibility(View.GONE);
                        }
                        break;
                    case Constants.BinderSigneeStatus.COMPLETED:
                        statusView.setText(R.string.Signed);
                        subTitleView.setVisibility(View.VISIBLE);
                        // Same pattern as the decline subtitle, but with a single space separator
                        // and the Signed string.
                        String signMsg = statusView.getContext().getString(R.string.Signed) + " " + AndroidUtils.formatRelativeTimeStampString(subTitleView.getContext(), signee.getUpdatedTime());
                        subTitleView.setText(signMsg);
                        break;
                    case Constants.BinderSigneeStatus.CANCELED:
                        statusView.setText(R.string.CANCELED);
                        break;
                }
            }
        }
    }

    /**
     * Shared exit used by the back text button and the deleted-file alert.
     */
    private void destroyAdaptiveUi() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void showFileWasDeletedError() {
        // The creator's name fills the file_has_deleted message, and cancelling the alert closes
        // the screen.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                destroyAdaptiveUi();
            }
        });
    }
}
