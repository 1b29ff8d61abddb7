/*
 * Shows the details of a single file passed in through the fragment arguments. onCreate unwraps
 * the file from the parcelled "vo" argument and hands it to a new presenter. onViewCreated binds
 * the icon and text fields and then attaches itself to the presenter, which at once calls back
 * showFileInfo to fill them. The bar shows a File Info title and a Close button, and clicking that
 * button calls UIDevice.destroyAdaptiveUI with the host activity.
 */
package com.belrazo.binder.ui.files2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import org.parceler.Parcels;

public class FileInfoFragment extends MvpFragment<FileInfoContract.Presenter> implements View.OnClickListener, SimpleBarConfigurationFactory, FileInfoContract.View{

    /**
     * These fields are bound in onViewCreated and stay null until then.
     */
    private ImageView iconView;
    private TextView nameView;
    private TextView uploadedByView;
    private TextView typeView;
    private TextView createdView;
    private TextView modifiedView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BinderFile file = getFileFromArguments();
        // The presenter is created before any view exists, so it keeps the file until
        // onViewCreated attaches this fragment.
        mPresenter = new FileInfoPresenterImpl();

        mPresenter.initialize(file);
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
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        uploadedByView = (TextView) view.findViewById(R.id.tv_uploaded_by);
        typeView = (TextView) view.findViewById(R.id.tv_type);
        createdView = (TextView) view.findViewById(R.id.tv_created);
        modifiedView = (TextView) view.findViewById(R.id.tv_modified);

        // This must come after the findViewById calls, because the presenter calls showFileInfo
        // synchronously and that method writes to these fields.
        mPresenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // The same configuration is returned whether or not isRootView is set.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.File_Info);
                actionbar.showLeftButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the bar's left text button is handled; clicks from any other view do nothing.
        if (viewId == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void showFileInfo(BinderFile file) {
        nameView.setText(BinderFileUtil.getFileName(file));
        UserObject author = file.getCreator();
        // With no creator, the uploader text is set to empty, so earlier text never stays on
        // screen.
        if(author != null) {
            uploadedByView.setText(file.getCreator().getName());
        } else {
            uploadedByView.setText("");
        }
        String type = BinderFileUtil.getFileType(file);
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // Unknown string resource.
        if(!TextUtils.isEmpty(type)) {
            typeView.setText(type);
        } else {
            typeView.setText(R.string.Unknown);
        }
        // The created and modified timestamps both go through DateFormatUtil.formatTime.
        createdView.setText(DateFormatUtil.formatTime(file.getCreatedTime()));
        modifiedView.setText(DateFormatUtil.formatTime(file.getUpdatedTime()));
    }

    private BinderFile getFileFromArguments() {
        // Returns null when there are no arguments or when the "vo" parcel unwraps to null.
        // Otherwise a sign file is converted with toSignatureFile and any other file with
        // toBinderFile.
        if(getArguments() == null) return  null;

        BinderFileVO vo = Parcels.unwrap(getArguments().getParcelable("vo"));
        if(vo != null) {
            return vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
        }
        return null;
    }
}
