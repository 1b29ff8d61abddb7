/*
 * Lets the user pick local files and hand them to an upload request. The fragment builds on the
 * shared file browser and registers itself for selection changes once the activity is created. On
 * each change the action bar's right button switches between Cancel and Import. Pressing Import
 * posts an upload ActionEvent on the event bus with the target folder, the request source and the
 * selected file paths, then closes the adaptive UI. The action bar view comes from the hosting
 * MXStackActivity in onViewCreated, so button updates before that point do nothing.
 */
package com.belrazo.binder.ui.localfile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.belrazo.binder.R;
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

import java.util.ArrayList;
import java.util.List;

import net.micode.fileexplorer.FileInfo;
import net.micode.fileexplorer.FileViewActivity;
import net.micode.fileexplorer.Util;

import org.parceler.Parcels;

public class LocalFileExplorerFragment extends FileViewActivity implements SimpleBarConfigurationFactory,
        View.OnClickListener, MXActivity.IBackPressedListener, FileViewActivity.SelectFilesCallback {
    /**
     * Taken from the host activity in onViewCreated; checkRightButton returns early while this is
     * still null.
     */
    private ActionBarView mActionBarView;

    /**
     * Stored as the right button's tag, so onClick can tell whether the button currently means
     * "close" or "import".
     */
    private enum RightButtonState {
        CANCEL, UPLOAD
    }

    /**
     * Returns null when there are no arguments or no REQUEST_FROM key; importButtonPressed
     * forwards the value unchanged in the event's arguments.
     */
    private String getRequestFrom() {
        if (super.getArguments() != null && super.getArguments().containsKey("REQUEST_FROM")) {
            return super.getArguments().getString("REQUEST_FROM");
        }
        return null;
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {

        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Local);
            }

        };
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be an MXStackActivity; any other host throws
        // ClassCastException here.
        mActionBarView = ((MXStackActivity) getActivity()).getActionBarView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment as the selection callback before the first button check, so
        // later selection changes arrive through selected().
        super.startSelectFiles(this);
        if (mFileViewInteractionHub != null) {
            // Sets the initial button state; with nothing selected yet the button shows Cancel.
            checkRightButton(mFileViewInteractionHub.getSelectedFileList());
        }
    }

    @Override
    public boolean onBack() {
        // Lets the browser hub handle back, for example to move up a directory, only when
        // backspace exit is off, the SD card is ready and the hub exists; otherwise returns false,
        // leaving the press unhandled here.
        if (!mBackspaceExit && Util.isSDCardReady() && mFileViewInteractionHub != null) {
            return mFileViewInteractionHub.onBackPressed();
        }
        return false;
    }

    @Override
    public void selected(ArrayList<FileInfo> files) {
        checkRightButton(files);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // The tag is set by checkRightButton; a null tag matches neither branch, so the click
            // is ignored.
            RightButtonState state = (RightButtonState) v.getTag();
            if (state == RightButtonState.CANCEL) {
                UIDevice.destroyAdaptiveUI(getActivity());
            } else if (state == RightButtonState.UPLOAD) {
                importButtonPressed();
            }
        }
    }

    /**
     * Returns null when no BinderFolderVO parcel was supplied, and the upload event then carries a
     * null folder.
     */
    private BinderFolder getFolder() {
        BinderFolderVO vo = Parcels.unwrap(super.getArguments().getParcelable("BinderFolderVO"));
        if (vo != null) {
            return vo.toBinderFolder();
        }
        return null;
    }

    private void importButtonPressed() {
        if (mFileViewInteractionHub != null) {
            ActionEvent event = new ActionEvent(getFolder(), ActionEvent.ACTION_ON_UPLOAD_RESOURCE);
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", getRequestFrom());
            event.setArguments(args);
            // Only file paths are sent; a null selection from the hub yields an empty path list
            // rather than skipping the event.
            List<FileInfo> files = mFileViewInteractionHub.getSelectedFileList();
            List<String> strFiles = new ArrayList<String>();
            if (files != null) {
                for (FileInfo f : files) {
                    strFiles.add(f.filePath);
                }
            }
            event.setTag(strFiles);
            BusProvider.getInstance().post(event);
        }
        // Runs even when the hub is null, so pressing Import always closes the picker, whether or
        // not an event was posted.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private void checkRightButton(List<FileInfo> selectedItems) {
        if (mActionBarView == null) {
            return;
        }

        // For example, one selected file shows Import tagged UPLOAD; a null or empty list shows
        // Cancel tagged CANCEL.
        if (selectedItems != null && !selectedItems.isEmpty()) {
            mActionBarView
                    .showRightButtonAsNormal(R.string.Import, RightButtonState.UPLOAD);
        } else {
            mActionBarView
                    .showRightButtonAsNormal(R.string.Cancel, RightButtonState.CANCEL);
        }
    }
}
