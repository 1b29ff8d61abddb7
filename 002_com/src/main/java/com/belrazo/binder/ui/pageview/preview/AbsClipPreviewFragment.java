/*
 * Previews a freshly recorded video clip before it is shared or discarded. Clip duration, name,
 * path, the target entity and the target folder come from the fragment arguments. The clip file
 * itself supplies the real length, the dimensions and two JPEG images, and the screen shows the
 * thumbnail plus a "time | size" line. When an entity argument is present, a
 * ClipPreviewPresenterImpl is created in onCreate, attached in onViewCreated, detached in
 * onDestroyView and cleaned up in onDestroy; it reports back through the ClipPreview methods
 * showClipFile and dismiss. Going back and pressing discard both delete the clip file from disk.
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

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.VideoClipVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.parceler.Parcels;

public abstract class AbsClipPreviewFragment extends MXFragment
        implements ClipPreview, SimpleBarConfigurationFactory, View.OnClickListener, MXActivity.IBackPressedListener {

    private static final String TAG = AbsClipPreviewFragment.class.getSimpleName();

    /**
     * Set only when the "entity" argument unwraps to an EntityVO, and it then carries just that
     * object id. Whether it is null decides whether a presenter exists and whether showClipFile
     * can navigate.
     */
    private BinderObject binderObject = null;

    protected ClipPreviewPresenter mPresenter;
    protected VideoClipVO mClipInfo;
    /**
     * Stays null unless the "folder" argument unwraps to a BinderFolderVO, which is then converted
     * with toBinderFolder.
     */
    protected BinderFolder mBinderFolder = null;

    private ImageView thumbnailView;
    private TextView infoView;

    private Button shareButton;
    private Button discardButton;

    private ChatControllerImpl chatController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run here, before any view exists, because onViewCreated reads mClipInfo and
        // mPresenter, and both are set only by this call.
        initFromArguments();

        // An optional "message" argument pops a dialog as soon as the fragment is created, with
        // this fragment passed as the positive-button listener.
        String messageString = getArguments() != null ? getArguments().getString("message") : null;
        if (!TextUtils.isEmpty(messageString)) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setMessage(messageString);
            builder.setPositiveButton(R.string.OK, this);
            showDialog(builder.create(), "dialog_message");
        }
    }

    @Override
    public boolean onBack() {
        // Leaving the preview discards the recording: the clip file is removed before false is
        // returned.
        deleteClipFile();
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

        this.thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        this.infoView = (TextView) view.findViewById(R.id.tv_info);

        view.findViewById(R.id.image_play).setOnClickListener(this);

        shareButton = (Button) view.findViewById(R.id.clip_share_button);
        shareButton.setOnClickListener(this);

        discardButton = (Button) view.findViewById(R.id.clip_discard_button);
        discardButton.setOnClickListener(this);

        // Metadata extraction and image scaling run synchronously inside view creation, and they
        // need the views found just above to be assigned before showClipInfo fills them.
        loadAndShowClip();

        // The presenter is null when no entity argument was given; in that case no presenter ever
        // receives this view.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the view before the super call makes presenter callbacks that arrive later see
        // a null view and skip all UI work.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            // cleanup releases any binder interactor a save created. Nulling the field makes any
            // later lifecycle call skip the presenter.
            mPresenter.cleanup();
            mPresenter = null;
        }
    }

    private void initFromArguments() {
        // A fresh VO is built on each create. Missing arguments leave the duration at 0 and the
        // name and path as empty strings, and extraction later skips an empty path.
        mClipInfo = new VideoClipVO();
        Bundle in = super.getArguments();
        if (in != null) {
            mClipInfo.setLength(in.getLong("duration", 0));
            mClipInfo.setName(in.getString("recordName", ""));
            mClipInfo.setPath(in.getString("path", ""));
            Object obj = Parcels.unwrap(in.getParcelable("entity"));
            if (obj instanceof EntityVO) {
                // Only the object id is copied into a new BinderObject; the presenter and the chat
                // lookup work from this object.
                binderObject = new BinderObject();
                binderObject.setObjectId(((EntityVO)obj).getObjectId());
            }
            obj = Parcels.unwrap(in.getParcelable("folder"));
            if (obj != null && obj instanceof BinderFolderVO) {
                mBinderFolder = ((BinderFolderVO)obj).toBinderFolder();
            }
        }
        if (binderObject != null) {
            this.mPresenter = new ClipPreviewPresenterImpl();
            this.mPresenter.initialize(binderObject);

            // Looks up the object registered under this binder's id and the "ChatController" key,
            // and calls getChatConfig only when something is registered.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderObject.getUserBinder().getBinderId(), "ChatController");
            if (chatController != null) {
                chatController.getChatConfig();
            }
        }
    }

    private void loadAndShowClip() {
        extractClipMetadata(mClipInfo);
        showClipInfo();
    }

    private void showClipInfo() {
        // Guards against a missing VO and against a fragment already detached from its activity.
        if (mClipInfo == null || isDetached()) {
            return;
        }
        // Drawable.createFromPath returns null for a null path, so a clip without an extracted
        // thumbnail leaves the image view empty.
        thumbnailView.setImageDrawable(Drawable.createFromPath(mClipInfo.getThumbnailPath()));
        String clipFileSizeStr = null;
        if (!TextUtils.isEmpty(mClipInfo.getPath())) {
            File clipFile = new File(mClipInfo.getPath());
            if (clipFile.exists()) {
                // commons-io rounds down to whole units, so a 1,572,864-byte clip shows as "1 MB".
                clipFileSizeStr = FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(clipFile));
            }
        }
        // A missing or unreadable file shows a size of "0" instead of nothing.
        if (TextUtils.isEmpty(clipFileSizeStr)) {
            clipFileSizeStr = "0";
        }
        infoView.setText(String.format("%s | %s", AndroidUtils.formatClipTime(mClipInfo.getLength()), clipFileSizeStr));
    }

    private void extractClipMetadata(VideoClipVO clipInfo) {
        // With no path, or no file at that path, the VO keeps the values taken from the arguments
        // and gets no background or thumbnail paths.
        if (TextUtils.isEmpty(clipInfo.getPath())) {
            return;
        }
        File clip = new File(clipInfo.getPath());
        if (!clip.exists()) {
            return;
        }
        // Both generated images are written next to the clip, in the clip's own directory.
        File cache = clip.getParentFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // extract
            retriever.setDataSource(clipInfo.getPath());
            // The duration is returned as a millisecond string. If it is null or not a number, the
            // parse throws and the length from the arguments is kept.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                clipInfo.setLength(Long.parseLong(duration));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // getFrameAtTime takes microseconds, so 0.5f * 1000000 asks for the frame at 500,000
            // µs (half a second). It falls back to a negative time and then to the no-argument
            // call, so even very short clips can yield a frame.
            Bitmap frame = retriever.getFrameAtTime((int) (0.5f * 1000000));
            if (frame == null) {
                frame = retriever.getFrameAtTime((int) (-0.5f * 1000000));
                if (frame == null) {
                    frame = retriever.getFrameAtTime();
                }
            }
            // Dimensions and images are produced only when some frame was decoded. Without a
            // frame, width, height and the image paths stay unset.
            if (frame != null) {
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    // Integer.valueOf throws NumberFormatException on null or non-numeric
                    // metadata, so a missing width falls back to 1024; the height below is handled
                    // the same way.
                    clipInfo.setWidth(Integer.valueOf(value));
                } catch (NumberFormatException e) {
                    clipInfo.setWidth(1024);
                }
                value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    clipInfo.setHeight(Integer.valueOf(value));
                } catch (NumberFormatException e) {
                    clipInfo.setHeight(1024);
                }

                // A single millisecond timestamp prefixes both file names, so one extraction
                // produces a matching pair such as "<millis>background.jpg" and
                // "<millis>thumbnail.jpg".
                String time = String.valueOf(System.currentTimeMillis());
                // background
                final int maxW = 1024;
                final int maxH = 1024;
                File file = new File(cache, time + "background.jpg");
                // size[0] and size[1] are the width and height worked out from the clip dimensions
                // and the 1024×1024 box, and the scaled image is saved at quality 85.
                int[] size = ImageProcessor.getSizeInFrameWithAspect(clipInfo.getWidth(), clipInfo.getHeight(), maxW, maxH);
                String path = ImageUtil.createScaledBitmap(frame, file, size[0], size[1], 85);
                clipInfo.setBackgroundPath(path);

                // thumbnail
                final int thumbW = 380;
                final int thumbH = 336;
                file = new File(clip.getParentFile(), time + "thumbnail.jpg");
                // The thumbnail uses the same sizing call with a 380×336 box, and it is saved at
                // quality 90.
                size = ImageProcessor.getSizeInFrameWithAspect(clipInfo.getWidth(), clipInfo.getHeight(), thumbW, thumbH);
                path = ImageUtil.createThumbnail(frame, file, size[0], size[1], 90);
                clipInfo.setThumbnailPath(path);
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable data source, is only logged, and the fields set
            // before the failure keep their values.
            Log.e(TAG, "createRecord()", e);
        } finally {
            // release() throws IOException on API 29+
            try { retriever.release(); } catch (IOException ignored) { }
        }
    }

    private void deleteClipFile() {
        // A null path and an empty path are both skipped. Any IOException from forceDelete is
        // printed and swallowed, so back and discard still proceed.
        if (mClipInfo != null && mClipInfo.getPath() != null && !TextUtils.isEmpty(mClipInfo.getPath())) {
            Log.i(TAG, "deleting clip: {}", mClipInfo.getPath());
            try {
                FileUtils.forceDelete(new File(mClipInfo.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean show) {
        // The bar configuration defers to setActionBar, so subclasses can change the bar by
        // overriding that one method.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                setActionBar(actionBarView);
            }
        };
    }

    protected void setActionBar(ActionBarView actionBarView) {
        // The left button is hidden here, so leaving this screen goes through back or discard, and
        // both delete the clip.
        actionBarView.hideLeftButton();
        actionBarView.setTitle(R.string.Preview);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_play) {
            // mClipInfo is already set by onCreate. The file is turned into a URI with
            // FileUriParser before being handed to the device player.
            if (!TextUtils.isEmpty(mClipInfo.getPath())) {
                UIDevice.playVideo(ApplicationDelegate.getContext(), FileUriParser.fileToUri(ApplicationDelegate.getContext(), new File(mClipInfo.getPath())));
            }
        } else if (id == R.id.clip_discard_button) {
            // Discarding deletes the clip first and then closes the preview through dismiss.
            deleteClipFile();
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // The presenter also calls this after an upload and after a successful share, so every
        // path that closes the preview goes through here.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void showClipFile(BinderFile file) {
        // Navigation happens only when an entity argument was supplied and the presenter produced
        // a file.
        if (binderObject != null && file != null) {
            Navigator.navigateToPageView(getActivity(), binderObject, file, true);
        }
    }

    public EntityBase getPage() {
        // getArguments must be non-null here. A "BinderPageVO" entry wins over a "BinderFileVO"
        // entry, and null is returned when neither key is present.
        if (super.getArguments().containsKey("BinderPageVO")) {
            return ((BinderPageVO) Parcels.unwrap(super.getArguments().getParcelable("BinderPageVO"))).toBinderPage();
        }
        if (super.getArguments().containsKey("BinderFileVO")) {
            return ((BinderFileVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFileVO"))).toBinderFile();
        }
        return null;
    }
}
