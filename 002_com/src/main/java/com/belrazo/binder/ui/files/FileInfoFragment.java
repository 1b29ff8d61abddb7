/*
 * Shows a read-only info screen for one file: name, uploader, type and created time, with the
 * modified field hidden. onCreate unwraps a parcelled BinderFileVO stored under "vo", turns it
 * into a SignatureFile or a BinderFile and gives it to a new FileInfoPresenterImpl. onViewCreated
 * binds the text views and then attaches itself to the presenter, which at once calls back
 * showFileInfo to fill them. The action bar shows a Close button, and a click on the view with
 * that button's id tears down the adaptive UI.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.files2.FileInfoContract;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class FileInfoFragment extends MvpFragment<FileInfoContract.Presenter> implements SimpleBarConfigurationFactory, FileInfoContract.View, View.OnClickListener {
    private TextView titleView;
    private TextView uploadedByView;
    private TextView typeView;
    private TextView createdView;
    private TextView modifiedView;

    @Nullable
    private BinderFile getFileFromArguments() {
        // Returns null when no arguments bundle exists or unwrapping yields no VO.
        if (getArguments() == null) {
            return null;
        }

        BinderFileVO fileVO = Parcels.unwrap(getArguments().getParcelable("vo"));
        if (fileVO != null) {
            // The VO decides the concrete type, so a sign file reaches the presenter as a
            // SignatureFile.
            return fileVO.isSignFile() ? fileVO.toSignatureFile() : fileVO.toBinderFile();
        }

        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BinderFile binderFile = getFileFromArguments();

        // The presenter is created and given the file before any view exists; it keeps the file
        // until the view attaches.
        mPresenter = new FileInfoPresenterImpl();
        mPresenter.initialize(binderFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_file_info, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView iconView = view.findViewById(R.id.iv_icon);
        titleView = view.findViewById(R.id.tv_name);
        uploadedByView = view.findViewById(R.id.tv_uploaded_by);
        typeView = view.findViewById(R.id.tv_type);
        createdView = view.findViewById(R.id.tv_created);
        modifiedView = view.findViewById(R.id.tv_modified);
        modifiedView.setVisibility(View.GONE);

        // Must follow the findViewById calls, because the presenter calls showFileInfo here and
        // that writes into these views.
        mPresenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean tabletLandscape) {
        SimpleBarConfiguration configuration = new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.File_Info);
                actionBarView.showLeftButtonAsNormal(R.string.Close);
            }
        };
        return configuration;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void showFileInfo(BinderFile binderFile) {
        titleView.setText(BinderFileUtil.getFileName(binderFile));

        // The uploader field is cleared when the file has no creator.
        if (binderFile.getCreator() != null) {
            uploadedByView.setText(binderFile.getCreator().getName());
        } else {
            uploadedByView.setText("");
        }

        String type = BinderFileUtil.getFileType(binderFile);
        // An empty or null type shows the Unknown string instead.
        if (!TextUtils.isEmpty(type)) {
            typeView.setText(type);
        } else {
            typeView.setText(R.string.Unknown);
        }

        createdView.setText(DateFormatUtil.formatTime(binderFile.getCreatedTime()));
    }
}
