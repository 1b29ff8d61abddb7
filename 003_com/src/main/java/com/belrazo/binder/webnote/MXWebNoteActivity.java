/*
 * Hosts the web note editor and intercepts Back so the editor's HTML is flushed into the shared
 * model before leaving. When the model is marked changed, Back asks for confirmation to discard;
 * confirming closes with a cancelled result, and declining stays in the editor.
 */
package com.belrazo.binder.webnote;

import android.util.Log;

import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.EditorModel;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;

public class MXWebNoteActivity extends MXStackActivity {
    private boolean exiting = false;

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    @Override
    protected boolean isLandscapeAllowed() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Orientation stays locked through the blocking save and any confirmation, and each exit
        // path below unlocks it.
        AndroidUtils.lockOrientation(true,this);
        final WEditorFragment editor = (WEditorFragment) findFragmentByTag("WEditorFragment");
        final MXWebNoteActivity activity = this;
        if (editor != null) {
            editor.saveHtmlSync();
            // ready is set by WEditorFragment.saveHtml only when the body HTML differs from the
            // loaded content, so an unchanged note leaves at once.
            if (EditorModel.getInstance().ready) {
                Log.d("MXWebNoteActivity", "The editor is dirty.");
                MXAlertDialog.showConfirm(this, null,
                        getString(R.string.discard_changes_confirm),
                        R.string.YES,
                        new MXAlertDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                finishEditing();
                                AndroidUtils.lockOrientation(false,activity);
                                editor.finishWithResult(null);
                            }

                            @Override
                            public void onCancel() {
                                AndroidUtils.lockOrientation(false,activity);
                            }
                        });
                return;
            }
        }
        AndroidUtils.lockOrientation(false,activity);
        finishEditing();
    }

    /**
     * Runs the default Back handling, bypassing the save and prompt above.
     */
    public void finishEditing() {
        super.onBackPressed();
    }
}
