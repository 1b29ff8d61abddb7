/*
 * Local file picker built on FileViewActivity. Once the activity exists it registers itself as the
 * select-files callback, and each selection change switches the action bar's right button between
 * Cancel and Import. Import posts a BoardEvent with code 166 carrying the selected file paths and
 * the REQUEST_FROM argument, then finishes the activity. Back presses are offered to the file hub
 * first.
 */
package com.belrazo.binder.h;

import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.ActionBarConfig;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

import net.micode.fileexplorer.FileInfo;
import net.micode.fileexplorer.FileViewActivity;
import net.micode.fileexplorer.Util;

/**
 * Lets the user pick local files and import them.
 */
public class LocalFilesFragment extends FileViewActivity
        implements View.OnClickListener, DialogStackActivity.BackPressListener, ActionBarProvider, FileViewActivity.SelectFilesCallback {
    private ActionBarView actionBar;

    /**
     * Stored as the right button's tag and read back in onClick.
     */
    private enum UploadAction {
        CANCEL,
        UPLOAD
    }

    /**
     * Null when there are no arguments or no REQUEST_FROM key. The value is passed on unchanged in
     * the upload bundle.
     */
    private String getRequestSource() {
        String requsetFrom = null;
        if (super.getArguments() != null) {
            if (super.getArguments().containsKey("REQUEST_FROM")) {
                requsetFrom = super.getArguments().getString("REQUEST_FROM");
            }
        }
        return requsetFrom;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isTabFragment) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                // Sets only the title.
                actionBar.setTitle(R.string.Local);
            }
        };
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must be an MXStackActivity. Until this runs, actionBar is null and
        // updateActionButton does nothing.
        actionBar = ((MXStackActivity) getActivity()).getActionBarView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this object so the file view reports selection changes through
        // selected(ArrayList).
        super.startSelectFiles(this);

        // The button is set once from the current list here; after that, selected(ArrayList) keeps it up
        // to date.
        if (mFileViewInteractionHub != null) {
            updateActionButton((List) mFileViewInteractionHub.getSelectedFileList());
        }
    }

    @Override
    public boolean handleBack() {
        boolean isImporting = false;
        // Back is intercepted only when mBackspaceExit is false, the SD card is ready and the hub
        // is non-null, and then only if the hub moved up a folder; otherwise this returns false.
        if (!mBackspaceExit && Util.isSDCardReady() && mFileViewInteractionHub != null) {
            isImporting = mFileViewInteractionHub.onBackPressed();
        }
        return isImporting;
    }

    @Override
    public void selected(ArrayList<FileInfo> items) {
        updateActionButton(items);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // updateActionButton set this tag, so it reflects the selection at the last update.
            UploadAction action = (UploadAction) v.getTag();
            if (action == UploadAction.CANCEL) {
                AppUtils.finishActivity(getActivity());
            } else if (action == UploadAction.UPLOAD) {
                uploadSelected();
            }
        }
    }

    private void uploadSelected() {
        if (mFileViewInteractionHub != null) {
            // In this code-166 event, the bundle holds the request source and the extra holds the
            // filePath values of the selected files. A null selection posts an empty list.
            BoardEvent event = new BoardEvent(166);
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", getRequestSource());
            event.setBundle(bundle);
            List<FileInfo> items = mFileViewInteractionHub.getSelectedFileList();
            List<Object> fileList = new ArrayList<Object>();
            if (items != null) {
                for (FileInfo item : items) {
                    fileList.add(item.filePath);
                }
            }
            event.setExtra(fileList);
            EventBusHolder.getBus().post(event);
        }

        // The activity finishes even when the hub is null and nothing was posted.
        AppUtils.finishActivity(getActivity());
    }

    private void updateActionButton(List<FileInfo> items) {
        if (actionBar == null) {
            return;
        }

        // Any selected file shows Import with UPLOAD; an empty or null list shows Cancel.
        if (items != null && !items.isEmpty()) {
            actionBar.showRightButtonAsNormal(R.string.Import, UploadAction.UPLOAD);
        } else {
            actionBar.showRightButtonAsNormal(R.string.Cancel, UploadAction.CANCEL);
        }
    }
}
