/*
 * File picker screen built on the explorer's FileViewActivity that keeps the host's right bar
 * button in step with the selection: Cancel when nothing is checked, Import when some file is.
 * Selection changes arrive through the SelectFilesCallback registered in onActivityCreated. Clicks
 * arrive via onClick: Cancel closes the activity, while Import posts a message with code 166 on
 * the EventBus carrying the request origin and checked paths, then closes. Back presses go first
 * to the explorer's hub, which may consume them.
 */
package com.belrazo.binder.browser2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

import net.micode.fileexplorer.FileViewActivity;
import net.micode.fileexplorer.FileInfo;
import net.micode.fileexplorer.Util;

public class ImportFragment extends FileViewActivity implements View.OnClickListener,
        DialogStackActivity.BackPressListener, ActionBarProvider, FileViewActivity.SelectFilesCallback {

    private enum ActionTag {
        CANCEL, UPLOAD
    }

    private ActionBarView actionBar;

    /**
     * Returns null when there are no arguments or no REQUEST_FROM key, and that null is then put
     * into the upload bundle.
     */
    private String getRequestFrom() {
        if (getArguments() != null && getArguments().containsKey("REQUEST_FROM")) {
            return getArguments().getString("REQUEST_FROM");
        }
        return null;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isRootLevel) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Local);
            }
        };
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an MXStackActivity or this cast throws; the bar is captured here so the
        // button update in onActivityCreated can find it.
        actionBar = ((MXStackActivity) getActivity()).getActionBarView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startSelectFiles(this);

        // Sets the initial button state from any selection the hub already holds.
        if (mFileViewInteractionHub != null) {
            updateActionButton(mFileViewInteractionHub.getSelectedFileList());
        }
    }

    @Override
    public boolean handleBack() {
        // Returning false leaves the back press to the host, as happens when backspace exit is
        // set, the SD card is not ready or there is no hub.
        if (!mBackspaceExit && Util.isSDCardReady() && mFileViewInteractionHub != null) {
            return mFileViewInteractionHub.onBackPressed();
        }
        return false;
    }

    @Override
    public void selected(ArrayList<FileInfo> files) {
        updateActionButton(files);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            ActionTag tag = (ActionTag) v.getTag();
            if (tag == ActionTag.CANCEL) {
                AppUtils.finishActivity(getActivity());
            } else if (tag == ActionTag.UPLOAD) {
                uploadSelected();
            }
        }
    }

    /**
     * Posts the checked paths together with the request origin. The activity is closed even when
     * the hub is null, so Import always dismisses. A null checked list posts an empty path
     * list.
     */
    private void uploadSelected() {
        if (mFileViewInteractionHub != null) {
            Message msg = new Message(166);
            Bundle extras = new Bundle();
            extras.putString("REQUEST_FROM", getRequestFrom());
            msg.setBundle(extras);
            List<FileInfo> items = mFileViewInteractionHub.getSelectedFileList();
            List<String> paths = new ArrayList<>();
            if (items != null) {
                for (FileInfo item : items) {
                    paths.add(item.filePath);
                }
            }
            // The path list travels as the message's reply-to object, not inside the bundle.
            msg.setReplyTo(paths);
            EventBus.getInstance().post(msg);
        }
        AppUtils.finishActivity(getActivity());
    }

    private void updateActionButton(List<FileInfo> selectedFiles) {
        if (actionBar == null) return;

        // Null and empty selections both give the Cancel button.
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            actionBar.showRightButtonAsNormal(R.string.Cancel, ActionTag.CANCEL);
        } else {
            actionBar.showRightButtonAsNormal(R.string.Import, ActionTag.UPLOAD);
        }
    }
}
