package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

/**
 * Lists signature files that need action. What the Sign and Decline buttons do depends on each
 * file's sign status (20 or 10).
 */
public class SignDocListFragment extends MvpListFragment<SignDocListPresenter> implements
        SignDocListView,
        SimpleBarConfigurationFactory, View.OnClickListener {

    private SignDocAdapter adapter;

    public static SignDocListFragment newInstance(UserBinder userBinder) {
        SignDocListFragment fragment = new SignDocListFragment();
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
        fragment.setArguments(args);
        return fragment;
    }

    private SignatureFile pendingFile;

    private String creatorName;

    /**
     * Sorts newest updated time first. For example, times 5, 9, 7 become 9, 7, 5.
     */
    private Comparator<SignatureFile> fileComparator = new Comparator<SignatureFile>() {
        @Override
        public int compare(SignatureFile signatureFile1, SignatureFile signatureFile2) {
            long ts1 = signatureFile1.getUpdatedTime();
            long ts2 = signatureFile2.getUpdatedTime();

            // Explicit comparison rather than subtraction, so a long difference is never truncated
            // into a wrong-signed int.
            int result = (ts1 < ts2 ? -1 : (ts1 == ts2 ? 0 : 1));

            //reverse the order
            if (result < 0) {
                return 1;
            } else if (result > 0) {
                return -1;
            }

            return 0;
        }
    };

    /**
     * Status 20 starts signing and status 10 continues preparation. Any other status starts
     * nothing, but the screen still closes.
     */
    private void signOrContinue(SignatureFile signatureFile) {
        if (mPresenter != null) {
            if (signatureFile.getSignStatus() == 20) {
                mPresenter.startSign(signatureFile);
            } else if (signatureFile.getSignStatus() == 10) {
                mPresenter.continuePrepareDoc(signatureFile);
            }
        }

        // Finishes the activity even when no presenter exists.
        close();
    }

    private void declineOrDiscard(SignatureFile signatureFile) {
        if (signatureFile.getSignStatus() == 20) {
            // Remembered because onActivityResult reads only the reason from the result and
            // declines this file.
            pendingFile = signatureFile;
            if (mPresenter != null) {
                // Copies the fragment's arguments, so adding keys here leaves its own bundle
                // untouched.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("KEY_SIGN_FILE", signatureFile);
                BinderObjectVO bo = new BinderObjectVO();
                // The reason screen builds its own presenter from this wrapped binder object.
                bo.copyFrom(mPresenter.getBinderObject());
                args.putParcelable("BinderObjectVO", Parcels.wrap(bo));
                // Request code 125 must match the check in onActivityResult, or the reason is
                // never applied.
                UIDevice.showAdaptiveUIForResult(getActivity(), this, AppDefs.REQUEST_CODE_DECLINE_SIGN_REASON, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                        DeclineSignReasonFragment.class.getName(), args);
            }
        } else if (signatureFile.getSignStatus() == 10) {
            // Status 10 is discarded at once, without opening the reason screen.
            if (mPresenter != null) {
                mPresenter.discardFile(signatureFile);
            }
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isCompactMode) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView view) {
                view.setTitle(R.string.Documents_to_Sign);
                view.showRightButtonAsNormal(R.string.Close);
            }
        };
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new SignDocListPresenterImpl();
        UserBinderVO bo = null;
        if (getArguments() != null) {
            bo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        }

        if (bo != null) {
            mPresenter.initialize(bo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_sign_file_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SignDocAdapter(getContext());
        setListAdapter(adapter);

        mPresenter.onViewCreate(this);
    }

    @Override
    public void setListItems(List<SignatureFile> files) {
        // A null list leaves the current items as they are. An empty list clears them.
        if (files == null) {
            return;
        }

        // The adapter exists only after onViewCreated. Earlier calls are dropped.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(files);
            // Sorting happens after addAll, so the display order depends only on updated time, not
            // on input order.
            adapter.sort(fileComparator);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SignatureFile sf = adapter.getItem(position);
        if (sf != null) {
            // Recorded for the deleted-file alert that may follow.
            creatorName = UserNameUtil.getActorFullName(sf.getCreator());
            Navigator.navigateToViewSignAtFile(getContext(), mPresenter.getBinderObject(), sf, false);
        }
    }

    @Override
    public void close() {
        getActivity().finish();
    }

    @Override
    public void navToSign(BinderObject bo, SignatureFile signFile) {
        BinderObjectVO omv = new BinderObjectVO();
        omv.copyFrom(bo);

        BinderFileVO fileVO = new BinderFileVO();
        fileVO.setObjectId(signFile.getObjectId());
        fileVO.setItemId(signFile.getId());

        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(omv));
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));

        // Started from the application context, with the binder and file ids wrapped as arguments.
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), args);
    }

    @Override
    public void navToContinuePrepSign(BinderObject bo, SignatureFile signFile) {
        Navigator.navigateToContinuePrepareSignAtFile(getContext(), bo, signFile, false);
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showFileWasDeletedError() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and a cancelled result are ignored. The file comes from pendingFile,
        // set in declineOrDiscard.
        if (requestCode == AppDefs.REQUEST_CODE_DECLINE_SIGN_REASON && resultCode == Activity.RESULT_OK) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (mPresenter != null) {
                mPresenter.declineSign(pendingFile, reason);
            }
        }
    }

    private class SignDocAdapter extends EnhancedArrayAdapter<SignatureFile> {

        public SignDocAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            SignatureFile signatureFile = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(signatureFile);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder();

            // Inflated without a parent. The list attaches the returned view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_sign_file_list_item, null);

            holder.declineButton = (Button) view.findViewById(R.id.btn_decline);
            holder.signButton = (Button) view.findViewById(R.id.btn_sign);
            holder.fileNameView = (TextView) view.findViewById(R.id.tv_file_name);

            view.setTag(holder);
            return view;
        }

        private class ViewHolder implements View.OnClickListener {

            Button declineButton;

            Button signButton;

            TextView fileNameView;

            /**
             * One listener per holder handles both buttons. The file is read from the tag set in
             * bind, so a recycled row acts on the file it currently shows.
             */
            @Override
            public void onClick(View view) {
                // Without a network the click does nothing.
                if (!AndroidUtils.checkNetwork(view.getContext())) {
                    return;
                }

                int viewId = view.getId();
                if (viewId == R.id.btn_sign) {
                    SignatureFile signatureFile = (SignatureFile) signButton.getTag();
                    creatorName = UserNameUtil.getActorFullName(signatureFile.getCreator());
                    signOrContinue(signatureFile);
                } else if (viewId == R.id.btn_decline) {
                    SignatureFile signatureFile = (SignatureFile) declineButton.getTag();
                    creatorName = UserNameUtil.getActorFullName(signatureFile.getCreator());
                    declineOrDiscard(signatureFile);
                }
            }

            void bind(SignatureFile signatureFile) {
                fileNameView.setText(signatureFile.getName());

                // Tags are refreshed on every bind, so clicks always match the row's current item.
                signButton.setTag(signatureFile);
                declineButton.setTag(signatureFile);

                declineButton.setOnClickListener(this);
                signButton.setOnClickListener(this);

                signButton.setText(R.string.SIGN);
                declineButton.setText(R.string.Decline);
            }
        }
    }
}
