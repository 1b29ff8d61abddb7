/*
 * Downloads a binder page through the inherited page task, then copies the resulting file into the
 * public Downloads folder under a name without its "tmp_" prefix. The UI side works like the
 * resource download: onPreExecute shows a progress HUD, published progress updates its percentage,
 * and onPostExecute dismisses it and toasts success or failure depending on whether doInBackground
 * returned a file. Because doInBackground returns the copy rather than the superclass's file, the
 * toast also reflects whether the copy succeeded.
 */
package com.belrazo.binder.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.share.OpenPageInTask;
import com.belrazo.binder.ui.util.MXAlertDialog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PageDownloadTask extends OpenPageInTask {
    private final Context context;
    private BinderPage binderPage;
    /**
     * Only ever checked against null to tell whether a HUD was opened; the HUD itself is driven
     * through MXProgressHUD's static calls.
     */
    private MXProgressHUD progressHud;

    public PageDownloadTask(Context context, PageElementsDataProvider dataProvider, BinderPage page) {
        super(context, dataProvider, page, false);
        this.context = context;
        this.binderPage = page;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first published value is used; a null or empty array is ignored.
        if (values != null && values.length > 0) {
            int progress = values[0];
            updateProgress(progress);
        }
    }

    @Override
    protected void onPostExecute(final File result) {
        if (progressHud != null) {
            MXProgressHUD.dismiss();
        }
        if (context != null) {
            Toast.makeText(context, result == null ? R.string.download_failed : R.string.download_done, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        // When isDownloading() reports true, the page is recorded in the inherited
        // mDownloadingPages, a listener is attached and the HUD starts at 0%; otherwise -1 opens
        // it without a percentage label.
        if (isDownloading()) {
            mDownloadingPages.add(binderPage);
            showProgressDialog(0);
            addDownloadingListener();
        } else {
            showProgressDialog(-1);
        }
    }

    private void showProgressDialog(int progress) {
        progressHud = new MXProgressHUD();
        // A negative progress gives a null label, while 42 gives "42%". Cancelling the HUD cancels
        // this task with interruption allowed.
        MXProgressHUD.show(context, progress >= 0 ? progress + "%" : null, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                PageDownloadTask.this.cancel(true);
            }
        });
    }

    private void updateProgress(int progress) {
        // If progress arrives before any HUD exists, one is opened showing that value instead of
        // updating.
        if (progressHud == null) {
            showProgressDialog(progress);
            return;
        }

        if (progress >= 0) {
            MXProgressHUD.update(progress + "%");
        }
    }

    /**
     * Also read by doInBackground as the target folder for the copied file.
     */
    protected String getDestFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    @Override
    protected void notifyDownloadFailed(BinderPage page, int errorCode, String errMsg) {
        super.notifyDownloadFailed(page, errorCode, errMsg);

        // Shown after the inherited failure handling, with the same message whatever errorCode and
        // errMsg are.
        MXAlertDialog.showAlert(context, context.getString(R.string.File_is_deleted), R.string.OK, null);
    }

    @Override
    protected File doInBackground(Boolean... params) {
        // The superclass performs the page download; a null result skips the copy and returns
        // null.
        File file = super.doInBackground(params);
        if (file != null) {
            String tmpFolder = getDestFolder();
            // An empty path leaves nowhere to copy to, so the task reports failure.
            if (TextUtils.isEmpty(tmpFolder)) {
                return null;
            }

            String fileName = file.getName();
            // For example "tmp_page.pdf" becomes "page.pdf"; names without the prefix are kept
            // unchanged.
            if (fileName.startsWith("tmp_")) {
                fileName = fileName.substring("tmp_".length());
            }
            File distFile = new File(tmpFolder, fileName);

            try {
                // Passing false means the copy gets a fresh modification time instead of the
                // source's; commons-io overwrites any existing file of the same name.
                FileUtils.copyFile(file, distFile, false);
                return distFile;
            } catch (IOException e) {
                // A failed copy falls through to return null, so onPostExecute shows the failure
                // toast.
                e.printStackTrace();
            }
        }
        return null;
    }
}
