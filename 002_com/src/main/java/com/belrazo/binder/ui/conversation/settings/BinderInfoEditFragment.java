/*
 * Shows a binder's cover, name and description and lets the user edit each one. onCreate reads the
 * binder from the "vo" argument and builds and initializes the presenter. onViewCreated binds the
 * rows and attaches this view, which starts a load that calls back into updateViews. Taps on the
 * name and description rows push editor fragments with this fragment as target, and
 * updateBinderName and updateDescription pass new values to the presenter. A chosen cover comes
 * back through onActivityResult, is resolved to a local file path, is shown right away as a
 * thumbnail, and is handed to the presenter for upload.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.timeline.create.ChooseCoverFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class BinderInfoEditFragment extends MvpFragment<BinderInfoEditPresenter>
        implements View.OnClickListener, SimpleBarConfigurationFactory, BinderInfoEditView {

    public static final String TAG = "binder_info_edit_fragment";
    /**
     * Set only when the "vo" argument unwraps to a UserBinderVO, and stays null otherwise.
     */
    private UserBinder binder;
    private RelativeLayout layoutBinderCover;
    protected BinderCoverContainer mBinderCover;

    private TextView tvBinderName;
    private TextView tvDescription;

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Configures a back button, the "Edit" title and no right button, whether or not this is
        // the root view.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.setTitle(getString(R.string.Edit));
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Parcels.unwrap gives back the object wrapped under "vo", and the instanceof check
            // ignores a missing value or one of any other type.
            Object obj = Parcels.unwrap(getArguments().getParcelable("vo"));
            if (obj instanceof UserBinderVO) {
                binder = ((UserBinderVO) obj).toUserBinder();
            }
        }
        // The presenter must be initialized here, before onViewCreated, because onViewCreate
        // throws if initialize has not created an interactor. That also happens when binder is
        // null, since initialize then returns early.
        mPresenter = new BinderInfoEditPresenterImpl();
        mPresenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_binder_info_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutBinderCover = view.findViewById(R.id.layout_binder_cover);
        layoutBinderCover.setOnClickListener(this);
        mBinderCover = view.findViewById(R.id.binder_cover);
        tvBinderName = view.findViewById(R.id.tv_binder_name);
        view.findViewById(R.id.layout_binder_name).setOnClickListener(this);
        tvDescription = view.findViewById(R.id.tv_description);
        view.findViewById(R.id.layout_description).setOnClickListener(this);
        // The presenter keeps this view and calls interactor.load, and its load-success callback
        // calls updateViews.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateViews(UserBinder binder) {
        // Each widget is null-checked, so a widget that has not been found is skipped instead of
        // failing.
        if (mBinderCover != null) {
            mBinderCover.showBorder(false);
            mBinderCover.showCover(binder);
        }

        if (tvBinderName != null) {
            tvBinderName.setText(BinderUtil.getDisplayTitle(binder));
        }

        // The description comes from the interactor's binder, not from the binder parameter. A
        // null or empty value shows the R.string.Description placeholder instead.
        String desc = mPresenter.getDescription();
        if (tvDescription != null) {
            if (!TextUtils.isEmpty(desc)) {
                tvDescription.setText(desc);
            } else {
                tvDescription.setText(getString(R.string.Description));
            }
        }
    }

    @Override
    public void showUploadCoverErrorDialog(int errorCode, String errorMsg) {
        // 2050: unsupported file type
        if (errorCode == 2050) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.layout_binder_cover) {
            openChooseCover();
        } else if (viewId == R.id.layout_binder_name) {
            openNameEditor();
        } else if (viewId == R.id.layout_description) {
            openDescriptionEditor();
        } else if (R.id.btn_left_text == viewId) {
            closeCurrentPage();
        }
    }

    private void openChooseCover() {
        // Request code 103 and this fragment as target let the chooser route its result back here.
        Fragment f = Fragment.instantiate(getActivity(), ChooseCoverFragment.class.getName(), null);
        f.setTargetFragment(this, 103);
        UIDevice.pushFragment(getActivity(), f, null, false);
    }

    private void openDescriptionEditor() {
        String desc = mPresenter.getDescription();
        // A null description is turned into "" so the editor always gets a string argument.
        if (TextUtils.isEmpty(desc)) {
            desc = "";
        }
        BinderDescriptionEditorFragment f = new BinderDescriptionEditorFragment();
        Bundle args = new Bundle();
        args.putString("description", desc);
        // Both editors use request code 0 and are pushed under their class name as tag.
        f.setTargetFragment(this, 0);
        UIDevice.pushFragment(getActivity(), f, args, true, "BinderDescriptionEditorFragment");
    }

    private void openNameEditor() {
        BinderNameEditorFragment f = new BinderNameEditorFragment();
        Bundle args = new Bundle();
        args.putString("binder_name", binder.getName());
        f.setTargetFragment(this, 0);
        UIDevice.pushFragment(getActivity(), f, args, true, "BinderNameEditorFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are passed on, so cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            handleChooseCoverResult(requestCode, resultCode, data);
        }
    }

    private void handleChooseCoverResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onChooseBinderCoverResult(), requestCode={}, resultCode={}, data={}", requestCode,
                    resultCode,
                    data);
            return;
        }
        String srcFile = null;
        // Only these three request codes are handled. Any other code leaves srcFile null and does
        // nothing.
        if (requestCode == AppDefs.REQUEST_CODE_CHOOSE_PHOTO
                || requestCode == AppDefs.REQUEST_CODE_CHOOSE_FROM_OTHER_BINDER
                || requestCode == AppDefs.REQUEST_CODE_CHOOSE_FROM_TEMPLATES) {
            // The fragment is popped before the URI is checked, so it is popped even when the
            // result holds no URI.
            UIDevice.popFragment(getActivity());

            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            String scheme = uri.getScheme();
            Log.i(TAG, "onActivityResult(), scheme = " + scheme);
            if (scheme != null) {
                if ((scheme.equals("content"))) {
                    srcFile = GalleryUtil
                            .getFilePathFromContent(ApplicationDelegate.getContext(), uri);
                } else {
                    srcFile = uri.getPath();
                }
            } else {
                srcFile = uri.getPath();
            }
            Log.i(TAG, "onActivityResult(), path = " + srcFile);

            if (!TextUtils.isEmpty(srcFile)) {
                // The local file is shown at once, wrapped by Scheme.FILE, before the upload
                // starts. An upload error later reaches showUploadCoverErrorDialog.
                mBinderCover.showThumbnail(Uri.parse(Scheme.FILE.wrap(srcFile)));
                updateBinderCover(srcFile);
            } else {
                Log.w(TAG, "onActivityResult(), path is empty");
            }
        }
    }

    /**
     * Passed to the presenter, which sends it through the interactor with no callback, so the
     * screen refreshes only if the interactor reports onBinderUpdated.
     */
    public void updateDescription(String desc) {
        if (mPresenter != null) {
            mPresenter.updateDescription(desc);
        }
    }

    /**
     * The label changes right away. If the rename fails, the presenter's updateViews call redraws
     * it from the binder.
     */
    public void updateBinderName(String name) {
        if (mPresenter != null) {
            mPresenter.updateBinderName(name);
        }
        if (tvBinderName != null) {
            tvBinderName.setText(name);
        }
    }

    /**
     * The presenter ignores a null or empty path.
     */
    public void updateBinderCover(String coverUrl) {
        if (mPresenter != null) {
            mPresenter.updateBinderCover(coverUrl);
        }
    }

    private void closeCurrentPage() {
        UIDevice.popFragment(getActivity());
    }
}
