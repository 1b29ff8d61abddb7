/*
 * Browses the file tree of whichever transfer service TransferManager currently holds, and
 * downloads chosen entries so they can be posted to a target folder. onAttach gets the service API
 * and attaches it to the activity. onCreate reads the launch arguments and registers on the event
 * bus, and onViewCreated lists the root directory. Navigation, reload and refresh each start a new
 * TransferGetFileListTask with this fragment as listener, and the results fill the base browser in
 * onGetListCompleted. onUpload runs a TransferDownloadFileTask. On success its callback posts an
 * ACTION_ON_UPLOAD_RESOURCE event carrying the downloaded paths, then closes the adaptive UI with
 * RESULT_OK.
 */
package com.belrazo.binder.ui.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.adapter.FileBrowserAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.SwipeRefreshFileBrowserFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MimeUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class TransferFileListFragment extends SwipeRefreshFileBrowserFragment<TransferFileEntry>
        implements TransferGetFileListTask.OnGetFileListTaskListener,
        TransferDownloadFileTask.OnTransferDownloadFileListener {
    private static final String TAG = TransferFileListFragment.class.getSimpleName();

    /**
     * Starting directory for the first listing; "/" unless the "arg_root_dir" argument replaces it
     * in onCreate.
     */
    private String rootDir = "/";
    private String requestFrom = null;
    /**
     * Label from the "downloads" argument, handed to the adapter, the download task and reLogin.
     */
    private String downloads = null;
    /**
     * When true, only entries whose extension passes the page-resource check count as
     * downloadable.
     */
    private boolean flattened = false;
    /**
     * Copied into each download task as onUpload creates it, so it must be set before the upload
     * starts.
     */
    private boolean indeterminateProgress = false;
    /**
     * Both tasks are kept so onDestroy, and for listing also the left button, can cancel them.
     */
    TransferDownloadFileTask downloadFileTask = null;
    TransferGetFileListTask getFileListTask = null;
    /**
     * Set in createAdapter. reload and listFolder use it without a null check, so createAdapter
     * must have run first.
     */
    TransferFileListAdapter fileListAdapter = null;

    /**
     * Null when no current manager exists; a list task built with a null api returns from execute
     * without calling back.
     */
    TransferAPI api = null;

    /**
     * Returns the "downloads" argument, or null when there are no arguments or the key is absent.
     */
    private String updateLeftButton() {
        String label = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("downloads")) {
            label = args.getString("downloads");
        }
        return label;
    }

    private String getRequestFrom() {
        String finish = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("REQUEST_FROM")) {
            finish = args.getString("REQUEST_FROM");
        }
        return finish;
    }

    /**
     * Defaults to false when the "flattened" key is missing.
     */
    private boolean updateRightButton() {
        boolean label = false;
        Bundle args = getArguments();
        if (args != null && args.containsKey("flattened")) {
            label = args.getBoolean("flattened");
        }
        return label;
    }

    private String getRootDir() {
        Bundle args = getArguments();
        String rootDir = "/";
        if (args != null && args.containsKey("arg_root_dir")) {
            rootDir = args.getString("arg_root_dir");
        }
        return rootDir;
    }

    /**
     * Initial listing passes a null folder object, while listFolder and reload pass the entry's
     * original object.
     */
    private void startGetFileList() {
        getFileListTask = new TransferGetFileListTask(api, rootDir, null, this);
        getFileListTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Paired with unregister in onDestroy.
        BusProvider.getInstance().register(this);
        downloads = updateLeftButton();
        requestFrom = getRequestFrom();
        flattened = updateRightButton();
        rootDir = getRootDir();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing the Glide request when a row is recycled stops a late image from a previous
        // entry landing in the reused icon view.
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view == null) {
                    return;
                }
                TransferFileListAdapter.ViewHolder holder =
                        (TransferFileListAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.mIcon != null) {
                    Glide.with(ApplicationDelegate.getContext()).clear(holder.mIcon);
                }
            }
        });
        // api was already set in onAttach, which runs before the view is created.
        startGetFileList();
    }

    public void setIndeterminateProgress(boolean flag) {
        indeterminateProgress = flag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calling the superclass version directly bypasses this class's override, which uses the
        // sign-out variant.
        super.checkLeftButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getApi(activity);

    }

    /**
     * api keeps its previous value when there is no current manager; attach is paired with detach
     * in onDetach.
     */
    protected void getApi(Activity activity) {
        if (TransferManager.getCurInstance() != null) {
            api = TransferManager.getCurInstance().getAPI(this);
        }

        if (api != null) {
            api.attach(activity);
        }
    }

    @Override
    public void onDetach() {
        if (api != null) {
            api.detach();
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        if (getFileListTask != null) {
            getFileListTask.cancel(true);
        }
        if (downloadFileTask != null) {
            downloadFileTask.cancel(true);
        }
        super.onDestroy();
    }

    public void logOut() {
        TransferManager.getCurInstance().logout(getActivity());
    }

    @Override
    public void reload() {
        fileListAdapter.resetThumbnailDownloadState();

        String path = "/";
        Object folderObj = null;
        if (topAdapter != null) {
            TransferFileEntry entry = topAdapter.getFolderEntry();
            if (entry != null && entry.mPath != null) {
                path = entry.mPath;
                folderObj = entry.mOriginalEntry;
            }
        }

        getFileListTask = new TransferGetFileListTask(api, path, folderObj, this);
        getFileListTask.execute();
    }

    @Override
    protected void onUpload(List<TransferFileEntry> files) {
        // When the API is a TransferPassport whose checkPassport returns true, passport input is
        // requested and the upload is abandoned; the user has to start it again.
        if (this.api instanceof TransferPassport && ((TransferPassport) this.api).checkPassport()) {
            ((TransferPassport) this.api).inputPassport();
            return;
        }

        // Rotation stays locked while files download; both onDownloadFileComplete and
        // onDownloadFileFailed unlock it.
        AndroidUtils.lockScreenRotation(true, getActivity());
        downloadFileTask =
                new TransferDownloadFileTask(getActivity(), this.api, downloads, files, this,
                        getArguments());
        downloadFileTask.setIndeterminateProgress(indeterminateProgress);
        downloadFileTask.execute();
    }

    @Override
    protected boolean isSupportedFileType(TransferFileEntry item) {
        if (!item.mIsSupportingDownload) {
            return false;
        } else {
            if (!flattened) {
                return true;
            } else {
                return isSupportedPageFile(item);
            }
        }
    }

    @Override
    protected boolean isExceededSizeLimit(TransferFileEntry item) {
        // 100 * 1024 * 1024 = 104,857,600 bytes, which fits in int. A size of exactly 104,857,600
        // passes, and one byte more is over the limit.
        return (item.mSize > 100 * 1024 * 1024 /* 100MB */);
    }

    @Override
    protected void listFolder(TransferFileEntry entry) {
        fileListAdapter.resetThumbnailDownloadState();
        MXProgressHUD.show(getActivity());

        if (this.api instanceof TransferPassport) {
            ((TransferPassport) this.api).checkPassport();
        }
        super.navigateTo(entry.mFileName);
        getFileListTask = new TransferGetFileListTask(api, entry.mPath, entry.mOriginalEntry, this);
        getFileListTask.execute();
    }

    @Override
    protected boolean isFile(TransferFileEntry item) {
        return !item.isDir();
    }

    @Override
    protected void listRootFolder() {
        if (TransferManager.getCurInstance() != null) {
            MXProgressHUD.show(getActivity());
            super.navigateTo(TransferManager.getCurInstance().getName());
        } else {
            UIDevice.popFragment(getActivity());
        }
    }

    @Override
    protected FileBrowserAdapter<TransferFileEntry> createAdapter(String dir) {
        // Replaces the stored adapter each call; dir becomes the adapter's entry name.
        fileListAdapter = new TransferFileListAdapter(getActivity(), this.api, downloads, this);
        fileListAdapter.setEntryName(dir);
        return fileListAdapter;
    }

    @Override
    protected void onSignOut() {
        logOut();
    }

    @Override
    public void onClick(View v) {
        // Cancelling only has effect for synchronous-mode lists, since asynchronous ones hold no
        // AsyncTask.
        if (v.getId() == R.id.btn_left_image && getFileListTask != null) {
            getFileListTask.cancel(true);
        }
        super.onClick(v);
    }

    @Override
    protected void checkLeftButton() {
        super.checkLeftButtonWithSignOut(true);
    }

    @Override
    protected int getSignOutRes() {
        return TransferManager.getCurInstance().getSignOutNameRes();
    }

    @Override
    public void onGetListCompleted(ArrayList<TransferFileEntry> entries) {
        MXProgressHUD.dismiss();
        super.fillIntoTopEntry(entries);
        super.setRefreshing(false);
    }

    @Override
    public void onGetListFailed(String message) {
        MXProgressHUD.dismiss();
        UIDevice.showToastMessage(ApplicationDelegate.getContext(),
                ApplicationDelegate.getString(R.string.Unable_to_access_files));
        if (this.isDetached()) {
            return;
        }
        super.setRefreshing(false);
        if (!TextUtils.isEmpty(message) && message.equals("INVALID_TOKEN")) {
            TransferManager.getCurInstance()
                    .reLogin(getActivity().getSupportFragmentManager(), getActivity(), downloads,
                            requestFrom);
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    /**
     * Takes the extension from the file name; an empty extension is never supported.
     */
    private boolean isSupportedPageFile(TransferFileEntry entry) {
        String ext = MimeUtil.getExtension(entry.mFileName);
        if (!TextUtils.isEmpty(ext) && MimeUtil.isSupportFiletypeInBelrazoPageResource(ext)) {
            return true;
        }
        return false;
    }


    @Override
    public void onDownloadFileComplete(List<String> paths) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        if (paths == null) {
            fileListAdapter.notifyDataSetChanged();
        } else {
            ActionEvent event =
                    new ActionEvent(getTargetFolder(), ActionEvent.ACTION_ON_UPLOAD_RESOURCE);
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", requestFrom);
            event.setArguments(args);
            event.setTag(paths);
            BusProvider.getInstance().post(event);
        }
        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, null);
    }

    @Override
    public void onDownloadFileFailed(String message) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        fileListAdapter.notifyDataSetChanged();
        if (!message.equals("Cancel")) {
            UIDevice.showToastMessage(getActivity(),
                    getString(R.string.Download_failed_please_try_again,
                            message));
        }
    }

    /**
     * Forwards single-file outcomes to the running download task: false after a success, true
     * after a failure. With no task both calls do nothing.
     */
    public void onDownloadSingleFileCompleted() {
        if (downloadFileTask != null) {
            downloadFileTask.onDownloadSingleFileCompleted(false);
        }
    }

    public void onDownloadSingleFileFailed(String message) {
        if (downloadFileTask != null) {
            UIDevice.showToastMessage(getActivity(), message);
            downloadFileTask.onDownloadSingleFileCompleted(true);
        }
    }

    private BinderFolder getTargetFolder() {
        // Expects arguments to be present; returns null when no folder was wrapped under
        // "BinderFolderVO".
        BinderFolderVO vo = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
        if (vo != null) {
            return vo.toBinderFolder();
        }
        return null;
    }

    @Override
    public void showDialog(DialogFragment dialog, String tag) {
        super.showDialog(dialog, tag);
    }

    public void hideLoadingDialog() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        reload();
    }

}
