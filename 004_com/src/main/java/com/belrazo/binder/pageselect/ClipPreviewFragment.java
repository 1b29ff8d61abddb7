/*
 * Subclass of the pageview clip preview that reroutes two buttons. A click on clip_preview_button3
 * posts AppEvent 153 and a click on clip_preview_button2 posts 206, each on the shared event bus.
 * Any other click goes to the base onClick.
 */
package com.belrazo.binder.pageselect;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.event.AppEvent;

/**
 * Relabels the base's two buttons as Save and Share. Each posts an AppEvent carrying the clip's file path.
 */
public class ClipPreviewFragment extends com.belrazo.binder.pageview.ClipPreviewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        saveButton.setText(R.string.Save);
        cancelButton.setText(R.string.Share);
    }

    private void postEvent(int event) {
        AppEvent e = new AppEvent(event);
        e.setFilePath(clipData.filePath);
        EventBusHolder.getBus().post(e);

        // The preview closes only after the post, so the event with the path is already on the
        // bus. Both reroute paths end here.
        super.closePreview();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clip_preview_button3) {
            postEvent(153);
        } else if (id == R.id.clip_preview_button2) {
            postEvent(206);
        } else {
            super.onClick(v);
        }
    }
}
