/*
 * Shows a list of the signees of one signature file, each with an avatar, a name and a signing
 * status. onCreate unwraps the file and binder parcels from the fragment arguments. It builds the
 * signature file and the creator name from them, and gives the presenter a binder object that
 * carries only the binder id, plus the file data. onViewCreated then attaches this view to the
 * presenter and fills the list adapter with the ordered signees. When the presenter reports that
 * the file was deleted, an alert naming the creator is shown, and cancelling it closes the screen
 * the same way the back text button does.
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

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

public class SignStatusFragment extends MvpListFragment<SignStatusPresenter> implements SimpleBarConfigurationFactory, View.OnClickListener, SignStatusView {

    /**
     * Built from the "BinderFileVO" argument in onCreate; onViewCreated and the action bar title
     * both read it, so they depend on that argument being present.
     */
    private SignatureFile signatureFile;
    private SigneeAdapter adapter;
    /**
     * Cached at creation so the deletion alert can name the file's creator without looking it up
     * again.
     */
    private String creatorName;

    /**
     * Shared exit path for the left text button and for cancelling the deletion alert.
     */
    private void closeView(){
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new SignStatusPresenterImpl();

        // Stays null when there are no arguments, and the check at the end of onCreate then skips
        // presenter initialization.
        BinderFileVO binderFileVO = null;
        if (getArguments() != null) {
            binderFileVO = (BinderFileVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFileVO.toSignatureFile();
            creatorName = UserNameUtil.getActorFullName(signatureFile.getCreator());
        }

        UserBinderVO binderVO = (UserBinderVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            // convert to BinderObject
            UserBinder userBinder = binderVO.toUserBinder();
            // Only the binder id is copied across; the presenter passes this object to the file
            // interactor when the view is created.
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(userBinder.getBinderId());
            mPresenter.setBinderObject(binderObject);
        }

        // The presenter gets its own signature file from the same VO, so it can match the file in
        // deletion callbacks.
        if(binderFileVO != null){
            mPresenter.initialize(binderFileVO);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_sign_status,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is attached here, and this is where it starts the signature file
        // subscription.
        mPresenter.onViewCreate(this);

        adapter = new SigneeAdapter(getContext());
        // The list is filled once, from the signature file built in onCreate, in the order
        // getOrderedSigneesToSign returns.
        adapter.addAll(signatureFile.getOrderedSigneesToSign());
        setListAdapter(adapter);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean hasActionMode) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The title is the signature file's name; the bar also shows the default back
                // button and the right button.
                actionBarView.setTitle(signatureFile.getName());
                actionBarView.showDefaultBackButton(0);
                actionBarView.showRightButton();
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Only the left text button is handled; any other clicked view is ignored.
        if (view.getId() == R.id.btn_left_text) {
            closeView();
        }
    }

    /*******************************************************
     * SignStatusView Interface
     *
     *******************************************************/
    @Override
    public void showFileWasDeletedError() {
        // The message is formatted with the creator name cached in onCreate; cancelling the alert
        // closes the screen.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                closeView();
            }
        });
    }

    /**
     * newView builds a row and stores a SigneeViewHolder in its tag, and bindView reads that tag
     * back, so every row view must come from newView.
     */
    private class SigneeAdapter extends EnhancedArrayAdapter<BinderSignee> {

        public SigneeAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            BinderSignee item = getItem(position);
            // The holder set in newView travels with a recycled row, so the child views are not
            // looked up again on each bind.
            SigneeViewHolder viewHolder = (SigneeViewHolder) view.getTag();
            viewHolder.bind(item);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            SigneeViewHolder holder = new SigneeViewHolder();
            // Inflated without a parent, so the row's layout params are not taken from the list.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_signee_item, null);
            holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.subTitleView = (TextView) view.findViewById(R.id.tv_sub_title);
            holder.declineReasonView = (TextView) view.findViewById(R.id.tv_decline_reason);
            holder.statusView = (TextView) view.findViewById(R.id.tv_status);
            view.setTag(holder);
            return view;
        }

        private class SigneeViewHolder {
            MXAvatarImageView avatarView;
            TextView nameView;
            TextView subTitleView;
            TextView declineReasonView;
            TextView statusView;

            void bind(BinderSignee signee) {

                avatarView.setShapeType(0);
                avatarView.setAvatarPicture(
                        UserAvatarUtil.getCachedAvatar(signee.getActor()),
                        UserNameUtil.getInitials((UserObject) signee.getActor()));

                nameView.setText(UserNameUtil.getActorFullName((UserObject) signee.getActor()));
                // Both extra lines are hidden first, so a recycled row does not keep the subtitle
                // or reason of the signee it showed before; only the signed and declined cases
                // turn them back on.
                subTitleView.setVisibility(View.GONE);
                declineReasonView.setVisibility(View.GONE);
                // Status values map to labels: 5 CANCELED, 0 VOID, 4 Signed, 3 DECLINED, 2 your
                // turn or signing, 1 waiting to sign. There is no default branch, so any other
                // value sets no status text.
                switch (signee.getStatus()) {
                    case 5:
                        statusView.setText(R.string.CANCELED);
                        break;
                    case 0:
                        statusView.setText(R.string.VOID);
                        break;
                    case 4:
                        statusView.setText(R.string.Signed);
                        subTitleView.setVisibility(View.VISIBLE);
                        // Builds the subtitle as the "Signed" label, one space, and the relative
                        // time of the signee's last update.
                        String signTime = statusView.getContext().getString(R.string.Signed) + " "
                                + AndroidUtils.formatRelativeTimeStampString(subTitleView.getContext(), signee.getUpdatedTime());
                        subTitleView.setText(signTime);
                        break;
                    case 3:
                        statusView.setText(R.string.DECLINED);
                        subTitleView.setVisibility(View.VISIBLE);
                        declineReasonView.setVisibility(View.VISIBLE);

                        // Same shape as the signed subtitle, but with the declined label and two
                        // spaces before the relative time.
                        String declineTime = statusView.getContext().getString(R.string.Declined_to_sign) + "  "
                                + AndroidUtils.formatRelativeTimeStampString(subTitleView.getContext(), signee.getUpdatedTime());
                        subTitleView.setText(declineTime);

                        if (!TextUtils.isEmpty(signee.getDeclineReason())) {
                            // The reason is wrapped in double quotes, so a reason of Wrong date
                            // shows as "Wrong date".
                            declineReasonView.setText(String.format("\"%s\"", signee.getDeclineReason()));
                        } else {
                            // A null or empty reason hides the reason line again after it was made
                            // visible above.
                            declineReasonView.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        // The current user sees their own turn as YOUR_TURN; everyone else's turn
                        // shows as SIGNING.
                        if (signee.getActor().isMyself()) {
                            statusView.setText(R.string.YOUR_TURN);
                        } else {
                            statusView.setText(R.string.SIGNING);
                        }
                        break;
                    case 1:
                        statusView.setText(R.string.WAITING_TO_SIGN);
                        break;
                }

            }
        }
    }
}
