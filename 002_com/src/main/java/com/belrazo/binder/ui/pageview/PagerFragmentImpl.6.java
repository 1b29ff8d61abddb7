package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;
import com.baoyz.actionsheet.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.preview.SaveClipFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageResizer;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;

import org.apache.commons.lang3.time.DateFormatUtils;
import it.sephiroth.android.library.widget.a_2;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback, a_2.d, PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";

    PageDetailActionPanel actionPanel;

    PagerPresenter presenter;

    private View contentView;

    private EntityBase currentEntity;

    private ChatConfig chatConfig;


    /**
     * The id is a view or button id, mapped to a drawing style through the action panel's map.
     * Edit mode starts before the tool is set.
     */
    @Override
    public void onAnnotationStarted(int id) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
            return;
        }
        pageFragment.startEdit();
        pageFragment.setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(id));
    }

    @Override
    public void onPageSnapClick(View view) {
    }

    @Override
    public void onPageSelectedToolClick(View view) {
    }

    @Override
    public void onPageTodoClick(View view) {
    }

    @Override
    public void onPageDeleteClick(View view) {
    }

    @Override
    public void onAnnotationToolSelected(int toolPos) {
        if (getPrimaryFragment() == null) {
            return;
        }
        getPrimaryFragment().setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(toolPos));
    }

    @Override
    public void onAnnotationStopped() {
        if (getPrimaryFragment() == null) {
            return;
        }
        getPrimaryFragment().doneEdit(true);
    }

    @Override
    public void onStrokeSizeChanged(int tool, int size) {
        if (getPrimaryFragment() == null) {
            return;
        }
        getPrimaryFragment().setStrokeWidth(size);
    }

    @Override
    public void onColorPicked(int color) {
        getPrimaryFragment().setColor(color);
    }

    @Override
    public void onStrokeSizeWindowClosed() {
    }

    @Override
    public void onPageAnnotationClick() {
    }

    @Override
    public void onTitleBarClick(View view) {
        openFileInfo();
    }

    @Override
    public void onPageMoreClick(View view) {
        // In sign stage 3 the file menu replaces the action list below.
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            showFileMenu(view);
            return;
        }

        // The idle handler stays off while a menu is open; the dismiss listener of whichever menu
        // is shown turns it back on.
        setIdleHandlerEnabled(false);

        EntityBase entity = getCurrentPage();
        if (entity == null) {
            return;
        }

        BinderFile file = null;
        BinderPage page = null;
        BinderCapabilityHelper capHelper = new BinderCapabilityHelper(mBinder, presenter.ownerHasDelegate());
        final ArrayList<ActionItem> buttons = new ArrayList<ActionItem>();

        // Read once because both the page branch and the file branch gate Delete on it.
        long deleteExpireTime = BinderUtil.getFileDeleteExpireTime(chatConfig);
        // The first ActionItem argument is the action id and the add order is the display order.
        // Pages and files list their actions in different orders.
        if (entity instanceof BinderPage) {
            page = (BinderPage) entity;
            file = page.getFile();

            if (BinderPageUtil.canSign(page) && capHelper.canSign()) {
                buttons.add(new ActionItem(14, R.string.sign_menu_title));
            }

            // File Info is always offered. For pages, only Sign can come before it.
            buttons.add(new ActionItem(-10, R.string.File_Info));
            if (capHelper.canShare()) {
                buttons.add(new ActionItem(0, R.string.Share));
            }
            if (BinderPageUtil.canCopyAddress(page) && capHelper.canCopyAddress()) {
                buttons.add(new ActionItem(10, R.string.copy_address));
            }
            if (capHelper.canCopyTo()) {
                buttons.add(new ActionItem(1, R.string.Copy_to));
            }
            if (BinderPageUtil.canSaveToAlbum(page) && capHelper.canDownload()) {
                buttons.add(new ActionItem(11, R.string.Download));
            }
            if (BinderPageUtil.canRotate(page) && capHelper.canRotate()) {
                buttons.add(new ActionItem(2, R.string.Rotate_Page));
            }
            if (BinderPageUtil.canRearrange(page) && capHelper.canRearrange()) {
                buttons.add(new ActionItem(13, R.string.rearrange_pages));
            }
            if (BinderPageUtil.canViewOriginalImage(page) && capHelper.canViewOriginalImage()) {
                buttons.add(new ActionItem(8, R.string.View_Original_Image));
            }
            if (capHelper.canAddTodo()) {
                buttons.add(new ActionItem(9, R.string.Add_a_To_Do));
            }
            if (capHelper.canRename()) {
                buttons.add(new ActionItem(5, R.string.Rename_File));
            }
            // Delete needs all three: the edit/delete window still open for this expire time, the
            // file deletable, and the capability granted.
            if (BinderFileUtil.isEditOrDeleteTimeValid(file, deleteExpireTime)
                    && BinderFileUtil.canDelete(file) && capHelper.canDeleteFile()) {
                buttons.add(new ActionItem(4, R.string.Delete_File));
            }
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
            buttons.add(new ActionItem(-10, R.string.File_Info));
            if (capHelper.canCopyTo()) {
                buttons.add(new ActionItem(1, R.string.Copy_to));
            }
            if (capHelper.canDownload()) {
                buttons.add(new ActionItem(11, R.string.Download));
            }
            if (capHelper.canShare()) {
                buttons.add(new ActionItem(0, R.string.Share));
            }
            if (capHelper.canAddTodo()) {
                buttons.add(new ActionItem(9, R.string.Add_a_To_Do));
            }
            if (capHelper.canRename()) {
                buttons.add(new ActionItem(5, R.string.Rename_File));
            }
            if (BinderFileUtil.isEditOrDeleteTimeValid(file, deleteExpireTime)
                    && BinderFileUtil.canDelete(file) && capHelper.canDeleteFile()) {
                buttons.add(new ActionItem(4, R.string.Delete_File));
            }
        }

        // Phones with the action sheet flag get an ActionSheet. Tablets, or phones with the flag
        // off, get a PopupMenu anchored on the clicked view.
        if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheet.d builder = ActionSheet.a(getActivity(), getFragmentManager());
            builder.a(ApplicationDelegate.getString(R.string.Cancel));
            builder.a(true);
            builder.a(new ActionSheet.b_2() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    setIdleHandlerEnabled(true);
                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int position) {
                    showFileNameToast(position);
                }
            });
            builder.a(buttons);
            builder.b("action_sheet");
            builder.b();
        } else {
            PopupMenu menu = new PopupMenu(getActivity(), view);
            for (int i = 0; i < buttons.size(); ++i) {
                ActionItem item = buttons.get(i);
                // The ActionItem id becomes the menu item id, so the click handler below receives
                // the action id.
                menu.getMenu().add(0, item.a(), 0, item.b());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFileNameToast(item.getItemId());
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    setIdleHandlerEnabled(true);
                }
            });
            menu.show();
        }
    }

    /******************************************
     *
     * Audio/ Video Recording
     *
     ******************************************
     */
    private BelrazoClipClient clipClient;
    private boolean bindRecordService = false;
    private FloatingWindowService floatingWindowService;
    private int cameraId;
    /**
     * 0 means idle and is restored in onStopRec; 1 makes the save screen show the clip size limit.
     */
    private int cameraState = 0;
    private boolean fullScreenCamera = false; // Open camera in floating or full screen window.

    /**
     * Refuses to resume while a live meeting holds the audio device, and alerts the user instead.
     */
    @Override
    public boolean onPreResumeRec() {
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
            return false;
        }
        return true;
    }

    @Override
    public boolean isFloatingCameraOpened() {
        return floatingWindowService != null && floatingWindowService.isCameraOpened();
    }

    @Override
    public int getFloatingCameraFacing() {
        // -1 means no floating window service is attached.
        if (floatingWindowService != null)
            return floatingWindowService.getCameraFacing();
        return -1;
    }

    @Override
    public void onBookmark(boolean checked) {
        if (presenter != null) {
            presenter.setBookmark(getActivePage(), checked);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");

        actionPanel.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        actionPanel.onPause();
    }

    /**
     * cameraState is reset before checkButtons so the buttons are rebuilt for the idle state.
     */
    @Override
    public void onStopRec(View v) {
        cameraState = 0;
        checkButtons(getCurrentPage());
        setRecording(false);
    }


    @Override
    public void onResumeRec() {
        checkButtons(getCurrentPage());
        clipClient.resumeRecording();
    }

    @Override
    public void onPauseRec() {
        clipClient.pauseRecording();
    }

    /**
     * Each collaborator is null-checked, so this can run at any point of recording. Cameras are
     * stopped only when the record service was bound.
     */
    @Override
    public void onCancelRec() {
        if (actionPanel != null) {
            actionPanel.onRecStopped();
        }
        if (presenter != null) {
            presenter.setLocalMode(false);
        }
        if (bindRecordService) {
            stopFloatingCamera();
            stopFullScreenCamera(false);
        }
        if (clipClient != null) {
            clipClient.cancelRecording();
        }
    }

    @Override
    public void undo(View view) {
        UndoRedoManager.getInstance().undo();
    }

    @Override
    public void redo(View view) {
        UndoRedoManager.getInstance().redo();
    }

    /**
     * Disabling only stops annotating when the laser pointer is the current tool, so an edit
     * session with another tool is left running.
     */
    @Override
    public void onLaserPointerClick(View view, boolean enable) {
        if (enable) {
            onAnnotationStarted(view.getId());
        } else {
            PageFragment pageFragment = getPrimaryFragment();
            if (pageFragment != null) {
                if (pageFragment.getCurrentAnnotationTool() == ShapeDrawStyle.LaserPointer) {
                    onAnnotationStopped();
                }
            }
        }
    }

    /**
     * Shares its path with onStartFullScreenCamera and differs only in the fullScreenCamera flag.
     */
    @Override
    public void onStartCamera(final CameraCapture.VideoCaptureSource facing) {
        Log.i(TAG, "onStartCamera: cameraId={}", facing);
        cameraId = facing.getValue();
        fullScreenCamera = false;
        startCameraWithPermission();
    }

    @Override
    public void onStartFullScreenCamera(final CameraCapture.VideoCaptureSource facing) {
        Log.i(TAG, "onStartFullScreenCamera: cameraId={}", facing);
        cameraId = facing.getValue();
        fullScreenCamera = true;
        startCameraWithPermission();
    }

    /**
     * Only the floating window is switched. cameraId keeps the facing it was started with.
     */
    @Override
    public void onSwitchCamera(final CameraCapture.VideoCaptureSource cameraId) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", cameraId);
        if (floatingWindowService != null) {
            floatingWindowService.setFacing(cameraId.getValue());
        }
    }

    /**
     * Stops both camera windows, since either one may be open.
     */
    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void onWebPageEditStarted() {
        if (presenter != null) {
            EntityBase entity = getCurrentPage();
            if (entity instanceof BinderPage)
                presenter.editWebNote((BinderPage) entity);
        }
    }

    /**
     * Takes the page explicitly instead of reading the current page. A null page or presenter does
     * nothing.
     */
    public void onWebPageEditStarted(BinderPage page) {
        if (presenter != null && page != null) {
            presenter.editWebNote(page);
        }
    }

    /**
     * Rotation stays locked for the whole recording and is unlocked in onRecordStopped or
     * onRecordError.
     */
    @Override
    public void onRecordStarted() {
        AndroidUtils.lockScreenRotation(true, getActivity());

        if (actionPanel != null) {
            actionPanel.onRecStarted();
        }

        // Snapshots the page shown when recording starts, so the saved clip is attached to that
        // page even if the user pages away during recording.
        currentEntity = getCurrentPage();
    }

    /**
     * Rotation is unlocked first so it is released even when the path is empty; an empty path
     * skips the save screen but still hides progress and, in clip mode, finishes the activity.
     */
    @Override
    public void onRecordStopped(String recordPath, long rcdStartTime) {
        AndroidUtils.lockScreenRotation(false, getActivity());

        if (!TextUtils.isEmpty(recordPath)) {
            FileInputStream fis = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long rcdDuration = 0;
            int videoW = 0;
            int videoH = 0;
            try {
                fis = new FileInputStream(recordPath);
                retriever.setDataSource(fis.getFD());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // extractMetadata can return null, which makes the parse throw
                // NumberFormatException. Parsing stops at the first failure, so a bad duration
                // also leaves width and height at 0.
                try {
                    rcdDuration = Long.parseLong(duration);
                    videoW = Integer.parseInt(videoWidth);
                    videoH = Integer.parseInt(videoHeight);
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            } catch (Throwable t) {
                Log.e(TAG, "onRecordStopped() - ", t);
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                retriever.release();
            }

            Bundle args = new Bundle();
            args.putLong("startTime", rcdStartTime);
            args.putLong("duration", rcdDuration);
            // The default name is the Clip string filled with a month-day-year date, plus ".mp4".
            String date = DateFormatUtils.format(System.currentTimeMillis(), "MM-dd-yyyy");
            String defaultChatFileName = ApplicationDelegate.getString(R.string.Clip, date) + ".mp4";
            args.putString("recordName", defaultChatFileName);
            args.putString("path", recordPath);
            args.putInt("video_width", videoW);
            args.putInt("video_height", videoH);
            EntityVO vo = new EntityVO();
            vo.setObjectId(mBinder.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));

            // The fragment may already be detached when recording ends, so the application context
            // stands in for launching the save screen.
            Context activity = getActivity();
            if (activity == null) {
                activity = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            // Only a BinderPage or a BinderFile is passed on; any other entity type adds neither
            // key.
            if (currentEntity != null) {
                if (currentEntity instanceof BinderPage) {
                    BinderPageVO pageVo = new BinderPageVO();
                    pageVo.copyFrom((BinderPage) currentEntity);
                    args.putParcelable("BinderPageVO", Parcels.wrap(pageVo));
                } else if (currentEntity instanceof BinderFile) {
                    BinderFileVO fileVo = new BinderFileVO();
                    fileVo.copyFrom((BinderFile) currentEntity);
                    args.putParcelable("BinderFileVO", Parcels.wrap(fileVo));
                }
            }

            // cameraState 1 adds a size-limit message; the format yields the text "500MB".
            if (cameraState == 1) {
                String maxSize = String.format("%dMB", 500L);
                args.putString(
                        "message",
                        ApplicationDelegate.getString(
                                R.string.Clip_file_size_limit,
                                maxSize));
            }
            if (getFolderArgument() != null) {
                args.putParcelable("folder", getFolderArgument());
            }

            // The share option is hidden when there is no presenter.
            args.putBoolean("Show_Share", presenter != null && presenter.hasShareOption());
            UIDevice.showAdaptiveUI(activity, Navigator.getActivity(8), SaveClipFragment.class, args);
        }

        hideProgress();
        // In clip mode the activity exists only for recording, so it closes once the clip is
        // handed off.
        if (isClipMode()) {
            getActivity().finish();
        }
    }

    @Override
    public void onRecordPaused() {
        actionPanel.onRecPaused();
    }

    @Override
    public void onRecordResumed() {
        actionPanel.onRecResumed();
    }

    /**
     * Leaves local mode and unlocks rotation, mirroring the clean-up of a normal stop.
     */
    @Override
    public void onRecordError() {
        if (presenter != null) {
            presenter.setLocalMode(false);
        }

        AndroidUtils.lockScreenRotation(false, getActivity());
        Toast.makeText(getContext(), R.string.Recording_Belrazo_Clip_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null when the watermark branding flag is off or no clip watermark is configured.
     * Otherwise it returns a new composed bitmap.
     */
    @Override
    public Bitmap onCreateVideoWatermark(Bitmap bitmap) {
        if (Flaggr.getInstance().isEnabled(R.bool.disable_watermark_branding)) {
            return null;
        }

        Bitmap watermark = null;
        Bitmap watermarkImage = null;
        try {
            if (!Branding.getInstance().hasClipWatermark()) {
                return null;
            }
            // Without a custom image the bundled logo is used. A custom image is decoded with a
            // requested size of 320 by 520.
            if (!Branding.getInstance().hasClipWatermarkImage()) {
                watermarkImage = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.recording_videobackground_logo);
            } else {
                String clipWaterDir = Branding.getInstance().getClipWatermarkImagePath();
                if (!TextUtils.isEmpty(clipWaterDir)) {
                    watermarkImage = ImageResizer.decodeFile(clipWaterDir, 320, 520);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }

        try {
            watermark = ImageUtil.createWatermark(bitmap, watermarkImage);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        // Only the source image is recycled; the composed bitmap is returned to the caller.
        ImageRecycler.recycle(watermarkImage);
        return watermark;
    }


}
