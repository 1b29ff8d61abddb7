/*
 * Shows a just-recorded video clip for preview before it is kept or thrown away. onCreate reads
 * the arguments into a VideoClipVO and, when an entity is passed, sets up a presenter and chat
 * configuration. onViewCreated then wires the buttons and decides whether sharing is offered. It
 * also reads the clip's duration, size and a frame from the file, writes background and thumbnail
 * images beside it, and shows the time and file size. The presenter is attached to the view after
 * that population and detached in onDestroyView, and pressing back or discard deletes the clip
 * file on disk.
 */
package com.belrazo.binder.ui.pageview.preview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.VideoClipVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.parceler.Parcels;

public abstract class AbsClipPreviewFragment extends MXFragment
implements View.OnClickListener,
        MXActivity.IBackPressedListener,
        SimpleBarConfigurationFactory,
        ClipPreview {

    private static final String TAG = AbsClipPreviewFragment.class.getSimpleName();

    /**
     * Built fresh in loadArguments, so it is non-null after onCreate; extractClipMetadata fills in
     * length, dimensions and image paths.
     */
    protected VideoClipVO mClipInfo;
    /**
     * Stays null when no EntityVO argument was supplied; uses in this class check for that.
     */
    protected ClipPreviewPresenter mPresenter;

    private ImageView thumbnailView;
    private Button saveButton;
    private Button shareButton;
    private Button discardButton;
    private TextView infoView;

    /**
     * This and chatConfig stay null without an entity argument or when no controller is registered
     * for the binder; a null config leaves the share decision to branding alone.
     */
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be read here, before onViewCreated, because that method relies on
        // mClipInfo, mPresenter and chatConfig.
        loadArguments();
    }

    @Override
    public boolean onBack() {
        // Leaving via back discards the recorded file exactly as the discard button does.
        deleteClip();
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thumbnailView = view.findViewById(R.id.iv_thumbnail);
        infoView = view.findViewById(R.id.tv_info);

        view.findViewById(R.id.image_play).setOnClickListener(this);
        saveButton = view.findViewById(R.id.clip_save_button);
        saveButton.setOnClickListener(this);
        shareButton = view.findViewById(R.id.clip_share_button);
        shareButton.setOnClickListener(this);
        discardButton = view.findViewById(R.id.clip_discard_button);
        discardButton.setOnClickListener(this);

        // Share is offered only if branding allows it and, when a chat configuration exists, file
        // sharing is enabled there too.
        boolean hasShare = Branding.getInstance().hasShareOption();
        if (chatConfig != null) {
            hasShare = hasShare && chatConfig.isShareFileEnabled();
        }
        if (!hasShare) {
            shareButton.setVisibility(View.GONE);
        }

        // Runs before the presenter is attached, so metadata extraction and image creation happen
        // directly within this call.
        populateClip();

        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching first means presenter callbacks arriving afterwards see no view and skip their
        // UI updates.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean ric) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                setActionBar(actionbar);
            }
        };
    }

    protected void setActionBar(ActionBarView actionbar) {
        actionbar.hideLeftButton();
        actionbar.setTitle(R.string.Preview);
    }

    @Override
    public void onClick(View v) {
        // Only play and discard are handled here; play opens the clip's local path wrapped with
        // the file scheme and does nothing when the path is empty.
        int id = v.getId();
        if (id == R.id.image_play) {
            if (!TextUtils.isEmpty(mClipInfo.getPath())) {
                UIDevice.playVideo(ApplicationDelegate.getContext(),
                        Scheme.FILE.wrap(mClipInfo.getPath()));
            }
        } else if (id == R.id.clip_discard_button) {
            // The file is removed before the screen is closed.
            deleteClip();
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * Deletion failures are printed and ignored; with no clip or an empty path nothing is touched.
     */
    private void deleteClip() {
        if (mClipInfo != null && !TextUtils.isEmpty(mClipInfo.getPath())) {
            Log.i(TAG, "deleting clip: {}", mClipInfo.getPath());
            try {
                FileUtils.forceDelete(new File(mClipInfo.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns early, leaving info unchanged, when the path is empty or the file does not exist;
     * otherwise any exception while reading is logged and the retriever is released in the finally
     * block.
     */
    private void extractClipMetadata(VideoClipVO info) {
        if (TextUtils.isEmpty(info.getPath())) {
            return;
        }

        File of = new File(info.getPath());
        if (!of.exists()) {
            return;
        }

        File directory = of.getParentFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(info.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // If the duration is missing or not numeric, the length taken from the arguments
                // is kept.
                info.setLength(Long.parseLong(duration));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The frame search starts at the length in seconds plus 3 and steps back one second
            // per try, and getFrameAtTime takes microseconds. For example, 10000 ms gives 13 s, so
            // it asks for 13,000,000 µs, then 12,000,000 µs, and so on.
            float point = info.getLength() / 1000.0f + 3.0F;
            Bitmap bitmap = retriever.getFrameAtTime((int) (point * 1000.0f * 1000.0f));
            while (bitmap == null) {
                point--;
                bitmap = retriever.getFrameAtTime((int) (point * 1000.0f * 1000.0f));
                // Stops on the first frame found or once the time reaches zero or below, after
                // that time has been tried once.
                if (point <= 0.0f || bitmap != null) {
                    break;
                }
            }
            if (bitmap == null) {
                //fall back to a representative frame chosen by the retriever
                bitmap = retriever.getFrameAtTime();
            }
            String width;
            // Dimensions and images are produced only when some frame was obtained.
            if (bitmap != null) {
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    info.setWidth(Integer.valueOf(width));
                } catch (NumberFormatException e) {
                    // An unreadable width, and likewise height, falls back to 1024.
                    info.setWidth(1024);
                }
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    info.setHeight(Integer.valueOf(height));
                } catch (NumberFormatException e) {
                    info.setHeight(1024);
                }

                // One timestamp prefixes both generated files, so the background and thumbnail of
                // one extraction share a name stem in the clip's own directory.
                String timestamp = String.valueOf(System.currentTimeMillis());
                //create a background image
                File tempFile = new File(directory, timestamp + "background.jpg");
                // The background size is derived from the clip's width and height against a 1024
                // by 1024 frame; the path returned by createScaledBitmap is what gets stored.
                int[] dimension = ImageProcessor.getSizeInFrameWithAspect(info.getWidth(), info.getHeight(), 1024, 1024);
                String path = ImageUtil.createScaledBitmap(bitmap, tempFile,
                        dimension[0], dimension[1], 85);
                info.setBackgroundPath(path);

                //create a thumbnail image
                File file = new File(of.getParentFile(), timestamp + "thumbnail.jpg");
                // The thumbnail uses fixed 380 by 336 bounds, and the returned path is what
                // showClipInfo later draws.
                path = ImageUtil.createThumbnail(bitmap, file, 380, 336, 90);
                info.setThumbnailPath(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "createRecord()", e);
        } finally {
            retriever.release();
        }
    }

    private void loadArguments() {

        // Missing argument keys fall back to zero length and an empty name and path.
        mClipInfo = new VideoClipVO();
        BinderObject binder = null;
        Bundle arguments = super.getArguments();
        if (arguments != null) {
            mClipInfo.setLength(arguments.getLong("duration", 0));
            mClipInfo.setName(arguments.getString("recordName", ""));
            mClipInfo.setPath(arguments.getString("path", ""));
            // Only the object id of an EntityVO entity is copied into a new BinderObject; any
            // other or missing entity leaves binder null and skips presenter and chat setup.
            Object object = Parcels.unwrap(arguments.getParcelable("entity"));
            if (object instanceof EntityVO) {
                binder = new BinderObject();
                binder.setObjectId(((EntityVO) object).getObjectId());
            }
        }

        if (binder != null) {
            mPresenter = new ClipPreviewPresenterImpl();
            mPresenter.initialize(binder);

            // Looks up the chat controller registered under the user binder's id; a missing one
            // leaves chatConfig null.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getUserBinder().getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
    }

    private void populateClip() {
        extractClipMetadata(mClipInfo);
        showClipInfo();
    }

    private void showClipInfo() {
        // isDetached guards against updating views after the fragment has left its activity.
        if (mClipInfo == null || isDetached()) {
            return;
        }
        thumbnailView.setBackgroundDrawable(Drawable.createFromPath(mClipInfo.getThumbnailPath()));
        String size = null;
        if (!TextUtils.isEmpty(mClipInfo.getPath())) {
            File file = new File(mClipInfo.getPath());
            if(file.exists()) {
                long bytes = FileUtils.sizeOf(file);
                size = FileUtils.byteCountToDisplaySize(bytes);
            }
        }
        // Falls back to "0" when the path is empty or the file is missing, giving text such as the
        // formatted length followed by " | 0".
        if (TextUtils.isEmpty(size)) {
            size = "0";
        }
        infoView.setText(String.format("%s | %s", AndroidUtils.formatClipTime(mClipInfo.getLength()), size));
    }
}
