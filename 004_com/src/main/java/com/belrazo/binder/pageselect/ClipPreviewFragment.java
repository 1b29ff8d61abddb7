package com.belrazo.binder.pageselect;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.event.AppEvent;
import com.belrazo.binder.pageview.ClipPreviewBaseFragment;

/**
 * Relabels the base's two buttons as Save and Share. Each posts an AppEvent carrying clipPath.
 */
public class ClipPreviewFragment extends ClipPreviewBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        saveButton.setText(R.string.Save);
        shareButton.setText(R.string.Share);
    }

    private void postEvent(int event) {
        AppEvent e = new AppEvent(event);
        e.setFilePath(clipPath);
        EventBusHolder.getBus().post(e);

        // The base done handling runs only after the event has been posted.
        super.onDoneClick();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clip_preview_button1) {
            postEvent(153);
        } else if (id == R.id.clip_preview_button2) {
            postEvent(206);
        } else {
            super.onClick(v);
        }
    }
}
