/*
 * A local-file picker that builds on FileExplorerFragment and reports picked files to the rest of
 * the app. In onActivityCreated the fragment registers itself as the selection listener. Each
 * later selection change flips the action bar's right button between Import and Cancel, and the
 * button's tag is the RightButtonAction to run. Import posts an ActionEvent on the bus with the
 * absolute paths of the selected files, the target folder taken from the arguments and the
 * REQUEST_FROM string. Cancel and Import both close the adaptive UI. Back moves up one folder only
 * when the explorer allows it.
 */
package com.belrazo.binder.ui.chooser.local;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import file.explorer.core.FileExplorerFragment;
import file.explorer.core.FileExplorerSettings;
import file.explorer.core.FileItem;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class LocalFileExplorerFragment extends FileExplorerFragment implements SimpleBarConfigurationFactory, View.OnClickListener, MXActivity.IBackPressedListener, FileExplorerFragment.OnFilesSelectedListener {

    private ActionBarView actionBarView;

    /**
     * Returns null when there are no arguments or the REQUEST_FROM key is absent. The value, null
     * included, is copied unchanged into the upload event's arguments.
     */
    private String getRequestFrom() {
        String from = null;
        if (getArguments() != null && getArguments().containsKey("REQUEST_FROM")) {
            from = getArguments().getString("REQUEST_FROM");
        }
        return from;
    }

    /**
     * Rebuilds the target folder from the parceled BinderFolderVO argument. The result is null
     * when unwrapping yields no value object.
     */
    private BinderFolder getBinderFolder() {
        BinderFolder folder = null;
        BinderFolderVO folderVO = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
        if (folderVO != null) {
            folder = folderVO.toBinderFolder();
        }

        return folder;
    }

    /**
     * The bar configuration only sets the title. The right button is driven separately by
     * updateRightButton.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean init) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Local);
            }
        };
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Caching the bar here lets the selection callbacks update its right button. The cast
        // requires the host activity to be an MXStackActivity.
        actionBarView = ((MXStackActivity)getActivity()).getActionBarView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is registered first. The button is then set from the current selection, so
        // an empty selection starts with Cancel showing.
        startSelectFiles(this);

        if (mFileViewInteractionHub != null) {
            updateRightButton(mFileViewInteractionHub.getSelectedFileList());
        }
    }

    @Override
    public boolean onBack() {
        // Returning true means navigateUp consumed the back press. The method returns false, so
        // back is not consumed, when mBackspaceExit is set, when going back to the parent is
        // disabled or when there is no hub.
        if (!mBackspaceExit) {
            if (FileExplorerSettings.isBackToParentEnabled() && mFileViewInteractionHub != null) {
                return mFileViewInteractionHub.navigateUp();
            }
        }
        return false;
    }

    @Override
    public void selected(ArrayList<FileItem> selectedFiles) {
        updateRightButton(selectedFiles);
    }

    /**
     * Any non-empty list gives Import with UPLOAD: for example, two selected files show Import. A
     * null or empty list gives Cancel with CANCEL. Nothing happens before onViewCreated has cached
     * the bar.
     */
    private void updateRightButton(List<FileItem> selectedFiles) {
        if (actionBarView == null) {
            return;
        }

        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            actionBarView.showRightButtonAsNormal(R.string.Import,
                    RightButtonAction.UPLOAD);
        } else {
            actionBarView.showRightButtonAsNormal(R.string.Cancel,
                    RightButtonAction.CANCEL);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            // The button's tag selects the action. A tag that is neither constant, including null,
            // matches no branch and does nothing.
            RightButtonAction action = (RightButtonAction)v.getTag();
            if (action == RightButtonAction.CANCEL) {
                UIDevice.destroyAdaptiveUI(getActivity());
            } else if (action == RightButtonAction.UPLOAD) {
                uploadSelectedFiles();
            }
        }
    }

    /**
     * The event is posted only when the hub exists. The adaptive UI is closed in every case.
     */
    private void uploadSelectedFiles() {
        if (mFileViewInteractionHub != null) {
            // The folder is null when the argument does not unwrap to a value object, and the
            // event is still posted with it.
            ActionEvent event = new ActionEvent(getBinderFolder(), ActionEvent.ACTION_ON_UPLOAD_RESOURCE);
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", getRequestFrom());
            event.setArguments(args);
            List<FileItem> selectedFileList = mFileViewInteractionHub.getSelectedFileList();
            // The tag is a list of the files' paths. It is empty, not null, when nothing is selected.
            List<String> localFileList = new ArrayList<>();
            if (selectedFileList != null) {
                for (FileItem selectedFile : selectedFileList) {
                    File localFile = selectedFile.file;
                    // Each entry is the file's absolute path. For example, two selected files give
                    // a two-element list in selection order.
                    localFileList.add(localFile.getAbsolutePath());
                }
            }
            event.setTag(localFileList);
            BusProvider.getInstance().post(event);
        }

        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private enum RightButtonAction {
        CANCEL,
        UPLOAD
    }
}
