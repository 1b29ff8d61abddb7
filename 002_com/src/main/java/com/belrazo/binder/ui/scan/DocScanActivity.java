/*
 * Hosts the document-scan screens and returns the scanned file to the caller. It registers a
 * listener on the activity-scoped DocScanViewModel, and when the view model reports a created file
 * it sets RESULT_OK with the name under EXTRA_FILE_NAME and finishes. Back and cancel follow the
 * same rule: with no pages it finishes at once, otherwise it asks for confirmation. The listener
 * is cleared in onDestroy so the view model stops calling into a destroyed activity.
 */
package com.belrazo.binder.ui.scan;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.common.framework.R;

@RequiresApi(21)
public class DocScanActivity extends MXActivity {
    private static final String TAG = DocScanActivity.class.getSimpleName();
    private DocScanViewModel mViewModel;

    public static final String EXTRA_FILE_NAME = "file_name";

    private final DocScanViewModel.Listener mListener = new DocScanViewModel.Listener() {
        @Override
        public void onFileCreated(String fileName) {
            // An empty or null name finishes without calling setResult, so the caller gets the
            // default cancelled result.
            if (!TextUtils.isEmpty(fileName)) {
                Intent data = new Intent();
                data.putExtra(EXTRA_FILE_NAME, fileName);
                setResult(RESULT_OK, data);
            }
            finish();
        }

        @Override
        public void onCanceled() {
            // With pages scanned, leaving would discard them, so the user must confirm in the
            // dialog.
            if (mViewModel.getPages().isEmpty()) {
                finish();
            } else {
                showCloseDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_scan);

        mViewModel = ViewModelProviders.of(this).get(DocScanViewModel.class);
        mViewModel.setListener(mListener);
    }

    @Override
    public void onBackPressed() {
        if (mViewModel.getPages().isEmpty()) {
            finish();
        } else {
            showCloseDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewModel.setListener(null);
    }

    /**
     * The dialog is tagged with TAG so onClickNegative can tell it apart from other dialogs; only
     * the Leave button is given this activity as its listener.
     */
    private void showCloseDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(R.string.Leave_scanning)
                .setMessage(R.string.This_will_delete_all_scanned_pages)
                .setPositiveButton(R.string.Stay)
                .setNegativeButton(R.string.Leave, this);
        super.showDialog(builder.create(), TAG);
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        super.onClickNegative(dialog);
        // Leave on this dialog closes the screen; negative clicks on dialogs with other tags only
        // get the base handling.
        if (TAG.equals(dialog.getTag())) {
            finish();
        }
    }
}
