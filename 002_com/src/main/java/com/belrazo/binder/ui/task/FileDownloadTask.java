/*
 * Downloads a binder resource into the device's public Downloads folder, reusing the inherited
 * task's download work and adding a progress HUD and result messages. onPreExecute opens the HUD,
 * progress values published during the download update its percentage label, and onPostExecute
 * dismisses it and shows a success or failure toast chosen by whether a file came back. Cancelling
 * the HUD cancels the task itself.
 */
package com.belrazo.binder.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.share.OpenResourceInTask;
import com.belrazo.binder.ui.util.MXAlertDialog;

import java.io.File;

public class FileDownloadTask extends OpenResourceInTask {
    private final static String TAG = FileDownloadTask.class.getSimpleName();
    private final Context context;
    private BinderResource binderResource;
    /**
     * Only ever checked against null to tell whether a HUD was opened; the HUD itself is driven
     * through MXProgressHUD's static show, update and dismiss calls.
     */
    private MXProgressHUD progressHud;

    public FileDownloadTask(Context context, BinderResource resource) {
        super(context, resource, false);
        this.context = context;
        this.binderResource = resource;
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
            // A null result means no file was produced, so the failure text is shown; any returned
            // file gives the done text.
            Toast.makeText(context, result == null ? R.string.download_failed : R.string.download_done, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        // When isDownloading() reports true, the resource is recorded in the inherited
        // mDownloadingResources, a listener is attached and the HUD starts at 0%; otherwise -1
        // opens it with no percentage label.
        if (isDownloading()) {
            mDownloadingResources.add(binderResource);
            showProgressDialog(0);
            addDownloadingListener();
        } else {
            showProgressDialog(-1);
        }
    }

    private void showProgressDialog(int progress) {
        progressHud = new MXProgressHUD();
        // A negative progress gives a null label, while 7 gives "7%". The cancel listener passes
        // true to cancel, so running background work may be interrupted.
        MXProgressHUD.show(context, progress >= 0 ? progress + "%" : null, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                FileDownloadTask.this.cancel(true);
            }
        });
    }

    private void updateProgress(int progress) {
        // Progress can arrive before any HUD exists; in that case one is opened showing that value
        // instead of updating.
        if (progressHud == null) {
            showProgressDialog(progress);
            return;
        }

        if (progress >= 0) {
            MXProgressHUD.update(progress + "%");
        }
    }

    @Override
    protected String getDestFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    @Override
    protected void notifyDownloadFailed(BinderResource resource, int errorCode, String errMsg) {
        super.notifyDownloadFailed(resource, errorCode, errMsg);

        // Shown after the inherited failure handling, with the same message whatever errorCode and
        // errMsg are.
        MXAlertDialog.showAlert(context, context.getString(R.string.File_is_deleted), R.string.OK, null);
    }
}
