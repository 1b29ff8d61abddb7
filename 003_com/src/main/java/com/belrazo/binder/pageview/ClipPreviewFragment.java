/*
 * An abstract fragment that previews a recorded clip before the user keeps or discards it.
 * onCreate builds clipData from the fragment arguments. onViewCreated binds the views and then
 * hands clipData to a background MediaProcessTask while a progress HUD shows. The task's reply
 * replaces clipData, and refreshPreview draws the thumbnail and a "duration, size" line from it.
 * The back press and the left-text button both delete the recorded file; the left-text button also
 * closes the hosting activity.
 */
package com.belrazo.binder.pageview;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity.BackPressListener;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.media.MediaProcessTask;
import com.belrazo.binder.media.MediaProcessTask.MediaInfo;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.DurationFormatter;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

import java.io.File;
import java.io.IOException;


public abstract class ClipPreviewFragment extends BaseFragment implements
        View.OnClickListener,
        BackPressListener,
        ActionBarProvider {

    /**
     * Starts as the values read from the arguments and is replaced by the object the background
     * task returns. Every view and file step reads from this field.
     */
    protected MediaInfo clipData;

    protected TextView cancelButton;

    protected TextView saveButton;

    protected TextView infoView;

    private ImageView thumbnailView;

    /**
     * clipData must exist before onViewCreated sends it to the background task, so it is built
     * here rather than lazily.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFromArguments();
    }

    /**
     * Discards the recording on back, then returns false without consuming the event itself.
     */
    @Override
    public boolean handleBack() {
        deleteRecordFile();
        return false;
    }

    /**
     * Keys map as follows: "duration" becomes duration, "recordName" becomes note and "path"
     * becomes filePath. A missing key gives 0 or an empty string. With no arguments bundle at all,
     * the fields keep whatever a fresh MediaInfo holds.
     */
    private void initFromArguments() {
        clipData = new MediaInfo();
        Bundle arguments = getArguments();
        if (arguments != null) {
            clipData.duration = arguments.getLong("duration", 0);
            clipData.note = arguments.getString("recordName", "");
            clipData.filePath = arguments.getString("path", "");
        }
    }

    /**
     * Posts a message with what 1, arg1 3 and the current clipData to the task. Only a reply whose
     * what is 3 is acted on; any other reply is ignored and leaves the HUD showing.
     */
    private void loadRecordInBackground() {
        ProgressHud.showEmpty(this.getActivity());
        Message msg = Message.obtain(null, 1);
        msg.arg1 = 3;
        msg.obj = clipData;
        new MediaProcessTask(ApplicationDelegate.getContext()) {
            protected void onResult(Message reply) {
                switch (reply.what) {
                    case 3:
                        // The HUD is dismissed before the result is applied, so a null result
                        // still clears it; refreshPreview then returns early.
                        ProgressHud.dismiss2();
                        clipData = (MediaInfo) reply.obj;
                        refreshPreview();
                        break;
                    default:
                        break;
                }
            }

            @Override
            protected void onPostExecute(Message result) {
                onResult(result);
            }

        }.execute(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        infoView = (TextView) view.findViewById(R.id.tv_info);
        view.findViewById(R.id.image_play).setOnClickListener(this);
        cancelButton = (TextView) view.findViewById(R.id.clip_preview_button2);
        cancelButton.setOnClickListener(this);
        saveButton = (TextView) view.findViewById(R.id.clip_preview_button3);
        saveButton.setOnClickListener(this);

        // The task starts only after every view is found, because its reply writes into
        // thumbnailView and infoView.
        loadRecordInBackground();
    }

    /**
     * Skips drawing once the fragment is detached, since the task's reply can arrive after the
     * user has left.
     */
    private void refreshPreview() {
        if (clipData == null || isDetached()) {
            return;
        }

        // A thumbnail path that cannot be decoded yields a null drawable, which leaves the view
        // with no background.
        thumbnailView.setBackgroundDrawable(Drawable.createFromPath(clipData.thumbnailPath));
        String sizeString = null;
        if (!TextUtils.isEmpty(clipData.filePath)) {
            // The size is rounded down to a whole unit, for example 5,000,000 bytes gives
            // 5000000/1048576 = 4, shown as "4 MB".
            sizeString = org.apache.commons.io.FileUtils.byteCountToDisplaySize(org.apache.commons.io.FileUtils.sizeOf(new File(clipData.filePath)));
        }
        // An empty file path leaves no size string, so the line falls back to "0" instead of
        // printing "null".
        if (TextUtils.isEmpty(sizeString)) {
            sizeString = "0";
        }
        infoView.setText(String.format("%s, %s",
            DurationFormatter.format(clipData.duration),
            sizeString));
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean attachedToActivity) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                setupActionBar(actionBarView);
            }
        };
    }

    protected void setupActionBar(ActionBarView actionBarView) {
        // Both buttons are hidden first and then shown again as plain text buttons labelled Cancel
        // and Save.
        actionBarView.hideLeftButton();
        actionBarView.hideRightButton();
        actionBarView.setTitle(R.string.Preview);
        actionBarView.showLeftButtonAsNormal(R.string.Cancel);
        actionBarView.showRightButtonAsNormal(R.string.Save);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_play:
                if (!TextUtils.isEmpty(clipData.filePath)) {
                    AppUtils.playVideo(ApplicationDelegate.getContext(), FileType.FILE.wrap(clipData.filePath));
                }
                break;
            // Cancelling deletes the recording before the activity finishes, so an unwanted clip
            // does not stay on disk.
            case R.id.btn_left_text:
                deleteRecordFile();
                closePreview();
                break;
        }
    }

    /**
     * Dismisses any HUD that is still up before finishing, so it does not outlive the activity.
     */
    protected void closePreview() {
        ProgressHud.dismiss2();
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Does nothing when there is no clip or no path. The library call throws when the file is
     * absent or cannot be removed; that exception is printed and swallowed.
     */
    private void deleteRecordFile() {
        if (clipData == null || TextUtils.isEmpty(clipData.filePath)) {
            return;
        }
        try {
            org.apache.commons.io.FileUtils.forceDelete(new File(clipData.filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
