/*
 * Reuses the clip preview screen for sharing: the right text button and a second preview button
 * each post an action message carrying the clip data to the EventBus and then close the preview,
 * while any other click goes to the parent.
 */
package com.belrazo.binder.share;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.pageview.ClipPreviewFragment;

public class ShareFragment extends ClipPreviewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relabels the inherited cancel button so it reads as Share.
        cancelButton.setText(R.string.Share);
    }

    // Posts an action event carrying the clip data, then closes the preview.
    private void sendShareAction(int action) {
        final Message msg = new Message(action);
        msg.setReplyTo(clipData);
        EventBus.getInstance().post(msg);
        super.closePreview();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_right_text) {
            sendShareAction(153);
        } else if (id == R.id.clip_preview_button2) {
            sendShareAction(206);
        } else {
            super.onClick(v);
        }
    }
}
